/*
 * Shows one taxi order passed in the launching intent and lets the driver act on it according to
 * the order's state. onCreate reads the BookBean, initView looks up and wires the views, and
 * initData fills the texts, the spoken prompt, the action rows and the buttons for the current
 * state, then starts async loads of action times and evaluations. Every action (accept, confirm,
 * complain, collect payment, code confirm, evaluate) calls a TaxiApp.bds method. On success it
 * updates the shared book and posts "book_state_change_UI" on the EventBus. The registered
 * observer then copies the new fields into book and reruns initData, so the screen is rebuilt
 * through that one path.
 */
package cn.com.bravono.taxi.order.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.CashPayActivity;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.ActionTime;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.common.BookConst;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.Adapter.DialogListAdapter;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.one.adapter.OnePagerAdapter;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Activity that is also the click listener for the order's action views; onClick tells them apart
 * by comparing the clicked view reference with the stored fields.
 */
@SuppressLint("HandlerLeak")
public class OrderDetail extends BaseActivity implements OnClickListener {

	/**
	 * Request code for CashPayActivity, matched again in onActivityResult.
	 */
	private static final int REQUEST_CODE = 1;

	/**
	 * Same object as this, kept so anonymous listeners and threads can reach the activity without
	 * the inner this.
	 */
	private OrderDetail self;
	final String TAG = "OrderDetail";

	private Context context;
	/**
	 * The order being shown; read from the intent once and then changed in place by the action
	 * callbacks and the state observer.
	 */
	private BookBean book;
	private View itemView, endView, evaluateBtn;

	private TextView date;
	/**
	 * Public views for the description block; shown only for car type 3 or 4 orders whose
	 * order_type is "1".
	 */
	public TextView banjiaTextView;
	public TextView banjiaTv;
	public View banjia_view;
	/**
	 * 提交数据等待框
	 */
	ProgressDialog handleProgressDialog;
	private TextView distance;
	private TextView price;
	private TextView start;
	private TextView end;
	private TextView yunits;
	private TextView state;
	private TextView units;
	private TextView ydistance;
	private TextView eb;
	private TextView evaluateTv;

	/**
	 * Click opens payment collection through doGetMoney2; state 5 shows it only while the pay flag
	 * (bit 16) is clear.
	 */
	private View getMoney;
	/**
	 * Despite the field name, its click asks whether the passenger paid cash and then opens
	 * CashPayActivity.
	 */
	private View complaint;
	private Button confirmSure;
	SessionAdapter session;

	private TextView punits;
	private View btnView, stateView, optLayout;
	private View directConfirm;
	/**
	 * Label put into the spoken prompt before the price, chosen by price mode in initData.
	 */
	private String priceType;
	/**
	 * Holds either "预约打车" or "即时打车"; set in initData and compared when the spoken prompt is built.
	 */
	private String carType;
	private Button btn;
	/**
	 * actionList gets one row per set action flag, and initActionTime later fills the row times by
	 * index; evaluateList is rebuilt from the server's evaluations.
	 */
	private ViewGroup actionList, evaluateList;

	private HeadView headView;

	/**
	 * Complaint icon and its container; the icon's click runs the complaint flow in onClick.
	 */
	private ImageView mImage_toushu;
	private View mView_toushu;
	/**
	 * Written by the background thread started for state 7 and read by initData on later rebuilds;
	 * it is 0 until that thread has finished.
	 */
	int jiage = 0;
	/**
	 * Text for the spoken prompt, rebuilt on each initData and spoken when the order card is
	 * tapped.
	 */
	private StringBuffer buffer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		setContentView(R.layout.listitem_detail);
		// Makes the hardware volume keys change the media stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context = this;

		// With no "order" extra the screen only shows a toast and finishes, so session stays null
		// and no views are wired; onDestroy checks session for null for that reason.
		book = (BookBean) getIntent().getSerializableExtra("order");
		if (book == null) {
			Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
			finish();
		} else {

			// Supplies the driver's id, phone, company, name and number for the accept request;
			// closed in onDestroy.
			session = new SessionAdapter(this);

			// initView must run first, because initData writes into the view fields it fills.
			initView();
			initData(true, false);

			// Must be paired with deleteObserver in onDestroy, or the bus would keep calling into
			// a destroyed activity.
			EventBus.getInstance().addObserver("book_state_change_UI", stateChangeObserver);
		}
	}

	/**
	 * Looks up every view once and attaches listeners; most buttons route to this activity's
	 * onClick.
	 */
	private void initView() {

		headView = (HeadView) findViewById(R.id.headView);

		// The header's right button is relabelled as a map button and opens OrderMapActivity_Daul
		// with the same book.
		Button right = headView.getRightBut();
		banjia_view = findViewById(R.id.list_item_desc_view);
		banjiaTextView = (TextView) findViewById(R.id.list_item_desc_address);
		banjiaTv = (TextView) findViewById(R.id.fuwufei);

		right.setText("地图");
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction("5001");
				Intent intent = new Intent(self, OrderMapActivity_Daul.class);
				intent.putExtra("order", book);
				startActivity(intent);
			}
		});
		date = (TextView) findViewById(R.id.list_item_date);
		distance = (TextView) findViewById(R.id.list_item_distance);
		price = (TextView) findViewById(R.id.list_item_price);
		start = (TextView) findViewById(R.id.list_item_start_address);
		end = (TextView) findViewById(R.id.list_item_end_address);
		btn = (Button) findViewById(R.id.list_item_btn);
		stateView = findViewById(R.id.list_item_state_view);
		state = (TextView) findViewById(R.id.list_item_state);
		itemView = findViewById(R.id.list_item_info);
		units = (TextView) findViewById(R.id.list_item_distance_units);
		evaluateTv = (TextView) findViewById(R.id.evaluate_icon);
		punits = (TextView) findViewById(R.id.list_item_price_units);
		ydistance = (TextView) findViewById(R.id.list_item_your_distance);
		yunits = (TextView) findViewById(R.id.list_item_your_distance_units);
		btnView = findViewById(R.id.list_item_btn_view);
		eb = (TextView) findViewById(R.id.list_item_eb);
		endView = findViewById(R.id.list_item_end_view);
		// The voice button from the shared list-item layout is not used on this screen.
		Button vioce= (Button) findViewById(R.id.list_item_vioce);
		vioce.setVisibility(View.GONE);

		optLayout = findViewById(R.id.order_detail_opt);
		complaint = findViewById(R.id.order_detail_complaint);
		getMoney = findViewById(R.id.order_detail_getmoney);
		getMoney.setOnClickListener(this);
		complaint.setOnClickListener(this);
		confirmSure = (Button) findViewById(R.id.order_detail_confirm_sure);
		confirmSure.setOnClickListener(this);
		directConfirm = findViewById(R.id.order_detail_direct_confirm);
		directConfirm.setOnClickListener(this);

		evaluateBtn = findViewById(R.id.order_detail_evaluateBtn);
		evaluateBtn.setOnClickListener(this);

		// Both containers are LinearLayouts in the layout but are stored as ViewGroup, since only
		// add and remove calls are needed.
		actionList = (LinearLayout) findViewById(R.id.action_list);
		evaluateList = (LinearLayout) findViewById(R.id.evaluate_list);

		mView_toushu = findViewById(R.id.view_toushu);
		mImage_toushu = (ImageView) findViewById(R.id.image_toushu);
		mImage_toushu.setOnClickListener(this);
	}

	@SuppressLint("SimpleDateFormat")
	private void initData(boolean voice, boolean expandAnim) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// An order counts as reserved only when its use time is more than 600000 ms (ten minutes)
		// ahead and its book type is at least 3; otherwise it is shown as immediate.
		if ((book.getUseTime().getTime() - System.currentTimeMillis()) > 600000 && book.getBookType() >= 3) {
			String useTime = sdf.format(book.getUseTime());
			String strs[] = useTime.split(" ");
			String dates[] = strs[0].split("-");
			Calendar c = Calendar.getInstance();
			int y = c.get(Calendar.YEAR);
			// Calendar.MONTH counts from zero, so one is added to compare with the formatted
			// month.
			int m = c.get(Calendar.MONTH) + 1;
			int d = c.get(Calendar.DAY_OF_MONTH);
			if (Integer.parseInt(dates[0]) == y && Integer.parseInt(dates[1]) == m && Integer.parseInt(dates[2]) == d) {
				date.setText("今天" + strs[1]);
			} else if (Integer.parseInt(dates[0]) == y && Integer.parseInt(dates[1]) == m
					&& (Integer.parseInt(dates[2]) - 1) == d) {
				date.setText("明天" + strs[1]);
			} else {
				date.setText(dates[1] + "-" + dates[2] + " " + strs[1]);
			}
			carType = "预约打车";
		} else {
			date.setText("马上用车");
			carType = "即时打车";
		}

		// 订单距离
		String dis = Util.getDistance(book.getForecastDistance().intValue());
		distance.setText(dis);
		if (!"未知".equals(dis)) {
			units.setText("公里");
		}

		// 自己到乘客距离
		int yDistance = (int) Util.getDistance(TaxiApp.getInstance().lng, TaxiApp.getInstance().lat, book
				.getStartLongitude().intValue(), book.getStartLatitude().intValue());
		String ydis = Util.getDistance(yDistance);
		ydistance.setText(ydis);
		if (!"未知".equals(ydis)) {
			yunits.setText("公里");
		}

		// Hidden by default; only the state 5 branch below can show it again.
		getMoney.setVisibility(View.GONE);

		// Mode 0 shows fees in whole yuan from a value in hundredths, and mode 1 shows the price
		// as stored. Any other mode leaves price and priceType as they were.
		switch (book.getPriceMode()) {
		case 0:
			// A price of -1 means the fare is by meter, and no unit is shown.
			if (book.getPrice().equals(-1)) {
				// 扣表
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else if (book.getBookState() == 7) {
				price.setText("收款:" + jiage);
			} else {
				// Integer division picks the source: price 2500 shows "预估:25", but price 50 gives
				// 0, so the forecast price is used instead.
				if (book.getPrice() / 100 != 0 && book.getPrice() != 0) {
					price.setText("预估:" + (book.getPrice() / 100));
				} else
					price.setText("预估:" + (book.getForecastPrice() / 100));
			}

			priceType = "调度费";
			// The online payment flag is a string, and only the exact text "true" changes the
			// label.
			if ("true".equals(book.getOnlinePayment())) {
				priceType = "已付调度费";
			}
			break;
		case 1:
			if (book.getPrice().equals(-1)) {
				// 扣表
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				price.setText(book.getPrice() + "");
			}
			priceType = "总价";
			break;
		}

		// Non-negative points get a "+" prefix, negative ones already carry "-", and null is shown
		// as "+0枚".
		Integer points = book.getPoints();
		if (points != null) {
			if (points.intValue() >= 0) {
				eb.setText("+" + book.getPoints() + "枚");
			} else {
				eb.setText(book.getPoints() + "枚");
			}
		} else {
			eb.setText("+0枚");
		}

		start.setText(book.getStartAddress());
		// "".equals is checked first so a null end address does not throw, and then hides the end
		// row.
		if (!"".equals(book.getEndAddress()) && book.getEndAddress() != null) {
			end.setText(book.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		} else {
			endView.setVisibility(View.GONE);
		}

		// 车型为3或4时，order_type为"1"的订单显示描述
		if ((book.getCarType() != null && book.getCarType() == 3)
				|| (book.getCarType() != null && book.getCarType() == 4)) {
			if (book.getorder_type().equals("1") || book.getorder_type() == "1") {
				String desc = DialogListAdapter.getBanjiaDesc(book);
				banjia_view.setVisibility(View.VISIBLE);
				banjiaTextView.setText(desc);
				banjiaTv.setText("此次订单产生总费用为" + book.getFee() + "元");
				banjiaTv.setVisibility(View.GONE);
			} else {
				banjia_view.setVisibility(View.GONE);
				banjiaTv.setVisibility(View.GONE);
			}
		} else {
			banjia_view.setVisibility(View.GONE);
			banjiaTv.setVisibility(View.GONE);
		}

		// Hidden here so that state 1 leaves it hidden; every other state branch below shows it.
		stateView.setVisibility(View.GONE);

		// A new buffer is made on each run, so the prompt always matches the latest data. Example:
		// an immediate order in state 1 with price 2500 reads "附近马上用车，调度费25元。从" plus the start,
		// "到" plus the end, and then the driver's distance.
		buffer = new StringBuffer();
		// 设置TTS语音提示
		if ("即时打车".equals(carType))
			buffer.append("附近马上用车，");
		else {
			buffer.append("预约打车" + date.getText() + ",");
		}
		// A price is spoken only when it is positive and the order is not in state 7; -1 becomes
		// the meter phrase, and 0 adds nothing.
		if (book.getPrice() > 0) {
			if (book.getBookState() != 7) {
				buffer.append(priceType).append(book.getPrice() / 100).append("元。");
			}
		} else {
			if (book.getPrice().equals(-1)) {
				buffer.append("扣表过去，");
			}
		}
		buffer.append("从" + start.getText());
		if (book.getEndAddress() != null && !"".equals(book.getEndAddress())) {
			buffer.append("到").append(end.getText());
		}
		book.getCarType();
		buffer.append("距您").append(ydistance.getText()).append(yunits.getText()).append("。");

		// Tapping the card speaks the prompt; when the order has a recording, a worker thread
		// speaks first, polls isTTSPlaying once a second, and only then plays the file, so the two
		// never overlap.
		itemView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction("5002");
					if ("".equals(book.getAudioName()) || "".equals(UtilData.getFile(book.getAudioName()))
							|| book.getAudioName()==null || UtilData.getFile(book.getAudioName())==null) {
						TaxiApp.voice.player(buffer.toString());
					} 
					// 有录音时先播报文字，再播放录音
					else {
						new Thread() {
							public void run() {
								TaxiApp.voice.player(buffer.toString());
								while (TaxiApp.voice.isTTSPlaying()) {
									SystemClock.sleep(1000); // 判断voice是否播放完成，播放完成后再插播自定义语音
								}
								TaxiApp.voice.mp3Player(UtilData.getFile(book.getAudioName()));
							};
						}.start();
					}
			}
		});

		BookUtil.setEvalueateText(context, book.getEvaluate(), evaluateTv);
		// Old rows are removed first because initData can run more than once; indices 0 to 32 are
		// asked for text, and only non-empty ones become rows, in index order.
		actionList.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(self);
		for (int i = 0; i < 33; i++) {
			String act = BookUtil.getAction(book.getBookFlags(), i, false);
			if (!TextUtils.isEmpty(act)) {
				View actionView = inflater.inflate(R.layout.detail_action_item, null);
				TextView value = (TextView) actionView.findViewById(R.id.detail_action_val);
				value.setText(act);
				actionList.addView(actionView);
			}
		}
		
		// Each state sets every button and panel it uses, since a rebuild after a state change
		// starts from whatever the previous state left visible. Every state except 1 turns btn
		// into a call-passenger button.
		switch (book.getBookState()) {
			// 1调度中
			case 1:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_meet);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Accepting is blocked while any handled order has book type 1 or 2.
						boolean can = true;
						for (BookBean b : TaxiApp.handledList) {
							if (b.getBookType() == 1|| b.getBookType() == 2) {
								can = false;
								break;
							}
						}
						if (!can) {
							Toast.makeText(context, "有未完成的订单,不能再次接单", Toast.LENGTH_SHORT).show();
						} else {
							if (TaxiApp.isVoiceTTSPlayer)
								TaxiApp.voice.player("您确定接单吗？");
							// Built on the application context, so the dialog does not depend on
							// this activity's window.
							final android.app.AlertDialog confirm = new android.app.AlertDialog.Builder(
									TaxiApp.getInstance()).create();
							View confirmView = LayoutInflater.from(context).inflate(R.layout.new_order_confirm_dialog_view,
									null);
							View dailog_confirm = confirmView.findViewById(R.id.dialog_confirm);
							View dailog_cancel = confirmView.findViewById(R.id.dialog_cancel);
							confirm.setView(confirmView);
							// This dialog is built on the application context, which has no
							// activity window token, so it needs the system-alert type.
							confirm.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							dailog_cancel.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									confirm.dismiss();
								}
							});
							dailog_confirm.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									confirm.dismiss();
									final Long id = book.getId();
									// The progress dialog has a 30000 ms fallback:
									// dialogDismissThread closes it if complete has not run by
									// then, and complete removes that callback first.
									handleProgressDialog = ProgressDialog.show(context, "", "正在提交接单数据，请稍后...");
									handler.postDelayed(dialogDismissThread, 30000);
									Long replyerId = Long.parseLong(session.get("_TAXI_ID"));
									String replyerPhone = session.get("_TAXI_PHONE");
									String replyerCompany = session.get("_TAXI_COMPANY");
									String replyerName = session.get("_TAXI_NAME");
									String replyerNumber = session.get("_TAXI_NUMBER");
									// The 1 passed after the phone is sent with the request as
									// given; the result reaches the callback below.
									TaxiApp.bds.handleBook(replyerId, id, replyerPhone,
											1, replyerCompany, replyerName, replyerNumber,
											TaxiApp.getInstance().lng, TaxiApp.getInstance().lat,
											new LoadCallback<Integer>() {

												// One field per request; handle stores the server
												// code here, and complete reads it afterwards.
												int acceptResult = -1;

												@Override
												public void handle(Integer param) {
													acceptResult = param;
												}

												@Override
												public void onStart() {
												}

												@Override
												public void complete() {
													try {
														handler.removeCallbacks(dialogDismissThread);
														handleProgressDialog.dismiss();
														// The old list is cleared before the field is
														// replaced, so any other holder of the old list
														// reference also sees it empty.
														TaxiApp.pendingList.clear();
														TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();

														switch (OnePagerAdapter.index) {
															case 0:
															default:
																break;
														}

														// acceptResult stays -1 when handle is never called,
														// and that is reported as failure. Codes 0, 1 and 2
														// choose the message. Any other non-negative code
														// skips the message but still runs the success
														// steps.
														if (acceptResult != -1) {
															switch (acceptResult) {
																case 0:
																	Toast.makeText(
																			TaxiApp.getInstance(),
																			"接单成功，请尽快与乘客联系",
																			Toast.LENGTH_LONG).show();
																	if (TaxiApp.isVoiceTTSPlayer)
																		TaxiApp.voice.player("接单成功，请尽快与乘客联系");
																	break;
																case 1:
																	Toast.makeText(
																			TaxiApp.getInstance(),
																			"接单成功，正在拨打乘客电话！",
																			Toast.LENGTH_LONG).show();
																	if (TaxiApp.isVoiceTTSPlayer)
																		TaxiApp.voice.player("接单成功，正在拨打乘客电话。");
																	break;
																case 2:
																	Toast.makeText(
																			TaxiApp.getInstance(),
																			"接单成功，是否拨打乘客电话！",
																			Toast.LENGTH_LONG).show();
																	if (TaxiApp.isVoiceTTSPlayer)
																		TaxiApp.voice.player("接单成功，是否拨打乘客电话。");
																	break;
															}

															/*
															 * 用车前30分钟及用车后25分钟提醒
															 */
															long triggerAtTime = book.getUseTime().getTime() - 1800000;
															long triggerAtTime2 = book.getUseTime().getTime() + 1500000;
															if (triggerAtTime > new Date().getTime()) {
																BookAlarmUtil.set(TaxiApp.getInstance(), true,
																		triggerAtTime, book.getId());
															}
															BookAlarmUtil.set(TaxiApp.getInstance(), true,
																	triggerAtTime2, book.getId());

															// After highlighting, the handled list is reloaded
															// in use-time order, and the new book's position is
															// found with indexOf; -1 means it was not found, and
															// no selection is sent.
															TaxiApp.bds.makeBookHighLight(book.getId(), true);
															BookBean newBook = TaxiApp.bds
																	.getHandledBookById(book.getId());
															TaxiApp.handledList = TaxiApp.bds
																	.getHandledListByUseTime();
															final int index = TaxiApp.handledList.indexOf(newBook);
															// The shared tab adapter and, when it exists, the
															// tab badge are refreshed so the list screen already
															// shows the accepted order.
															TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
															TabAdapter.twoAdapter.notifyDataSetChanged();

															if (TabGroup.tab2Number != null) {
																TabGroup.tab2Number.setText(TaxiApp.handledList
																		.size() + "");
															}

															// The result tells TabGroup to open tab 1 and, if
															// known, scroll to the accepted row; the activity
															// finishes before the passenger call is started with
															// the accept code.
															Intent intent = new Intent(context, TabGroup.class);
															intent.putExtra("setCurrentItem", 1);
															if (index != -1) {
																intent.putExtra("setSelection", index);
															}
															setResult(Activity.RESULT_OK, intent);
															finish();

															Util.callPassenger(context, book.getPassengerPhone(), true, acceptResult);

														} else {
															Toast.makeText(
																	TaxiApp.getInstance(),
																	"接单失败",
																	Toast.LENGTH_LONG)
																	.show();

															try {
																if (TaxiApp.isVoiceTTSPlayer)
																	TaxiApp.voice.player("接单失败");
															} catch (Exception e) {
																e.printStackTrace();
															}
														}

														// The broadcast is sent after both success and
														// failure, so listeners refresh either way.
														sendBroadcast(new Intent("cn.com.bravono.taxi.book.state_change"));

													} catch (Exception e) {
														e.printStackTrace();
													}
												}
											});
								}
							});
							confirm.show();
						}
					}
				});
				state.setText(R.string.book_state_SCHEDULING);
				optLayout.setVisibility(View.GONE);
				mView_toushu.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				getMoney.setVisibility(View.GONE);
				break;
			// 4取消
			case 4:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				state.setText(R.string.book_state_CANCEl);
				optLayout.setVisibility(View.GONE);
				complaint.setVisibility(View.GONE);
				mView_toushu.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				// A cancelled order shows no price at all.
				price.setVisibility(View.GONE);
				punits.setVisibility(View.GONE);
				break;
			// 5处理中
			case 5:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				state.setText(R.string.book_state_HANDLE);
				optLayout.setVisibility(View.VISIBLE);
				complaint.setVisibility(View.VISIBLE);
				mView_toushu.setVisibility(View.VISIBLE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				
				// Bit 16 of the flags marks the order as paid, and then the collect button stays
				// hidden.
				boolean payState = isPayState(book.getBookFlags());
				// 已支付时隐藏收款
				if (payState) {
					getMoney.setVisibility(View.GONE);
				} else {
					getMoney.setVisibility(View.VISIBLE);
				}
				break;
			// 6
			case 6:
				getMoney.setVisibility(View.GONE);
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				state.setText(R.string.book_state_ENDING);

				// When the taxi-end flags (bit 17 or 18) are set, no actions are offered.
				// Otherwise, the passenger's end reason decides: bit 10 hides complaint and
				// confirm, bit 9 shows confirm as "同意终止订单", and neither keeps confirm hidden but
				// labelled "确认上车".
				if (taxiHasEnd()) {

					optLayout.setVisibility(View.GONE);
					complaint.setVisibility(View.GONE);
					mView_toushu.setVisibility(View.GONE);
					confirmSure.setVisibility(View.GONE);
					directConfirm.setVisibility(View.GONE);
				} else {

					optLayout.setVisibility(View.VISIBLE);
					complaint.setVisibility(View.VISIBLE);
					mView_toushu.setVisibility(View.VISIBLE);
					confirmSure.setVisibility(View.VISIBLE);
					directConfirm.setVisibility(View.GONE);

					if (passengerEndReasonPersenal()) {
						complaint.setVisibility(View.GONE);
						mView_toushu.setVisibility(View.GONE);
						confirmSure.setVisibility(View.GONE);
					} else if (passengerEndReasonTaxi()) {
						complaint.setVisibility(View.VISIBLE);
						mView_toushu.setVisibility(View.VISIBLE);
						confirmSure.setVisibility(View.VISIBLE);
						confirmSure.setText("同意终止订单");
					} else {
						complaint.setVisibility(View.VISIBLE);
						mView_toushu.setVisibility(View.VISIBLE);
						confirmSure.setVisibility(View.GONE);
						confirmSure.setText("确认上车");
					}
				}

				break;
			// 8
			case 8:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				state.setText(R.string.book_state_HANDEL_FAIL);
				optLayout.setVisibility(View.GONE);
				complaint.setVisibility(View.GONE);
				mView_toushu.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				getMoney.setVisibility(View.GONE);
				break;
			// 9争议
			case 9:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				state.setText(R.string.book_state_DEBATE);
				optLayout.setVisibility(View.GONE);
				complaint.setVisibility(View.GONE);
				mView_toushu.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				getMoney.setVisibility(View.GONE);
				break;
			// 7结单
			case 7:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				state.setText(R.string.book_state_COMPLETE);
				optLayout.setVisibility(View.GONE);
				complaint.setVisibility(View.GONE);
				mView_toushu.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				getMoney.setVisibility(View.GONE);
				
				// The price is fetched on a worker thread because getPrice does a blocking TCP
				// call. The screen text is updated through handler, and jiage is assigned on the
				// worker thread.
				new Thread() {
					public void run() {
						jiage = getPrice();
					}
				}.start();
				break;
			// 未知
			default:
				btnView.setVisibility(View.VISIBLE);
				btn.setBackgroundResource(R.drawable.list_item_btn_phone);
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						BehaviorUtil.putAction("5003");
						Util.call(self, book.getPassengerPhone(),true,false);
					}
				});
				stateView.setVisibility(View.VISIBLE);
				// Unknown states show their number through the string resource's format argument.
				state.setText(getString(R.string.book_state_UNKNOWN, book.getBookState()));
				optLayout.setVisibility(View.GONE);
				complaint.setVisibility(View.GONE);
				mView_toushu.setVisibility(View.GONE);
				confirmSure.setVisibility(View.GONE);
				getMoney.setVisibility(View.GONE);
				directConfirm.setVisibility(View.GONE);
				break;
		}

		// Must come after the action rows are built, because initActionTime fills their times by
		// position.
		initActionTime();
		initEvaluate();
	}

	private EventObserver stateChangeObserver = new EventObserver() {

		@Override
		public void update(Object data) {
			// Registered under "book_state_change_UI", which this activity also posts after each
			// successful action, so its own actions refresh the screen through this path too.
			AsyncUtil.handle(new LoadCallback<Object>() {

				@Override
				public void handle(Object param) {
					try {
						ETLog.d(TAG, "handle:" + param);
						BookBean newStateBook = (BookBean) param;
						// Only updates for this same book are applied. Only the local id, state,
						// flags, use time and replyer are copied over. Display is then rebuilt
						// without a voice prompt.
						if (newStateBook != null) {
							// book's id must be non-null, since equals is called on it.
							if (book.getId().equals(newStateBook.getId())) {
								book.set_id(newStateBook.get_id());
								book.setBookState(newStateBook.getBookState());
								book.setBookFlags(newStateBook.getBookFlags());
								book.setUseTime(newStateBook.getUseTime());
								book.setReplyerId(newStateBook.getReplyerId());
								initData(false, true);
							}
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}
			}, data);
		}
	};

	/**
	 * True when bit 17 or bit 18 of the order flags is set, read through BookUtil.getActionFlag.
	 */
	private boolean taxiHasEnd() {
		return BookUtil.getActionFlag(book.getBookFlags(), 17) || BookUtil.getActionFlag(book.getBookFlags(), 18);
	}

	/**
	 * Bit 10 is the passenger-side end reason that hides the driver's confirm and complaint
	 * actions.
	 */
	private boolean passengerEndReasonPersenal() {
		return BookUtil.getActionFlag(book.getBookFlags(), 10);
	}

	/**
	 * Bit 9 is the passenger-side end reason that the driver can agree to through confirmSure.
	 */
	private boolean passengerEndReasonTaxi() {
		return BookUtil.getActionFlag(book.getBookFlags(), 9);
	}

	private boolean passengerEnd() {
		return passengerEndReasonPersenal() || passengerEndReasonTaxi();
	}

	/**
	 * Hides the evaluate button first, then loads the evaluations and rebuilds the list only on
	 * success. An empty list leaves taxiEvaluated false, so in states 7, 8 and 9 the button and
	 * its panel are shown.
	 */
	private void initEvaluate() {
		evaluateBtn.setVisibility(View.GONE);

		TaxiApp.bds.getSuggestByBookId(book.getId(), new LoadCallback<Result<List<BookEvaluate>>>() {
			@Override
			public void handle(Result<List<BookEvaluate>> param) {
				if (param.ok()) {
					evaluateList.removeAllViews();
					LayoutInflater inflater = LayoutInflater.from(self);
					List<BookEvaluate> evas = param.getData();
					boolean taxiEvaluated = false;
					for (BookEvaluate e : evas) {
						View actionView = inflater.inflate(R.layout.detail_evaluate_item, null);
						TextView time = (TextView) actionView.findViewById(R.id.detail_evaluate_time);
						TextView value = (TextView) actionView.findViewById(R.id.detail_evaluate_val);
						time.setText(new SimpleDateFormat(TimeTool.f_no_second).format(e.getCreateDate()));
						// An evaluation is marked as the driver's when its suggester id equals the
						// logged-in driver id; getSuggesterId must be non-null.
						if (e.getSuggesterId().equals(TaxiState.Driver.id)) {
							value.setText("司机：" + e.getContent());
							taxiEvaluated = true;
						} else {
							value.setText("乘客：" + e.getContent());
						}
						evaluateList.addView(actionView);
					}

					int bookState = book.getBookState();
					if (!taxiEvaluated
							&& (bookState == 8 || bookState == 7
									|| bookState == 9)) {
						optLayout.setVisibility(View.VISIBLE);
						evaluateBtn.setVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * The i-th returned time is written into the i-th action row, so the list must hold at least
	 * as many entries as there are rows, in the same order as the flags.
	 */
	private void initActionTime() {
		TaxiApp.bds.getBookActionTimeList(book.getId(), new LoadCallback<Result<List<ActionTime>>>() {
			@Override
			public void handle(Result<List<ActionTime>> param) {
				if (param.ok()) {
					List<ActionTime> times = param.getData();
					for (int i = 0; i < actionList.getChildCount(); i++) {
						ActionTime actionTime = times.get(i);
						TextView timeTv = (TextView) actionList.getChildAt(i).findViewById(R.id.detail_action_time);
						timeTv.setText(new SimpleDateFormat(TimeTool.f_no_second).format(actionTime.getCreateTime()));
					}
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the observer and closes the session once; session is set to null so it
		// cannot be used after close.
		EventBus.getInstance().deleteObserver("book_state_change_UI", stateChangeObserver);
		if (session != null) {
			session.close();
			session = null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rs = true;
		// When the screen was opened with "isStart" set to "true" (any case), Back goes to Welcome
		// instead of the previous screen and returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK && "true".equalsIgnoreCase(getIntent().getStringExtra("isStart"))) {
			Intent intent = new Intent();
			intent.setClass(context, Welcome.class);
			startActivity(intent);
			finish();
			rs = false;
		} else {
			rs = super.onKeyDown(keyCode, event);
		}

		return rs;
	}

	@Override
	public void onClick(View v) {
		// With the personal end reason (bit 10) set, nothing happens. Otherwise, agreeing to an
		// end sets bit 5 and confirming boarding sets bit 7 before the full flag word is sent.
		// Example: flags 512 (only bit 9) become 512 | 32 = 544.
		if (v == confirmSure) {
			if (!passengerEndReasonPersenal()) {
				String msg = "确定乘客已上车？";
				if (passengerEndReasonTaxi()) {
					msg = "确定同意终止订单？";
				}
				
				Window.confirm(self, msg, new Callback<Object>() {

					@Override
					public void handle(Object param) {
						long flag = book.getBookFlags();
						if (passengerEndReasonTaxi()) {
							flag = flag | (1l << 5);
						} else {
							flag = flag | (1l << 7);
						}
						doConfirm(flag);
					}
				});
			}
		} else if (v == mImage_toushu) {
			// In state 6 a complaint sets bit 25 through doConfirm; in other states it goes
			// through canComplaint and cancels the order with the passenger breach reason.
			if (book.getBookState() == 6) {
				Window.confirm(self, "确定投诉此乘客?", new Callback<Object>() {
					@Override
					public void handle(Object param) {
						BehaviorUtil.putAction("5005");
						long flag = book.getBookFlags();
						flag = flag | (1l << 25);
						doConfirm(flag);
					}
				});
			} else {
				if (canComplaint()) {
					Window.confirm(self, "确定投诉此乘客?", new Callback<Object>() {
						@Override
						public void handle(Object param) {
							BehaviorUtil.putAction("5006");
							doCancel();
						}
					});
				} else {
					Window.alert(this,"超过用车时间10分钟后才可以投诉");
				}
			}

		} else if (v == directConfirm) {
			showCodeDialog();

		} else if (v == evaluateBtn) {
			doEvaluate();

		} else if (v == getMoney) {
			doGetMoney2();

		} else if (v == complaint) {

			Window.confirm(self, "确定乘客已现金支付?", new Callback<Object>() {
				@Override
				public void handle(Object param) {
					gotoCharge(book);
				}
			});
		}
	}

	/**
	 * Shows a wait dialog, asks the server to take payment, and on success stores data[0] through
	 * setState and data[1] as the new flags before notifying; complete closes the dialog on
	 * success and failure alike.
	 */
	private void doGetMoney2() {
		final Dialog progressDialog = Window.wait(context, getString(R.string.dialog_progress));
		TaxiApp.bds.posPayBookByTaxiAsync2(book.getId(), new LoadCallback<Result<Object[]>>() {

			@Override
			public void handle(Result<Object[]> param) {
				if (param.ok()) {
					Toast.makeText(self, "确认成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					book.setState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				} else {
					Window.alert(self, param.getErrorMsg());
				}
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Same flow as doGetMoney2, but it calls posPayBookByTaxiAsync.
	 */
	private void doGetMoney() {
		final Dialog progressDialog = Window.wait(context, getString(R.string.dialog_progress));
		TaxiApp.bds.posPayBookByTaxiAsync(book.getId(), new LoadCallback<Result<Object[]>>() {

			@Override
			public void handle(Result<Object[]> param) {
				if (param.ok()) {
					Toast.makeText(self, "确认成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					book.setState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				} else {
					Window.alert(self, param.getErrorMsg());
				}
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}

	private boolean canComplaint() {
		return true;
	}

	/**
	 * Cancels with BookConst.CANCEL_REASON_PASSENDER_BREACH; on success the returned state and
	 * flags replace book's, and the observer rebuilds the screen.
	 */
	private void doCancel() {
		final Dialog progressDialog = Window.wait(self, getString(R.string.dialog_progress));
		TaxiApp.bds.cancelBookByTaxi(book.getId(), BookConst.CANCEL_REASON_PASSENDER_BREACH,
				new LoadCallback<Result<Object[]>>() {
					@Override
					public void handle(Result<Object[]> param) {
						if (param.ok()) {
							Toast.makeText(self, "投诉成功", Toast.LENGTH_LONG).show();
							Object[] data = param.getData();
							book.setBookState((Integer) data[0]);
							book.setBookFlags((Long) data[1]);
							EventBus.getInstance().notifyObservers("book_state_change_UI", book);
						} else {
							Window.alert(self, param.getErrorMsg());
						}
					}

					@Override
					public void complete() {
						progressDialog.dismiss();
					}
				});
	}

	/**
	 * Kept as a field so doDirectConfirm can show the same dialog again after a wrong code.
	 */
	AlertDialog codeDialog = null;

	/**
	 * The code dialog is built on the application context with the system-alert window type. OK
	 * hides the keyboard, reads the code, and passes it to doDirectConfirm. The keyboard is
	 * requested after show, once the input view is attached.
	 */
	private void showCodeDialog() {
		final View view = LayoutInflater.from(self).inflate(R.layout.confirm_code, null);
		codeDialog = new AlertDialog.Builder(TaxiApp.getInstance()).setTitle(R.string.dialog_title).setView(view)
				.setNegativeButton(R.string.dialog_cancel, null)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						BehaviorUtil.putAction("5007");
						Util.hideSoftInput(view.findViewById(R.id.confirm_code));
						String vCode = ((EditText) view.findViewById(R.id.confirm_code)).getText().toString();
						doDirectConfirm(vCode);
					}
				}).create();
		codeDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		codeDialog.show();
		Util.showKeyBoard(codeDialog.getWindow().getDecorView().findViewById(R.id.confirm_code));
	}

	/**
	 * Kept as a field so sendEvaluate can close the dialog once the server accepts the evaluation.
	 */
	AlertDialog evaluateDialog = null;

	@SuppressLint("InflateParams")
	private void doEvaluate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
		builder.setTitle(R.string.dialog_title);
		final View dialogView = LayoutInflater.from(context).inflate(R.layout.evaluate_body, null);
		builder.setView(dialogView);
		final EditText content = (EditText) dialogView.findViewById(R.id.dialog_content);
		final RadioGroup satisfaction = (RadioGroup) dialogView.findViewById(R.id.dialog_satisfaction);
		final RadioGroup satisfactionOther = (RadioGroup) dialogView.findViewById(R.id.dialog_satisfaction_other);

		// The dialog opens with the first rating checked and its text filled, with the cursor at
		// the end.
		satisfaction.check(R.id.dialog_satisfaction1);
		content.setText("非常满意");
		content.setSelection(content.length());

		satisfaction.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The first two ratings fill fixed text and hide the sub-options. The third
				// reveals the sub-options and pre-fills the first one's label.
				switch (checkedId) {
					case R.id.dialog_satisfaction1: {
						content.setText("非常满意");
						content.setSelection(content.length());
						satisfactionOther.setVisibility(View.GONE);
						Util.hideSoftInput(content);
					}
						break;
					case R.id.dialog_satisfaction2: {
						content.setText("满意");
						content.setSelection(content.length());
						satisfactionOther.setVisibility(View.GONE);
						Util.hideSoftInput(content);
					}
						break;
					case R.id.dialog_satisfaction3: {
						satisfactionOther.setVisibility(View.VISIBLE);
						content.setText(((RadioButton) dialogView.findViewById(R.id.dialog_satisfaction_other1))
								.getText());
						Util.hideSoftInput(content);
					}
						break;
				}
			}
		});
		satisfactionOther.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// The first two sub-options copy their label into the text. The third clears it
				// and opens the keyboard for a free-text reason.
				switch (checkedId) {
					case R.id.dialog_satisfaction_other1: {
						content.setText(((RadioButton) dialogView.findViewById(R.id.dialog_satisfaction_other1))
								.getText());
						content.setSelection(content.length());
						Util.hideSoftInput(content);
					}
						break;
					case R.id.dialog_satisfaction_other2: {
						content.setText(((RadioButton) dialogView.findViewById(R.id.dialog_satisfaction_other2))
								.getText());
						content.setSelection(content.length());
						Util.hideSoftInput(content);
					}
						break;
					case R.id.dialog_satisfaction_other3: {
						content.setText("");
						Util.showKeyBoard(content);
					}
						break;
				}
			}
		});
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Ratings map to 150, 100 and 10; if no button matches, 150 is kept.
				int satisfactionValue = 150;
				switch (satisfaction.getCheckedRadioButtonId()) {
					case R.id.dialog_satisfaction1: {
						satisfactionValue = 150;
					}
						break;
					case R.id.dialog_satisfaction2: {
						satisfactionValue = 100;
					}
						break;
					case R.id.dialog_satisfaction3: {
						satisfactionValue = 10;
					}
						break;
				}
				BehaviorUtil.putAction("5008", satisfactionValue + "");
				sendEvaluate(content, satisfactionValue);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// With dismiss on click turned off, the dialog stays open after OK, so a rejected
		// evaluation can be edited; sendEvaluate and the cancel button close it explicitly.
		builder.setDismissOnClick(false);
		evaluateDialog = builder.create();
		evaluateDialog.show();
	}

	protected void sendEvaluate(final EditText content, final int satisfactionValue) {
		Util.hideSoftInput(content);
		// A low rating (10) needs a reason: with empty text only a toast is shown, and nothing is
		// sent.
		if (satisfactionValue == 10 && TextUtils.isEmpty(content.getText())) {
			Toast.makeText(context, "请输入差评原因", Toast.LENGTH_LONG).show();
		} else {
			final Dialog loadingDialog = Window.wait(self, getString(R.string.dialog_progress));
			TaxiApp.bds.suggestByBookId(content.getText().toString(), book.getPassengerId(), satisfactionValue,
					book.getId(), new LoadCallback<Result<Boolean>>() {
						@Override
						public void handle(Result<Boolean> param) {
							if (param.ok()) {
								evaluateDialog.dismiss();
								Toast.makeText(self, "评价成功", Toast.LENGTH_LONG).show();
								// The notification makes the observer rerun initData, which
								// reloads the evaluations and hides the button now that the driver
								// has evaluated.
								EventBus.getInstance().notifyObservers("book_state_change_UI", book);
							} else {
								Window.alert(self, param.getErrorMsg(), null);
							}
						}

						@Override
						public void complete() {
							loadingDialog.dismiss();
							super.complete();
						}
					});
		}
	}

	/**
	 * Sends the entered code with the order id. On failure, the alert's callback reopens
	 * codeDialog with the keyboard so the driver can retry.
	 */
	private void doDirectConfirm(String vCode) {
		final Dialog progressDialog = Window.wait(context, getString(R.string.dialog_progress));
		TaxiApp.bds.finishBookByTaxi(book.getId(), vCode, new LoadCallback<Result<Object[]>>() {
			@Override
			public void handle(Result<Object[]> param) {
				if (param.ok()) {
					Toast.makeText(self, "确认成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					book.setBookState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				} else {
					Window.alert(self, param.getErrorMsg(), new Callback<Object>() {
						@Override
						public void handle(Object param) {
							codeDialog.show();
							Util.showKeyBoard(codeDialog.getWindow().getDecorView().findViewById(R.id.confirm_code));
						}
					});
				}
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Sends the complete new flag word built by the caller, not a single bit; the returned state
	 * and flags replace book's on success.
	 */
	private void doConfirm(long bookFlags) {
		final Dialog progressDialog = Window.wait(context, getString(R.string.dialog_progress));
		TaxiApp.bds.finishBookComfirmByTaxi(book.getId(), bookFlags, new LoadCallback<Result<Object[]>>() {
			@Override
			public void handle(Result<Object[]> param) {
				if (param.ok()) {
					Toast.makeText(self, "确认成功", Toast.LENGTH_LONG).show();
					Object[] data = param.getData();
					book.setBookState((Integer) data[0]);
					book.setBookFlags((Long) data[1]);
					EventBus.getInstance().notifyObservers("book_state_change_UI", book);
				} else {
					Window.alert(self, param.getErrorMsg());
				}
			}

			@Override
			public void complete() {
				progressDialog.dismiss();
			}
		});
	}

	/**
	 * Reads bit offSize counting from the least significant end of the binary text. Example: 65536
	 * is "1" followed by 16 zeros (length 17), and offSize 16 checks charAt(0), which is '1'. For
	 * 0 the text is "0", so every offset gives false.
	 */
	private boolean getActionFlag(long bookFlags, int offSize) {
		boolean flag = false;
		String flags = Long.toBinaryString(bookFlags);
		if (!TextUtils.isEmpty(flags)) {
			int end = flags.length();
			if (end > offSize && flags.charAt(end - offSize - 1) == '1') {
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Bit 16 of the order flags is the paid marker used in state 5.
	 */
	private boolean isPayState(long bookFlags) {
		return getActionFlag(bookFlags, 16);
	}

	final static int UPDATE_PRICE = 1000;
	/**
	 * Created on the thread that builds the activity, so its messages and posted runnables run
	 * there; it serves both the price update and the accept-dialog timeout.
	 */
	Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
				case UPDATE_PRICE:
					// arg1 carries the price in hundredths and is shown in whole yuan: 2550 gives
					// "收款:25".
					price.setText("收款:" + msg.arg1 / 100);
					break;
			}
		};
	};

	/**
	 * Runs on a worker thread. It sends a proxyAction query for this order's price over TcpClient
	 * as the logged-in driver. When error is 0, it takes price from the first entry of datas and
	 * posts it to handler. Any failure is printed, and the method returns 0.
	 */
	private int getPrice() {
		int price = 0;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("op", "getPriceByBookId");
			param.put("bookId", book.getId());
			JSONObject jObj = TcpClient.sendAction(TaxiState.Driver.id, param);
			int error = jObj.getInt("error");
			if (error == 0) {
				price = jObj.getJSONArray("datas").getJSONObject(0).getInt("price");
				Message msg = new Message();
				msg.what = UPDATE_PRICE;
				msg.arg1 = price;
				handler.sendMessage(msg);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return price;
	}

	/**
	 * Posted 30 seconds after an accept request starts, and removed in complete when the reply
	 * arrives first.
	 */
	Runnable dialogDismissThread = new Runnable() {
		public void run() {
			handleProgressDialog.dismiss();
		}
	};

	/**
	 * Opens CashPayActivity with the order under "book" and waits for its result with
	 * REQUEST_CODE.
	 */
	private void gotoCharge(BookBean book) {
		Intent i = new Intent(this, CashPayActivity.class);
		i.putExtra("book", book);
		startActivityForResult(i, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回时可能没有结果数据
		if (requestCode == REQUEST_CODE && data != null) {
			data.getBooleanExtra("isOffline", false);
		}
	}

}
