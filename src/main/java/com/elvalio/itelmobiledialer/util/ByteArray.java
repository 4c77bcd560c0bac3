/*
 * Used as a reusable frame buffer: readers reset it and fill arr directly, while append, prepend
 * and copy move the window and grow arr as needed. equals compares only the bytes in use, and
 * hashCode returns length, which equal buffers share.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.Arrays;

/**
 * A growable byte buffer: the bytes in use are arr[offset .. offset + length).
 */
public final class ByteArray {

	public byte[] arr;
	public int offset;
	public int length;

	public ByteArray() {
		this(0);
	}

	public ByteArray(int capacity) {
		arr = new byte[capacity];
	}

	public ByteArray(String text) {
		arr = text.getBytes();
		length = arr.length;
	}

	public final byte charAt(int index) {
		return arr[offset + index];
	}

	public final void reset() {
		offset = 0;
		length = 0;
	}

	public final boolean isEmpty() {
		return length == 0;
	}

	private void ensureRoom(int more) {
		if (offset + length + more > arr.length)
			arr = Arrays.copyOf(arr, Math.max(arr.length * 2, offset + length + more));
	}

	public final void appendByte(int b) {
		ensureRoom(1);
		arr[offset + length++] = (byte) b;
	}

	public final void append(ByteArray other) {
		ensureRoom(other.length);
		System.arraycopy(other.arr, other.offset, arr, offset + length, other.length);
		length += other.length;
	}

	public final void prepend(ByteArray other) {
		if (offset < other.length) {
			// Rebuilds the array with exactly other.length free bytes before the data and keeps
			// the spare tail room: offset 0 and length 10 in 16 bytes, with 4 bytes to prepend,
			// gives 20 bytes with the data at 4.
			byte[] grown = new byte[other.length + length + Math.max(0, arr.length - offset - length)];
			System.arraycopy(arr, offset, grown, other.length, length);
			arr = grown;
			offset = other.length;
		}
		offset -= other.length;
		System.arraycopy(other.arr, other.offset, arr, offset, other.length);
		length += other.length;
	}

	public final void copy(ByteArray other) {
		reset();
		append(other);
	}

	@Override
	public final boolean equals(Object o) {
		if (!(o instanceof ByteArray))
			return false;
		ByteArray other = (ByteArray) o;
		return Arrays.equals(arr, offset, offset + length, other.arr, other.offset, other.offset + other.length);
	}

	@Override
	public final int hashCode() {
		return length;
	}

	@Override
	public final String toString() {
		return new String(arr, offset, length);
	}
}
