/*
 * Click handler bound to one emoticon cell of the activity's emoticon adapter; a tap inserts that
 * emoticon into the message by its index.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

import com.elvalio.itelmobiledialer.util.Emoticon;

final class GroupOptionClickListener implements View.OnClickListener {
	GroupOptionClickListener(SendMessageActivity.EmoticonAdapter owner, Emoticon item) {
		this.owner = owner;
		this.item = item;
	}

	public final void onClick(View view) {
        this.owner.activity.insertEmoticon(this.item.index);
	}

	final Emoticon item;
	final SendMessageActivity.EmoticonAdapter owner;
}
