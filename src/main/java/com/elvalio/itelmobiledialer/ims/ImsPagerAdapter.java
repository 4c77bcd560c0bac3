/*
 * Serves a caller-built list of fragments as view pager pages: the count is the list size, and
 * page i is the list's i-th element, kept without copying.
 */
package com.elvalio.itelmobiledialer.ims;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

public final class ImsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	
	private ArrayList<Fragment> pages;

	public ImsPagerAdapter(android.support.v4.app.FragmentManager fragmentManager, ArrayList<Fragment> pages) {
		super(fragmentManager);
		this.pages = pages;
	}

	@Override
	public final int getCount() {
		return pages.size();
	}

	@Override
	public final Fragment getItem(int i) {
		return pages.get(i);
	}
}
