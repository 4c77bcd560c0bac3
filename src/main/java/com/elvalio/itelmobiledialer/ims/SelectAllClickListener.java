/*
 * Applies the select-all checkbox to the history fragment's selection lists, then redraws the list
 * so the row checkboxes follow.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;

final class SelectAllClickListener implements android.view.View.OnClickListener {
	final ImsHistoryFragment2 fragment;
	
	SelectAllClickListener(ImsHistoryFragment2 historyFragment) {
		fragment = historyFragment;
	}

	@Override
	public final void onClick(View view) {
		if (fragment.selectAllCheckBox.isChecked()) {
			fragment.selectAllCheckBox.setChecked(true);
			// Walks the shared cursor over itemCount rows. Group rows go to selectedGroupIds and
			// one-to-one rows to selectedNumbers, then the cursor returns to the first row.
			// Clearing first keeps earlier picks from being added twice.
			fragment.cursor.moveToFirst();
			fragment.selectedNumbers.clear();
			fragment.selectedGroupIds.clear();
			for (int i = 0; i < fragment.itemCount; i++) {
				if (fragment.cursor.getString(fragment.cursor.getColumnIndex("groupid")) != null) {
					fragment.selectedGroupIds.add(fragment.cursor
							.getString(fragment.cursor.getColumnIndex("groupid")));
				} else {
					fragment.selectedNumbers.add(fragment.cursor.getString(fragment.cursor
							.getColumnIndex("number")));
				}
				fragment.cursor.moveToNext();
			}
			fragment.cursor.moveToFirst();
		} else {
			fragment.selectAllCheckBox.setChecked(false);
			fragment.selectedNumbers.clear();
			fragment.selectedGroupIds.clear();
		}

		fragment.adapter.notifyDataSetChanged();
	}
}
