/*
 * Holds the driver app's global state in static fields: the on/off-duty state, the logged-in
 * driver's id and city, and a few display flags. The state is saved in the default
 * SharedPreferences under "working_state". switchState applies a change in a fixed order: it sets
 * the field, saves it, and updates the notification, the loop service and the heartbeat. It then
 * starts location tracking and fetches active orders when going on duty, or stops tracking and
 * registers a periodic heartbeat when going off duty.
 */
package cn.com.bravono.taxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.LoopCallback;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.service.MainService;

import java.util.List;

public class TaxiState {

	public static final int STATE_ON = 0;
	public static final int STATE_OFF = 1;
	public static boolean updating = false;// 是否正在更新状态

	// 司机端状态
	public static int state = STATE_ON;
	public static boolean offlineNotify = false;// 是否开启离线通知
	public static boolean traffic = false;
	public static boolean network = false;// 是否需要显示网络通信状态

	/**
	 * Driver's id and cityId are assigned by LoginActivity.saveUser after a successful login.
	 */
	public static class Driver {
		public static Integer cityId;
		public static Long id;
	}

	public static void loadStateFromLocal() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(TaxiApp.getInstance());
		// Falls back to STATE_ON when nothing has been saved yet.
		state = pref.getInt("working_state", STATE_ON);
	}

	public static void saveStateToLocal(int state) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(TaxiApp.getInstance());
		// commit() writes synchronously before returning.
		settings.edit().putInt("working_state", state).commit();
	}

	/**
	 * Synchronized on the class, so two concurrent switches cannot interleave their steps.
	 */
	public synchronized static void switchState(final Context ctx, final int _state) {
		state = _state;
		saveStateToLocal(state);
		MainService.switchNotification(state);
		LoopService.getInstance(TaxiApp.getInstance()).switchState(state);
		UtilData.sendHeartBeat(state);// 切换后立即发送心跳
		if (_state == STATE_ON) {// 上班，启动巡航
			if (MainService.locationService != null) {
				MainService.locationService.start(Driver.cityId);
			}
			// Removes the off-duty heartbeat registered by the STATE_OFF branch.
			LoopService.getInstance(TaxiApp.getInstance()).unRegistListener("loop_heartbeat");
			// 获取活动订单并广播
			TaxiApp.bds.getActiveBookList(TaxiState.Driver.id, new LoadCallback<Result<List<BookBean>>>() {
				@Override
				public void handle(Result<List<BookBean>> param) {
					// Only an ok result broadcasts "book_state_change_UI" to observers.
					if (param.ok()) {
						EventBus.getInstance().notifyObservers("book_state_change_UI");
					}
				}
			});
		} else if (_state == STATE_OFF) {// 下班，停止巡航
			if (MainService.locationService != null) {
				MainService.locationService.stop();
			}
			// 重新附加一个特定的心跳
			LoopService.getInstance(TaxiApp.getInstance()).registListener("loop_heartbeat",
					new LoopCallback<Object>(3 * 60 * 1000L) {
						@Override
						public void handle(Object param) {
							UtilData.sendHeartBeat(_state);
						}
					}, 30 * 1000L);
		}
	}

}
