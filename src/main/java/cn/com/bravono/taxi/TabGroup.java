/*
 * Runs the driver's four-page main screen: a pager holding the pending-order list, the
 * accepted-order list and the decor views of MeActivity and MoreActivity, which are started
 * through the local activity manager. Tab clicks, drags across the tab bar and page swipes all end
 * in setCurrentItem and setTabBackground, while an indicator image animates between four
 * precomputed x positions. The pages post Messages to handler, which opens order details or shows
 * the accept dialog; accepting calls TaxiApp.bds.handleBook, then reloads the shared TaxiApp
 * lists, badges and alarms. EventBus observers are added in onCreate and removed in onDestroy, and
 * the static badge views plus isAppRunning let NumberReceiver update counts from broadcasts.
 */
package cn.com.bravono.taxi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.MenuBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.custom.MyViewPager;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.four.activity.MeActivity;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.activity.MoreActivity;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.LocationUtil;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoiceBean;
import cn.garviria.driver.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 使用的TabActivity
 *
 */
@SuppressWarnings("deprecation")
public class TabGroup extends BaseActivityGroup implements OnClickListener {
	HeadView headView;
	// 切换卡按钮
	View tab1, tab2, tab3, tab4;

	// 状态图标
	ImageView img, tabimg1, tabimg2, tabimg3, tabimg4;

	// 页面切换图
	private MyViewPager mViewPager = null;

	// 移动动画
	int x = 0;
	/**
	 * Index of the page selected last, read by onPageSelected to pick the indicator's start
	 * position and overwritten after each selection.
	 */
	int currentItem = 0;
	/**
	 * screenW, offset and imgW are filled by initSomeData and must be set before init and
	 * dispatchTouchEvent use them; see initSomeData for a worked example.
	 */
	int screenW;
	int offset;
	int imgW;

	// 通知右上角的数字，供外部类使用
	public static TextView tab1Number, tab2Number, tab3Number, tab4Number;

	/** 当前视图标识 **/
	private static int viewpagerIndex = 0;

	/**
	 * Page count; screen width is divided by it to size each tab slot and the indicator.
	 */
	private static int viewpagerNumber = 4;

	/**
	 * Built in init with handler so the pages can post order Messages back here; netChangeObserver
	 * checks it for null because it is assigned only after addObservers' setup path.
	 */
	private TabAdapter tabAdapter;
	/** 程序是否在前台运行 **/
	public static boolean isAppRunning = false;

	/**
	 * Same object as this, assigned in onCreate before any view setup, so the dialogs and intents
	 * below can use it.
	 */
	private Activity context;
	/**
	 * Holds the accept dialog most recently returned by createDialog from handler case 0.
	 */
	private AlertDialog confirm;
	/**
	 * Wait dialog opened when the driver presses accept and dismissed first thing in the
	 * callback's complete().
	 */
	private ProgressDialog pdialog;
	/**
	 * Session store taken from TaxiApp.self; it supplies the driver identity keys sent with an
	 * accept and the gps_no "don't ask again" flag.
	 */
	private SessionAdapter session;

	private VoiceBean voice;
	/** 来电时停止播报, 每个界面只注册一个 **/
	private PhoneStateListener callStateListener;

	/**
	 * Long toast built on the application context rather than the activity.
	 */
	private void showMsg(String msg) {
		Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Reached only when an accept fails with ETException code 3; the positive button records
	 * behavior action 18001 and opens RechargeActivity, and cancel only closes the dialog.
	 */
	private void showRechargeDialog() {
		new AlertDialog.Builder(context).setTitle(R.string.dialog_title).setMessage(R.string.handle_error_recharge)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						BehaviorUtil.putAction(18001);
						startActivity(new Intent(context, RechargeActivity.class));
					}
				}).setNegativeButton(R.string.dialog_cancel, null).show();
	}

	/**
	 * Fills the confirm layout from the Bundle keys orderTime, orderStart, orderEnd, banjia and
	 * orderId, then shows the dialog and returns it. The dialog's window type is set to a system
	 * alert before show(). Pressing accept starts the handleBook request, and its callback drives
	 * every later UI update.
	 */
	protected AlertDialog createDialog(final Bundle data) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this).setTitle("接单确认");

		View confirmView = LayoutInflater.from(context).inflate(R.layout.order_confirm_dialog_body, null);

		TextView time = (TextView) confirmView.findViewById(R.id.dialog_time);
		TextView start = (TextView) confirmView.findViewById(R.id.dialog_start_address);
		TextView end = (TextView) confirmView.findViewById(R.id.dialog_end_address);
		View endView = confirmView.findViewById(R.id.dialog_end);

		String datetime = data.getString("orderTime");
		String startStr = data.getString("orderStart");
		String endStr = data.getString("orderEnd");
		String desc = data.getString("banjia");
		// The description row is made visible only when the banjia key is present; otherwise it
		// keeps its layout visibility.
		if (desc != null) {
			confirmView.findViewById(R.id.dialog_desc).setVisibility(View.VISIBLE);
			TextView dialog_desc_address = (TextView) confirmView.findViewById(R.id.dialog_desc_address);
			dialog_desc_address.setText(desc);
		}
		time.setText(datetime);
		start.setText(startStr);

		// The destination row is hidden when orderEnd is null or empty and shown with the text
		// otherwise.
		if (!"".equals(endStr) && endStr != null) {
			end.setText(endStr);
			endView.setVisibility(View.VISIBLE);
		} else {
			endView.setVisibility(View.GONE);
		}

		adb.setView(confirmView);
		if (TaxiApp.isVoiceTTSPlayer)
			TaxiApp.voice.player("您确定接单吗？");
		adb.setPositiveButton("接单", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				// The wait dialog opens before the request so complete() always has one to
				// dismiss.
				pdialog = Window.wait(TabGroup.this.self, "正在提交接单数据，请稍后...");
				Long newId = data.getLong("orderId");
				// Needs a numeric _TAXI_ID in the session: Long.parseLong throws
				// NumberFormatException on null or non-numeric text before any request is sent.
				Long replyerId = Long.parseLong(session.get("_TAXI_ID"));
				String replyerPhone = session.get("_TAXI_PHONE");
				String replyerCompany = session.get("_TAXI_COMPANY");
				String replyerName = session.get("_TAXI_NAME");
				String replyerNumber = session.get("_TAXI_NUMBER");
				// The fourth argument 1 is the handling type passed for an accept, sent together
				// with the driver's current longitude and latitude from TaxiApp.self.
				TaxiApp.bds.handleBook(replyerId, newId, replyerPhone, 1, replyerCompany,
						replyerName, replyerNumber, TaxiApp.self.lng, TaxiApp.self.lat, new LoadCallback<Integer>() {
							// -1 is the "no result" sentinel that complete() tests; only handle()
							// replaces it.
							private int acceptResult = -1;

							@Override
							public void handle(Integer acceptResult) {
								this.acceptResult = acceptResult;
							}

							@Override
							public void error(Throwable e) {
								// ETException with errorCode 3 opens the recharge dialog, and any
								// other ETException shows its message by toast; both speak it when
								// TTS is on. Any other Throwable triggers a reload of the active
								// list instead.
								if (e instanceof ETException) {
                                    if(((ETException) e).errorCode == 3){
                                        showRechargeDialog();
                                        if (TaxiApp.isVoiceTTSPlayer)
                                            TaxiApp.voice.player("接丹失败" + ((ETException) e).getMessage());
                                    }else{
                                        String msg = e.getMessage();
                                        if (TaxiApp.isVoiceTTSPlayer)
                                            TaxiApp.voice.player("接丹失败" + msg);
                                        Toast.makeText(TaxiApp.getInstance(), "接单失败" + msg, Toast.LENGTH_LONG).show();
                                    }
								} else {
									// After a successful reload, book_state_change_UI fires, so
									// bookStateChangeObserver re-reads both lists from bds.
									TaxiApp.bds.getActiveBookList(TaxiState.Driver.id, new LoadCallback<Result<List<BookBean>>>() {
										@Override
										public void handle(Result<List<BookBean>> rslt) {
											if (rslt.ok()) {
												EventBus.getInstance().notifyObservers("book_state_change_UI");
											}
										}
									});
								}
							};

							// Runs after either handle() or error(); the whole body sits in a try
							// block, so a failure here only prints a stack trace and the remaining
							// refresh steps are skipped.
							public void complete() {
								try {
									pdialog.dismiss();
									// acceptResult stays -1 unless handle() delivered a code. After
									// an error, only the dialog dismissal and the list refresh
									// below run. Codes 0, 1 and 2 all mean the order was taken;
									// they differ only in the message and in the value passed to
									// Util.callPassenger.
									if (acceptResult != -1) {
										switch (acceptResult) {
										case 0:
											Toast.makeText(TaxiApp.getInstance(), "接单成功，请尽快与乘客联系", Toast.LENGTH_LONG).show();
											if (TaxiApp.isVoiceTTSPlayer)
												TaxiApp.voice.player("接丹成功，请尽快与乘客联系");
											break;
										case 1:
											Toast.makeText(TaxiApp.getInstance(), "接单成功，正在拨打乘客电话！", Toast.LENGTH_LONG)
													.show();
											if (TaxiApp.isVoiceTTSPlayer)
												TaxiApp.voice.player("接丹成功，正在拨打乘客电话。");
											break;
										case 2:
											Toast.makeText(TaxiApp.getInstance(), "接单成功，是否拨打乘客电话！", Toast.LENGTH_LONG)
													.show();
											if (TaxiApp.isVoiceTTSPlayer)
												TaxiApp.voice.player("接丹成功，是否拨打乘客电话。");
											break;
										default:
											break;
										}

										// Switches to the accepted-orders page, index 1 in the
										// page order built by init.
										mViewPager.setCurrentItem(1, true);

										Long orderid = data.getLong("orderId");
										BookBean book = TaxiApp.bds.getHandledBookById(orderid);
										if (book != null) {

											// Reminder alarms are set 30 minutes before and 25
											// minutes after the booked use time. For example, with
											// a use time of 10:00 the 9:30 alarm is set only if
											// 9:30 is still in the future, while the 10:25 alarm
											// is always set.
											long minTime = book.getUseTime().getTime() - 30 * 60 * 1000;
											long maxTime = book.getUseTime().getTime() + 25 * 60 * 1000;

											if (minTime > (new Date().getTime())) {
												BookAlarmUtil.set(TaxiApp.getInstance(), true, minTime, book.getId());
											}
											BookAlarmUtil.set(TaxiApp.getInstance(), true, maxTime, book.getId());
										}

										// Marks the accepted order for highlighting in the store;
										// the phone call that follows is skipped when the book
										// lookup returned null.
										TaxiApp.bds.makeBookHighLight(orderid, true);
										if (book != null)
											Util.callPassenger(context, book.getPassengerPhone(), true, acceptResult);
									}

									// Both shared lists are replaced with fresh copies from bds
									// and pushed into the static adapters; the badge views are
									// null-checked because they are static and set only by
									// getViews.
									TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
									TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
									TabAdapter.orderAdapter.notifyDataSetChanged();
									if (tab1Number != null)
										tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));

									TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
									TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
									TabAdapter.twoAdapter.notifyDataSetChanged();
									if (tab2Number != null)
										tab2Number.setText(String.valueOf(TaxiApp.handledList.size()));

									// NumberReceiver listens for this action, so the badges are
									// recounted once more from bds.
									TabGroup.this.sendBroadcast(new Intent("cn.com.bravono.taxi.book.state_change"));
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onStart() {
							}
						});
			}
		});

		adb.setNegativeButton(R.string.dialog_cancel, null);
		AlertDialog dialog = adb.create();
		// The window type must be set before show() for it to apply to the dialog's window.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		
		Window.makeNotFullScreen(dialog);
		return dialog;
	};

	private static int brack_count = 0;

	/**
	 * Reads setCurrentItem and setSelection, each defaulting to 0, then selects that page and
	 * scrolls the accepted list; for example, 1 and 3 open the accepted tab at its fourth row.
	 * onActivityResult does the same for request 1.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		int index = intent.getIntExtra("setCurrentItem", 0);
		int selection = intent.getIntExtra("setSelection", 0);
		mViewPager.setCurrentItem(index);
		ListView lv = (ListView) mViewPager.findViewById(R.two.two_listview);
		lv.setSelection(selection);
	}

	/**
	 * The call order matters: getViews must run first, because initSomeData animates img, init
	 * writes the badge views and setTabBackground swaps the tab icons.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabgroup);
		session = TaxiApp.self.session;

		context = this;

		// 音量通道调整为音乐通道
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		getViews();
		initSomeData();
		init();
		addObservers();
		setTabBackground(0);

		UtilData.loadSpreadAudioInfo();
		checkGps();

	}
	
	/**
	 * The GPS prompt appears only when GPS is off and gps_no is not "1"; an unset flag reads as
	 * "0", so a new install is asked.
	 */
	private void checkGps(){
		if (!LocationUtil.isGpsOpened(self) && !"1".equals(session.get("gps_no", "0"))) {
			showGPSDialog();
		}
	}
	/**
	 * Both buttons save the checkbox as gps_no "1" or "0", so a ticked box stops checkGps from
	 * asking again; "设置" also opens the system location settings.
	 */
	private void showGPSDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.gps_dlg, null);
		final CheckBox checkBox_gps = (CheckBox) v.findViewById(R.id.checkBox_gps);
		AlertDialog d = new AlertDialog.Builder(this)
		.setView(v).setTitle(R.string.dialog_title)
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						session.set("gps_no", checkBox_gps.isChecked() ? "1" : "0");

						Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						TabGroup.this.startActivity(myIntent);
					}
				}).setNegativeButton("跳过", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						session.set("gps_no", checkBox_gps.isChecked() ? "1" : "0");
					}
				}).create();

		d.show();
		
		Window.makeNotFullScreen(d);
	}

	/**
	 * Paired with deleteObservers in onDestroy, which removes the same two keys and instances.
	 */
	private void addObservers() {
		EventBus.getInstance().addObserver("net_change", netChangeObserver);
		EventBus.getInstance().addObserver("book_state_change_UI", bookStateChangeObserver);
	}

	private void holdScreenAndKeyBord() {
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}

	/**
	 * Marks the app as in front for NumberReceiver, creates the call-state listener once per
	 * instance and registers it with TelephonyManager on each start; it is unregistered in
	 * onDestroy.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		isAppRunning = true;

		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (callStateListener == null) {
			callStateListener = new PhoneStateListener() {
				@Override
				public void onCallStateChanged(int state, String incomingNumber) {
					switch (state) {
					case TelephonyManager.CALL_STATE_RINGING: {
						try {
							// Ringing stops TTS playback and ignores any Throwable from stop;
							// off-hook calls stop without a guard.
							TaxiApp.voice.stop();
						} catch (Throwable e) {
						}
						break;
					}
					case TelephonyManager.CALL_STATE_OFFHOOK: {
						Log.e("systemReceiner", "接听");
						TaxiApp.voice.stop();
						break;
					}
					case TelephonyManager.CALL_STATE_IDLE:
						break;
					default:
						break;
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			};
		}
		tm.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * On a move below the indicator's top edge, the indicator padding follows the finger and the
	 * touch x picks a tab using the same boundaries as onPageSelected. For example, with screenW
	 * 720 and offset 20 the values are width 180, one 9, two 191, three 373 and four 553, so x 100
	 * picks tab 1, x 300 tab 2, x 400 tab 3 and x 600 tab 4. The event is always passed on to
	 * super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:

			int[] location = new int[2];
			img.getLocationOnScreen(location);
			int y = location[1];
			if (event.getY() > y) {
				int width = screenW / viewpagerNumber;
				int one = offset / viewpagerNumber + 4;
				int two = one + width + 2;
				int three = two + width + 2;
				int four = three + width;
				img.setPadding((int) event.getX(), img.getPaddingTop(), (int) (event.getX()) + width,
						img.getPaddingBottom());
				if (event.getX() < two) {
					setTabBackground(0);
					tab1.performClick();
				} else if (event.getX() > one && event.getX() < three) {
					setTabBackground(1);
					tab2.performClick();
				} else if (event.getX() > two && event.getX() < four) {
					setTabBackground(2);
					tab3.performClick();
				} else {
					setTabBackground(3);
					tab4.performClick();
				}
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Looks up the header, the tabs and the badge views; the four tabs share this activity's
	 * onClick.
	 */
	private void getViews() {
		headView = (HeadView) findViewById(R.id.headView);
		Button leftBtn = headView.getLeftBut();
		leftBtn.setText(R.string.main_title_left);
		leftBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction(18002);
				call();
			}
		});

		// Only dev and test configurations get the long press that opens ConfigActivity.
		if (Config.isDev() || Config.isTest()) {
			leftBtn.setOnLongClickListener(new OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					showIpConfirm();
					return true;
				}
			});
		}

		Button rightBtn = headView.getRightBut();

		rightBtn.setText(R.string.menu_honor);
		// Builds an internal menu entry of action type 1 pointing at Config.MORE_HONORS, so
		// handleMenuClick opens it in WebActivity with the honor title.
		rightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction(18003);

				MenuBean m = new MenuBean();
				m.setInternal(true);
				m.setId(0);
				m.setSeq(0);
				m.setName(context.getString(R.string.menu_honor));
				m.setActionType(1);
				m.setAction(Config.MORE_HONORS);

				handleMenuClick(m);
			}
		});

		mViewPager = (MyViewPager) findViewById(R.id.viewpager);

		tab1 = findViewById(R.id.tab1);
		tab1.setOnClickListener(this);

		tab2 = findViewById(R.id.tab2);
		tab2.setOnClickListener(this);

		tab3 = findViewById(R.id.tab3);
		tab3.setOnClickListener(this);

		tab4 = findViewById(R.id.tab4);
		tab4.setOnClickListener(this);

		img = (ImageView) findViewById(R.id.img);
		tabimg1 = (ImageView) findViewById(R.id.tab1_img);
		tabimg2 = (ImageView) findViewById(R.id.tab2_img);
		tabimg3 = (ImageView) findViewById(R.id.tab3_img);
		tabimg4 = (ImageView) findViewById(R.id.tab4_img);

		tab1Number = (TextView) findViewById(R.id.tab1number);
		tab2Number = (TextView) findViewById(R.id.tab2number);
		tab3Number = (TextView) findViewById(R.id.tab3number);
		tab4Number = (TextView) findViewById(R.id.tab4number);

	}

	/**
	 * Action type 1 opens a URL in WebActivity, 2 starts the class named by the action inside this
	 * package, and 3 hands the context to the menu callback; any other type does nothing, and
	 * exceptions are only printed.
	 */
	public void handleMenuClick(MenuBean menu) {
		try {
			switch (menu.getActionType()) {
			// 网页
			case 1:
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra("url", menu.getAction());
				intent.putExtra("title", menu.getName());
				context.startActivity(intent);
				break;

			// 指定的Activity
			case 2:
				String action = menu.getAction();
				if (action != null) {
					intent = new Intent();
					intent.setComponent(new ComponentName(context, action));
					UIUtil.safeOpenLink(context, intent);
				}
				break;

			// 回调
			case 3:
				if (menu.getCallback() != null)
					menu.getCallback().handle(context);
				break;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showIpConfirm() {
		startActivity(new Intent(context, ConfigActivity.class));
	};

	/**
	 * Dials only after the confirm dialog's positive callback, which also records the "call"
	 * behavior entry.
	 */
	protected void call() {
		final String serviceTel = "4000000000";
		Window.confirm(context, "您确定拨打客服电话么？", new cn.com.bravono.taxi.common.Callback<Object>() {

			@Override
			public void handle(Object t) {
				BehaviorUtil.putAction("call", "true");
				Util.call(context, serviceTel, false, false);
			}
		});
	}

	/**
	 * 
	 * 初始化屏幕参数
	 */
	private void initSomeData() {
		// With screenW 720 this gives imgW 720/4-20 = 160 and offset 180-160 = 20, and the start
		// animation shifts img by 20/3+5 = 11 px over 100 ms; fill-after keeps it there.
		screenW = getWindowManager().getDefaultDisplay().getWidth();
		imgW = screenW / viewpagerNumber - 20;
		offset = screenW / viewpagerNumber - imgW;
		Animation animation = new TranslateAnimation(0, offset / 3 + 5, 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(100);
		img.startAnimation(animation);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Fires each time the screen comes to the front so observers of taxi_realtime_state_change
		// can refresh.
		EventBus.getInstance().notifyObservers("taxi_realtime_state_change");
	}

	/**
	 * 
	 * 设置监听器，供viewpager的Item滑动时调用事件
	 */
	private void init() {
		// Page order fixes the indexes used everywhere: 0 pending, 1 accepted, 2 the "me" activity
		// and 3 the "more" activity, the last two embedded through their decor views.
		LayoutInflater inflater = LayoutInflater.from(this);
		View pendingPage = inflater.inflate(R.layout.one_single, null);
		View acceptedPage = inflater.inflate(R.layout.two, null);
		Intent three = new Intent(this, MeActivity.class);
		View mePage = getLocalActivityManager().startActivity("me", three).getDecorView();

		Intent more = new Intent(this, MoreActivity.class);
		View morePage = getLocalActivityManager().startActivity("more", more).getDecorView();
		ArrayList<View> listViews = new ArrayList<View>();

		listViews.add(pendingPage);
		listViews.add(acceptedPage);
		listViews.add(mePage);
		listViews.add(morePage);
		// The indicator's width is set to imgW, the slot width minus 20.
		img.setLayoutParams(new RelativeLayout.LayoutParams(imgW, RelativeLayout.LayoutParams.WRAP_CONTENT));

		tabAdapter = new TabAdapter(listViews, context, handler);
		mViewPager.setAdapter(tabAdapter);
		mViewPager.setTouchEventEnabled(true);
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {
			// The boundaries are computed once, when the listener is created, with the same
			// formula dispatchTouchEvent uses, so both agree on where each tab sits.
			int width = screenW / viewpagerNumber;
			int one = offset / viewpagerNumber + 4;
			int two = one + width + 2;
			int three = two + width + 2;
			int four = three + width;

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// The animation runs from the x of the previous page (currentItem) to the x of the
				// new page; for example, going from page 0 to page 2 with the values above moves
				// the indicator from 9 to 373.
				Animation animation = null;
				setTabBackground(position);
				switch (position) {
				case 0:
					if (currentItem == 1) {
						animation = new TranslateAnimation(two, one, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(three, one, 0, 0);
					} else if (currentItem == 3) {
						animation = new TranslateAnimation(four, one, 0, 0);
					}
					break;
				case 1:
					if (currentItem == 0) {
						animation = new TranslateAnimation(one, two, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(three, two, 0, 0);
					} else if (currentItem == 3) {
						animation = new TranslateAnimation(four, two, 0, 0);
					}
					break;
				case 2:
					if (currentItem == 0) {
						animation = new TranslateAnimation(one, three, 0, 0);
					} else if (currentItem == 1) {
						animation = new TranslateAnimation(two, three, 0, 0);
					} else if (currentItem == 3) {
						animation = new TranslateAnimation(four, three, 0, 0);
					}
					break;
				case 3:
					if (currentItem == 0) {
						animation = new TranslateAnimation(one, four, 0, 0);
					} else if (currentItem == 1) {
						animation = new TranslateAnimation(two, four, 0, 0);
					} else if (currentItem == 2) {
						animation = new TranslateAnimation(three, four, 0, 0);
					}
					break;
				}
				currentItem = position;
				// Fill-after keeps the indicator at its end position once the 300 ms animation
				// finishes.
				animation.setFillAfter(true);
				animation.setDuration(300);
				img.startAnimation(animation);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// The initial badge counts come from the shared TaxiApp lists, which must already be
		// loaded.
		tab2Number.setText(String.valueOf(TaxiApp.handledList.size()));
		tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));

	}

	/**
	 * Each tab view maps to one page index, 0 to 3, and its icon state; views other than the four
	 * tabs are ignored.
	 */
	@Override
	public void onClick(View v) {
		if (v == tab1) {
			mViewPager.setCurrentItem(0);
			setTabBackground(0);
		}
		if (v == tab2) {
			mViewPager.setCurrentItem(1);
			setTabBackground(1);
		}
		if (v == tab3) {
			mViewPager.setCurrentItem(2);
			setTabBackground(2);
		}
		if (v == tab4) {
			mViewPager.setCurrentItem(3);
			setTabBackground(3);
		}
	}

	/**
	 * 设置首页背景
	 * 
	 * @param index
	 *            页面号
	 */
	private void setTabBackground(final int index) {
		// All four icons are reset before one is marked selected, so an index outside 0 to 3
		// leaves none selected; the index is also stored in viewpagerIndex.
		tabimg1.setImageResource(R.drawable.tabhost_one_bg);
		tabimg2.setImageResource(R.drawable.tabhost_two_bg);
		tabimg3.setImageResource(R.drawable.tabhost_three_bg);
		tabimg4.setImageResource(R.drawable.tabhost_four_bg);
		viewpagerIndex = index;
		switch (index) {
		case 0:
			tabimg1.setImageResource(R.drawable.tabhost_one_bg_sel);
			break;
		case 1:
			tabimg2.setImageResource(R.drawable.tabhost_two_bg_sel);
			break;
		case 2:
			tabimg3.setImageResource(R.drawable.tabhost_three_bg_sel);
			break;
		case 3:
			tabimg4.setImageResource(R.drawable.tabhost_four_bg_sel);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 comes from the pending-order detail opened in handler case -1; only RESULT_OK
		// with its extras moves the pager and list.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				int index = data.getIntExtra("setCurrentItem", 0);
				int selection = data.getIntExtra("setSelection", 0);
				mViewPager.setCurrentItem(index);
				ListView lv = (ListView) mViewPager.findViewById(R.two.two_listview);
				lv.setSelection(selection);
			}
		}
	}

	/**
	 * Runs on the main looper. Message codes: -1 opens a pending order's detail, 0 asks to accept
	 * one, -3 refreshes the pending list with a given count text, and -4 opens an accepted order's
	 * detail. Other codes are ignored.
	 */
	Handler handler = new Handler(Looper.getMainLooper()) {

		public void handleMessage(Message msg) {
			int type = msg.what;
			Bundle bundle = msg.getData();
			Intent intent = new Intent();

			System.out.println("message ------>" + type);
			switch (type) {

			case -1:
				Long orderid = bundle.getLong("orderId");
				// A null lookup means the order is no longer in the pending store, so the list is
				// reloaded instead of opening a detail.
				BookBean book = TaxiApp.bds.getPendingBookById(orderid);
				if (book == null) {
					Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
					TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();

					TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
					TabAdapter.orderAdapter.notifyDataSetChanged();
				} else {
					intent.setClass(context, OrderDetail.class);
					intent.putExtra("voice", true);
					intent.putExtra("order", book);
					startActivityForResult(intent, 1);
				}
				break;

			case 0: {
				// For example, if the accepted list holds a type 2 order and the new order is type
				// 1, the accept is refused; a new order of type 3 passes this check.
				boolean can = true;
				int handleBookType = bundle.getInt("bookType");
				Log.d("xyw", "handleBookType-->" + handleBookType);
				// 已有未完成的即时单或预约单时，不能再接同类订单
				for (BookBean b : TaxiApp.handledList) {
					if ((b.getBookType() == 1 || b.getBookType() == 2)
							&& (handleBookType == 1 || handleBookType == 2)) {
						can = false;
						break;
					}
				}
				if (!can) {
					showMsg("有未完成的订单,不能再次接单");
					Log.d("xyw", "有未完成的订单,不能再次接单");
					break;
				}

				confirm = createDialog(bundle);
				break;
			}

			case -3:
				TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
				TabAdapter.orderAdapter.notifyDataSetChanged();
				String listSize = bundle.getString("listSize");
				// The badge shows the listSize text from the Bundle as given, without recounting.
				tab1Number.setText(listSize);

				break;

			case -4: {
				Long id = bundle.getLong("orderId");
				BookBean handledBook = TaxiApp.bds.getHandledBookById(id);
				// A missing accepted order refreshes the pending list and badge, then notifies
				// observers so the accepted list drops it too.
				if (handledBook == null) {
					Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
					TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
					TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
					TabAdapter.orderAdapter.notifyDataSetChanged();
					if (tab1Number != null)
						tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
					EventBus.getInstance().notifyObservers("book_state_change_UI"); // 已接列表也去掉该订单
				} else {
					intent.setClass(context, OrderDetail.class);
					intent.putExtra("voice", true);
					intent.putExtra("order", handledBook);
					startActivityForResult(intent, 4);
				}
				break;
			}
			}
		};
	};

	@Override
	protected void onDestroy() {
		// Removes both EventBus observers and stops call-state callbacks, undoing addObservers and
		// onStart.
		super.onDestroy();
		deleteObservers();
		if (callStateListener != null)
			((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener,
					PhoneStateListener.LISTEN_NONE);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// On HOME key-up, finishes the activity held in Dialog.context if one is set and reports
		// the event as unhandled; every other key goes to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_HOME && event.getAction() == KeyEvent.ACTION_UP) {
			try {
				if(Dialog.context!=null){
					Dialog.context.finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * On net_change, passes the current TaxiState.network to the adapter's error notice.
	 */
	EventObserver netChangeObserver = new EventObserver() {

		@Override
		public void update(Object data) {
			if (tabAdapter != null) {
				tabAdapter.showNetErrorNotice(TaxiState.network);
			}
		}
	};;

	/**
	 * Reloads both lists through AsyncUtil.handle, checking each static adapter separately, so one
	 * page's adapter can be refreshed while the other is still null.
	 */
	EventObserver bookStateChangeObserver = new EventObserver() {
		@Override
		public void update(final Object data) {
			AsyncUtil.handle(new LoadCallback<Object>() {
				@Override
				public void handle(Object t) {
					if (TabAdapter.orderAdapter != null) {
						TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
						TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
						TabAdapter.orderAdapter.notifyDataSetChanged();
						tab1Number.setText(String.valueOf(TaxiApp.pendingList.size()));
					}

					if (TabAdapter.twoAdapter != null) {
						TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
						TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
						TabAdapter.twoAdapter.notifyDataSetChanged();
						tab2Number.setText(String.valueOf(TaxiApp.handledList.size()));
					}
				};
			}, data);
		}
	};

	private void deleteObservers() {
		EventBus.getInstance().deleteObserver("net_change", netChangeObserver);
		EventBus.getInstance().deleteObserver("book_state_change_UI", bookStateChangeObserver);
	}

	/**
	 * Static receiver for four book actions; it only recounts when isAppRunning is true, reads the
	 * counts straight from bds and writes to the static badge views set by the latest getViews.
	 */
	public static class NumberReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("cn.com.bravono.taxi.book.new_pengding") || action.equals("cn.com.bravono.taxi.book.timeout")
					|| action.equals("cn.com.bravono.taxi.book.cancel") || action.equals("cn.com.bravono.taxi.book.state_change")) {
				if (isAppRunning) {
					tab2Number.setText(String.valueOf(TaxiApp.bds.getHandledListAll().size()));
					tab1Number.setText(String.valueOf(TaxiApp.bds.getPendingListAll().size()));
				}
			}
		}
	}

}
