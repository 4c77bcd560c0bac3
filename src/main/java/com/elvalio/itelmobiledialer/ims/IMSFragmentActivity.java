package com.elvalio.itelmobiledialer.ims;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elvalio.mobiledialerplus.voicemax_telecom.dollarpin.R;

import java.util.ArrayList;

/**
 * The messages screen: the message history in a ViewPager, and the delete button that toggles the
 * history's selection mode.
 */
public class IMSFragmentActivity extends FragmentActivity implements View.OnClickListener {
	ImsHistoryFragment2 historyFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ims_fragment_activity);
		historyFragment = new ImsHistoryFragment2();
		ArrayList<Fragment> pages = new ArrayList<Fragment>();
		pages.add(historyFragment);
		((ViewPager) findViewById(R.id.ims_pager)).setAdapter(new ImsPagerAdapter(getSupportFragmentManager(), pages));
		findViewById(R.id.delete_ims_log).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		historyFragment.enterSelectionMode();
	}

	/** Reloads the history, so its rows show the current unread counts and deletions. */
	public void refresh() {
		historyFragment.getLoaderManager().restartLoader(0, null, historyFragment);
	}
}
