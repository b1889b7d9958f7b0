/*
 * Handles a new pending order broadcast: it loads the order from the local store, opens the Dialog
 * activity, wakes and unlocks the screen, then shows a system alert popup with time, price, trip
 * length and pickup distance, and reads a summary aloud. The popup's buttons open the order
 * details, dismiss it, or start accepting. Accepting asks for confirmation, sends the accept
 * request, and in its callbacks sets reminder alarms, refreshes the tab lists and calls the
 * passenger. A countdown closes the popup when the broadcast's timeout runs out.
 */
package cn.com.bravono.taxi.receiver;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 有新的订单
 * 
 */
public class NewOrderReceiver extends BroadcastReceiver {

	/**
	 * Application context saved in onReceive and used later by the click listeners and network
	 * callbacks.
	 */
	public Context context;
	/**
	 * Set by the price mode switch and spoken in the announcement; stays null for any price mode
	 * other than 0 or 1.
	 */
	public String priceType; // 价格显示类型
	/**
	 * Builds the spoken announcement; text is appended on the main thread and, in the audio case,
	 * again on a background thread.
	 */
	private StringBuffer buffer = new StringBuffer();
	/**
	 * The order this popup shows; every listener and callback below reads it.
	 */
	private BookBean book;
	/**
	 * Reset to 0 on each broadcast and never increased here, so the count == 0 test below passes
	 * on every loop pass.
	 */
	private static int count = 0;
	/**
	 * Holds the result passed to handle() by the accept callback; complete() acts only when it is
	 * no longer -1.
	 */
	private int acceptResult = -1;

	/**
	 * Created with the receiver and used to run DialogCountdown ticks on that thread.
	 */
	Handler handler = new Handler();

	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context.getApplicationContext();
		if (!intent.getAction().equals("cn.com.bravono.taxi.book.new_pengding")) {// 不是新订单广播时不做任何操作
			return;
		}
		// While a call is active, no popup is shown and nothing is spoken.
		if (Util.isCalling(context))
			return;
		count = 0;
		// 待处理订单的id
		long[] ids = intent.getLongArrayExtra("ids");
		int len = ids.length;
		// With the default of 0, DialogCountdown starts at 0 seconds and closes the popup on its
		// first tick.
		long timeout = intent.getLongExtra("timeout", 0);
		// 订单时间格式化
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// Because count stays 0, book ends as the last order that loads; a null result or a lookup
		// exception stops the loop and keeps the order loaded before it, or leaves book unset if
		// the first id fails.
		for (int i = 0; i < len; i++) {// 只本次取最后一个数据信息
			BookBean order;
			try {
				order = TaxiApp.bds.getPendingBookById(ids[i]);
				if (order == null) {
					break;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				break;
			}
			if (count == 0) {
				book = order;
			}
		}
		System.out.println("order detail book bean is null ? -----"
				+ (book == null));
		if (book == null) // 如果获取到的id不存在，直接return
			return;
		// The Dialog activity lists the new orders with their countdown, beside this popup.
		context.startActivity(new Intent(intent).setClass(context, Dialog.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

		// 点亮屏幕
		Util.lightOn(context);
		// 解锁(锁屏)
		Util.unlockKeyguard(context);

		// Built from the application context, so below it is given the system alert window type
		// before show().
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.new_order_dialog_view, null);
		TextView date = (TextView) view.findViewById(R.id.dialog_time);
		TextView distance = (TextView) view.findViewById(R.id.dialog_distance);
		TextView units = (TextView) view.findViewById(R.id.dialog_distance_units);
		final TextView price = (TextView) view.findViewById(R.id.dialog_price);
		TextView start = (TextView) view.findViewById(R.id.dialog_start_address);
		TextView end = (TextView) view.findViewById(R.id.dialog_end_address);
		TextView punits = (TextView) view.findViewById(R.id.dialog_price_units);
		TextView ydistance = (TextView) view
				.findViewById(R.id.dialog_your_distance);
		TextView yunits = (TextView) view
				.findViewById(R.id.dialog_your_distance_units);
		TextView countdown = (TextView) view
				.findViewById(R.id.dialog_countdown);
		View detail = view.findViewById(R.id.detail_view);
		View receiveOrders = view.findViewById(R.id.receive_orders);
		View receiveCancel = view.findViewById(R.id.receive_cancel);

		// 设置订单类型 预约还是即时打车
		String carType = null;
		// 用车类型 -1 立即用车，其他为预约用车
		switch (book.getBookType()) {
		// A book type of -1 means an immediate ride; every other value is handled as a booking for
		// a later time.
		case -1:
			date.setText("马上用车");
			carType = "即时打车";
			break;
		default:
			// 设置预约用车时间
			String useTime = fmt.format(book.getUseTime());
			String[] timeTemp = useTime.split(" ");
			String[] timeArr = timeTemp[0].split("-");
			Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);// 获取年
			int month = c.get(Calendar.MONTH) + 1;// 获取月
			// January的序号值0
			int day = c.get(Calendar.DAY_OF_MONTH);// 获取日
			// The formatted use time is split into date parts and compared with today; for example
			// "...-06 18:30" on day 6 of the current month shows "今天18:30".
			if (Integer.parseInt(timeArr[0]) == year
					&& Integer.parseInt(timeArr[1]) == month
					&& Integer.parseInt(timeArr[2]) == day) {
				date.setText("今天" + timeTemp[1]);
			} else {
				// Tomorrow is matched only inside the current month: use day 7 with today day 6
				// shows "明天18:30". Any other date leaves the layout's default text.
				if (Integer.parseInt(timeArr[0]) == year
						&& Integer.parseInt(timeArr[1]) == month
						&& Integer.parseInt(timeArr[2]) - 1 == day) {
					date.setText("明天" + timeTemp[1]);
				}
			}
			carType = "预约打车";
			break;
		}
		// 获取订单的价格
		switch (book.getPriceMode()) {
		// In mode 0 the price is divided by 100 with integer division, so 2550 shows "预估:25"; a
		// price of -1 shows "扣表" and hides the unit label.
		case 0:// 加价
			if (book.getPrice().equals(-1)) {
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				price.setText("预估:" + book.getPrice().intValue() / 100);
			}
			priceType = "加价";
			break;
		case 1:// 总价
			if (book.getPrice().equals(-1)) {
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				// In mode 1 the price is shown as stored, without dividing by 100.
				price.setText("" + book.getPrice());
			}
			priceType = "总价";
			break;
		default:
			break;
		}
		// 设置起始地点和结束地点
		start.setText(book.getStartAddress());
		if (!"".equals(book.getEndAddress())
				&& book.getEndAddress() != null) {
			end.setText(book.getEndAddress());
		}

		int dis = book.getForecastDistance();// 获取订单的计划行程距离
		// Whole kilometres are shown from 1000 metres up, truncated: 2500 shows "2" with "公里", 800
		// shows "800" with "米".
		if (dis < 1000) {// 距
			units.setText("米");
			distance.setText(String.valueOf(dis));
		} else {
			units.setText("公里");
			distance.setText(String.valueOf(dis / 1000));
		}

		// 设置您距离乘客的距离(只取整数)
		int dist = (int) Util.getDistance(TaxiApp.getInstance().lng,
				TaxiApp.getInstance().lat, book.getStartLongitude().intValue(), book
						.getStartLatitude().intValue());
		if (dist < 1000) {// 距
			ydistance.setText(String.valueOf(dist));
			yunits.setText("米");
		} else {
			ydistance.setText(String.valueOf(dist / 1000));
			yunits.setText("公里");
		}

		if ("即时打车".equals(carType)) {
			buffer.append("附近马上用车，");
		} else {
			buffer.append("预约打车" + date.getText() + ",");
		}
		// The spoken price is divided by 100 in both price modes, so 2550 in mode 1 is read as
		// "总价25元。"; a price of 0 adds nothing.
		if(book.getPrice().intValue() > 0){
			buffer.append(priceType).append(book.getPrice().intValue() / 100).append("元。");
		}else if(book.getPrice().equals(-1)){
			buffer.append("扣表过去，");
		}
		// With a playable recording, the announcement leaves out the addresses and the recording
		// plays after it; without one, the start and end addresses are read.
		if(!"".equals(book.getAudioName()) && !"".equals(UtilData.getFile(book.getAudioName()))
				&& book.getAudioName() != null && UtilData.getFile(book.getAudioName()) != null){
			// 当有订单语音的时候
			new Thread(){
				@Override
				public void run() {
					buffer.append("，距乘客上车" + ydistance.getText() + yunits.getText());
					TaxiApp.voice.player(buffer.toString());
					// Polls once a second until speech ends, so the recording does not overlap it;
					// this blocks only the background thread.
					while(TaxiApp.voice.isTTSPlaying()){
						SystemClock.sleep(1000);
					}
					TaxiApp.voice.mp3Player(UtilData.getFile(book.getAudioName()));
				}
			}.start();
		}else{
			buffer.append("从" + start.getText());
			if (book.getEndAddress() != null && !"".equals(book.getEndAddress())) {
				buffer.append("到").append(end.getText());
			}
			buffer.append("，距乘客上车" + ydistance.getText() + yunits.getText());
			TaxiApp.voice.player(buffer.toString());
		}
		detail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				Intent intent = new Intent();
				intent.setClass(NewOrderReceiver.this.context, OrderDetail.class);
				// The whole order is passed to OrderDetail in the "order" extra.
				intent.putExtra("order", book);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TaxiApp.getInstance().startActivity(intent);
			}
		});
		dialog.setView(view);

		receiveOrders.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				boolean can = true;
				// 不能有未完成的订单 判断订单 已刷单的和未完成和未更新接单的
				for(BookBean b:TaxiApp.handledList){
					if(b.getBookType().intValue() == 1 || b.getBookType().intValue() == 2){
						can = false;
						break;
					}
				}
				if(!can){
					Toast.makeText(context, "有未完成的订单,不能再次接单", Toast.LENGTH_SHORT).show();
					return;
				}
				final AlertDialog confirm = new AlertDialog.Builder(TaxiApp
						.getInstance()).create();
				LayoutInflater inflater = LayoutInflater.from(TaxiApp
						.getInstance());
				View confirmView = inflater.inflate(
						R.layout.new_order_confirm_dialog_view, null);
				View dailog_confirm = confirmView
						.findViewById(R.id.dialog_confirm);
				View dailog_cancel = confirmView.findViewById(R.id.dialog_cancel);

				confirm.setView(confirmView);
				confirm.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				if (TaxiApp.isVoiceTTSPlayer) {
					TaxiApp.voice.player("您确定接单吗？");
				}
				// 确认订单
				dailog_confirm.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirm.dismiss();
						final ProgressDialog load = new ProgressDialog(context);
						load.setMessage("正在提交数据，请稍后...");
						load.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
						load.show();
						/*************************** 接单 *****************************/
						SessionAdapter session = TaxiApp.self.session;
						Long replyerId = Long.parseLong(session.get("_TAXI_ID")); // 司机id
						String replyerPhone = session.get("_TAXI_PHONE"); // 司机电话
						String replyerCompany = session.get("_TAXI_COMPANY");// 公司名称
						String replyerName = session.get("_TAXI_NAME");// 姓名
						String replyerNumber = session.get("_TAXI_NUMBER");// 车号
						// Sends the accept request with state 1, the driver's session details and
						// current position; the popup is already dismissed, and the progress
						// dialog stays up until error() or complete() closes it.
						TaxiApp.bds.handleBook(replyerId, book.getId(), replyerPhone,
								1, replyerCompany,
								replyerName, replyerNumber,TaxiApp.self.lng,TaxiApp.self.lat,
								new LoadCallback<Integer>() {
									@Override
									public void handle(Integer param) {
										acceptResult = param;
									}

									@Override
									public void onStart() {
									}

									@Override
									public void error(Throwable e) {
										// For an ETException the progress dialog is closed; error
										// code 3 opens the recharge prompt, and any other code is
										// spoken and shown as a toast.
										if(e instanceof ETException){
										load.dismiss();	
										if(((ETException)e).errorCode==3){
											showRechargeDialog();
											TaxiApp.voice.player("接丹失败"+e.getMessage());
										}else{
											String msg = e.getMessage();
											TaxiApp.voice.player("接丹失败"+msg);
											Toast.makeText(TaxiApp.getInstance(), "接单失败"+msg, Toast.LENGTH_LONG).show();
										}
										
										}else{
											// 将没有正确转到状态为接单的也包含到刷单列表中
											TaxiApp.bds.getActiveBookList(TaxiState.Driver.id, new LoadCallback<Result<List<BookBean>>>() {
												@Override
												public void handle(Result<List<BookBean>> result) {
													if(result.ok()){
														EventBus.getInstance().notifyObservers("book_state_change_UI");
													}
												}
											});
										}
									}

									@Override
									public void complete() {
										super.complete();
										load.dismiss();
										// 判断程序是否只在后台运行
										boolean isAppRunning = false;
										ActivityManager am = (ActivityManager) context
												.getSystemService(Context.ACTIVITY_SERVICE);
										List<ActivityManager.RunningTaskInfo> list = am
												.getRunningTasks(100);
										for (ActivityManager.RunningTaskInfo info : list) {
											if (info.topActivity.getPackageName()
													.equals(context.getPackageName())
													&& info.baseActivity
															.getPackageName()
															.equals(
																	context.getPackageName())) {
												isAppRunning = true;
												break;
											}
										}
										System.out
												.println("new order receive isAppRunning："
														+ isAppRunning);
										// Follow-up steps run only if handle() stored a result;
										// otherwise acceptResult stays -1 and complete() only
										// closes the progress dialog.
										if (acceptResult != -1) {
											long triggerAtTime = book
													.getUseTime().getTime() - 1000 * 60 * 30;// 用车时间前半小时
											long triggerAtTime2 = book
													.getUseTime().getTime() + 1000 * 60 * 25;// 25分钟后停止该订单的预约提醒

											// For a use time of 10:00, a reminder is set for 9:30
											// only if that is still in the future, and the 10:25
											// alarm is always set.
											if(triggerAtTime > new Date().getTime()){
												BookAlarmUtil
												.set(TaxiApp.getInstance(),
														true,
														triggerAtTime,
														book.getId()); // 预约前半个小时的提醒
											}
											BookAlarmUtil
													.set(TaxiApp.getInstance(),
															true,
															triggerAtTime2,
															book.getId());
											if (isAppRunning) {
												System.out
														.println("isAppRunning intent is "
																+ isAppRunning);
												TaxiApp.pendingList = TaxiApp.bds
														.getPendingListAll(); // 重新查询
												TabAdapter.orderAdapter
														.onRefreshData(TaxiApp.pendingList);
												TabAdapter.orderAdapter
														.notifyDataSetChanged();
												if (TabGroup.tab1Number != null)
													TabGroup.tab1Number
															.setText(String
																	.valueOf(TaxiApp.pendingList
																			.size()));
												TaxiApp.bds.makeBookHighLight(book.getId(), true);
												// 找到接订单的位置
												TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
												// Position of the accepted order in the refreshed
												// handled list; -1 when it is not found, in which
												// case no "setSelection" extra is sent.
												int index = TaxiApp.handledList.indexOf(book);
												
												TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
												TabAdapter.twoAdapter.notifyDataSetChanged();
												if(TabGroup.tab2Number != null)
													TabGroup.tab2Number.setText(String
														.valueOf(TaxiApp.handledList.size()));
												
												// 程序在后台自动拉起到前台
												Intent intent = new Intent(
														context, TabGroup.class);
												intent
														.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												intent
														.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
												// Asks TabGroup for the second tab and, when found,
												// the accepted order's row.
												intent.putExtra("setCurrentItem",1);
												if(index != -1)
													intent.putExtra("setSelection",index);
												context.startActivity(intent);
											}
											Toast.makeText(
													TaxiApp.getInstance(),
													"接单成功！", Toast.LENGTH_LONG)
													.show();
											if (TaxiApp.isVoiceTTSPlayer) {
												TaxiApp.voice.player("接单成功");
											}
											// The accept result is passed along with the
											// passenger's phone to Util.callPassenger.
											Util.callPassenger(context, book
													.getPassengerPhone(),
													true, acceptResult);
										}
									}
								});
					}
				});
				// 取消订单
				dailog_cancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						confirm.dismiss();
					}
				});
				confirm.show();
			}
		});

		receiveCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// 以系统提示窗口类型显示
		dialog.getWindow().setType(
				WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
		// The first tick runs after 10 ms and then once a second until the timeout reaches zero.
		handler.postDelayed(new DialogCountdown(dialog, timeout, countdown), 10);
	}
	
	/**
	 * Shown when acceptance fails with error code 3; the positive button opens RechargeActivity in
	 * a new task, the negative one only closes the dialog.
	 */
	private void showRechargeDialog(){
		new cn.com.bravono.taxi.custom.AlertDialog.Builder(context)
		.setTitle(R.string.dialog_title)
		.setMessage(R.string.handle_error_recharge)
		.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						Intent intent=new Intent(context, RechargeActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					}
				})
		.setNegativeButton(R.string.dialog_cancel, null)
		.show();
	}

	/**
	 * count down
	 * 
	 */
	class DialogCountdown implements Runnable {

		/**
		 * Remaining seconds; decremented before each display.
		 */
		private int timeout;
		private TextView countdown;
		private AlertDialog dialog;

		DialogCountdown() {
		}

		public DialogCountdown(AlertDialog dialog, long timeout,
				TextView countdown) {
			this.dialog = dialog;
			// The cast applies before the division, so 30000 ms becomes 30 and the first tick
			// shows "(29s)".
			this.timeout = (int) timeout / 1000;
			this.countdown = countdown;
		}

		@Override
		public void run() {
			// The tick that brings the count to zero or below closes the popup and stops
			// scheduling; otherwise the same instance is posted again.
			timeout--;
			countdown.setText("(" + timeout + "s)");
			if (timeout <= 0) {
				dialog.dismiss();
			} else {
				handler.postDelayed(this, 1000);
			}
		}

	}

}
