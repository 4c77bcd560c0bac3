package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A status line of the dialpad, set from the dialer's broadcasts.
 */
public class DynamicTextView extends TextView {

	public DynamicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
