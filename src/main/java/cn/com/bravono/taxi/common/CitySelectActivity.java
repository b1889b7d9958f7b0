/*
 * Lists the session store's cities by name. On a tap it broadcasts the chosen id and name under
 * the cityswitch action, then closes, leaving the choice to whatever receives the broadcast.
 */
package cn.com.bravono.taxi.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.custom.HeadView;
import cn.garviria.driver.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：列出应用自带的城市，选中后以广播 cn.com.bravono.taxi.cityswitch（_CITY_ID、_CITY_NAME）回复。
 */
public class CitySelectActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.city_select);
		((HeadView) findViewById(R.id.headView)).setTitle("选择城市");
		SessionAdapter session = new SessionAdapter(this);
		// Each entry is a pair, with index 0 the id and index 1 the shown name; final so the click
		// listener can read it.
		final List<String[]> citys = session.getCitys();
		session.close();
		List<String> names = new ArrayList<String>();
		// Names go in list order, so adapter position n is citys entry n; sorting or filtering
		// names alone would break the lookup below.
		for (String[] city : citys) {
			names.add(city[1]);
		}
		ListView list = (ListView) findViewById(R.id.city_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent("cn.com.bravono.taxi.cityswitch");
				intent.putExtra("_CITY_ID", citys.get(position)[0]);
				intent.putExtra("_CITY_NAME", citys.get(position)[1]);
				sendBroadcast(intent);
				finish();
			}
		});
	}
}
