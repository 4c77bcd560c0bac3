package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CompoundButton;

/**
 * Keeps ImsHistoryFragment's selection, kept by group id, in step with a row's checkbox; the group
 * id is the one of the row the checkbox sits in.
 */
final class ItemCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	final ImsHistoryFragment.HistoryAdapter adapter;

	ItemCheckedChangeListener(ImsHistoryFragment.HistoryAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public final void onCheckedChanged(CompoundButton button, boolean checked) {
		View row = button;
		while (!(row.getTag() instanceof ImsHistoryFragment.HistoryViewHolder)) {
			row = (View) row.getParent();
		}
		String groupId = ((ImsHistoryFragment.HistoryViewHolder) row.getTag()).groupId;
		adapter.fragment.selectedIds.remove(groupId);
		if (checked) {
			adapter.fragment.selectedIds.add(groupId);
		}
	}
}
