/*
 * Builds the object graph behind the transport runtime. b_2 takes a non-null Context, and build()
 * creates a d_2 whose constructor wires all providers once in l. Afterwards b() and h() only
 * resolve the event store and the runtime from those providers. Fields wrapped in DoubleCheck (c,
 * f, h, i, o) hand out one cached instance each, so the store from b() is the same object the
 * scheduler, uploader and work initializer are given. The other fields are factories that are not
 * wrapped in DoubleCheck.
 */
package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

/**
 * Each field from c to o is assigned exactly once, in l, before any get call can reach it.
 */
final class d_2 extends k_2 {
  private b2.a_2 c;
  private b2.a_2 d;
  private b2.a_2 e;
  private b2.a_2 f;
  private b2.a_2 g;
  private b2.a_2 h;
  private b2.a_2 i;
  private b2.a_2 j;
  private b2.a_2 k;
  private b2.a_2 l;
  private b2.a_2 m;
  private b2.a_2 n;
  private b2.a_2 o;

  /**
   * Returns a fresh builder. The caller must pass a Context to a before build, or build's
   * requirement check throws.
   */
  public static k_2.a_2 k() {
    return new b_2();
  }

  // Wires the providers of the runtime graph.
  private void l(Context context) {
    // The order matters: each field must be set before it is passed to a later create call,
    // because a factory keeps the field value it was given at that moment.
    c = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());
    // The Context is wrapped as a fixed instance, so every factory that takes d receives the same
    // Context object.
    d = InstanceFactory.create(context);
    CreationContextFactory_Factory creationContextFactory = CreationContextFactory_Factory.create(d,
        TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());
    e = creationContextFactory;
    f = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(d, creationContextFactory));
    g = SchemaManager_Factory.create(d, EventStoreModule_DbNameFactory.create(),
        EventStoreModule_SchemaVersionFactory.create());
    h = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(d));
    // DoubleCheck creates the SQLite store on the first get and returns that same store on every
    // later get, whether from b() or from the factories below.
    i = DoubleCheck.provider(SQLiteEventStore_Factory.create(TimeModule_EventClockFactory.create(),
        TimeModule_UptimeClockFactory.create(), EventStoreModule_StoreConfigFactory.create(), g, h));
    SchedulingConfigModule_ConfigFactory configFactory =
        SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create());
    j = configFactory;
    SchedulingModule_WorkSchedulerFactory workSchedulerFactory = SchedulingModule_WorkSchedulerFactory.create(d,
        i, configFactory, TimeModule_UptimeClockFactory.create());
    k = workSchedulerFactory;
    // The store provider i fills two parameters here, so both receive the same cached store.
    l = DefaultScheduler_Factory.create(c, f, workSchedulerFactory, i, i);
    // Only i among the arguments is wrapped in DoubleCheck and passed three times, so the uploader
    // sees one store through all three parameters.
    m = Uploader_Factory.create(d, f, i, k, c, i, TimeModule_EventClockFactory.create(),
        TimeModule_UptimeClockFactory.create(), i);
    n = WorkInitializer_Factory.create(c, i, k, i);
    // The runtime is cached too, so every call to h() returns one TransportRuntime built from the
    // scheduler, uploader and work initializer providers.
    o = DoubleCheck.provider(TransportRuntime_Factory.create(TimeModule_EventClockFactory.create(),
        TimeModule_UptimeClockFactory.create(), l, m, n));
  }

  @Override
  EventStore b() {
    // The first call builds the store through its whole factory chain (schema manager and package
    // name), and later calls reuse it.
    return (EventStore) i.get();
  }

  @Override
  TransportRuntime h() {
    return (TransportRuntime) o.get();
  }

  /**
   * The constructor is private, so b_2.build is the only way shown here to create the graph.
   */
  private d_2(Context context) {
    l(context);
  }

  private static final class b_2 implements k_2.a_2 {
    private Context a;

    @Override
    public b_2 a(Context context) {
      // A null Context fails here, when it is passed in, rather than later in build.
      a = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public k_2 build() {
      // This throws if a was never called, so build cannot wire a graph without a Context.
      Preconditions.checkBuilderRequirement(a, Context.class);
      return new d_2(a);
    }
  }
}
