package com.renrilin.shared.engine;

import java.io.Closeable;

/**
 * Clients that transfer ownership of a pointer from native to Java use this so Java can garbage collect.
 */
abstract class BaseJNAWrapper<T> implements Closeable {

    private T obj;

    protected BaseJNAWrapper(T obj) {
        if (obj == null) {
            throw new IllegalArgumentException();
        }
        this.obj = obj;
    }

    protected void checkState() {
        if (obj == null) {
            throw new IllegalStateException();
        }
    }

    protected T getObj() {
        checkState();
        return obj;
    }

    /**
     * Runs close during garbage collection, so a wrapper that was never closed still releases its
     * native object.
     */
    @Override
    public void finalize() {
        close();
    }

    @Override
    public void close() {
        if (obj == null) {
            return;
        }
        // The field is cleared before _destroy runs, so a repeated close, including the one from
        // finalize, returns early and the native object is destroyed at most once.
        T obj_to_destroy = obj;
        obj = null;
        _destroy(obj_to_destroy);
    }

    public abstract void _destroy(T obj);
}
