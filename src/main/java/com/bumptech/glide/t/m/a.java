/*
 * Builds wrappers around g.i.n.e_2 instances that create objects on demand and reset them on
 * return. e_2.b takes an object from the wrapped instance and, when that gives null, makes one
 * with the d factory. e_2.a runs the g_2 resetter and then hands the object to the wrapped
 * instance. f builds list providers that create ArrayLists and clear them on return, and e uses a
 * size of 20. The d method pairs a sized instance with the shared no-op resetter.
 */
package com.bumptech.glide.t.m;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class a {
  public interface f_2 {
    c b();
  }

  public interface d<T> {
    T a();
  }

  public interface g_2<T> {
    void a(T object);
  }

  /**
   * Shared no-op resetter, returned under any type by c.
   */
  private static final g_2<Object> a = new g_2<Object>() {
    @Override
    public void a(Object object) {
      // no-op
    }
  };

  // Wraps a pool: creates missing instances on acquire and resets objects on release.
  private static final class e_2<T> implements g.i.n.e_2<T> {
    private final d<T> a;
    private final g_2<T> b;
    private final g.i.n.e_2<T> c;

    e_2(g.i.n.e_2<T> pool, d<T> factory, g_2<T> resetter) {
      this.c = pool;
      this.a = factory;
      this.b = resetter;
    }

    @Override
    public T b() {
      T result = c.b();
      if (result == null) {
        result = a.a();
        if (Log.isLoggable("FactoryPools", 2)) {
          String message = "Created new " + result.getClass();
        }
      }
      // Runs for both new and reused objects, calling b(false) on the f_2.b() result; a calls
      // b(true) before the object goes back.
      if (result instanceof f_2) {
        ((f_2) result).b().b(false);
      }
      return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean a(T object) {
      if (object instanceof f_2) {
        ((f_2) object).b().b(true);
      }
      // The resetter runs before c.a receives the object, so lists are cleared before they are
      // handed back.
      b.a(object);

      return c.a(object);
    }
  }

  public static <T extends f_2> g.i.n.e_2<T> d(int size, d<T> factory) {
    return a(new g.i.n.g_2<T>(size), factory);
  }

  public static <T> g.i.n.e_2<List<T>> e() {
    return f(20);
  }

  public static <T> g.i.n.e_2<List<T>> f(int size) {
    d<List<T>> factory =
        new d<List<T>>() {
          @Override
          public List<T> a() {
            return new ArrayList<T>();
          }
        };
    g_2<List<T>> resetter =
        new g_2<List<T>>() {
          @Override
          public void a(List<T> object) {
            object.clear();
          }
        };
    return b(new g.i.n.g_2<List<T>>(size), factory, resetter);
  }

  private static <T extends f_2> g.i.n.e_2<T> a(
      g.i.n.e_2<T> pool, d<T> factory) {
    return b(pool, factory, c());
  }

  private static <T> g.i.n.e_2<T> b(
      g.i.n.e_2<T> pool, d<T> factory, g_2<T> resetter) {
    return new e_2<T>(pool, factory, resetter);
  }

  @SuppressWarnings("unchecked")
  private static <T> g_2<T> c() {
    // The cast cannot fail at use, because this resetter never reads its argument.
    return (g_2<T>) a;
  }
}
