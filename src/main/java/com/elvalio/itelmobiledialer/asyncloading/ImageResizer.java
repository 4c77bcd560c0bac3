package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;

/** An ImageWorker that loads its pictures at a fixed size. */
public abstract class ImageResizer extends ImageWorker {
	protected int imageWidth = 96;
	protected int imageHeight = 96;

	protected ImageResizer(Context context) {
		super(context);
	}
}
