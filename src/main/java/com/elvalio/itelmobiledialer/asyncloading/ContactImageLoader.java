/*
 * Decodes contact pictures for the background loader: the key given to loadImage is turned into a
 * path string and scaled to the inherited imageWidth and imageHeight.
 */
package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;

import com.elvalio.itelmobiledialer.ims.ProfilePicUploader;

public final class ContactImageLoader extends ImageResizer {
	private Context context;

	public ContactImageLoader(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	protected final Bitmap processBitmap(Object data) {
		Bitmap bitmap = null;
		try {
			bitmap = ProfilePicUploader.loadScaledBitmapFromPath(context, String.valueOf(data), imageWidth, imageHeight);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return bitmap;
	}
}
