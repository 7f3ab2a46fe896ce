/*
 * Holds a T_2 config that q returns, plus a builder a_2 that collects options in a t0_2 store and
 * produces an m_2 from it through d.
 */
package t;

import android.hardware.camera2.CaptureRequest;

import u.z_2;

import x.G0_2;
import x.T_2;
import x.s0_2;
import x.t0_2;
import x.y0_2;

public class m_2 implements G0_2 {
    private final T_2 I;

    public static final class a_2 implements z_2 {
        private final t0_2 a = t0_2.b0();

        @Override
        public s0_2 b() {
            return this.a;
        }

        public static a_2 e(T_2 config) {
            final a_2 builder = new a_2();
            // Visits options under the prefix "camera2.captureRequest.option." and puts each into
            // the new builder with two values read from config, returning true each time.
            config.h("camera2.captureRequest.option.", option -> {
                builder.b().n(option, config.b(option), config.g(option));
                return true;
            });
            return builder;
        }

        public m_2 d() {
            return new m_2(y0_2.a0(this.a));
        }

        public a_2 f(CaptureRequest.Key key, Object obj) {
            this.a.D(m.a_2.Y(key), obj);
            return this;
        }
    }

    public m_2(T_2 config) {
        this.I = config;
    }

    @Override
    public T_2 q() {
        return this.I;
    }
}
