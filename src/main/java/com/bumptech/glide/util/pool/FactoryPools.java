package c.b.a.r.k;

import android.util.Log;

import b.i.i.f;

public final class a_2 {
    // Resetter that leaves released objects untouched
    public static final e<Object> a = new e<Object>() {
        @Override
        public void a(Object object) {
            // Do nothing
        }
    };

    /**
     * Wraps a pool so an empty pool falls back to factory. The resetter used ignores its argument,
     * which makes the unchecked cast harmless.
     */
    @SuppressWarnings("unchecked")
    public static <T extends d> b.i.i.d<T> a(int size, b_2<T> factory) {
        return new c_2<>(new f<T>(size), factory, (e<T>) (e<?>) a);
    }

    public static final class c_2<T> implements b.i.i.d<T> {
        public final b.i.i.d<T> c_4;
        public final b_2<T> a;
        public final e<T> b;

        public c_2(b.i.i.d<T> pool, b_2<T> factory, e<T> resetter) {
            this.c_4 = pool;
            a = factory;
            b = resetter;
        }

        @Override
        public boolean a(T element) {
            // The released flag is set before the element goes back to the inner pool. Only
            // elements implementing d carry such a flag.
            if (element instanceof d) {
                // mark as released
                ((c.b.a.r.k.d.b_2) ((d) element).g()).a = true;
            }
            b.a(element);
            return c_4.a(element);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T b() {
            Object result = c_4.b();
            if (result == null) {
                result = a.a();
                if (Log.isLoggable("FactoryPools", Log.VERBOSE)) {
                    Log.v("FactoryPools", "Created new " + result.getClass());
                }
            }
            // Objects from the factory are marked in use the same way as pooled ones.
            if (result instanceof d) {
                // mark as in use
                ((c.b.a.r.k.d.b_2) ((d) result).g()).a = false;
            }
            return (T) result;
        }
    }

    public interface d {
        c.b.a.r.k.d g();
    }

    public interface e<T> {
        void a(T object);
    }

    public interface b_2<T> {
        T a();
    }
}
