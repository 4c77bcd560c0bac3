package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Keeps ImsHistoryFragment2's selection in step with a row's checkbox: group rows by group id, the
 * others by the number of the row the checkbox sits in.
 */
final class HistoryItemCheckedListener implements CompoundButton.OnCheckedChangeListener {
	final ImsHistoryFragment2.HistoryAdapter adapter;
	final String groupId;

	HistoryItemCheckedListener(ImsHistoryFragment2.HistoryAdapter adapter, String groupId) {
		this.adapter = adapter;
		this.groupId = groupId;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		java.util.ArrayList<String> list = adapter.fragment.selectedGroupIds;
		String key = groupId;
		if (groupId == null) {
			View row = button;
			while (!(row.getTag() instanceof ImsHistoryFragment2.HistoryViewHolder)) {
				row = (View) row.getParent();
			}
			list = adapter.fragment.selectedNumbers;
			key = ((ImsHistoryFragment2.HistoryViewHolder) row.getTag()).number;
		}
		list.remove(key);
		if (checked) {
			list.add(key);
		}
	}
}
