/*
 * Keeps the people picker's selected numbers in step with one row's checkbox, and shows or hides
 * the activity's selection bar to match.
 */
package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CompoundButton;

final class PeopleCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	final IMSPeopleSelectionActivity.PeopleAdapter adapter;
	final String number;

	PeopleCheckedListener(IMSPeopleSelectionActivity.PeopleAdapter adapter, String number) {
		this.adapter = adapter;
		this.number = number;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// A number is added or removed only when the new state disagrees with membership, so a
		// repeated callback with the same state adds no duplicate.
		if (adapter.selected.contains(number) && !isChecked) {
			adapter.selected.remove(number);
		} else if (!adapter.selected.contains(number) && isChecked) {
			adapter.selected.add(number);
		}
		// The bar appears once anything is selected and hides when the selection empties.
		if (adapter.selected.size() > 0 && adapter.activity.selectionBar.getVisibility() == View.GONE) {
			adapter.activity.selectionBar.setVisibility(View.VISIBLE);
		} else if (adapter.selected.size() == 0) {
			adapter.activity.selectionBar.setVisibility(View.GONE);
		}
	}
}
