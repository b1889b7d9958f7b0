/*
 * Binds a list of BookEvaluate records to list rows. Each row shows the creation time as formatted
 * by TimeTool, the evaluation text, and a title with a left-side icon chosen from the numeric
 * evaluation value. The adapter reads the list it was given on every call, so it shows whatever
 * that list holds when the view asks.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.bravono.taxi.bean.BookEvaluate;
import cn.com.bravono.taxi.util.TimeTool;
import cn.garviria.driver.R;

import java.util.ArrayList;

public class EvaluateAdapter extends BaseAdapter{

	private ArrayList<BookEvaluate> data;
	private LayoutInflater inflater;
	private Context ctx;

	public EvaluateAdapter(Context context,ArrayList<BookEvaluate> data){
		this.ctx = context;
		this.data = data;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public BookEvaluate getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row position, not an id taken from the bean.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is. The three TextViews are looked up again on every call
		// because no holder is kept.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.evaluate_item, null);
		}
		TextView date = (TextView) convertView
				.findViewById(R.id.evaluate_date);
		TextView title = (TextView) convertView
				.findViewById(R.id.evaluate_title);
		TextView reason = (TextView) convertView
				.findViewById(R.id.evaluate_reason);
		BookEvaluate bean = data.get(position);
		// Both branches set a background, so a recycled row never keeps the previous row's stripe.
		// Even positions (0, 2, …) get the single drawable and odd ones get the twin drawable.
		if (position % 2 == 0) {
			convertView
					.setBackgroundResource(R.drawable.normal_list_item_single);
		} else {
			convertView
					.setBackgroundResource(R.drawable.normal_list_item_twin);
		}
		date.setText(TimeTool.getListTime(bean.getCreateDate().getTime()));
		reason.setText(bean.getContent());
		// Only the values 10, 100 and 150 have their own label and icon. Any other value,
		// including 0, shows "unknown" with the same icon as 150.
		switch (bean.getValue()) {
		case 10:
			title.setText("差评！");
			title.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.poor), null, null, null);
			break;
		case 100:
			title.setText("满意！");
			title.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.favorable_comment), null, null, null);
			break;
		case 150:
			title.setText("非常满意！");
			title.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.favorable_very_comment), null, null, null);
			break;
		default:
			title.setText("unknown");
			title.setCompoundDrawablesWithIntrinsicBounds(ctx.getResources().getDrawable(R.drawable.favorable_very_comment), null, null, null);
			break;
		}
		return convertView;
	}

}
