package com.elvalio.itelmobiledialer.ims;

import android.view.View;
import android.widget.CompoundButton;

final class PeopleCheckedListener implements android.widget.CompoundButton.OnCheckedChangeListener {
	final IMSPeopleSelectionActivity.PeopleAdapter holder;
	final String number;

	PeopleCheckedListener(IMSPeopleSelectionActivity.PeopleAdapter adapter, String number) {
		holder = adapter;
		this.number = number;
	}

	@Override
	public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Keeps selected free of duplicates: a number is added only when checked and absent, and
		// removed only when unchecked and present.
		if (holder.selected.contains(number) && !isChecked) {
			holder.selected.remove(number);
		} else if (!holder.selected.contains(number) && isChecked) {
			holder.selected.add(number);
		}
		// The bar appears once anything is selected and hides when the selection empties.
		if (holder.selected.size() > 0 && holder.activity.selectionBar.getVisibility() == View.GONE) {
			holder.activity.selectionBar.setVisibility(View.VISIBLE);
		} else if (holder.selected.size() == 0) {
			holder.activity.selectionBar.setVisibility(View.GONE);
		}
	}
}
