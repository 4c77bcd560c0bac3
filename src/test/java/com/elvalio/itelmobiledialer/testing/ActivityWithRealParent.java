package com.elvalio.itelmobiledialer.testing;

import android.app.Activity;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * ShadowActivity answers getParent() from its own field (set only by shadowOf(a).setParent()).
 * A child started by LocalActivityManager gets its parent through Activity.attach() into the
 * real mParent field, so fall back to that. Everything else is inherited from ShadowActivity.
 */
@Implements(Activity.class)
public class ActivityWithRealParent extends ShadowActivity {
  @RealObject private Activity realActivity;

  @Implementation
  @Override
  protected Activity getParent() {
    Activity shadowParent = super.getParent();
    return shadowParent != null ? shadowParent : ReflectionHelpers.getField(realActivity, "mParent");
  }
}
