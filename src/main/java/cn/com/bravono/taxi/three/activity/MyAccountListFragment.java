/*
 * Shows one paged account list of a single type between a start date and an end date, with a total
 * and a unit above it. The dates live as {year, zero-based month, day} int arrays in the tags of
 * the two date views; formatDate and check read them, and both requests pass them to
 * AcountData.getMyAccountList. Reaching the last row fetches page currentPage + 1 and appends it,
 * while pulling down or picking a valid range starts again from page 1. While a request runs, the
 * loading flag blocks last-row paging and pull mode is disabled.
 */
package cn.com.bravono.taxi.three.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.bean.MyAccount;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.datas.AccountTotle;
import cn.com.bravono.taxi.datas.AcountData;
import cn.com.bravono.taxi.library.datelibrary.DatePickerDialog;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.three.adapter.MyAccountAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.TimeTool;
import cn.garviria.driver.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MyAccountListFragment extends Fragment implements View.OnClickListener{
	private int showType;
	/**
	 * Cleared after the first onCreateView, so a view built again later does not fetch on its own.
	 */
	private boolean loadOnInit = false;

	/**
	 * showType 1 shows money, 2 shows coins, any other value shows points; loadOnInit makes the
	 * first view creation fetch page 1. Both travel in the arguments, so a fragment that the
	 * fragment manager re-creates through the empty constructor gets them back in onCreate.
	 */
	public MyAccountListFragment(int showType, boolean loadOnInit) {
		Bundle args = new Bundle();
		args.putInt("showType", showType);
		args.putBoolean("loadOnInit", loadOnInit);
		setArguments(args);
	}

	public MyAccountListFragment() {
	}

	AcountData accData;
	View footerView;
	PullToRefreshListView listView;
	MyAccountAdapter adapter;
	ArrayList<MyAccount> datas;

	public final static int PAGE_SIZE = 10;

	TextView totle;
	TextView totleUnit;
	TextView valueLabel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showType = getArguments().getInt("showType");
		loadOnInit = getArguments().getBoolean("loadOnInit");
		accData = new AcountData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = initView(inflater);
		if (loadOnInit) {
			initData();
			loadOnInit = false;
		}
		return root;
	}

	/**
	 * 加载第一页数据
	 */
	private void initData() {
		prepareInitLoad();
		doNextPage();
	}

	TextView startDate;
	TextView endDate;

	/**
	 * 初始化View
	 */
	private View initView(LayoutInflater inflater) {
		View root = inflater.inflate(R.layout.account_frag, null);
		startDate = (TextView) root.findViewById(R.id.acc_date_start);
		startDate.setOnClickListener(this);
		Calendar tmp = Calendar.getInstance();
		// Start defaults to day 1 of the current month and end to today; the tag keeps Calendar's
		// zero-based month and the label adds 1, so month index 0 with day 1 shows as "1-1".
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		int[] monthStart = new int[] { tmp.get(Calendar.YEAR),
				tmp.get(Calendar.MONTH), tmp.get(Calendar.DATE) };
		startDate.setTag(monthStart);
		startDate.setText((monthStart[1] + 1) + "-" + monthStart[2]);

		endDate = (TextView) root.findViewById(R.id.acc_date_end);
		endDate.setOnClickListener(this);
		tmp = Calendar.getInstance();
		int[] today = new int[] { tmp.get(Calendar.YEAR),
				tmp.get(Calendar.MONTH), tmp.get(Calendar.DATE) };
		endDate.setTag(today);
		endDate.setText((today[1] + 1) + "-" + today[2]);
		totle = (TextView) root.findViewById(R.id.acc_totle);
		totleUnit = (TextView) root.findViewById(R.id.acc_totle_unit);
		valueLabel = (TextView) root.findViewById(R.id.acc_item_lable);

		if (this.showType == AcountData.TYPE_MONEY) {
			this.totleUnit.setText("元");
			this.valueLabel.setText("金额(元)");
		} else if (this.showType == AcountData.TYPE_POINT) {
			this.totleUnit.setText("枚");
			this.valueLabel.setText("易达币");
		} else {
			this.totleUnit.setText("个");
			this.valueLabel.setText("积分");
		}

		listView = (PullToRefreshListView) root.findViewById(R.id.account_list);
		footerView = inflater.inflate(R.layout.listview_footer_layout, null);
		// Passing false for isSelectable keeps the loading footer out of clicks and selection; it
		// starts hidden and is shown only while a page request runs.
		listView.getRefreshableView().addFooterView(footerView, null, false);
		dismissFooterView();
		// The adapter holds this same list object, so the callbacks change datas in place and then
		// notify rather than swapping the list.
		datas = new ArrayList<MyAccount>();
		adapter = new MyAccountAdapter(getActivity(), datas);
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
				// Last-row events keep coming while the user scrolls; the flag drops those that
				// arrive while a request is still running.
				if (!loading) {
					doNextPage();
				}
			}
		});
		return root;
	}

	/**
	 * 刷新数据
	 */
	protected void doRefresh() {
		String startDateStr = formatDate(startDate);
		String endDateStr = formatDate(endDate);
		// Refresh always asks for page 1 and replaces the list in handle. Only then currentPage
		// becomes 1, so the next scroll asks for page 2; a failed refresh keeps the pages and count.
		accData.getMyAccountList(showType, startDateStr, endDateStr, 1,
				new LoadCallback<AccountTotle>() {
					@Override
					public void onStart() {
						super.onStart();
						// Pull is disabled and no page is asked while a request runs, so a second
						// load cannot start over it.
						loading = true;
						listView.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					@Override
					public void handle(AccountTotle param) {
						currentPage = 1;
						totle.setText(param.getTotlle());
						datas.clear();
						datas.addAll(param.getDatas());
						adapter.notifyDataSetChanged();
					}

					@Override
					public void complete() {
						loading = false;
						listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
						listView.onRefreshComplete();
					}

					@Override
					public void error(Throwable e) {
						// On failure the total reads 0 while the rows already shown stay.
						totle.setText("0");
					}
				});
	}

	/**
	 * Number of pages loaded into datas so far; 0 means the list is empty and the next request
	 * asks page 1.
	 */
	private int currentPage = 0;

	/**
	 * True while a refresh or page request is in flight; reaching the last row then asks for no
	 * further page.
	 */
	private boolean loading = false;

	/**
	 * 加载数据
	 */
	protected void doNextPage() {
		String startDateStr = formatDate(startDate);
		String endDateStr = formatDate(endDate);
		// Asks page currentPage + 1, e.g. page 3 after two pages; since currentPage only rises in
		// handle, a failed page is asked again at the next last-row event.
		accData.getMyAccountList(showType, startDateStr, endDateStr,
				currentPage + 1, new LoadCallback<AccountTotle>() {
					@Override
					public void onStart() {
						super.onStart();
						loading = true;
						showFooterView();
						listView.setMode(PullToRefreshBase.Mode.DISABLED);
					}

					@Override
					public void handle(AccountTotle param) {
						currentPage++;
						totle.setText(param.getTotlle());
						// Rows append after the earlier pages, whereas refresh clears the list
						// first.
						datas.addAll(param.getDatas());
						adapter.notifyDataSetChanged();
					}

					@Override
					public void complete() {
						loading = false;
						listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);
						dismissFooterView();
					}

					@Override
					public void error(Throwable e) {

						totle.setText("0");
					}
				});
	}

	/**
	 * Builds year-month-day with the month raised to 1-based and no zero padding, e.g. tag {y, 0,
	 * 5} gives "y-1-5"; any view other than the two date views yields null.
	 */
	private String formatDate(TextView tv) {
		String s = null;
		if (tv == startDate || tv == endDate) {
			int[] selectDate = (int[]) tv.getTag();
			s = selectDate[0] + "-" + (selectDate[1] + 1) + "-"
					+ selectDate[2];
		}
		return s;
	}

	/**
	 * 显示加载更多的View
	 */
	private void showFooterView() {
		TextView tv = (TextView) footerView.findViewById(R.id.listview_footer);
		tv.setVisibility(View.VISIBLE);
		tv.setText(getString(R.string.refreshing));
		View view = footerView.findViewById(R.id.refresh);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
				R.anim.refresh));
	}

	/**
	 * 隐藏加载更多的View
	 */
	protected void dismissFooterView() {
		footerView.findViewById(R.id.refresh).setVisibility(View.GONE);
		footerView.findViewById(R.id.refresh).clearAnimation();
		footerView.findViewById(R.id.listview_footer).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		if (v == startDate || v == endDate) {
			selectDate((TextView) v);
		}
	}

	private void selectDate(final TextView v) {
		int[] before = (int[]) v.getTag();
		// The picker opens on the date already stored in this view's tag.
		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				getActivity(), new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePickerDialog dialog, int year,
							int month, int day) {
						int[] after = new int[] { year, month, day };
						// The new date is stored before the check, so a rejected range stays on
						// screen and in the tag, and the list keeps its old rows until a valid
						// range is picked.
						v.setTag(after);
						v.setText((month + 1) + "-" + day);

						if (check()) {
							prepareInitLoad();
							doNextPage();
						} else
							Toast.makeText(
									getActivity(), "开始日期不能大于结束日期", Toast.LENGTH_SHORT)
									.show();
						// The action is logged whether or not the range passed the check, with the
						// two dates joined by one more dash.
						int[] selectStartDate = (int[]) startDate.getTag();
						String startDateStr = selectStartDate[0] + "-"
								+ (selectStartDate[1] + 1) + "-"
								+ selectStartDate[2];
						int[] selectEndDate = (int[]) endDate.getTag();
						String endDateStr = selectEndDate[0] + "-"
								+ (selectEndDate[1] + 1) + "-"
								+ selectEndDate[2];

						BehaviorUtil.putAction(11001, startDateStr + "-"
								+ endDateStr);
					}
				}, before[0], before[1], before[2], false);

		datePickerDialog.show();
	}

	/**
	 * Empties the shown list and resets currentPage so the doNextPage call that follows asks for
	 * page 1.
	 */
	protected void prepareInitLoad() {
		if (datas == null) {
			datas = new ArrayList<>();
		}
		datas.clear();
		adapter.notifyDataSetChanged();
		currentPage = 0;
	}

	/**
	 * 校验开始日期不晚于结束日期
	 */
	private boolean check() {
		boolean result = true;
		int[] selectStartDate = (int[]) startDate.getTag();
		String startDateStr = selectStartDate[0] + "-"
				+ (selectStartDate[1] + 1) + "-" + selectStartDate[2];
		int[] selectEndDate = (int[]) endDate.getTag();
		String endDateStr = selectEndDate[0] + "-" + (selectEndDate[1] + 1)
				+ "-" + selectEndDate[2];

		try {
			SimpleDateFormat f = new SimpleDateFormat(
					TimeTool.f_accurate_day);
			// Only an end strictly before the start fails; equal dates pass.
			if (f.parse(endDateStr).getTime() < f.parse(startDateStr).getTime())
				result = false;
		} catch (ParseException e) {
			e.printStackTrace();
			// A string the format cannot parse counts as a bad range, so the caller shows the
			// date-order message.
			return false;
		}

		return result;
	}
}
