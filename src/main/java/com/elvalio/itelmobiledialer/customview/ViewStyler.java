package com.elvalio.itelmobiledialer.customview;

import android.app.Activity;
import android.support.v4.app.LoaderManager;
import android.view.Window;

/**
 * Window style of a screen shown inside the tab container, applied before its content is set.
 */
public final class ViewStyler {

	public static void apply(Activity activity, LoaderManager loaderManager) {
		// The container shows the title and status, so the screen itself has no title bar.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
