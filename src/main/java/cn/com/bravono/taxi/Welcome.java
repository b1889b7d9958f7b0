/*
 * Decides the first screen from the saved session and then closes itself. Without a driver id it
 * opens login; with one it fills TaxiState.Driver, starts MainService with id and city, may play
 * the spread audio, and opens TabGroup.
 */
package cn.com.bravono.taxi;

import android.content.Intent;
import android.os.Bundle;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.service.MainService;

/**
 * 启动页：没有登录的司机进入登录界面；已登录的司机启动后台服务并进入主界面，欢迎语音只自动播放一次。
 */
public class Welcome extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SessionAdapter session = new SessionAdapter(this);
		String id = session.get("_TAXI_ID");
		String cityId = session.get("_CITY_ID");
		session.close();
		if (id == null) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			TaxiState.Driver.id = Long.valueOf(id);
			// With no saved city, cityId keeps whatever value TaxiState already holds, and that
			// value is what the service receives.
			if (cityId != null) {
				TaxiState.Driver.cityId = Integer.valueOf(cityId);
			}
			// 服务已在运行时，MainService 跳过重复的初始化
			Intent service = new Intent(this, MainService.class);
			service.putExtra("id", TaxiState.Driver.id);
			service.putExtra("cityId", TaxiState.Driver.cityId);
			startService(service);
			playSpreadAudio();
			startActivity(new Intent(this, TabGroup.class));
		}
		finish();
	}

	private void playSpreadAudio() {
		if (!UtilData.canAutoPlaySpreadAudio()) {
			return;
		}
		UtilData.getSpreadAudioDecode(new LoadCallback<String>() {
			@Override
			public void handle(String path) {
				// The auto-play flag is cleared only once a non-empty path arrives, so a failed
				// decode leaves it set for the next launch.
				if (path != null && path.length() > 0) {
					UtilData.makeSpreadAudioAuto(false);
					TaxiApp.voice.mp3Player(path);
				}
			}
		});
	}
}
