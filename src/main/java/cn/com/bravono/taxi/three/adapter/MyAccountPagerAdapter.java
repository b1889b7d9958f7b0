/*
 * Serves a fixed array of fragments to a ViewPager; the page count is the array length.
 */
package cn.com.bravono.taxi.three.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import cn.com.bravono.taxi.three.activity.MyAccountListFragment;

/**
 * The account centre's pages, one MyAccountListFragment each, in the order given.
 */
public class MyAccountPagerAdapter extends FragmentPagerAdapter {

	private final MyAccountListFragment[] fragments;

	public MyAccountPagerAdapter(FragmentManager fm, MyAccountListFragment[] fragments) {
		super(fm);
		this.fragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same instance each time; the position must lie within the array.
		return fragments[position];
	}

	@Override
	public int getCount() {
		return fragments.length;
	}
}
