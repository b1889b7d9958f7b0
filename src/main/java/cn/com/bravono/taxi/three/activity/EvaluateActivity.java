/*
 * Lists the driver's evaluations in a pull-to-refresh list, fetched through TaxiData by driver id
 * and an offset. onCreate loads the first page. Pulling down calls doRefresh, which asks from
 * offset zero and replaces the rows. Reaching the last row calls doNextPage, which asks from the
 * adapter's current row count and appends. Both share the datas list with the adapter and use the
 * loading flag and a disabled list mode to keep to one request at a time.
 */
package cn.com.bravono.taxi.three.activity;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.three.adapter.EvaluateAdapter;
import cn.garviria.driver.R;

import java.util.ArrayList;
import java.util.List;

public class EvaluateActivity extends BaseActivity {
	private Context context;
	/**
	 * Backing list shared with EvaluateAdapter; the request handlers change it in place and then
	 * call notifyDataSetChanged so the list redraws.
	 */
	private ArrayList<BookEvaluate> datas;

	private PullToRefreshListView listView;
	private EvaluateAdapter adapter;
	private TaxiData taxiData = new TaxiData();
	/**
	 * True while a refresh or page request is in flight; reaching the last row then asks for no
	 * further page.
	 */
	private boolean loading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluate);
		// Volume keys adjust the media stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context = this;
		datas = new ArrayList<BookEvaluate>();

		TextView name = (TextView) findViewById(R.id.title_name);
		name.setText(getString(R.string.menu_evaluate));
		Button back = (Button) findViewById(R.id.title_back);
		back.setText(R.string.title_back_text);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView = (PullToRefreshListView) findViewById(R.id.evaluate_list);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer_layout, null);
		// The footer goes on the inner ListView before setAdapter, which older Android versions
		// require, and is added as not selectable; the next call hides it until a page load
		// starts.
		listView.getRefreshableView().addFooterView(footerView, null, false);
		dismissFooterView();
		adapter = new EvaluateAdapter(context, datas);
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

		// First page, asked with the adapter's row count as offset before any rows have been
		// loaded.
		doNextPage();
	}

	/**
	 * Asks from offset 0 and, on success, replaces every row, so rows added by earlier pages are
	 * dropped; on failure the old rows stay and the server's error message is toasted.
	 */
	protected void doRefresh() {
		taxiData.getSuggestByUserId(TaxiState.Driver.id, 0L, new LoadCallback<Result<List<BookEvaluate>>>() {
			@Override
			public void onStart() {
				super.onStart();
				// Pull-down is disabled while the request is outstanding, so a second refresh
				// cannot start and no page is asked. complete() turns both back on.
				loading = true;
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

			@Override
			public void handle(Result<List<BookEvaluate>> result) {
				if (result.ok()) {
					datas.clear();
					datas.addAll(result.getData());
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(self, result.getErrorMsg(), Toast.LENGTH_LONG).show();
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

	/**
	 * Asks for the rows after those already shown: with 20 rows in the adapter the offset is 20,
	 * and on success the returned rows are appended after them.
	 */
	protected void doNextPage() {
		taxiData.getSuggestByUserId(TaxiState.Driver.id, adapter.getCount(), new LoadCallback<Result<List<BookEvaluate>>>() {
			@Override
			public void onStart() {
				super.onStart();
				loading = true;
				// The footer shows the load in progress at the end of the list; complete hides it
				// again.
				showFooterView();
				listView.setMode(PullToRefreshBase.Mode.DISABLED);
			}

			@Override
			public void handle(Result<List<BookEvaluate>> result) {
				if (result.ok()) {
					datas.addAll(result.getData());
					adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(self, result.getErrorMsg(), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void complete() {
				// Clearing loading lets the next last-row event ask for another page, and
				// pull-down is turned back on; the footer is hidden whether or not the page
				// arrived.
				loading = false;
				listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
				dismissFooterView();
			}
		});
	}

	/**
	 * Sets the footer text to the refreshing string, shows the refresh view and starts the refresh
	 * animation on it.
	 */
	private void showFooterView() {
		TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.refreshing));
		View view = footerView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(self, R.anim.refresh));
	}

	private View footerView;

	/**
	 * Hides both footer views; clearAnimation also removes the animation that showFooterView
	 * started, which a visibility change alone leaves attached.
	 */
	protected void dismissFooterView() {
		footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
		footerView.findViewById(R.id.refresh).clearAnimation();
		footerView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
	}
}
