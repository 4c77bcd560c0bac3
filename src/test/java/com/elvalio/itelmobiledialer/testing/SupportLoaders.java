package com.elvalio.itelmobiledialer.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/**
 * Lets support-v4 loaders finish in a Robolectric (PAUSED looper) test.
 *
 * <p>support-v4's AsyncTaskLoader always runs on ModernAsyncTask.THREAD_POOL_EXECUTOR (a real
 * ThreadPoolExecutor, class is package-private) and posts the result back to a Handler on the main
 * looper. So: wait until that pool is quiet, then idle the main looper; repeat until both are idle.
 */
public final class SupportLoaders {
  private SupportLoaders() {}

  public static void awaitIdle() {
    awaitIdle(10, TimeUnit.SECONDS);
  }

  public static void awaitIdle(long timeout, TimeUnit unit) {
    ThreadPoolExecutor pool = pool();
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long deadline = System.nanoTime() + unit.toNanos(timeout);
    while (true) {
      main.idle();
      boolean poolQuiet = pool.getActiveCount() == 0
          && pool.getQueue().isEmpty()
          && pool.getCompletedTaskCount() == pool.getTaskCount();
      if (poolQuiet && main.isIdle()) {
        return;
      }
      if (System.nanoTime() > deadline) {
        throw new AssertionError("support loaders still busy after " + timeout + " " + unit);
      }
      try {
        Thread.sleep(2);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new AssertionError(e);
      }
    }
  }

  private static ThreadPoolExecutor pool() {
    try {
      Class<?> c = Class.forName("android.support.v4.content.ModernAsyncTask");
      Field f = c.getDeclaredField("THREAD_POOL_EXECUTOR");
      f.setAccessible(true);
      return (ThreadPoolExecutor) f.get(null);
    } catch (ReflectiveOperationException e) {
      throw new LinkageError("support-v4 ModernAsyncTask not found", e);
    }
  }
}
