package com.elvalio.itelmobiledialer.util;

/**
 * One emoticon: its position in EmoticonUtil.emoticons, its icon and the text that stands for it.
 */
public final class Emoticon {
	public final int index;
	public final int iconResId;
	public final String shortcut;

	public Emoticon(int index, int iconResId, String shortcut) {
		this.index = index;
		this.iconResId = iconResId;
		this.shortcut = shortcut;
	}
}
