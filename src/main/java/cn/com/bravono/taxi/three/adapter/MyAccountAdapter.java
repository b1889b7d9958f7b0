/*
 * Lists MyAccount entries with a description, a value and a "MM-dd HH:mm" date. getView builds or
 * recovers a Holder kept in the row's tag, so the findViewById lookups run only when a row is
 * first inflated; bindData then fills that holder. setDatas only replaces the list reference, and
 * the view refreshes when the adapter is next notified.
 */
package cn.com.bravono.taxi.three.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.com.bravono.taxi.bean.MyAccount;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class MyAccountAdapter extends BaseAdapter{

	/**
	 * Being static, one formatter serves every instance. It prints a zero-padded month and day
	 * with no year.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
	Context ctx;
	List<MyAccount> datas;
	public MyAccountAdapter(Context ctx,List<MyAccount> datas){
		this.ctx =ctx;
		this.datas =datas;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder h;
		// A Holder is created only together with a fresh inflation. A recycled row's tag is
		// therefore always a Holder, because only this branch sets it.
		if(convertView == null){
			convertView = LayoutInflater.from(ctx).inflate(R.layout.account_item, null);
			h = new Holder();
			h.desc = (TextView)convertView.findViewById(R.id.acc_item_desc);
			h.value = (TextView)convertView.findViewById(R.id.acc_item_value);
			h.date = (TextView)convertView.findViewById(R.id.acc_item_date);
			convertView.setTag(h);
		}else{
			h = (Holder)convertView.getTag();
		}
		MyAccount item = getItem(position);
		bindData(item,h);
		return convertView;
	}

	private void bindData(MyAccount item, Holder h) {
		h.date.setText(sdf.format(item.getDate()));
		h.value.setText(item.getValue());
		h.desc.setText(item.getDesc());
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public MyAccount getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public List<MyAccount> getDatas() {
		return datas;
	}
	public void setDatas(List<MyAccount> datas) {
		this.datas = datas;
	}

	/**
	 * Being a static nested class, a holder keeps no reference to the adapter.
	 */
	private static class Holder{
		TextView date;
		TextView desc;
		TextView value;
	}
}
