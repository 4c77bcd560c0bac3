package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.util.ArrayList;

public final class EmoticonUtil {
	/** Every shortcut that is shown as an icon, the "-" spellings included. */
	public static final ArrayList<Emoticon> emoticons = new ArrayList<>();
	/** One shortcut per icon, for the chat screen's emoticon grid. */
	public static final ArrayList<Emoticon> gridEmoticons = new ArrayList<>();

	static {
		add(R.drawable.emo_smile, ":)", true);
		add(R.drawable.emo_smile, ":-)", false);
		add(R.drawable.emo_sad, ":(", true);
		add(R.drawable.emo_sad, ":-(", false);
		add(R.drawable.emo_wink, ";)", true);
		add(R.drawable.emo_grin, ":D", true);
		add(R.drawable.emo_tongue, ":P", true);
		add(R.drawable.emo_surprise, ":O", true);
		add(R.drawable.emo_heart, "<3", true);
	}

	private static void add(int iconResId, String shortcut, boolean inGrid) {
		Emoticon emoticon = new Emoticon(emoticons.size(), iconResId, shortcut);
		emoticons.add(emoticon);
		if (inGrid) {
			gridEmoticons.add(emoticon);
		}
	}

	/** Returns the text with each emoticon shortcut in it drawn as its icon. */
	public static Spannable addEmoticonSpans(Context context, CharSequence text) {
		Spannable spannable = new SpannableString(text);
		String plain = text.toString();
		for (Emoticon emoticon : emoticons) {
			int start = plain.indexOf(emoticon.shortcut);
			while (start >= 0) {
				int end = start + emoticon.shortcut.length();
				spannable.setSpan(new ImageSpan(context, emoticon.iconResId), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				start = plain.indexOf(emoticon.shortcut, end);
			}
		}
		return spannable;
	}
}
