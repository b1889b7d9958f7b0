/*
 * Shows the driver's details from the session preferences and an on/off duty switch. A click on
 * the switch asks TaxiState to switch, and each taxi_realtime_state_change event on EventBus
 * redraws the details. The observer is added in onCreate and removed in onDestroy, so the bus
 * stops calling this activity once it is gone.
 */
package cn.com.bravono.taxi.four.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.garviria.driver.R;

/**
 * 我的：司机本人的资料（登录和注册时保存）以及上下班开关。
 */
public class MeActivity extends BaseActivity {

	private CheckBox dutySwitch;

	// 主界面和充值界面发布 taxi_realtime_state_change 时刷新
	private EventObserver stateObserver = new EventObserver() {
		public void update(Object data) {
			// EventBus calls update on whatever thread posted the event, so view work is moved to
			// the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					showDetails();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me);
		dutySwitch = (CheckBox) findViewById(R.id.me_duty);
		dutySwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A CheckBox toggles before its click listener runs, so isChecked is already the
				// state the driver asked for.
				TaxiState.switchState(TaxiApp.getInstance(),
						dutySwitch.isChecked() ? TaxiState.STATE_ON : TaxiState.STATE_OFF);
			}
		});
		EventBus.getInstance().addObserver("taxi_realtime_state_change", stateObserver);
		showDetails();
	}

	private void showDetails() {
		// Keys that are missing give null, which a TextView shows as empty.
		SessionAdapter session = new SessionAdapter(this);
		((TextView) findViewById(R.id.me_name)).setText(session.get("_TAXI_NAME"));
		((TextView) findViewById(R.id.me_phone)).setText(session.get("_TAXI_PHONE"));
		((TextView) findViewById(R.id.me_number)).setText(session.get("_TAXI_NUMBER"));
		((TextView) findViewById(R.id.me_company)).setText(session.get("_TAXI_COMPANY"));
		((TextView) findViewById(R.id.me_permit)).setText(session.get("_TAXI_DRIVINGPERMIT"));
		((TextView) findViewById(R.id.me_city)).setText(session.get("_CITY_NAME"));
		session.close();
		// The switch follows TaxiState.state, not the last click, so a switch that did not happen
		// is put back on the next refresh.
		dutySwitch.setChecked(TaxiState.state == TaxiState.STATE_ON);
	}

	@Override
	protected void onDestroy() {
		EventBus.getInstance().deleteObserver("taxi_realtime_state_change", stateObserver);
		super.onDestroy();
	}
}
