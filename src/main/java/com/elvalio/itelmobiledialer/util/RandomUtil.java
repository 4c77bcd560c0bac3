/*
 * Static helpers that share one Random, plus unrelated text, file and size utilities.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

public final class RandomUtil {
	private static final Random random = new Random();

	public static int nextInt() {
		return random.nextInt();
	}

	/** A random value that is never negative. */
	public static int randomInt() {
		// The bound is exclusive, so values run from 0 to Integer.MAX_VALUE - 1.
		return random.nextInt(Integer.MAX_VALUE);
	}

	public static String join(String separator, String[] items) {
		return TextUtils.join(separator, items);
	}

	public static void copyFile(File source, File target) throws IOException {
		InputStream in = new FileInputStream(source);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				// read returns -1 at end of file, which ends the loop; the output is closed before
				// the input.
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/** Side of a contact picture in the chat rows, in pixels (48 dp). */
	public static int getImageSize(Context context) {
		// Scales by screen density and truncates: density 1.5 gives 72 pixels and 2.0 gives 96.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context.getResources().getDisplayMetrics());
	}
}
