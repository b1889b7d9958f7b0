/*
 * Fills order-history rows from BookBean records. Each row gets a type icon, a start address and
 * an optional end address, a relative use-time label, the full use time, a whole-unit price and a
 * signed points count. The state and evaluation views are set to GONE at the start of each bind,
 * so a recycled row starts with them hidden. The state text is still chosen from the book-state
 * code.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.bravono.taxi.bean.BookBean;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class HistoryAdapter extends BaseAdapter {

	private ArrayList<BookBean> data;
	private LayoutInflater inflater;
	private Context context;

	public HistoryAdapter(Context context, ArrayList<BookBean> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public BookBean getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from the bean's own id, so it follows the order rather than its
		// position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.order_history_item, null);
		}
		ImageView icon = (ImageView) convertView
				.findViewById(R.id.history_list_item_icon);
		TextView start = (TextView) convertView
				.findViewById(R.id.history_list_item_start_address);
		TextView end = (TextView) convertView
				.findViewById(R.id.history_list_item_end_address);
		TextView time = (TextView) convertView
				.findViewById(R.id.history_list_item_time);
		TextView usetime = (TextView) convertView
				.findViewById(R.id.history_list_item_usetime);
		TextView price = (TextView) convertView
				.findViewById(R.id.history_list_item_price);
		View endView = convertView.findViewById(R.id.history_list_item_end_view);
		TextView stateView = (TextView) convertView.findViewById(R.id.list_item_state);
		//评价状态
		//乘客评价状态view
		View p_EvaluateState = convertView.findViewById(R.id.p_list_item_evaluate_view);
		//乘客评价星星
		TextView p_Evaluate = (TextView)convertView.findViewById(R.id.p_evaluate_icon);
		//乘客评价描述
		TextView p_EvaluateContent = (TextView)convertView.findViewById(R.id.p_evaluate_content);
		//司机评价状态view
		View t_EvaluateState = convertView.findViewById(R.id.t_list_item_evaluate_view);
		//司机给乘客评价星星
		TextView t_Evaluate = (TextView)convertView.findViewById(R.id.t_evaluate_icon);
		//司机给乘客评价描述
		TextView t_EvaluateContent = (TextView)convertView.findViewById(R.id.t_evaluate_content);
		// Resetting visibility here keeps a recycled row from carrying another row's state.
		// Nothing later in this method sets these views visible again.
		stateView.setVisibility(View.GONE);
		p_EvaluateState.setVisibility(View.GONE);
		p_Evaluate.setVisibility(View.GONE);
		p_EvaluateContent.setVisibility(View.GONE);
		t_EvaluateState.setVisibility(View.GONE);
		t_Evaluate.setVisibility(View.GONE);
		t_EvaluateContent.setVisibility(View.GONE);
		TextView eb = (TextView) convertView
				.findViewById(R.id.history_list_item_eb);
		BookBean bean = data.get(position);
		Integer points = bean.getPoints();
		// Null points show "+0枚". Zero and positive values get an explicit "+" (5 gives "+5枚"),
		// while negative values already carry their sign (-3 gives "-3枚").
		if (points != null) {
			if (points >= 0) {
				eb.setText("+" + bean.getPoints() + "枚");
			} else {
				eb.setText(bean.getPoints() + "枚");
			}
		} else {
			eb.setText("+0枚");
		}

		start.setText(bean.getStartAddress());
		// The end row shows only for a non-null, non-empty address. Otherwise it is hidden and the
		// end TextView keeps its old, unseen text.
		if (bean.getEndAddress() != null && !"".equals(bean.getEndAddress())) {
			end.setText(bean.getEndAddress());
			endView.setVisibility(View.VISIBLE);
		} else {
			endView.setVisibility(View.GONE);
		}

		// This is the number of milliseconds from now until the use time, and it is negative for
		// past orders.
		long timeToUse = bean.getUseTime().getTime() - System.currentTimeMillis();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// A dated label appears only when the use time is more than 600000 ms (10 minutes) ahead
		// and the book type is 3 or higher. Everything else reads "马上用车".
		if (timeToUse > 10 * 60 * 1000l&&bean.getBookType()>=3) {
				String useTime = format.format(bean.getUseTime());
				// The "yyyy-MM-dd HH:mm" text is split into a date part and a time part, and the
				// date part into year, month and day. These are parsed as integers so that
				// zero-padded "07" compares equal to Calendar's 0-based month 6 plus 1.
				String[] strs = useTime.split(" ");
				String[] dates = strs[0].split("-");
				Calendar c=Calendar.getInstance();
				int y = c.get(Calendar.YEAR);
				int m = c.get(Calendar.MONTH) + 1;
				int d = c.get(Calendar.DAY_OF_MONTH);
				// tomorrow may fall into the next month or year
				Calendar tomorrow = Calendar.getInstance();
				tomorrow.add(Calendar.DAY_OF_MONTH, 1);
				// A match with today gives "今天" plus HH:mm, and a match with tomorrow gives "明天".
				// Any other date gives the padded month-day followed by the time.
				if(Integer.parseInt(dates[0]) == y&&Integer.parseInt(dates[1]) == m&&Integer.parseInt(dates[2])== d){
					time.setText("今天"+strs[1]);
				}else if(Integer.parseInt(dates[0]) == tomorrow.get(Calendar.YEAR)&&Integer.parseInt(dates[1]) == tomorrow.get(Calendar.MONTH) + 1&&Integer.parseInt(dates[2]) == tomorrow.get(Calendar.DAY_OF_MONTH)){
					time.setText("明天"+strs[1]);
				}else{
					time.setText(dates[1]+"-"+dates[2]+" "+strs[1]);
				}
		}else{
			time.setText("马上用车");
		}
		// Types 1–2 use the timely icon, 3–5 the book icon, 6 the exchange icon and 7 the airplane
		// icon. Any other type leaves the background untouched, so a recycled row keeps the icon
		// it had before.
		switch (bean.getBookType()) {
		case 1:
		case 2:
			icon.setBackgroundResource(R.drawable.type_timely);
			break;
		case 3:
		case 4:
		case 5:
			icon.setBackgroundResource(R.drawable.type_book);
			break;
		case 6:
			icon.setBackgroundResource(R.drawable.type_exchange);
			break;
		case 7:
			icon.setBackgroundResource(R.drawable.type_airplane);
			break;
		}
		usetime.setText(format.format(bean.getUseTime()));
		// The price is divided by 100 and truncated toward zero, so 1299 becomes 12.99 and is
		// shown as "12".
		price.setText((int)(bean.getPrice().intValue()/100.0)+"");
		// Codes 1 and 4–9 map to fixed strings. Every other code, including 2 and 3, goes into the
		// UNKNOWN format string as its argument.
		switch (bean.getBookState()) {
		case 1:
			stateView.setText(R.string.book_state_SCHEDULING);
			break;
		case 4:
			stateView.setText(R.string.book_state_CANCEl);
			break;
		case 5:
			stateView.setText(R.string.book_state_HANDLE);
			break;
		case 6:
			stateView.setText(R.string.book_state_ENDING);
			break;
		case 7:
			stateView.setText(R.string.book_state_COMPLETE);
			break;
		case 8:
			stateView.setText(R.string.book_state_HANDEL_FAIL);
			break;
		case 9:
			stateView.setText(R.string.book_state_DEBATE);
			break;
		default:
			stateView.setText(context.getString(
					R.string.book_state_UNKNOWN,
					bean.getBookState()));
			break;
		}

		return convertView;
	}

}
