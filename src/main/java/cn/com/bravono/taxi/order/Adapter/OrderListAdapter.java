/*
 * Binds a list of order beans to recycled list rows: each row gets a date label, distance, price,
 * points, addresses and a state label, plus click handlers. Tapping the row or its voice button
 * stops current playback, starts a 200 ms background animation that cycles while text-to-speech is
 * playing, and speaks the order, followed by its recorded audio when that file resolves. The
 * action button sends a what=0 Message with order details to the handler the caller supplied. The
 * optional countDown path uses the stored AbsListView and each row's tagged holder to update
 * visible buttons in place.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.dialog.Adapter.DialogListAdapter;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class OrderListAdapter extends BaseAdapter {
	private final String TAG = "OrderListAdapter";
	private List<BookBean> dataList;
	private LayoutInflater inflater;
	private Context context;
	private Handler handler;
	private AbsListView listView;
	/**
	 * Static, so it is shared by every adapter instance; once set to true in getView it is never
	 * reset here, so the log and cache dump happen at most once per loaded class.
	 */
	private static boolean getLoged = false;

	/**
	 * Only this constructor stores the AbsListView, which countDown needs to find rows.
	 */
	public OrderListAdapter(Context context, List<BookBean> dataList, Handler handler, AbsListView listView) {
		this.context = context;
		this.dataList = dataList;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
		this.listView = listView;
	}

	/**
	 * The caller argument is ignored and listView stays null.
	 */
	public OrderListAdapter(Context context, List<BookBean> dataList,
			Handler handler, String caller) {
		this.context = context;
		this.dataList = dataList;
		this.handler = handler;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 刷新bean数据
	 * 
	 * @param dataList
	 *            最新的bean list
	 */
	public void onRefreshData(List<BookBean> dataList) {
		// Only swaps the reference; the list redraws only after notifyDataSetChanged is called.
		this.dataList = dataList;
	}

	/**
	 * 刷新bean数据
	 * 
	 * @param dataList
	 *            最新的bean list
	 */
	public void onRefreshData(List<BookBean> dataList, String caller) {
		this.dataList = dataList;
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonBookItemHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem, null);
			holder = new CommonBookItemHolder();
			holder.init(convertView);
			// The holder lives in the view tag so recycled rows reuse their looked-up children,
			// and countDown reads it back the same way.
			convertView.setTag(holder);
		} else {
			holder = (CommonBookItemHolder) convertView.getTag();
		}

		final BookBean order = dataList.get(position);

		// 时间
		long time = order.getUseTime().getTime() - System.currentTimeMillis();
		// 预订单日期
		String carDate = BookUtil.getBookDate(order);
		// time is milliseconds until the use time, and 600000 is ten minutes: an order due in 5
		// minutes (300000) shows as immediate. Types 3 to 5 show a reservation, 6 a chauffeur and
		// 7 an airport order; type 8 and above keep whatever text the recycled row had.
		if (time <= 600000 || order.getBookType() < 3) {
			holder.date.setText("马上用车");
		} else {
			if (order.getBookType() < 6) {
				holder.date.setText("预约 " + carDate);
			} else if (order.getBookType() < 7) {
				holder.date.setText("代驾 " + carDate);
			} else if (order.getBookType() < 8) {
				holder.date.setText("机场 " + carDate);
			}
		}

		// 距离
		String dis = Util.getDistance(order.getForecastDistance());
		holder.distance.setText(dis);
		// An unknown distance gets no kilometre unit.
		if (!"未知".equals(dis)) {
			holder.units.setText("公里");
		} else {
			holder.units.setText("");
		}

		// A recycled row may have hidden the unit or shown online payment.
		holder.punits.setVisibility(View.VISIBLE);
		holder.payMent.setVisibility(View.GONE);
		switch (order.getPriceMode()) {
		case 0:
			// A price of -1 means metered fare, which has no price unit.
			if (order.getPrice().equals(-1)) {
				holder.price.setText("扣表");
				holder.punits.setVisibility(View.GONE);
			} else {
				if("true".equals(order.getOnlinePayment())){                	
                	holder.payMent.setVisibility(View.VISIBLE);
                }else{                	
                	holder.payMent.setVisibility(View.GONE);
                }			
				// getPrice returns an Integer, so this is integer division: 2550 shows as "预估:25".
				// Price modes other than 0 and 1 leave the previous row's price text.
				holder.price.setText("预估:"+order.getPrice() / 100);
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
		}

		// 积分显示
		Integer points = order.getPoints();
		// Negative points already carry their sign: 5 shows "+5枚", -3 shows "-3枚".
		if (points != null) {
			// 亿点显示
			if (points >= 0) {
				holder.eb.setText("+" + order.getPoints() + "枚");
			} else {
				holder.eb.setText(order.getPoints() + "枚");
			}
		} else {
			// 默认显示
			holder.eb.setText("+0枚");
		}

		// 出发地
		holder.start.setText(order.getStartAddress());

		// 目的地
		String end = order.getEndAddress();
		// A null or empty destination hides the whole destination line.
		if (!"".equals(end) && end != null) {
			holder.end.setText(end);
			holder.endView.setVisibility(View.VISIBLE);
		} else {
			holder.endView.setVisibility(View.GONE);
		}
		// 隐藏办价
		if ((order.getCarType() == 3 || order.getCarType() == 4) &&(order.getorder_type().equals("1")||order.getorder_type()=="1")) {
			String desc = DialogListAdapter.getBanjiaDesc(order);
			holder.banjia_view.setVisibility(View.VISIBLE);
			holder.banjiaTextView.setText(desc);
			holder.banjiaTv.setText("此次订单产生总费用为" + order.getFee()+ "元");
			holder.banjiaTv.setVisibility(View.GONE);
		} else {
			holder.banjia_view.setVisibility(View.GONE);
			holder.banjiaTv.setVisibility(View.GONE);
		}
		// 订单id
		final Long orderId = order.getId();
		BookUtil.setEvalueateText(context, order.getEvaluate(), holder.evaluate);
		
		// A final copy lets the anonymous listeners below reach this row's views.
		final CommonBookItemHolder rowHolder = holder;
		holder.voice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					TaxiApp.voice.stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Each click posts a new animation runnable, first frame after 200 ms.
				handler.postDelayed(new OrderListButtonBackgroundCutover(rowHolder.voice), 200);

				// The recording plays only if the audio name is non-empty and resolves to a file;
				// speech is spoken first, and a background thread polls once a second until it
				// ends so the two never overlap.
				if (!"".equals(order.getAudioName()) && !"".equals(UtilData.getFile(order.getAudioName())) &&
						order.getAudioName() != null && UtilData.getFile(order.getAudioName()) != null)
				{
					// 先播报语音合成内容，播完后再播放录音文件
					new Thread() {

						@Override
						public void run() {
							TaxiApp.voice.player(BookUtil.createTTS(order));
							while (TaxiApp.voice.isTTSPlaying()) {
								SystemClock.sleep(1000);
							}

							TaxiApp.voice.mp3Player(UtilData.getFile(order
									.getAudioName()));

						}

					}.start();

				}else{
					TaxiApp.voice.player(BookUtil.createTTS(order));
				}
			}
		});

		{
			holder.stateView.setVisibility(View.GONE);
			holder.btnView.setVisibility(View.VISIBLE);
			holder.btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 1.点应答
					Message message = new Message();
					Bundle data = new Bundle();
					// what=0 marks the answer action; bannedJia text is added only when non-empty
					// so receivers can test for the key.
					message.what = 0;
					data.putLong("orderId", orderId);
					data.putString("orderTime", rowHolder.date.getText()
							.toString());
					data.putString("orderStart", order.getStartAddress());
					data.putString("orderEnd", order.getEndAddress());
					data.putString("orderEnd", order.getEndAddress());
					data.putInt("bookType", order.getBookType());
					String desc = DialogListAdapter.getBanjiaDesc(order);
					if (!TextUtils.isEmpty(desc)) {
						data.putString("banjia", desc);
					}
					message.setData(data);
					handler.sendMessage(message);
				}
			});
			// Only state 1 resets the button text and background; every other state just enables
			// it and sets the state label. Unknown states format their number into the label.
			switch (order.getBookState()) {
			case 1: // 待应答
				holder.btn.setEnabled(true);
				holder.btn.setText("");
				holder.btn.setBackgroundResource(R.drawable.list_item_btn_meet);
				holder.state.setText(R.string.book_state_SCHEDULING);
				break;
			case 4: // 取消
				holder.btn.setEnabled(true);
				holder.state.setText(R.string.book_state_CANCEl);
				break;
			case 5: // 结算
				holder.btn.setEnabled(true);
				holder.state.setText(R.string.book_state_ENDING);
				break;
			case 6: // 已经结束
				holder.btn.setEnabled(true);
				holder.state.setText(R.string.book_state_ENDING);
				break;
			case 7: // 订单已完成
				holder.btn.setEnabled(true);
				holder.state.setText(R.string.book_state_COMPLETE);
				break;
			case 8: // 处理失败
				holder.btn.setEnabled(true);
				holder.state.setText(R.string.book_state_HANDEL_FAIL);
				break;
			case 9: // 正在争议
				holder.btn.setEnabled(true);
				holder.state.setText(R.string.book_state_DEBATE);
				break;
			default:
				holder.btn.setEnabled(true);
				holder.state.setText(context.getString(
						R.string.book_state_UNKNOWN, order.getBookState()));
				break;
			}
		}

		// The first row seen whose state is not 1 writes a log and a cache dump named with the
		// current time under Util.storePath.
		if (!getLoged && order.getBookState() != 1) {
			Util.getLog();
			TaxiApp.cacheService.dump(Util.storePath
					+ "cache_dump_"
					+ new SimpleDateFormat(TimeTool.f_accurate_second).format(new Date()));
			getLoged = true;
		}

		// A tap anywhere on the row behaves like tapping the voice button.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rowHolder.voice.performClick();
			}
		});
		return convertView;
	}

	/**
	 * 用于遗留订单的 倒计时处理
	 * 
	 * @param bean
	 */
	private void countDown(BookBean bean) {
		// 通过tag取出view，对其进行更新，view不存在，可能滚到意外的地方了，先暂时不处理
		BookUtil.countDown(bean, new BookUtil.CountDownListener() {

			@Override
			public void onDown(BookBean order) {
				// The row is found by list index, which depends on BookBean equality; a null view
				// means the row is scrolled off screen and is skipped.
				int i = dataList.indexOf(order);
				View view = UIUtil.getIndexView(listView, i);
				if (view != null) {
					CommonBookItemHolder rowHolder = (CommonBookItemHolder) view
							.getTag();
					// A remaining timeout disables the button and shows whole seconds, e.g. 15000
					// ms shows "15"; at zero the answer button is restored.
					if (order.getReplyTimeout() > 0) {
						rowHolder.btn.setEnabled(false);
						rowHolder.btn.setText(order.getReplyTimeout() / 1000
								+ "");
						rowHolder.btn
								.setBackgroundResource(R.drawable.list_item_number_icon_sel);
					} else {

						rowHolder.btn.setEnabled(true);
						rowHolder.btn.setText("");
						rowHolder.btn
								.setBackgroundResource(R.drawable.list_item_btn_meet);
					}
				} else {
					Log.d(TAG,
							"countDown:onDown:找不到view,可能是当前bean已经不在界面显示");
				}
			}
		});

	}

	/**
	 * Reschedules itself every 200 ms while speech plays, stepping through btn_images, and sets
	 * the resting background once speech stops.
	 */
	class OrderListButtonBackgroundCutover implements Runnable {
		private Button button;
		private int count = 0;

		OrderListButtonBackgroundCutover() {

		}

		public OrderListButtonBackgroundCutover(Button button) {
			this.button = button;

		}

		@Override
		public void run() {
			if (TaxiApp.voice.isTTSPlaying()) {// 是否正在播放
				// Wraps the frame index, so after the fourth frame (count 4) it returns to the
				// first.
				if (count >= btn_images.length) {
					count = 0;
				}
				button.setBackgroundResource(btn_images[count]);
				++count;
				handler.postDelayed(this, 200);
			} else {
				// 播放完毕后的背景图
				button.setBackgroundResource(R.drawable.vioce_btn_bg);
			}
		}// end run
	} // end class

	/**
	 * Animation frames in display order.
	 */
	private int[] btn_images = {
			R.drawable.vioce_btn_icon_nor,
			R.drawable.vioce_btn_icon_nor1,
			R.drawable.vioce_btn_icon_nor2,
			R.drawable.vioce_btn_icon_nor3 };// 播放的字图片
}
