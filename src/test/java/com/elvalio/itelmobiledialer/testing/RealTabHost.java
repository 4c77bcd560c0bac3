package com.elvalio.itelmobiledialer.testing;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Replaces Robolectric's fake ShadowTabHost (which only records tab specs and never starts the
 * tab's activity) with nothing: no @Implementation methods, so the real TabHost code runs.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {}
