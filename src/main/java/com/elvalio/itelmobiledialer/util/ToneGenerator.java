package com.elvalio.itelmobiledialer.util;

import android.media.AudioManager;

/**
 * Plays the dialpad's key tones.
 */
public class ToneGenerator {
	private final android.media.ToneGenerator generator = new android.media.ToneGenerator(
			AudioManager.STREAM_DTMF, 80);

	// 0-9 are the digits, 10 is star and 11 is hash, the same numbers as the DTMF tone constants
	public void play(int tone) {
		generator.startTone(tone, 150);
	}
}
