/*
 * Shows incoming pending bookings in a list over the lock screen and keeps them in the shared
 * TaxiApp.newOrderList, which the adapter renders. Each launching or new intent adds books by id,
 * schedules their removal after a timeout and queues them on BookVoiceEngin, whose start and
 * finish callbacks highlight and unhighlight the matching row. Stopping, pressing back or
 * destroying the activity clears the list and resets count, and onStop also finishes the activity.
 */
package cn.com.bravono.taxi.dialog.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.dialog.Adapter.DialogListAdapter;
import cn.com.bravono.taxi.receiver.RemoveView;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BookVoiceEngin;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.util.ArrayList;

/**
 * 订单提醒窗口
 */
public class Dialog extends BaseActivity  {

	final String TAG = "Dialog";
	/** 数据适配器 */
	public static DialogListAdapter adapter;
	/** Dialog上下文 */
	public static Dialog context;
	/** 计数器 */
	public static int count = 0;
	/** 更新的本地UI */
	Handler handler = new Handler(Looper.getMainLooper());
	/** 列表 */
	ListView listView;
	
	/**Session操作*/
	private SessionAdapter session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		context = this;
		Util.lightOn(context);
		Util.unlockKeyguard(context);
		this.session = new SessionAdapter(this.context);
		try {
			// A stored switch that is missing or not an integer is replaced by "1".
			Integer.parseInt(this.session.get("_animation_switch"));
		} catch (Exception e) {
			this.session.set("_animation_switch", "1");
		}
		count = 0;
		listView = (ListView) findViewById(R.id.dialog_list);
		// The adapter renders the shared list directly, so changes to newOrderList show after
		// notifyDataSetChanged.
		adapter = new DialogListAdapter(context, TaxiApp.newOrderList, handler,
				listView);
		listView.setAdapter(adapter);
		
		addToListData(getIntent());
		//如果集合为空则退出
		if (TaxiApp.newOrderList.isEmpty()) {
			// Covers intents that were ignored, such as one arriving during a call or carrying
			// another action.
			finish();			
		}else {
			Util.lightOn(context);
			Util.unlockKeyguard(context);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later booking intents reuse this window and add to its list.
		addToListData(intent);
	}

	/**
	 * Only the pending-booking action is handled, and only while no phone call is active.
	 */
	private void addToListData(Intent intent) {
		System.out.println(">>>" + intent.getAction());
		String actionTmp = intent.getAction();
		// 接到订单
		if (!Util.isCalling(context)
				&& actionTmp.equals("cn.com.bravono.taxi.book.new_pengding")) {
			long[] ids = intent.getLongArrayExtra("ids");
			// Timeout in milliseconds, 60000 when the extra is absent.
			long timeout = intent.getLongExtra("timeout", 60000);
			final ArrayList<BookBean> added = new ArrayList<BookBean>();
			BookBean b;
			for (int i = 0; i < ids.length; i++) {
				// The lookup stops at the first id with no pending book, so the ids after it are
				// skipped.
				b = TaxiApp.bds.getPendingBookById(ids[i]);
				if (null == b)
					break;
				// Keeps a book that is already listed from being added or scheduled for removal
				// twice.
				if (!TaxiApp.newOrderList.contains(b)) {
					TaxiApp.newOrderList.add(b);
					added.add(b);
					// 超时后移除该订单
					handler.postDelayed(new RemoveView(b), timeout);
				}
			}
			adapter.notifyDataSetChanged();
			// Posted so that voice queuing and scrolling run after the current main-thread work,
			// once the adapter change has been taken up.
			handler.post(new Runnable() {
				public void run() {
					addToVoiceEngin(added);
					setSelection();
				}
			});
		}
	}

	/**
	 * Scrolls to the book now being read out, using its position in newOrderList.
	 */
	public void setSelection() {
		listView.setSelection(TaxiApp.newOrderList.indexOf(BookVoiceEngin
				.getInstance().getCurrentPlaying()));
	}

	/**
	 * Each new book is queued for voice: onStart highlights its row and marks it playing in the
	 * adapter, and onFinish restores the normal background.
	 */
	protected void addToVoiceEngin(ArrayList<BookBean> added) {
		for (final BookBean book : added) {
			BookVoiceEngin.getInstance().addVoice(book, new BookVoiceEngin.VoiceListener() {
				@Override
				public void onStart(final BookBean book) {
					AsyncUtil.handle(new LoadCallback<Void>() {
						public void handle(Void param) {
							int index = TaxiApp.newOrderList.indexOf(book);
							if (index >= 0) {
								View view = UIUtil.getIndexView(listView, index);
								// Rows scrolled off screen have no view, so only a log line is
								// written.
								if (null != view) {
									view.setBackgroundResource(R.drawable.list_item_highlight_bg);
									adapter.setPlaying(book);
								} else {
									Log.d("Dialog",
											"countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
								}
							}
						};
					}, null);
				}

				@Override
				public void onFinish(final BookBean book) {
					AsyncUtil.handle(new LoadCallback<Void>() {
						public void handle(Void param) {
							int index = TaxiApp.newOrderList.indexOf(book);
							View view = UIUtil.getIndexView(listView, index);
							if (null != view) {
								view.setBackgroundResource(R.drawable.list_item_bg);
								adapter.resetPlaying();
							} else {
								Log.d("Dialog",
										"countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
							}
						};
					}, null);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// These statics outlive the activity, so they are reset here and the voice engine is
		// stopped.
		count = 0;
		TaxiApp.newOrderList.clear();
		BookVoiceEngin.getInstance().stop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back clears the bookings before the default handling closes the window.
			TaxiApp.newOrderList.clear();
			count = 0;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the foreground closes the session and ends the window, so the next booking
		// intent starts a fresh one.
		this.session.close();
		count = 0;
		TaxiApp.newOrderList.clear();
		finish();
	}

}
