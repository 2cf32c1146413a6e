/*
 * Builds object pools that create a new object from a factory when the inner pool is empty, and
 * that flip a released flag on Poolable objects as they pass in and out. threadSafe wraps a
 * SynchronizedPool of the given size and pairs it with the no-op resetter. On release, the flag is
 * set to true, the resetter runs, and the object goes to the inner pool. On acquire, a pooled or
 * newly created object has the flag set to false before it is returned. The flag lives in the
 * object's DefaultStateVerifier, so the pool and the object share that state.
 */
package com.bumptech.glide.util.pool;

import android.util.Log;

import androidx.core.util.Pools;

public final class FactoryPools {
    // Resetter that leaves released objects untouched
    public static final Resetter<Object> EMPTY_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing
        }
    };

    /**
     * Wraps a pool so an empty pool falls back to factory. The resetter used ignores its argument,
     * which makes the unchecked cast harmless.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Poolable> Pools.Pool<T> threadSafe(int size, Factory<T> factory) {
        return new FactoryPool<>(new Pools.SynchronizedPool<T>(size), factory, (Resetter<T>) (Resetter<?>) EMPTY_RESETTER);
    }

    /**
     * Sends storage to pool, creation to factory and clean-up to resetter. All three are fixed at
     * construction.
     */
    public static final class FactoryPool<T> implements Pools.Pool<T> {
        public final Pools.Pool<T> pool;
        public final Factory<T> factory;
        public final Resetter<T> resetter;

        public FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @Override
        public boolean release(T element) {
            // The released flag is set before the element goes back to the inner pool. Only
            // elements implementing Poolable carry such a flag.
            if (element instanceof Poolable) {
                // mark as released
                ((StateVerifier.DefaultStateVerifier) ((Poolable) element).getVerifier()).isReleased = true;
            }
            // The resetter runs before the inner release, so a pooled object has already been
            // reset. With EMPTY_RESETTER nothing changes.
            resetter.reset(element);
            // Returns the inner pool's answer. The flag and the reset have already happened, even
            // when the inner pool declines the element and returns false.
            return pool.release(element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T acquire() {
            Object result = pool.acquire();
            // Null means the inner pool has nothing to give, so the factory supplies a new object.
            if (result == null) {
                result = factory.create();
                // Creation is logged only when verbose logging is enabled for the FactoryPools
                // tag.
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Objects from the factory are marked in use the same way as pooled ones.
            if (result instanceof Poolable) {
                // mark as in use
                ((StateVerifier.DefaultStateVerifier) ((Poolable) result).getVerifier()).isReleased = false;
            }
            return (T) result;
        }
    }

    public interface Poolable {
        StateVerifier getVerifier();
    }

    public interface Resetter<T> {
        void reset(T object);
    }

    public interface Factory<T> {
        T create();
    }
}
