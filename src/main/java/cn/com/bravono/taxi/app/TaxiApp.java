/*
 * Application entry point that restores driver state, applies stored settings and starts
 * background work when the process starts. onCreate sets the static self first, since initState
 * and getInstance callers depend on it. It then applies stored server settings in dev or test
 * builds, loads TaxiState, initializes the map SDK, crash handler, speech engine and cache
 * service, and registers the four book-state observers. The static lists and the BookData object
 * hold order data shared with the UI adapters, and lat/lng supply the distance sort.
 */
package cn.com.bravono.taxi.app;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import cn.com.bravono.taxi.CrashHandler;
import cn.com.bravono.taxi.LocalPreferences;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.notify.CancelLogicObserver;
import cn.com.bravono.taxi.notify.EndingLogicObserver;
import cn.com.bravono.taxi.notify.HandleLogicObserver;
import cn.com.bravono.taxi.notify.SchedulingLogicObserver;
import cn.com.bravono.taxi.service.CacheService;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.Util;
import cn.com.bravono.taxi.voice.VoiceTTSPlayer;
import cn.garviria.driver.R;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.SDKInitializer;
import com.iflytek.cloud.SpeechUtility;

import java.util.ArrayList;
import java.util.List;

public class TaxiApp extends Application {

	/**
	 * Set at the start of onCreate; getInstance returns null before that.
	 */
	public static TaxiApp self;

	public static final int GET_ORDER_COUNT = 2;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	private Long id;

	public static CacheService cacheService;
	public static boolean oritationPort = true;// 初始化为竖屏
	public static List<BookBean> pendingList = new ArrayList<BookBean>();// 待抢列表
	public static List<BookBean> handledList = new ArrayList<BookBean>();// 已接列表
	public static List<BookBean> newOrderList = new ArrayList<BookBean>();// 新可抢订单列表
	public static BookData bds = new BookData();// 页面数据操作对象
	public static boolean isVoiceTTSPlayer = true;
	public static VoiceTTSPlayer voice;
	public static int pendingUnreadSize = 0;
	public static int handledUnreadSize = 0;

	/**
	 * 是否开立服务
	 */
	public static boolean isStart = false;

	/**
	 * 敲击电源键的次数
	 */
	public static int powerCount = 0;
	/**
	 * Integer coordinates passed as lng and lat to the distance-sorted pending query.
	 */
	public int lat;
	public int lng;

	final String TAG = "TaxiApp";

	public SessionAdapter session;
	private LocalPreferences preferences;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("App", "App onCreate_start...");
		// Assigned before initState, which passes self to Util.checkNet.
		self = this;
		// 判断是否是测试版本或开发版本，如是：使用本地存储的服务器配置重建对应服务器配置信息；
		if (Config.isDev() || Config.isTest()) {
			// Each stored value defaults to the current Config field, so only keys that were saved
			// override the built-in values.
			initConfig();
		}
		initState();
		// 在使用SDK各组间之前初始化context信息，传入ApplicationContext
		SDKInitializer.initialize(getApplicationContext());

		// Crash handler
		CrashHandler.getInstance().init(self);

		// When external storage is not mounted, Util.storePath falls back to the app's internal
		// files directory, with a trailing slash.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Util.storePath = self.getFilesDir().getAbsolutePath() + "/";
		}

		session = new SessionAdapter(self);
		// The cache helpers at the bottom delegate to this object, so they need onCreate to have
		// run first.
		preferences = LocalPreferences.getInstance(this);
		String idStr = session.get("_MOBILE");
		// A stored _MOBILE value is copied into _TAXI_ID on every start, so it replaces any
		// earlier _TAXI_ID before the id is parsed as a Long.
		if (idStr != null) {
			session.set("_TAXI_ID", idStr);
		}
		idStr = session.get("_TAXI_ID");
		if (idStr != null) {
			setId(Long.valueOf(idStr));
			TaxiState.Driver.id = Long.valueOf(idStr);
		}
		String cityStr = session.get("_CITY_ID");
		if (cityStr != null) {
			TaxiState.Driver.cityId = Integer.valueOf(cityStr);
		}
		// MainService starts only when both the driver id and the city id were found in the
		// session.
		if (TaxiState.Driver.id != null && TaxiState.Driver.cityId != null) {
			/*
			 * 启动后台服务
			 */
			Intent in = new Intent(this, MainService.class);
			in.putExtra("id", TaxiState.Driver.id);
			in.putExtra("cityId", TaxiState.Driver.cityId);
			startService(in);
		}

		// 语音初始化
		SpeechUtility.createUtility(this, "appid=" + this.getString(R.string.app_id));
		voice = new VoiceTTSPlayer(this.getApplicationContext());
		// 获取屏幕方向设定
		String orientation = session.get("screen_orientation");
		// Only the exact value "h" selects landscape; a missing value or any other value means
		// portrait.
		if ("h".equals(orientation))
			oritationPort = false;
		else
			oritationPort = true;

		cacheService = new CacheService();
		cacheService.start(1000);

		// Registered last, after the data store, voice player and cache service exist.
		addObservers();
	}

	private void addObservers() {
		EventBus eb = EventBus.getInstance();
		eb.addObserver("book_state_change_SCHEDULING_LOGIC",
				new SchedulingLogicObserver());
		eb.addObserver("book_state_change_ENDING_LOGIC",
				new EndingLogicObserver());
		eb.addObserver("book_state_change_CANCEL_LOGIC",
				new CancelLogicObserver());
		eb.addObserver("book_state_change_HANDLE_LOGIC",
				new HandleLogicObserver());
	}

	private void initState() {
		TaxiState.loadStateFromLocal();
		TaxiState.network = Util.checkNet(self);
	}

	private void initConfig() {
		SharedPreferences prefs = this.getSharedPreferences("config",
				MODE_PRIVATE);
		Config.SERVER_IP = prefs.getString("ip_location",
				String.valueOf(Config.SERVER_IP));
		// A stored port that is not numeric makes Integer.valueOf throw NumberFormatException,
		// which escapes onCreate.
		Config.SERVER_TCP_PORT = Integer.valueOf(prefs.getString(
				"tcp_port_location", String.valueOf(Config.SERVER_TCP_PORT)));
		Config.SERVER_UDP_PORT = Integer.valueOf(prefs.getString(
				"udp_port_location", String.valueOf(Config.SERVER_UDP_PORT)));
		Config.WEB_SERVER_IP = prefs.getString("ip_web",
				String.valueOf(Config.WEB_SERVER_IP));
		// Runs after all four fields are assigned, so it sees the stored values.
		Config.recreate();
	}

	public static TaxiApp getInstance() {
		return TaxiApp.self;
	}

	/**
	 * 终止程序：释放地图模块及缓存服务。
	 */
	@Override
	public void onTerminate() {
		super.onTerminate();
		// Each resource is released at most once, and its field is cleared so a repeated call
		// skips it.
		if (mBMapManager != null) {
			BMapManager.destroy();
			mBMapManager = null;
		}
		if (cacheService != null) {
			cacheService.stop();
			cacheService = null;
		}
	}

	public BMapManager mBMapManager = null;
	public boolean m_bKeyRight = true; // 授权Key

	public void saveCacheString(String key, String value) {
		preferences.saveCacheString(key, value);
	}

	public String getCacheString(String key) {
		return preferences.getCacheString(key);
	}

	public int getCacheInt(String key) {
		return preferences.getCacheInt(key);
	}

	public void saveCahceInt(String key, int value) {
		preferences.saveCahceInt(key, value);
	}

	public long getCacheLong(String key) {
		return preferences.getCacheLong(key);
	}

	public void saveCahceLong(String key, long value) {
		preferences.saveCahceLong(key, value);
	}

}
