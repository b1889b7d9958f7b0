/*
 * Backs a two-page ViewPager of taxi orders. Page 0 lists pending orders that can be grabbed and
 * has a time/distance sort switch; page 1 lists handled orders. The constructor builds both list
 * adapters over TaxiApp's shared static lists and stores the handler in a static field, which the
 * static ListReceiver and getData later use, so a TabAdapter must be constructed before those
 * broadcasts arrive. The sort choice lives in the static currentSwitch, which getPendingList reads
 * each time the pending list is reloaded from TaxiApp.bds. After each reload the TabGroup tab
 * counters are refreshed when they exist.
 */
package cn.com.bravono.taxi.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.MyViewPager;
import cn.com.bravono.taxi.order.Adapter.OrderListAdapter;
import cn.com.bravono.taxi.two.Adapter.TwoPagerAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.garviria.driver.R;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends PagerAdapter {

	/**
	 * Cached animation flag. getAnimSwitch overwrites it only when the stored string parses as an
	 * integer; otherwise it keeps its previous value, which is 1 at start.
	 */
	private static int anim_switch = 1;

	static final int SWITCH_SORT_TIME = 0;
	static final int SWITCH_SORT_DISTANCE = 1;
	private static SessionAdapter session;
	public static TwoPagerAdapter twoAdapter;
	/**
	 * Sort choice shared by all instances and by the static receiver. getPendingList maps 0 to
	 * time order, 1 to distance order and any other value to an empty list.
	 */
	static int currentSwitch = 0;

	/**
	 * Static so the thread started by the static getData can post to it; each constructor call
	 * replaces it, so the latest adapter's handler wins.
	 */
	private static Handler handler;

	private ArrayList<View> oneListViews; // 待抢按单列表
	private ArrayList<View> listViews;
	private LayoutInflater inflater;
	private Context context;

	// 单选按钮
	private View switchTime;
	private View switchTimeLayout;
	private View switchDistance;
	private View switchDistanceLayout;

	public static OrderListAdapter orderAdapter;

	// 退出登录
	private View exit_signoutView;

	// 单排序Switcher是否初始化过
	boolean initedSwitcherUI = false;
	/**
	 * Kept apart from initedSwitcherUI so the default time sort is applied once, even if page 0 is
	 * instantiated again.
	 */
	boolean initedSwitcherData = false;

	public static ListView twoList;
	public View oneNetError;
	public View twoNetError;

	public TabAdapter(ArrayList<View> views, Context context, Handler handler) {
		this.listViews = views;
		this.context = context;
		TabAdapter.handler = handler;
		inflater = LayoutInflater.from(context);
		// Both adapters are built before any page exists. orderAdapter also gets the list view
		// from views.get(0), so views must hold at least one page containing one_single_listview.
		twoAdapter = new TwoPagerAdapter(context, TaxiApp.handledList, handler); // 已接订单adapter
		orderAdapter = new OrderListAdapter(context, TaxiApp.pendingList, handler,
				(AbsListView) views.get(0).findViewById(R.id.one_single_listview));
		getAnimSwitch();
	}

	/**
	 * 获取一个Switch，控制是否显示动画
	 */
	public static void getAnimSwitch() {
		// Opens a fresh session on each call and closes it at the end, so the flag is reread from
		// storage every time. Example: a stored "0" sets anim_switch to 0, while a missing or
		// non-numeric value makes parseInt throw, writes "1" back and leaves anim_switch
		// unchanged.
		session = new SessionAdapter(TaxiApp.getInstance());
		String flag = "_animation_switch"; // 根据这个进行更改
		int animSwitch = 1;
		try {
			animSwitch = Integer.parseInt(session.get(flag));
			anim_switch = animSwitch;
		} catch (Exception e) {
			session.set(flag, "1");
		}
		session.close();
	}

	// 常用的想在改变ViewPager的内容时进行某些操作的话得重载父类的两个方法
	@Override
	public int getItemPosition(Object object) {
		// Returning POSITION_NONE makes every notifyDataSetChanged on the pager drop and
		// re-instantiate all pages, which reruns the list setup in instantiateItem.
		return POSITION_NONE;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		// With a single page the view stays attached instead of being removed.
		if (getCount() > 1)
			((MyViewPager) container).removeView(listViews.get(position));
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	/**
	 * Attaches the page view, then wires its content by position. The returned view is the key
	 * that isViewFromObject compares against.
	 */
	@Override
	public Object instantiateItem(View container, int position) {
		((MyViewPager) container).addView(listViews.get(position));
		switch (position) {
		case 0: // 待抢列表 初始化
			ListView oneOrderList;
			oneOrderList = (ListView) container.findViewById(R.id.one_single_listview); // pagerAdapter创建的每个listaView
			oneOrderList.setAdapter(orderAdapter);

			oneNetError = listViews.get(position).findViewById(R.id.net_error);
			// The error banner shows while TaxiState.network is false. Tapping it logs action 1001
			// and opens system settings, which requires the context to be an Activity.
			oneNetError.setVisibility(TaxiState.network ? View.GONE : View.VISIBLE);
			oneNetError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("1001", null);
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					((Activity) TabAdapter.this.context).startActivity(intent);
				}
			});
			// Must come after setAdapter above, because the first call clicks the time switch,
			// which reloads pendingList and refreshes orderAdapter.
			initSortSwitcher(container);

			if (TabGroup.tab1Number != null)
				TabGroup.tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
			break;
		case 1: // 已接列表 初始化
			twoList = (ListView) container.findViewById(R.two.two_listview); // pagerAdapter创建的每个listaView
			twoNetError = listViews.get(position).findViewById(R.id.net_error);
			twoNetError.setVisibility(TaxiState.network ? View.GONE : View.VISIBLE);
			twoNetError.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("1002", null);
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					((Activity) TabAdapter.this.context).startActivity(intent);
				}
			});
			// Page 1 reloads handled orders from the data store, ordered by use time, every time
			// it is instantiated, and refreshes its adapter before attaching it.
			TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
			TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
			twoAdapter.notifyDataSetChanged();
			twoList.setAdapter(twoAdapter);
			if (TabGroup.tab2Number != null)
				TabGroup.tab2Number.setText(String.valueOf(TaxiApp.handledList.size()));
			break;
		default:
			break;
		}
		return listViews.get(position);
	}

	/**
	 * 初始化单排序切换控件
	 * 
	 * @param parent
	 *            父控件View
	 */
	private void initSortSwitcher(View parent) {
		// 初始化单选开关UI
		if (!initedSwitcherUI) {
			// These views are looked up only once; later instantiations reuse the same references.
			switchTime = parent.findViewById(R.id.sort_switch_time);
			switchTimeLayout = parent.findViewById(R.id.sort_switch_time_layout);
			switchDistance = parent.findViewById(R.id.sort_switch_distance);
			switchDistanceLayout = parent.findViewById(R.id.sort_switch_distance_layout);

			switchTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("1003", null);
					doSortTime();
				}
			});

			switchDistance.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction("1004", null);
					doSortDistance();
				}
			});

			initedSwitcherUI = true;
		}

		// 初始化单选开关数据
		if (!initedSwitcherData) {
			currentSwitch = SWITCH_SORT_TIME;
			// 执行切换至时间排序，会调用刷新待抢订单数据
			switchTime.performClick();
			initedSwitcherData = true;
		}
	}

	private static List<BookBean> getPendingList() {
		// Nested conditional: time order needs no arguments, while distance order passes the app's
		// integer lng and lat as the reference point.
		return currentSwitch == SWITCH_SORT_TIME ? TaxiApp.bds.getPendingListByUseTime()
				: currentSwitch == SWITCH_SORT_DISTANCE ? TaxiApp.bds.getPendingListByNeer(
						TaxiApp.getInstance().lng, TaxiApp.getInstance().lat) : new ArrayList<BookBean>();
	}

	/**
	 * 切换按时间排序
	 */
	protected void doSortTime() {
		// Sets the static sort flag first because getPendingList reads it, then swaps the
		// highlighted background and reloads and redraws the pending list.
		currentSwitch = SWITCH_SORT_TIME;
		switchTimeLayout.setBackgroundResource(R.drawable.order_list_switch_left_bg_on);
		switchDistanceLayout.setBackgroundResource(R.drawable.order_list_switch_bg_off);

		TaxiApp.pendingList = getPendingList();
		TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
		orderAdapter.notifyDataSetChanged();
		if (TabGroup.tab1Number != null)
			TabGroup.tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
	}

	/**
	 * 切换按距离排序
	 */
	protected void doSortDistance() {
		// Mirror of doSortTime for distance order; the left segment gets the plain off background
		// and the right segment is highlighted.
		currentSwitch = SWITCH_SORT_DISTANCE;
		switchTimeLayout.setBackgroundResource(R.drawable.order_list_switch_bg_off);
		switchDistanceLayout.setBackgroundResource(R.drawable.order_list_switch_right_bg_on);
		TaxiApp.pendingList = getPendingList();
		orderAdapter.onRefreshData(TaxiApp.pendingList);
		orderAdapter.notifyDataSetChanged();
		if (TabGroup.tab1Number != null)
			TabGroup.tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * 静态广播接收类
	 */
	public static class ListReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless TabGroup.isAppRunning. The pending-list actions reload
			// through getData on a worker thread, while cancel reloads handled orders directly on
			// the receiving thread.
			if (TabGroup.isAppRunning) {
				/*
				 * 收到有新的可抢订单
				 */
				if (action.equals("cn.com.bravono.taxi.book.new_pengding")) {
					System.out.println("新订单");
					getData();

				}
				/*
				 * 收到 有订单超时了 时
				 */
				else if (action.equals("cn.com.bravono.taxi.book.timeout")) {
					System.out.println("超时订单");
					getData();
				}
				/*
				 * 收到乘客取消订单的广播，在已接列表删除相应订单
				 */
				else if (action.equals("cn.com.bravono.taxi.book.cancel")) {
					System.out.println("乘客取消订单");
					TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
					TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
					TabAdapter.twoAdapter.notifyDataSetChanged();
					if (TabGroup.tab2Number != null)
						TabGroup.tab2Number
								.setText(String.valueOf(TaxiApp.handledList.size()));
				}

				else if (action.equals("cn.com.bravono.taxi.book.state_change")) {
					// A state change reloads both lists: pending orders asynchronously via getData
					// and handled orders synchronously. tab2Number is not updated in this branch.
					System.out.println("订单状态改变");
					getData();
					// 获取新的已接列表本地数据
					TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
					// 刷新已接列表适配器数据，并刷新View
					TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
					TabAdapter.twoAdapter.notifyDataSetChanged();
				}

			}

		}
	}

	private static void getData() {
		// Queries off the calling thread and reports back through the static handler with what =
		// -3 and the new pending count in the string extra "listSize"; the handler's owner does
		// the UI update.
		new Thread() {
			@Override
			public void run() {
				super.run();
				TaxiApp.pendingList = getPendingList();
				Message msg = new Message();
				msg.what = -3;
				Bundle bundle = new Bundle();
				bundle.putString("listSize", String.valueOf(TaxiApp.pendingList.size()));
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Passing true hides both banners and false shows them. A banner whose page has not been
	 * instantiated yet is still null and is skipped.
	 */
	public void showNetErrorNotice(boolean show) {
		if (oneNetError != null) {
			oneNetError.setVisibility(show ? View.GONE : View.VISIBLE);
		}
		if (twoNetError != null) {
			twoNetError.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	TextView tab1;
	TextView tab2;
	TextView tab3;
	TextView tab4;

}
