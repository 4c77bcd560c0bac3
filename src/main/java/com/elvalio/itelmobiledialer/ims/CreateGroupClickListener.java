package com.elvalio.itelmobiledialer.ims;

import android.content.Intent;
import android.view.View;

final class CreateGroupClickListener implements android.view.View.OnClickListener {
	final ImsHistoryFragment2 fragment;
	
	CreateGroupClickListener(ImsHistoryFragment2 historyFragment) {
		fragment = historyFragment;
	}

	@Override
	public final void onClick(View view) {
		// Opens the people picker with the group-name field shown. The code 1001 must match the
		// check in ImsHistoryFragment2.onActivityResult.
		Intent intent = new Intent(fragment.getActivity(), IMSPeopleSelectionActivity.class);
		intent.putExtra("showgroupname", true);
		fragment.startActivityForResult(intent, 1001);
	}
}
