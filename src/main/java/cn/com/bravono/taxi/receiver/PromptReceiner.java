/*
 * Speaks battery and charging prompts when voice output is on and no call is active. Full charge
 * is announced on the first full status after a non-full one, low battery is announced while the
 * shared TaxiApp.powerCount counter is zero, and plugging or unplugging power is announced each
 * time.
 */
package cn.com.bravono.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.util.Util;

/**
 *电量提醒、充电提醒、状态提醒
 * 
 */
public class PromptReceiner extends BroadcastReceiver {

	// The full-charge prompt is spoken once, until the battery is no longer full.
	private boolean fullPrompted = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		//提醒 语音播报 电池的情况 充电状态  
		String action = intent.getAction();
		if(TaxiApp.isVoiceTTSPlayer){
			if(Util.isCalling(context))
				return;
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				// 判断充电状态
				int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				if (status == BatteryManager.BATTERY_STATUS_FULL && !fullPrompted) {//手机已充完可以关闭
					TaxiApp.voice.player("已经充电完成，可以断开电源了");
				}
				// Updated on every battery change, so the full-charge prompt can be spoken again
				// after the status leaves full.
				fullPrompted = status == BatteryManager.BATTERY_STATUS_FULL;
			} else if (action.equals(Intent.ACTION_BATTERY_LOW)) {//电量不足
				// 电量不足时只播报一次
					if(TaxiApp.powerCount == 0){
						TaxiApp.voice.player("电池就快用完了，赶快给我充电吧");
						TaxiApp.powerCount++;
					}
			}else if(action.equals(Intent.ACTION_POWER_CONNECTED)){// 手机连上电源，开始充电
				TaxiApp.voice.player("正在为手机充电");
			}else if(action.equals(Intent.ACTION_POWER_DISCONNECTED)){
				TaxiApp.voice.player("电源已断开");
			}
		}
		
		
	}

}
