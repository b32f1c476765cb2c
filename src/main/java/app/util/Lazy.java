package app.util;

import functions.TaskSupplier;
import runtime.Intrinsics;
import runtime.LambdaBase;

import java.io.Serializable;

/** Lazily computed value, initialized once under a lock. */
public final class Lazy implements LazyValue, Serializable {

    public LambdaBase initializer;
    public volatile Object value;
    public final Object lock;

    public Lazy(TaskSupplier initializer) {
        this.initializer = (LambdaBase) initializer;
        this.value = Uninitialized.VALUE;
        this.lock = this;
    }

    /**
     * Double-checked locking: the volatile read skips the lock once a value is set.
     */
    public final Object getValue() {
        Object result = this.value;
        Uninitialized uninitialized = Uninitialized.VALUE;
        if (result != uninitialized) {
            return result;
        }
        synchronized (this.lock) {
            result = this.value;
            // Checked again under the lock because another thread may have initialized the value
            // meanwhile.
            if (result == uninitialized) {
                LambdaBase pendingInitializer = this.initializer;
                Intrinsics.checkNotNull(pendingInitializer);
                result = ((TaskSupplier) pendingInitializer).invoke();
                this.value = result;
                // The initializer is dropped so it never runs twice. If invoke throws, the value
                // stays uninitialized and the next call retries.
                this.initializer = null;
            }
        }
        return result;
    }

    @Override
    public final String toString() {
        // toString never forces initialization.
        if (this.value != Uninitialized.VALUE) {
            return String.valueOf(getValue());
        }
        return "Lazy value not initialized yet.";
    }
}
