/*
 * Shadows the sandbox check with a constant false, so every activity launch in tests takes the
 * normal path.
 */
package com.elvalio.itelmobiledialer.testing;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** ActivityThread.performLaunchActivity (SDK 35) asks this; Robolectric's package manager can't answer. */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class NoSdkSandbox {
  @Implementation
  protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
    // False means the intent is never treated as an SDK sandbox activity.
    return false;
  }
}
