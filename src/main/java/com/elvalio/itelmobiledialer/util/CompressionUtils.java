package com.elvalio.itelmobiledialer.util;

import java.util.zip.Deflater;

public final class CompressionUtils {

	/**
	 * Deflates data[offset .. offset + length) in place (zlib, first byte 0x78) and returns the
	 * new length; when the result does not fit in the array the data stays as it is.
	 */
	public static int compress(byte[] data, int offset, int length) {
		Deflater deflater = new Deflater();
		deflater.setInput(data, offset, length);
		deflater.finish();
		byte[] out = new byte[length + 64];
		int n = deflater.deflate(out);
		deflater.end();
		if (n > data.length - offset)
			return length;
		System.arraycopy(out, 0, data, offset, n);
		return n;
	}
}
