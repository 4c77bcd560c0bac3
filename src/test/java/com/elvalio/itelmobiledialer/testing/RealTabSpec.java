package com.elvalio.itelmobiledialer.testing;

import android.widget.TabHost;
import org.robolectric.annotation.Implements;

/** Replaces ShadowTabHost.ShadowTabSpec: real TabSpec.setIndicator/setContent run. */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {}
