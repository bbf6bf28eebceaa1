/*
 * Supplies a default object chosen by an integer kind fixed at construction, usable wherever a
 * Kotlin Function0 is expected. Most kinds return a new IntValue wrapping a small integer; others
 * return an h_2, a d_2 array, a clock reading or a bounded random Integer.
 */
package app.defaults;

import android.os.SystemClock;

import P4.d_2;
import R4.h_2;
import R4.k_2;
import R4.m_2;
import T2.A;
import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Collection;

public final class DefaultValueSupplier implements Function0<Object> {
    /**
     * Chooses the branch taken by invoke; being final, it stays the same for every call.
     */
    public final int kind;

    public DefaultValueSupplier(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // Kinds 0 to 5 share IntValue(0), and 11 and 12 give 6 and 5, so results do not rise with
        // kind.
        switch (kind) {
            case 0: return new IntValue(0);
            case 1: return new IntValue(0);
            case 2: return new IntValue(0);
            case 3: return new IntValue(0);
            case 4: return new IntValue(0);
            case 5: return new IntValue(0);
            case 6: return new IntValue(1);
            case 7: return new IntValue(1);
            case 8: return new IntValue(2);
            case 9: return new IntValue(3);
            case 10: return new IntValue(4);
            case 11: return new IntValue(6);
            case 12: return new IntValue(5);
            case 13: {
                Collection<d_2> collection = new ArrayList<>(0);
                Collection<d_2> nonEmpty = collection.isEmpty() ? null : collection;
                if (nonEmpty != null) {
                    d_2[] result = nonEmpty.toArray(new d_2[0]);
                    if (result != null) {
                        return result;
                    }
                }
                // An empty list falls back to the shared empty array.
                return k_2.a;
            }
            case 14: return new IntValue(7);
            case 15: {
                return new h_2(A.a);
            }
            // Kind 16 reads wall-clock time, while kind 17 reads time since boot.
            case 16: return Long.valueOf(System.currentTimeMillis());
            case 17: return Long.valueOf(SystemClock.elapsedRealtime());
            // The bound 2147418112 yields 0 to 2147418111, so the sum spans 65536 to
            // Integer.MAX_VALUE without overflow.
            case 18: {
                // Random value of at least 65536.
                return Integer.valueOf(65536 + v4.d_2.a.a().nextInt(2147418112));
            }
            default: return 33554432;
        }
    }

    // Always supplies the descriptor array of case 13.
    public DefaultValueSupplier(m_2 source) {
        this.kind = 13;
    }
}
