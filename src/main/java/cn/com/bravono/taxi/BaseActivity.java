/*
 * Base for the app's plain activities: onCreate subscribes to the shared event bus so any "finish"
 * event closes this screen, and onDestroy unsubscribes. It reads two stored switches through
 * SessionAdapter, writes "1" back when reading or parsing one fails, then uses them to choose the
 * slide transition and set the app-wide TaxiApp.isVoiceTTSPlayer flag. holdKeyguard and holdScreen
 * add window flags that subclasses call to show over the lock screen and wake the display.
 */
package cn.com.bravono.taxi;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.garviria.driver.R;

/**
 * 应用程序Activity的基类
 * 
 */
public class BaseActivity extends Activity {

	protected BaseActivity self;
	private SessionAdapter session;
	// 收到 finish 事件时关闭当前界面
	private EventObserver finishListener = new EventObserver() {
		public void update(Object data) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		self = this;
		EventBus.getInstance().addObserver("finish", finishListener);
		// 获取存储的设置
		session = new SessionAdapter(this);
		// Starts at 1 so a failed read leaves the switch on; a stored "0" parses to 0 and turns it
		// off.
		int anim_switch = 1;
		try {
			anim_switch = Integer.parseInt(session.get("_animation_switch"));
		} catch (Exception e) {
			session.set("_animation_switch", "1");
		}
		int voice_switch = 1;
		try {
			voice_switch = Integer.parseInt(session.get("_voice_player"));
		} catch (Exception e) {
			session.set("_voice_player", "1");
		}
		session.close();
		// 设置切换动画
		if (anim_switch == 1) {
			overridePendingTransition(R.anim.slide_up_in, R.anim.slide_down_out);
		}
		// 设置语音播报开关
		if (voice_switch == 1) {
			TaxiApp.isVoiceTTSPlayer = true;
		} else {
			TaxiApp.isVoiceTTSPlayer = false;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration made in onCreate so a destroyed screen stops receiving "finish"
		// events.
		EventBus.getInstance().deleteObserver("finish", finishListener);
	}

	/**
	 * 在锁屏上显示并解除锁屏
	 */
	protected void holdKeyguard() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * 点亮并保持屏幕常亮
	 */
	protected void holdScreen() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
	}
}
