package com.elvalio.itelmobiledialer.testing;

import android.support.v4.content.LocalBroadcastManager;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs inside the Robolectric sandbox before each test (registered in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin).
 *
 * <p>support-v4's LocalBroadcastManager is a static singleton that would keep the previous test's
 * Application and receivers, because Robolectric reuses the sandbox (and app-class statics) across
 * tests and only calls @Resetter on its own generated shadows, not on custom ones.
 */
public class SupportLibStaticsReset implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }
}
