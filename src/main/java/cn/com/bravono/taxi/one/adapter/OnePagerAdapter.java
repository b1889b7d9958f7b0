/*
 * Feeds a ViewPager of four order-list pages, each showing pending books in a different sort
 * order. instantiateItem adds the page view, stores that page's list view and count label in
 * static fields, and starts getData. getData reloads TaxiApp.pendingList on a background thread,
 * waits two seconds, then sends message -3 with the list size to the handler. The static fields
 * are shared by all instances and hold whichever page was instantiated last.
 */
package cn.com.bravono.taxi.one.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.garviria.driver.R;

import java.util.ArrayList;

public class OnePagerAdapter extends PagerAdapter {
	private Context context;
	private ArrayList<View> listViews;
	/**
	 * Static, so each constructor replaces it and getData reports to the most recently built
	 * adapter's handler.
	 */
	private static Handler handler;
	/**
	 * Selects the sort in getData: 0 nearest to the app's lng/lat, 1 use time, 2 distance, 3
	 * getPendingListByEarnst.
	 */
	public static int index = 0;
	public static ListView listView;
	public static TextView list_number;
	public OnePagerAdapter(Context context, ArrayList<View> listViews,
			Handler handler) {
		super();
		this.context = context;
		this.listViews = listViews;
		OnePagerAdapter.handler = handler;
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {

		// The page objects are the views themselves, matching what instantiateItem returns.
		return view == object;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(listViews.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(listViews.get(position));
		// Positions above 3 bind nothing and start no load, so list_number still holds the
		// previous page's label.
		switch (position) {
		case 0:
			index = 0;
			listView = (ListView) container.findViewById(R.id.one_one_listview);
			list_number = (TextView) container.findViewById(R.id.one_one_list_number);
			getData();
			break;
		case 1:
			index = 1;
			listView = (ListView) container.findViewById(R.id.one_two_listview);
			list_number = (TextView) container.findViewById(R.id.one_two_list_number);
			getData();
			break;
		case 2:
			index = 2;
			listView = (ListView) container.findViewById(R.id.one_three_listview);
			list_number = (TextView) container.findViewById(R.id.one_three_list_number);
			getData();
			break;
		case 3:
			index = 3;
			listView = (ListView) container.findViewById(R.id.one_four_listview);
			list_number = (TextView)container.findViewById(R.id.one_four_list_number);
			getData();
			break;
		default:
			break;
		}
		// Shows the size of pendingList as it is now, before getData's thread replaces it.
		list_number.setText(TaxiApp.pendingList.size()+"");
		return listViews.get(position);
	}
	public static void getData(){
		final int sort = index;
		new Thread(){
			@Override
			public void run() {
				super.run();
				// index is read when getData is called, so a later instantiateItem does not change
				// the sort of an earlier page.
				switch (sort) {
				case 0:
					TaxiApp.pendingList = TaxiApp.bds
							.getPendingListByNeer(TaxiApp.getInstance().lng,
									TaxiApp.getInstance().lat);

					break;
				case 1:
					TaxiApp.pendingList = TaxiApp.bds
							.getPendingListByUseTime();
					break;
				case 2:
					TaxiApp.pendingList = TaxiApp.bds
							.getPendingListByDistance();
					break;
				case 3:
					TaxiApp.pendingList=TaxiApp.bds.getPendingListByEarnst();
					break;
				default:
					break;
				}
				
				try {
					// The message is sent two seconds after the load finishes, not right away.
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				Message msg = new Message();
				// The handler gets what -3 with the new size as a string under "listSize".
				msg.what = -3;
				Bundle bundle = new Bundle();
				bundle.putString("listSize", TaxiApp.pendingList.size()+"");
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}.start();
	}

}
