/*
 * Double-checked holder: the volatile value is read without locking. Only while it still holds the
 * Uninitialized marker does getValue lock the instance itself, recheck, run the initializer,
 * publish the result and drop the initializer.
 */
package app.util;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.Serializable;

/** Lazily computed value, initialized once under a lock. */
public final class Lazy implements LazyValue, Serializable {

    public Lambda initializer;
    public volatile Object value;
    public final Object lock;

    public Lazy(Function0 initializer) {
        this.initializer = (Lambda) initializer;
        this.value = Uninitialized.VALUE;
        this.lock = this;
    }

    public final Object getValue() {
        Object result = this.value;
        Uninitialized uninitialized = Uninitialized.VALUE;
        if (result != uninitialized) {
            return result;
        }
        synchronized (this.lock) {
            result = this.value;
            if (result == uninitialized) {
                Lambda pendingInitializer = this.initializer;
                // If the initializer throws, value keeps the marker and initializer is kept, so
                // the next getValue call retries.
                Intrinsics.checkNotNull(pendingInitializer);
                result = ((Function0) pendingInitializer).invoke();
                this.value = result;
                // Clearing the initializer frees it after publication. No later call reaches this
                // branch, because value no longer equals the marker.
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // toString never triggers initialization, and it only reads the value once one is
        // published.
        if (this.value != Uninitialized.VALUE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
