/*
 * Holds the views of one booking list row so an adapter finds them once per row instead of on
 * every bind. init must run on the inflated row before any field is read.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.garviria.driver.R;

public class CommonBookItemHolder {
	/**
	 * banjia_view, banjiaTextView and banjiaTv come from the desc_view, desc_address and fuwufei
	 * ids.
	 */
	public View banjia_view;
	public TextView  banjiaTextView;
	public TextView banjiaTv;
	/**
	 * payMent and the other View-typed fields are containers, typically used for visibility rather
	 * than text.
	 */
	public View payMent;
	public TextView  date;
	public TextView distance;
	public TextView price;
	public TextView start;
	public TextView end;
	public TextView units;
	public View stateView;
	public TextView state;
	public TextView punits;
	public TextView ydistance;
	public TextView yunits;
	public Button btn;
	public TextView evaluate;
	public Button voice;
	public View btnView;
	public View endView;
	public TextView eb;
	
	/**
	 * findViewById searches the row and its children and gives null for an id not in the layout. A
	 * cast to TextView or Button throws ClassCastException if the layout uses another widget type
	 * there.
	 */
	public void init(View row){
		banjia_view = row.findViewById(R.id.list_item_desc_view);
		banjiaTextView = (TextView) row.findViewById(R.id.list_item_desc_address);
		banjiaTv = (TextView) row.findViewById(R.id.fuwufei);
		date = (TextView) row.findViewById(R.id.list_item_date);
		distance = (TextView) row.findViewById(R.id.list_item_distance);
		price = (TextView) row.findViewById(R.id.list_item_price);
		payMent = row.findViewById(R.id.payment);
		start = (TextView) row.findViewById(R.id.list_item_start_address);
		end = (TextView) row.findViewById(R.id.list_item_end_address);
		units = (TextView) row.findViewById(R.id.list_item_distance_units);
		stateView = row.findViewById(R.id.list_item_state_view);
		state =(TextView) row.findViewById(R.id.list_item_state);
		punits = (TextView) row.findViewById(R.id.list_item_price_units);
		ydistance = (TextView) row.findViewById(R.id.list_item_your_distance);
		yunits = (TextView) row.findViewById(R.id.list_item_your_distance_units);
		btn = (Button) row.findViewById(R.id.list_item_btn);
		evaluate = (TextView) row.findViewById(R.id.evaluate_icon);
		voice = (Button) row.findViewById(R.id.list_item_vioce);
		btnView = row.findViewById(R.id.list_item_btn_view);
		endView =row.findViewById(R.id.list_item_end_view);
		eb = (TextView) row.findViewById(R.id.list_item_eb);
	}
	
}
