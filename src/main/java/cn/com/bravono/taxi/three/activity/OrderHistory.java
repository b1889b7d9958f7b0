/*
 * Shows a list of BookBean history entries that pages by offset: each page request passes the
 * number of rows already held, and pull-down refresh asks from offset 0. Rows load on open, on
 * reaching the last row and on refresh. While a request runs, the loading flag blocks paging and
 * pull mode is disabled. Tapping a row logs an action and opens OrderDetail with the tapped bean
 * under the extra "order".
 */
package cn.com.bravono.taxi.three.activity;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.adapter.HistoryAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.garviria.driver.R;

import java.util.ArrayList;
import java.util.List;

public class OrderHistory extends BaseActivity implements
		AdapterView.OnItemClickListener {
	private Context context;

	private PullToRefreshListView listView;
	private HistoryAdapter adapter;

	private ArrayList<BookBean> historyList;
	private View footerView;
	/**
	 * True while a refresh or page request is in flight; reaching the last row then asks for no
	 * further page.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_history);
		// Volume keys adjust the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context = this;

		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(getString(R.string.menu_history));

		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.history_list);
		footerView = getLayoutInflater().inflate(
				R.layout.listview_footer_layout, null);
		// Passing false for isSelectable keeps the loading footer from being clicked, so tapping
		// it does not reach onItemClick.
		listView.getRefreshableView().addFooterView(footerView, null, false);

		dismissFooterView();
		listView.setOnItemClickListener(this);

		historyList = new ArrayList<>();
		adapter = new HistoryAdapter(context, historyList);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				doRefresh();
			}
		});
		listView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!loading) {
					doNextPage();
				}
			}
		});
		// The first load runs with an empty list, so it asks from offset 0.
		doNextPage();
	}

	protected void doRefresh() {
		TaxiApp.bds.getHistoryList(0, true,
				new LoadCallback<List<BookBean>>() {
					@Override
					public void onStart() {
						super.onStart();
						loading = true;
						listView.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					@Override
					public void handle(List<BookBean> result) {
						// A null or empty refresh result leaves the current rows in place; a
						// non-empty one replaces them all.
						if (result != null && !result.isEmpty()) {
							historyList.clear();
							historyList.addAll(result);
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public void complete() {
						loading = false;
						listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
						listView.onRefreshComplete();
					}
				});
	}

	protected void doNextPage() {
		// The offset is the count of rows held, e.g. 20 rows gives offset 20, so each page follows
		// on from the end of the list without a separate page counter.
		TaxiApp.bds.getHistoryList(historyList.size(), false,
				new LoadCallback<List<BookBean>>() {
					@Override
					public void onStart() {
						super.onStart();
						loading = true;
						showFooterView();
						// Pull is disabled while loading and the flag holds paging back, so
						// refresh and paging cannot overlap.
						listView.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					@Override
					public void handle(List<BookBean> param) {
						// New rows append after the held ones, and the next request's offset grows
						// by however many arrived.
						historyList.addAll(param);
						adapter.notifyDataSetChanged();
					}

					@Override
					public void complete() {
						loading = false;
						listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
						dismissFooterView();
					}
				});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BehaviorUtil.putAction("19001");
		// The row is read through the parent's adapter at the clicked position; putExtra with an
		// object compiles only if BookBean is Serializable or Parcelable.
		BookBean clickedBook = (BookBean) parent
				.getItemAtPosition(position);
		Intent intent = new Intent();
		intent.setClass(context, OrderDetail.class);
		intent.putExtra("order", clickedBook);
		startActivity(intent);
	}

	/**
	 * Shows the loading text and starts the spin animation on the refresh view; dismissFooterView
	 * stops the animation and hides both views again.
	 */
	private void showFooterView() {
		TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.refreshing));
		View view = footerView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(self, R.anim.refresh));
	}

	protected void dismissFooterView() {
		footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
		footerView.findViewById(R.id.refresh).clearAnimation();
		footerView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
	}
}
