package app.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts notifications to observers in the same process.
 * <p>
 * Observers register a BroadcastReceiver for a notification name. Optional user data
 * is delivered as a Hashtable in the "USER_DATA" extra of the intent.
 * <p>
 * Add observer:
 * ----
 * LocalBroadcaster.addObserver(this, this, "SOME_WARNING", broadcastReceiver);
 * ----
 * <p>
 * Notify all observers:
 * ----
 * LocalBroadcaster.send(this, "SOME_WARNING");
 * ----
 * <p>
 * Notify all observers with user info:
 * ----
 * LocalBroadcaster.sendWithData(this, "SOME_WARNING", data);
 * ----
 * <p>
 * Remove all observers associated with an observer:
 * ----
 * LocalBroadcaster.removeObservers(this, this);
 * ----
 * Remove a single observer:
 * ----
 * LocalBroadcaster.removeObserver(this, broadcastReceiver);
 */
public abstract class LocalBroadcaster {

    /**
     * Maps each observer object to the list of receivers it registered, so removeObservers can
     * unregister all of them in one call.
     */
    static private HashMap observers = new HashMap();


    /**
     * Notify all observers.
     *
     * @param context
     * @param notificationName
     */
    public static void send(Context context, String notificationName) {
        LocalBroadcaster.sendWithData(context, notificationName, null);
    }

    /**
     * Notify all observers with user info.
     *
     * @param context          The context.
     * @param notificationName The notification name.
     * @param userInfo         As user objects
     */
    public static void sendWithData(Context context, String notificationName, Hashtable userInfo) {
        Intent intent = new Intent(notificationName);
        // With null userInfo no extra is added, so receivers find no "USER_DATA" entry in the
        // intent.
        if (userInfo != null)
            intent.putExtra("USER_DATA", userInfo);
        LocalBroadcastManager
                .getInstance(context)
                .sendBroadcast(intent);
    }

    /**
     * Add an observer.
     *
     * @param observer
     * @param context
     * @param notificationName
     * @param broadcastReceiver
     */
    public static void addObserver(Object observer, Context context, String notificationName, BroadcastReceiver broadcastReceiver) {
        ArrayList l = (ArrayList) LocalBroadcaster.observers.get(observer);

        if (l == null) {
            l = new ArrayList();
            LocalBroadcaster.observers.put(observer, l);
        }
        // A receiver already listed for this observer is ignored, even for another notification
        // name, so it is registered on the bus at most once per observer and only for the name it
        // was first added with.
        if (l.contains(broadcastReceiver)) return;
        l.add(broadcastReceiver);
        DebugLog.logDebugFormat("Register observer %s for receiver %s for notification %s", observer, broadcastReceiver, notificationName);
        IntentFilter filter = new IntentFilter(notificationName);
        LocalBroadcastManager
                .getInstance(context)
                .registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Remove all observers for an object and the instance.
     *
     * @param observer
     * @param context
     */
    public static void removeObservers(Object observer, Context context) {

        ArrayList l = (ArrayList) LocalBroadcaster.observers.get(observer);
        if (l != null) {
            for (Object bc : l) {
                DebugLog.logDebugFormat("Remove observer %s for receiver %s", observer, bc);
                unregister(context, (BroadcastReceiver) bc);
            }
            // The entry is dropped after unregistering, so a later addObserver for the same
            // observer starts a new list.
            LocalBroadcaster.observers.remove(observer);
        }

    }

    public static void removeObserver(Context context, BroadcastReceiver broadcastReceiver) {
        DebugLog.logDebugFormat("Remove  for receiver %s", broadcastReceiver);
        for (Object l : LocalBroadcaster.observers.values()) ((ArrayList) l).remove(broadcastReceiver);
        unregister(context, broadcastReceiver);
    }

    private static void unregister(Context context, BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager
                .getInstance(context)
                .unregisterReceiver(broadcastReceiver);
    }
}
