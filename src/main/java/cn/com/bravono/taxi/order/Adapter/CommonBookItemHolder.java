package cn.com.bravono.taxi.order.Adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.garviria.driver.R;

/**
 * View holder for a common book list row. init looks up each child view once, so the adapter can
 * reuse them without repeated findViewById calls.
 */
public class CommonBookItemHolder {
	public View banjia_view;
	public TextView  banjiaTextView;
	public TextView banjiaTv;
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
	 * Pass the inflated row. An id absent from that layout leaves its field null. The casts assume
	 * each id is a TextView or Button, while the fields typed as View need no cast.
	 */
	public void init(View list_item_banjia){
		banjia_view = list_item_banjia.findViewById(R.id.list_item_desc_view);
		banjiaTextView = (TextView) list_item_banjia.findViewById(R.id.list_item_desc_address);
		banjiaTv = (TextView) list_item_banjia.findViewById(R.id.fuwufei);
		date = (TextView) list_item_banjia.findViewById(R.id.list_item_date);
		distance = (TextView) list_item_banjia.findViewById(R.id.list_item_distance);
		price = (TextView) list_item_banjia.findViewById(R.id.list_item_price);
		payMent = list_item_banjia.findViewById(R.id.payment);
		start = (TextView) list_item_banjia.findViewById(R.id.list_item_start_address);
		end = (TextView) list_item_banjia.findViewById(R.id.list_item_end_address);
		units = (TextView) list_item_banjia.findViewById(R.id.list_item_distance_units);
		stateView = list_item_banjia.findViewById(R.id.list_item_state_view);
		state =(TextView) list_item_banjia.findViewById(R.id.list_item_state);
		punits = (TextView) list_item_banjia.findViewById(R.id.list_item_price_units);
		ydistance = (TextView) list_item_banjia.findViewById(R.id.list_item_your_distance);
		yunits = (TextView) list_item_banjia.findViewById(R.id.list_item_your_distance_units);
		btn = (Button) list_item_banjia.findViewById(R.id.list_item_btn);
		evaluate = (TextView) list_item_banjia.findViewById(R.id.evaluate_icon);
		voice = (Button) list_item_banjia.findViewById(R.id.list_item_vioce);
		btnView = list_item_banjia.findViewById(R.id.list_item_btn_view);
		endView =list_item_banjia.findViewById(R.id.list_item_end_view);
		eb = (TextView) list_item_banjia.findViewById(R.id.list_item_eb);
	}
	
}
