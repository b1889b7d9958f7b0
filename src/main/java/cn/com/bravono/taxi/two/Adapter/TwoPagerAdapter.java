/*
 * Adapts a list of BookBean orders to a list view, building each row in getView from the listitem
 * layout, which is inflated once and then reused. For each order it fills in a time label,
 * distance, price, points, addresses and a state-specific action button, then wires click
 * listeners. Clicks are reported to the Handler passed to the constructor: what 0 from the button
 * of an order in state 1, and what -4 from the row itself, each with an "orderId" long. The same
 * handler also drives ButtonBackgroundCutover, which animates the voice button while TaxiApp.voice
 * is speaking. The fields priceType, carDate and carType are rewritten for every row, so getView
 * copies them into final locals before the voice listener captures them.
 */
package cn.com.bravono.taxi.two.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.Adapter.DialogListAdapter;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.util.ViewHolder;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class TwoPagerAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Backing list read directly by getCount, getItem and getView, so it must be non-null before
	 * the list asks for rows.
	 */
	private List<BookBean> dataList;
	private LayoutInflater inflater;
	/**
	 * Receives click messages and also runs the voice-button animation runnables.
	 */
	private Handler handler;
	/**
	 * Working values written by getView for the row being built; after any call they hold that
	 * row's values, not those of a particular visible row.
	 */
	private String priceType, carDate;
	private int carType;

	public TwoPagerAdapter(Context context, List<BookBean> orderList,
			Handler handler) {
		this.context = context;
		this.dataList = orderList;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * Runs BookUtil.validate on the new list, then swaps it in; nothing here notifies the list, so
	 * the caller has to call notifyDataSetChanged for rows to redraw.
	 */
	public void onRefreshData(List<BookBean> orderList) {
		BookUtil.validate(orderList);
		this.dataList = orderList;
	}

	public int getCount() {
		return dataList.size();
	}

	public Object getItem(int position) {
		return dataList.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so ids follow list order, not the order itself.
		return position;
	}

	/**
	 * Frames that ButtonBackgroundCutover shows in index order while speech plays.
	 */
	private int[] btn_images = {
			// 0
			R.drawable.vioce_btn_icon_nor,
			// 1
			R.drawable.vioce_btn_icon_nor1,
			// 2
			R.drawable.vioce_btn_icon_nor2,
			// 3
			R.drawable.vioce_btn_icon_nor3 };

	/**
	 * Each run shows the next frame and reposts itself after 200 ms for as long as TTS is playing,
	 * so four frames make an 800 ms cycle; the first run after speech ends restores the normal
	 * background and does not repost, which ends the loop.
	 */
	class ButtonBackgroundCutover implements Runnable {

		private Button button;
		/**
		 * Index of the next frame; reset to 0 once it reaches the array length, so it stays within
		 * 0 to 3.
		 */
		private int count = 0;

		ButtonBackgroundCutover() {

		}

		public ButtonBackgroundCutover(Button button) {
			this.button = button;
		}

		public void run() {
			if (TaxiApp.voice.isTTSPlaying()) {
				if (count >= btn_images.length) {
					count = 0;
				}
				button.setBackgroundResource(btn_images[count]);
				count++;
				handler.postDelayed(this, 200);
			} else {
				button.setBackgroundResource(R.drawable.vioce_btn_bg);
			}

		}
	}

	

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		
	}

	/**
	 * Builds one row, setting every view on each call because convertView may still hold a
	 * previous order's values.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, null);
		}

		final BookBean order = dataList.get(position);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		final TextView date = ViewHolder.getView(convertView,
				R.id.list_item_date);
		TextView distance = ViewHolder.getView(convertView,
				R.id.list_item_distance);
		TextView price = ViewHolder.getView(convertView, R.id.list_item_price);
		View payMent = ViewHolder.getView(convertView, R.id.payment);
		TextView banjiaTv = ViewHolder.getView(convertView, R.id.fuwufei);
		View banjia_view = ViewHolder.getView(convertView, R.id.list_item_desc_view);
		TextView banjiaTextView = ViewHolder.getView(convertView,
				R.id.list_item_desc_address);
		final TextView start = ViewHolder.getView(convertView,
				R.id.list_item_start_address);
		final TextView end = ViewHolder.getView(convertView,
				R.id.list_item_end_address);
		TextView units = ViewHolder.getView(convertView,
				R.id.list_item_distance_units);

		View stateView = ViewHolder.getView(convertView,
				R.id.list_item_state_view);
		TextView state = ViewHolder.getView(convertView, R.id.list_item_state);
		// 价格
		TextView punits = ViewHolder.getView(convertView,
				R.id.list_item_price_units);
		// 距离
		TextView ydistance = ViewHolder.getView(convertView,
				R.id.list_item_your_distance);
		final TextView yunits = ViewHolder.getView(convertView,
				R.id.list_item_your_distance_units);
		final Button btn = ViewHolder.getView(convertView, R.id.list_item_btn);
		final TextView evaluate = ViewHolder.getView(convertView,
				R.id.evaluate_icon);
		final Button voice = ViewHolder.getView(convertView,
				R.id.list_item_vioce);
		final View btnView=ViewHolder.getView(convertView, R.id.list_item_btn_view);
		final View endView=ViewHolder.getView(convertView, R.id.list_item_end_view);
		TextView eb=ViewHolder.getView(convertView, R.id.list_item_eb);
		ImageView arrow=ViewHolder.getView(convertView, R.id.list_item_arrow);
		arrow.setVisibility(View.VISIBLE);
		
		// Now plus ten minutes (600 * 1000 ms), the lead an order needs before its date is shown.
		long nowtime=System.currentTimeMillis()+600*1000;
		//判断 即起的订单不显示日期
		long usetime=order.getUseTime().getTime();
		// Only orders with book type 3 or more whose use time is over ten minutes ahead get a
		// dated label; an order five minutes ahead falls to the immediate-use branch with carType
		// 0.
		if(usetime-nowtime>0 && order.getBookType().intValue()>=3){
			String useTime=format.format(order.getUseTime());
			String[] strs=useTime.split(" ");
			String date_leg=strs[0];
			String[] dates=date_leg.split("-");
			Calendar c = Calendar.getInstance();
			int y = c.get(Calendar.YEAR); 
			int m = c.get(Calendar.MONTH) + 1; 
			int d = c.get(Calendar.DATE);
			// Calendar.MONTH is zero-based, hence the + 1 above; a use date equal to today gets
			// the first prefix, the same year and month with day one higher gets the second, and
			// anything else, including the next day across a month end, shows month-day and time.
			if(Integer.parseInt(dates[0])==y
					&&Integer.parseInt(dates[1])==m
					&&Integer.parseInt(dates[2])==d){
				carDate="今天"+strs[1];
			}else if(Integer.parseInt(dates[0])==y
					&&Integer.parseInt(dates[1])==m
					&&Integer.parseInt(dates[2])-1==d){
				carDate="明天"+strs[1];
			}else{
				carDate=dates[1]+"-"+dates[2]+" "+strs[1];
			}
			// Book types 3 to 5 give carType 1, type 6 gives 2 and type 7 gives 3; for type 8 or
			// higher neither the label text nor carType is assigned here.
			if (order.getBookType() < 6) {
				date.setText("预约 " + carDate);
				carType=1;
			} else if (order.getBookType() < 7) {
				date.setText("代驾 " + carDate);
				carType=2;
			} else if (order.getBookType() < 8) {
				date.setText("机场 " + carDate);
				carType=3;
			}
		}else {
			date.setText("马上用车");
			carDate="马上用车";
			carType=0;
		}
		// 里程
		String dis = Util.getDistance(order.getForecastDistance());
		distance.setText(dis);
		if (!"未知".equals(dis)) {
			units.setText("公里");
		} else {
			units.setText("");
		}
		// 多段显示
		if (order.getCarType() == 3 || order.getCarType() == 4) {
			if(!(order.getorder_type().equals("1")||order.getorder_type()=="1")){
				banjia_view.setVisibility(View.GONE);
				banjiaTv.setVisibility(View.GONE);
			}else{
				String bianjia_all = DialogListAdapter.getBanjiaDesc(order);
				banjia_view.setVisibility(View.VISIBLE);
				banjiaTextView.setText(bianjia_all);
				//所有费用
				banjiaTv.setText("此次订单产生总费用为"+order.getFee()+"元");
				banjiaTv.setVisibility(View.GONE);
			}
		} else {
			banjia_view.setVisibility(View.GONE);
			banjiaTv.setVisibility(View.GONE);
		}
		// 价格
		// A recycled row may have hidden the unit or shown online payment.
		punits.setVisibility(View.VISIBLE);
		payMent.setVisibility(View.GONE);
		// Mode 0 shows an estimate in units of price / 100, truncated by integer division, so
		// price 2550 displays 25; a price of -1 shows the meter label with the unit hidden.
		switch (order.getPriceMode()) {
		case 0:
			if (order.getPrice().equals(-1)) {
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				//是否展示网上付款
				if("true".equals(order.getOnlinePayment())){
					payMent.setVisibility(View.VISIBLE);
					priceType = "已付掉度费";
				}else{
					payMent.setVisibility(View.GONE);
					priceType = "掉度费";
				}
				// When price / 100 truncates to 0, for example price 50, the forecast price / 100
				// is shown instead.
				if (order.getPrice() / 100 == 0) {
					price.setText("预估:" + order.getForecastPrice() / 100);
				} else {
					if (order.getPrice() == 0) {
						price.setText("预估:" + order.getForecastPrice() / 100);
					} else {
						price.setText("预估:" + ((order.getPrice()) / 100));
					}
				}
			}
			break;
		// Mode 1 shows the raw price without dividing by 100, and sets the spoken label to total
		// price.
		case 1:// 总价
			if (order.getPrice().equals(-1)) {
				price.setText("扣表");
				punits.setVisibility(View.GONE);
			} else {
				price.setText(order.getPrice() + "");
				priceType = "总价";
			}
			break;
		default:
			break;
		}
		//积分
		Integer points=order.getPoints();
		if(points!=null){
			if(points>=0){
				eb.setText("+"+order.getPoints()+"枚");
			}else{
				eb.setText(order.getPoints()+"枚");
			}
		}else {
			eb.setText("+0枚");
		}
		// 始发地
		start.setText(order.getStartAddress());
		// The destination row is hidden when the end address is empty or null.
		if (!"".equals(order.getEndAddress()) && order.getEndAddress() != null) {
			end.setText(order.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		} else {
			endView.setVisibility(View.GONE);
		}

		// Hidden by default; every state below except 1 shows it again.
		stateView.setVisibility(View.GONE);
		System.out.println("已经订单状态：" + order.getBookState());

		final Long orderId = order.getId();
		final String orderPhone = order.getPassengerPhone();
		BookUtil.setEvalueateText(context, order.getEvaluate(), evaluate);

		// 记录当前条目的值，供语音播报使用（字段会被其他条目覆盖）
		final int itemCarType = carType;
		final String itemCarDate = carDate;
		final String itemPriceType = priceType;
		
		// Stops any current playback, starts the button animation and builds a spoken summary:
		// type and date, price, start, destination when present, then the distance text the row
		// currently shows.
		voice.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				// 播放语音订单
				BehaviorUtil.putAction(14002);
				try {
					// A failure in stop is only printed, so the click still builds and plays the
					// summary.
					TaxiApp.voice.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 开启按钮动画
				handler.postDelayed(new ButtonBackgroundCutover(voice), 200);
				StringBuffer buffer = new StringBuffer();
				// 是否要获取文本，现在是文本+语音文件
				String voiceText = date.getText().toString().trim();
				switch (itemCarType) {
				case 0:
					buffer.append("附近马上用车，");
					break;
				case 1:
					buffer.append("预约打车" + itemCarDate + ",");
					break;
				case 2:
					buffer.append("代驾 " + itemCarDate + ",");
					break;
				case 3:
					buffer.append("接机送机" + itemCarDate + ",");
					break;
				}

				// Prices above 0 are spoken as price / 100 with the row's price label, so 3000
				// becomes 30; -1 gets the meter phrase and other values add nothing.
				if (order.getPrice() > 0) {
					buffer.append(itemPriceType).append(order.getPrice() / 100)
							.append("元。");
				} else if (order.getPrice().equals(-1)) {
					buffer.append("扣表过去，");
				}
				buffer.append("从" + start.getText());
				if (order.getEndAddress() != null
						&& !"".equals(order.getEndAddress())) {
					buffer.append("到").append(end.getText()).append("，");
				}
				buffer.append("距您").append(ydistance.getText())
						.append(yunits.getText()).append("。");
				// Without a usable audio file only the TTS text plays; otherwise a background
				// thread speaks the text, waits until TTS finishes and then plays the order's
				// recording, so the polling never blocks the UI thread.
				if ("".equals(order.getAudioName())
						|| "".equals(UtilData.getFile(order.getAudioName()))
						|| order.getAudioName() == null
						|| UtilData.getFile(order.getAudioName()) == null) {
					TaxiApp.voice.player(buffer.toString());
				} else {
					new Thread() {
						public void run() {
							TaxiApp.voice.player(buffer.toString());
							// ms 毫秒为单位
							while (TaxiApp.voice.isTTSPlaying()) {
								// One-second polls, so the recording starts up to a second after
								// speech ends.
								SystemClock.sleep(1 * 1000);
							}
							TaxiApp.voice.mp3Player(UtilData.getFile(order
									.getAudioName()));
						}
					}.start();
				}
			}
		});

		// State 1 hides the button area and its button sends what 0 with the order id; every other
		// state, including unknown ones, shows a button that calls the passenger phone plus a
		// state label.
		switch (order.getBookState()) {
		case 1:// 订单分配中
			btnView.setVisibility(View.GONE);
			btn.setBackgroundResource(R.drawable.list_item_btn_meet);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					Bundle data = new Bundle();
					msg.what = 0;
					data.putLong("orderId", orderId);
					msg.setData(data);
					handler.sendMessage(msg);
				}
			});
			state.setText(R.string.book_state_SCHEDULING);
			break;
		case 6://结束
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_ENDING);
			break;
		case 5:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_HANDLE);
			break;
		case 7:// 已完成
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_COMPLETE);
			break;
		case 4:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_CANCEl);
			break;
		case 8:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_HANDEL_FAIL);
			break;
		case 9:// 争单
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			state.setText(R.string.book_state_DEBATE);
			break;
		default:
			btnView.setVisibility(View.VISIBLE);
			btn.setBackgroundResource(R.drawable.list_item_btn_phone);
			btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					BehaviorUtil.putAction(14001);
					Util.call(context, orderPhone, true, false);
				}
			});
			stateView.setVisibility(View.VISIBLE);
			// The unknown-state string is formatted with the raw state number.
			state.setText(context.getString(R.string.book_state_UNKNOWN,
					order.getBookState()));
			break;
		}

		// 是否显示高亮
		if (order.isHighLight()) {
			convertView.setBackgroundResource(R.drawable.list_item_bg_sel);
		} else {
			convertView.setBackgroundResource(R.drawable.list_item_bg);
		}

		// 给整个item添加点击监听
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Message msg = new Message();
				Bundle data = new Bundle();
				msg.what = -4;
				data.putLong("orderId", orderId);
				msg.setData(data);
				handler.sendMessage(msg);

				// Only a highlighted order clears its highlight through TaxiApp.bds and redraws
				// the list so the plain background appears.
				if (order.isHighLight()) {
					TaxiApp.bds.makeBookHighLight(orderId, false);
					notifyDataSetChanged();
				}
			}
		});

		return convertView;
	}
}
