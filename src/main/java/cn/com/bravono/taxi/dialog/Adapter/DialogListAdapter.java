/*
 * Shows incoming booking orders in a list inside a popup, lets the driver hear each order read
 * aloud, and lets the driver accept one. getView binds each BookBean into a recycled
 * CommonBookItemHolder and wires the voice button, the accept button and the row tap. Accepting
 * runs doHandle, then createDialog, whose positive button calls TaxiApp.bds.handleBook. Its
 * LoadCallback stores the server code in acceptResult; complete() then removes the order, reports
 * the result, sets reminder alarms and refreshes the tab lists. dataList, playing and the
 * sendMessage counter are shared between binding and these callbacks, and the static helpers build
 * the house-moving description text.
 */
package cn.com.bravono.taxi.dialog.Adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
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
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.order.Adapter.CommonBookItemHolder;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.util.Date;
import java.util.List;

public class DialogListAdapter extends BaseAdapter {
	private final String TAG = "DialogListAdapter";
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	
	/**
	 * Labels for special goods: getLouWupin reads entry specialGoods - 1, so value 1 maps to the
	 * first label.
	 */
	private static String wupins[] = { "无", "小型钢琴(300元/台)", "中型钢琴(400元/台)",
			"大型钢琴(500元/台)", "大型鱼缸(100元/台)", "大型电器(100元/台)", "其他面议(0元/台)" };
	
	/**
	 * Wait dialog shown while the accept request runs; complete() dismisses it.
	 */
	ProgressDialog load;  //接单动画

	/**
	 * Used only by countDown to find the on-screen row that belongs to a given book.
	 */
	private AbsListView listView;
	private List<BookBean> dataList;
	/**
	 * Holds the confirmation dialog most recently built by doHandle.
	 */
	private AlertDialog confirm;
	
	/**
	 * The row whose bean is this same object, compared by reference, gets the highlight
	 * background.
	 */
	private BookBean playing;
	
	/**
	 * Keeps the caller's list object itself, so the removals in complete() change that list too.
	 * The handler receives the last-row message and runs the voice button animation.
	 */
	public DialogListAdapter(Context context,List<BookBean> orderList,Handler handler,AbsListView listView) {
		this.context = context;
		this.dataList = orderList;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		sendMessage = 0;
		this.listView = listView;
		
	}
	
	/**
	 * Swaps in the new list and resets sendMessage so the last-row message can fire again. It does
	 * not call notifyDataSetChanged; the caller does that.
	 */
	public void onRefreshData(List<BookBean> orderList){
		this.dataList = orderList;
		sendMessage = 0;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids move whenever an item is removed.
		return position;
	}

	/**
	 * Shared result of the accept request: onStart() resets it to -1, handle() stores the server
	 * code here and complete() reads it. -1 means no result was stored; complete() then returns
	 * before the toasts, alarms and tab refresh.
	 */
	private int acceptResult = -1;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CommonBookItemHolder holder;
		// Reuses the holder stored in the view's tag when a recycled view is passed in.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, null);
			holder = new CommonBookItemHolder();
			holder.init(convertView);
			convertView.setTag(holder);
		} else {
			holder = (CommonBookItemHolder) convertView.getTag();
		}

		final BookBean order = dataList.get(position);
		
		// Milliseconds until the use time; negative once that time has passed.
		long time = order.getUseTime().getTime() - System.currentTimeMillis();
		
		String carDate = BookUtil.getBookDate(order);

		holder.date.setText("预约 " + carDate);

		// 600000 ms is 10 minutes. Only orders more than 10 minutes away with bookType 3 or more
		// get a labelled date: 3–5 "预约", 6 "代驾", 7 "机场", and 8 or above keeps the label set just
		// above. For example, a use time 5 minutes away gives 300000, so the row shows "马上用车".
		if(time > 600000 && order.getBookType() >= 3){
			if (order.getBookType() < 6) {
				holder.date.setText("预约 " + carDate);
			} else if (order.getBookType() < 7) {
				holder.date.setText("代驾 " + carDate);
			} else if (order.getBookType() < 8) {
				holder.date.setText("机场 " + carDate);
			}
		}else{
			holder.date.setText("马上用车");
		}
		// Forecast trip distance. The unit label is set only when the formatted text is not "未知".
		String dis = Util.getDistance(order.getForecastDistance().intValue());
		holder.distance.setText(dis);
		if (!"未知".equals(dis)) {
			holder.units.setText("公里");
		}

		// Distance from the app's current position to the order's start point, truncated to an int
		// before formatting.
		int yDistance = (int) Util.getDistance(TaxiApp.getInstance().lng,
				TaxiApp.getInstance().lat, order.getStartLongitude().intValue(),
				order.getStartLatitude().intValue());
		String ydis = Util.getDistance(yDistance);
		holder.ydistance.setText(ydis);
		if (!"未知".equals(ydis)) {
			holder.yunits.setText("公里");
		}

		// In price mode 0, a price of -1 shows "扣表" and hides the unit. Any other price is divided
		// by 100 with integer truncation, so 2350 shows "预估:23", and the online-payment badge
		// appears only when getOnlinePayment is "true". Mode 1 shows the raw price, and any other
		// mode leaves the text unchanged.
		switch (order.getPriceMode()) {
		case 0:
			if (order.getPrice().equals(-1)) {
				holder.price.setText("扣表");
				holder.punits.setVisibility(View.GONE);

			} else {
				
				if("true".equals(order.getOnlinePayment())){
					holder.payMent.setVisibility(View.VISIBLE);
				}else{
					holder.payMent.setVisibility(View.GONE);
				}
				holder.price.setText("预估:" + (order.getPrice().intValue()/100));
				

			}
			break;
		case 1:
			if (order.getPrice().equals(-1)) {
				holder.price.setText("扣表");
				holder.punits.setVisibility(View.GONE);

			} else {
				holder.price.setText(order.getPrice() + "");

			}
			break;
		default:
			break;
		}
		// A null points value shows "+0枚". Non-negative values get a plus sign, so 5 shows "+5枚",
		// while -3 shows "-3枚".
		Integer points = order.getPoints();
		if(points!=null){
			if (points>= 0) {
				holder.eb.setText("+" + order.getPoints() + "枚");
			} else {
				holder.eb.setText(order.getPoints() + "枚");
			}
		}else{
			holder.eb.setText("+0枚");
		}
		

		holder.start.setText(order.getStartAddress());

		// The destination row is hidden when the end address is empty or null.
		if (!"".equals(order.getEndAddress())
				&& order.getEndAddress() != null) {
			holder.end.setText(order.getEndAddress());
			holder.endView.setVisibility(View.VISIBLE);
		} else {
			holder.endView.setVisibility(View.GONE);
		}
		
		// The moving block appears only for car types 3 or 4 whose order_type is "1". The
		// total-fee line is filled but stays hidden.
		if(order.getCarType() == 3 || order.getCarType() == 4){ // 3 = 中型厢货，4 = 中型板车
			if(order.getorder_type().equals("1") || order.getorder_type() == "1"){ // 1 = 搬家的单子
				String desc = getBanjiaDesc(order);
				holder.banjia_view.setVisibility(View.VISIBLE);
				holder.banjiaTextView.setText(desc);
				
				holder.banjiaTv.setText("此次订单产生总费用为" + order.getFee()+ "元");
				holder.banjiaTv.setVisibility(View.GONE);
				
			}else{
				holder.banjia_view.setVisibility(View.GONE);
				holder.banjiaTv.setVisibility(View.GONE);
			}
		}else{
			holder.banjia_view.setVisibility(View.GONE);
			holder.banjiaTv.setVisibility(View.GONE);
		}
		
		
		BookUtil.setEvalueateText(context, order.getEvaluate(), holder.evaluate);
		
		// Records the action and stops current playback, then starts the button animation 200 ms
		// later so it can see whether new speech is playing.
		holder.voice.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				BehaviorUtil.putAction("2001", null);
				
				try {
					TaxiApp.voice.stop();

				} catch (Exception e) {
					e.printStackTrace();
				}
				
				handler.postDelayed(new ButtonBackgroundCutover(holder.voice), 200);
				
				// When the audio name, or the file found for it, is empty or null, only the
				// generated text is spoken.
				if("".equals(order.getAudioName()) || "".equals(UtilData.getFile(order.getAudioName())) || order.getAudioName() == null ||  UtilData.getFile(order.getAudioName()) == null){
					TaxiApp.voice.player(BookUtil.createTTS(order));
				}else{

					// Runs on a background thread because it polls once a second until the spoken
					// text ends, then plays the downloaded recording, so the text always comes
					// first.
					new Thread(){
						public void run() {

							TaxiApp.voice.player(BookUtil.createTTS(order));
							
							while(TaxiApp.voice.isTTSPlaying()){   //等待文字播放完毕
								SystemClock.sleep(1000);
							}
							TaxiApp.voice.mp3Player(UtilData.getFile(order.getAudioName())); //声音已经下载进行播放，没下载则播报文字
						};
					}.start();
					
				}
			}});

		holder.stateView.setVisibility(View.GONE);


		holder.btnView.setVisibility(View.VISIBLE);
		// Acceptance is refused while any entry in TaxiApp.handledList has bookType 1 or 2.
		holder.btn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean can = true;
				for (BookBean b : TaxiApp.handledList) {
					if (b.getBookType() == 1 || b.getBookType() == 2) {
						can = false;
						break;
					}
				}
				if(!can){
					Toast.makeText(context, "有未完成的订单,不能再次接单", Toast.LENGTH_SHORT).show();
				}else{
					doHandle(order, holder);
					
				}
				
			}
		});
		// Every state enables the button. State 1 also resets it to the accept icon with no text;
		// unknown states show their numeric code through the format string.
		switch (order.getBookState()) {
		case 1:
			holder.btn.setEnabled(true);
			
			holder.btn.setText("");
			holder.btn.setBackgroundResource(R.drawable.list_item_btn_meet);
			holder.state.setText(R.string.book_state_SCHEDULING);
			break;
		case 4:
			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_CANCEl);
			break;
		case 5:
			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_ENDING);
			break;
		case 6:
			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_ENDING);
			break;
		case 7:

			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_COMPLETE);
			break;
		case 8:
			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_HANDEL_FAIL);
			break;
		case 9:
			holder.btn.setEnabled(true);
			holder.state.setText(R.string.book_state_DEBATE);
			break;
		default:
			holder.btn.setEnabled(true);
			holder.state.setText(context.getString(
					R.string.book_state_UNKNOWN, order.getBookState()));
			break;
		}
		
		// Tapping anywhere on the row replays the order by clicking its voice button.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				BehaviorUtil.putAction("2005", null);
				
				holder.voice.performClick();
			}
		});
		// When voice output is on and the last row is bound, the handler gets one message with
		// what = 1. The sendMessage counter blocks repeats until the constructor or onRefreshData
		// resets it.
		if(TaxiApp.isVoiceTTSPlayer){
			if(position>=getCount()-1){
				if(sendMessage==0){
					Message message = new Message();
					message.what = 1;
					handler.sendMessage(message);
					sendMessage++;
				}
			}
		}
		
		// Reference comparison, so a different bean holding equal data is not highlighted.
		if(order == playing){
			convertView.setBackgroundResource(R.drawable.list_item_highlight_bg);
		}
		else convertView.setBackgroundResource(R.drawable.list_item_bg);
		
		return convertView;
	}
	
	/**
	 * Counts last-row messages sent for the current list; only 0 and 1 occur.
	 */
	private int sendMessage = 0;
	
	
	// 确认接订单
		protected void doHandle(BookBean order, CommonBookItemHolder holder) {
			// Records the action and speaks a prompt when voice output is on, then builds and
			// shows the confirmation dialog, which is stored in confirm.
			BehaviorUtil.putAction("2002", null);
			if(TaxiApp.isVoiceTTSPlayer){
				TaxiApp.voice.player("您确定接丹吗？");
			}
			confirm = createDialog(order, holder);
		}

		
		/**
		 * Builds the dialog on the application instance rather than an activity and gives it the
		 * system-alert window type. The dialog is already shown when this method returns.
		 */
		protected AlertDialog createDialog(final BookBean order,
				final CommonBookItemHolder holder) {
			AlertDialog.Builder adb = new AlertDialog.Builder(TaxiApp
					.getInstance()).setTitle("接单确认");
			View confirmView;
			TextView time;
			TextView start;
			TextView end;
			View endView;
			
			confirmView = inflater.inflate(
					R.layout.order_confirm_dialog_body, null);
			confirmView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			time = (TextView) confirmView.findViewById(R.id.dialog_time);
			start = (TextView) confirmView.findViewById(R.id.dialog_start_address);
			end = (TextView) confirmView.findViewById(R.id.dialog_end_address);
			endView = confirmView.findViewById(R.id.dialog_end);
			
			// The moving description area is shown only for order_type "1", using the same text as
			// the list row.
			if(order.getorder_type().equals("1") || order.getorder_type() == "1"){
				confirmView.findViewById(R.id.dialog_desc).setVisibility(View.VISIBLE);
				TextView dialog_desc_address = (TextView) confirmView.findViewById(R.id.dialog_desc_address);
				
				String desc = getBanjiaDesc(order);
				
				dialog_desc_address.setText(desc);
				
				
			}
			
			// Copies the row's date label, so the dialog uses the same wording as the list.
			time.setText(holder.date.getText());
			start.setText(order.getStartAddress());
			if (!"".equals(order.getEndAddress())
					&& order.getEndAddress() != null) {
				end.setText(order.getEndAddress());
				endView.setVisibility(View.VISIBLE);
			} else {
				endView.setVisibility(View.GONE);
			}

			adb.setView(confirmView);

			// Shows the wait dialog and reads the driver's identity from the session. It then
			// calls handleBook with action 1 and the current coordinates.
			adb.setPositiveButton("接单",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							BehaviorUtil.putAction("2003", null);
							
							load = Window
									.wait(TaxiApp.self,
											"正在提交接单数据，请稍后...");
							load.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
							load.show();
							
							SessionAdapter session = TaxiApp.self.session;
							
							// The session value must be numeric; Long.parseLong throws
							// NumberFormatException otherwise.
							Long replyerId = Long.parseLong(session.get("_TAXI_ID"));
							
							String replyerPhone = session.get("_TAXI_PHONE");
							
							String replyerCompany = session.get("_TAXI_COMPANY");
							
							String replyerName = session.get("_TAXI_NAME");
							
							String replyerNumber = session.get("_TAXI_NUMBER");
							
							TaxiApp.bds.handleBook(replyerId, order.getId(),
									replyerPhone, 1,replyerCompany,
									replyerName,replyerNumber,TaxiApp.self.lng,TaxiApp.self.lat,
									new LoadCallback<Integer>() {

										@Override
										public void handle(Integer param) {

											acceptResult = param;

										}

										@Override
										public void onStart() {
											acceptResult = -1;
										}

										@Override
										public void error(Throwable err) {
											if (err instanceof ETException) {
												int code = ((ETException) err).errorCode;

												// Error code 3 opens the recharge prompt. Every
												// other ETException is shown with its message, and
												// spoken when voice output is on.
												if (code == 3) {
													showRechargeDialog();
													if(TaxiApp.isVoiceTTSPlayer)
														TaxiApp.voice.player("接丹失败"
																+ err.getMessage());
												} else {
													String msg = err
															.getMessage();
													if(TaxiApp.isVoiceTTSPlayer)
														TaxiApp.voice
																.player("接丹失败"
																		+ msg);
													Toast.makeText(
															TaxiApp
																	.getInstance(),
															"接单失败" + msg,
															Toast.LENGTH_LONG)
															.show();
													
												}
											} else {
												// For errors other than ETException, tells the
												// driver the server returned no data and reloads the
												// active book list. A result that is ok posts
												// "book_state_change_UI" to the event bus.
												if(TaxiApp.isVoiceTTSPlayer)
													TaxiApp.voice.player("接丹失败，服务器没有返回接丹数据");
												Toast.makeText(
														TaxiApp.getInstance(),
														"接单失败，服务器没有返回接单数据",
														Toast.LENGTH_LONG).show();
												TaxiApp.bds
														.getActiveBookList(
																TaxiState.Driver.id,
																new LoadCallback<Result<List<BookBean>>>() {

																	@Override
																	public void handle(
																			Result<List<BookBean>> result) {
																		if (result
																				.ok()) {
																			EventBus.getInstance().notifyObservers("book_state_change_UI");
																		}
																	}
																});

											}
										}
										
										@Override
										public void complete() {
											// Whatever the outcome, dismisses the wait dialog and
											// removes the order from this adapter's list. Removing
											// the last order finishes the hosting Dialog activity;
											// otherwise the list is redrawn.
											super.complete();
											load.dismiss();
											dataList.remove(order);
											if (dataList.size() <= 0) {
												Dialog.context.finish();
											} else {
												notifyDataSetChanged();
											}
											
											System.out.println(order.getId()+" acceptResult ： "+acceptResult);
											
											if(acceptResult==-1){
												return;
											}
											// Codes 0, 1 and 2 each show and speak a different
											// success message. Other codes show nothing here but
											// still go on to the alarms, broadcast and call below.
											switch (acceptResult) {
											case 0:
												Toast.makeText(TaxiApp.getInstance(), "接单成功，请尽快与乘客联系", Toast.LENGTH_LONG).show();
												if(TaxiApp.isVoiceTTSPlayer){
													TaxiApp.voice.player("接丹成功，请尽快与乘客联系");
												}
												break;
											case 1:
												Toast.makeText(TaxiApp.getInstance(), "接单成功，正在拨打乘客电话！", Toast.LENGTH_LONG).show();
												if(TaxiApp.isVoiceTTSPlayer){
													TaxiApp.voice.player("接丹成功，正在拨打乘客电话。");
												}
												break;
											case 2:
												Toast.makeText(TaxiApp.getInstance(), "接单成功，是否拨打乘客电话！", Toast.LENGTH_LONG).show();
												if(TaxiApp.isVoiceTTSPlayer){
													TaxiApp.voice.player("接丹成功，是否拨打乘客电话。");
												}
												break;
											default:
												break;
											}
											
											//处理用车前半小时提醒
											if(order!=null){
										        // 60*60*1000/2 is 1,800,000 ms, or 30 minutes before
										        // the use time; this alarm is set only while that
										        // moment is still in the future. The second alarm is
										        // 1,500,000 ms, or 25 minutes after the use time,
										        // and is always set. For example, accepting 15
										        // minutes before the use time skips the first alarm
										        // and sets only the second.
										        long triggerAtTime = order.getUseTime().getTime()-60*60*1000/2;
										        //处理用车后25分钟提醒
										        long triggerAtTime2 = order.getUseTime().getTime()+25*60*1000;
									            if(triggerAtTime>new Date().getTime()){
									                BookAlarmUtil.set(TaxiApp.getInstance(),true,triggerAtTime,order.getId());
									            }
									            BookAlarmUtil.set(TaxiApp.getInstance(),true,triggerAtTime2,order.getId());
										    }
											// Broadcasts the state change, then passes
											// acceptResult to Util.callPassenger, which decides
											// how to treat the passenger call.
											context.sendBroadcast(new Intent("cn.com.bravono.taxi.book.state_change"));
											Util.callPassenger(context, order.getPassengerPhone(),true,acceptResult);
											
											// Only while the tab UI is running, reloads the
											// pending and handled lists, pushes them into the tab
											// adapters and updates the count badges that exist.
											// The new handledList also feeds the accept check in
											// getView.
											if(TabGroup.isAppRunning){
												TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
												TabAdapter.orderAdapter.onRefreshData(TaxiApp.pendingList);
												TabAdapter.orderAdapter.notifyDataSetChanged();
												if (TabGroup.tab1Number !=null) {
													TabGroup.tab1Number.setText(TaxiApp.pendingList.size()+"");
												}
												
												TaxiApp.handledList = TaxiApp.bds.getHandledListByUseTime();
												TabAdapter.twoAdapter.onRefreshData(TaxiApp.handledList);
												TabAdapter.twoAdapter.notifyDataSetChanged();
												if (TabGroup.tab2Number !=null) {
													TabGroup.tab2Number.setText(TaxiApp.handledList.size()+"");
												}
											}
											
											
										}

									});

						}
					});

			adb.setNegativeButton(R.string.dialog_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							BehaviorUtil.putAction("2004", null);
						}
					});

			AlertDialog dialog = adb.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
			Window.makeNotFullScreen(dialog);
			return dialog;
		}

		/**
		 * On each tick the listener finds the book's visible row by index. While replyTimeout is
		 * positive, the button is disabled and shows whole seconds, so 7500 shows "7"; at zero or
		 * below, the accept button comes back. Rows that are off screen are only logged.
		 */
		private void countDown(final BookBean book) {
			BookUtil.countDown(book, new BookUtil.CountDownListener() {
				public void onDown(BookBean book) {
					View view = UIUtil.getIndexView(listView, dataList.indexOf(book));
					if (view != null) {
						CommonBookItemHolder holder = (CommonBookItemHolder) view.getTag();
						if (book.getReplyTimeout() > 0) {
							holder.btn.setEnabled(false);
							holder.btn.setText(book.getReplyTimeout() / 1000
									+ "");
							holder.btn.setBackgroundResource(R.drawable.list_item_number_icon_sel);
						} else {
							holder.btn.setEnabled(true);
							holder.btn.setText("");
							holder.btn.setBackgroundResource(R.drawable.list_item_btn_meet);
						}
					} else {
						Log.d(TAG,"countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
					}
				}
			});
		}
		
		/**
		 * Shown for error code 3. OK opens RechargeActivity with FLAG_ACTIVITY_NEW_TASK, which
		 * Android requires when an activity is started from the application context.
		 */
		private void showRechargeDialog(){
			AlertDialog d = new AlertDialog.Builder(TaxiApp.getInstance())
											   .setTitle(R.string.dialog_title)
											   .setMessage(R.string.handle_error_recharge)
											   .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
												   public void onClick(DialogInterface dialog, int which) {
													   BehaviorUtil.putAction("2006", null);
													   Intent intent = new Intent(TaxiApp.getInstance(),RechargeActivity.class);
													   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													   TaxiApp.getInstance().startActivity(intent);
												   }
											   })
											   .setNegativeButton(R.string.dialog_cancel, null)
											   .create();
		    d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			d.show();
		}
	/**
	 * While text-to-speech is playing, reposts itself every 200 ms and cycles through the four
	 * icons, with index 0 to 3 wrapping back to 0. When speech stops, it restores the normal
	 * background and stops posting.
	 */
	class ButtonBackgroundCutover implements Runnable{
		
		ButtonBackgroundCutover(){
		}
		
		public ButtonBackgroundCutover(Button button){
			
			this.button = button;
		}
	
		private Button button;
		
		private int count1 = 0;
		private int btn_images[] = new int[]{ R.drawable.vioce_btn_icon_nor,R.drawable.vioce_btn_icon_nor1,R.drawable.vioce_btn_icon_nor2,R.drawable.vioce_btn_icon_nor3};
		@Override
		public void run() {
			if(TaxiApp.voice.isTTSPlaying()){
				
				if(count1>=btn_images.length){
					count1 = 0;
				}
				button.setBackgroundResource(btn_images[count1]);
				count1++;
				handler.postDelayed(this, 200);
			}else{
				button.setBackgroundResource(R.drawable.vioce_btn_bg);
			
			}
		}
		
	}
	//根据车型、楼层和特殊物品生成搬家描述
		 public static String getBanjiaDesc(BookBean order) {
			    // Returns null for orders whose order_type is not "1". Otherwise it joins the car
			    // type name and the stairs and goods text with a comma.
			    if(!order.getorder_type().equals("1") && order.getorder_type() != "1")
			    {
			    	return null;
			    }
			    String banjia = getCarType(order.getCarType());
			    String louceng = getLouWupin(order);
			    return banjia + "," + louceng;
		    }
		 
		    /**
		     * Value 1 gives "无" and 2 gives "电梯"; any other value n gives n - 1 floors, so 5 gives
		     * "4层".
		     */
		    private static String getDianti(int stairs) {
		        if (stairs == 1) {
		            return "无";
		        } else if (stairs == 2) {
		            return "电梯";
		        } else {
		            return stairs-1 + "层";
		        }
		    }

		    /**
		     * The text lists downstairs, special goods, then upstairs. A specialGoods value of 0,
		     * or one past the table, throws an index exception that is caught and leaves that part
		     * empty, as in "下楼方式电梯,,上楼方式无".
		     */
		    private static String getLouWupin(BookBean order) {

		        String shanglou = "上楼方式" + getDianti(order.getStairsup());
		        String xialou = "下楼方式" + getDianti(order.getStairsdown());
		        
		        String teshu = "";
		        try {
		            teshu = "特殊物品" + wupins[order.getSpecialGoods() - 1];
		        } catch (Exception e) {
		            teshu = "";
		        }
		        return xialou + "," + teshu + "," + shanglou;
		    }

		    /**
		     * Names car types 1 to 4; any other value returns an empty string.
		     */
		    public static String getCarType(int carrtype) {
		        String result = "";
		        switch (carrtype) {
		            case 1:
		                result = "微型厢货";
		                break;
		            case 2:
		                result = "微型板车";
		                break;
		            case 3:
		                result = "中型厢货";
		                break;
		            case 4:
		                result = "中型板车";
		                break;

		            default:
		                break;
		        }
		        return result;
		    }
		    
		    /**
		     * Returns the bean currently highlighted in the list.
		     */
		    public BookBean getPlaying() {
				return playing;
			}

		    public void setPlaying(BookBean playing) {
				this.playing = playing;
			}
		    
		    /**
		     * Clears the highlight target; rows change background only when they are bound again.
		     */
		    public void resetPlaying(){
		    	this.playing = null;
		    }
}
