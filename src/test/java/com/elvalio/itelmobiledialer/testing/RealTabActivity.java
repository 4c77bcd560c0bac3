package com.elvalio.itelmobiledialer.testing;

import android.app.TabActivity;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabActivity (whose getTabHost() returns a detached new TabHost). */
@SuppressWarnings("deprecation")
@Implements(TabActivity.class)
public class RealTabActivity extends ActivityWithRealParent {}
