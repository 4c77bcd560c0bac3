package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The dialpad's number field.
 */
public class NumberView extends EditText {

	public NumberView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Hardware keys are left to the dialpad's onKeyDown, which plays the tones and keeps the
	// 22-character limit.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	// Removes the selection, or else the character before the cursor
	public void deleteCharacter() {
		int start = getSelectionStart();
		int end = getSelectionEnd();
		if (start != end) {
			getText().delete(Math.min(start, end), Math.max(start, end));
		} else if (start > 0) {
			getText().delete(start - 1, start);
		}
	}
}
