/*
 * Shows one taxi order on a Baidu map and helps the driver navigate to it. onCreate reads the
 * order from the intent extra "order", then calls initView, initMap, initData and planRoute in
 * that order, because each step uses the map, cluster manager or search object that the step
 * before it created. Pickup, end and taxi markers go into one cluster manager. A driving-route
 * search is drawn when its result comes back. A corner button cycles the map centre between taxi,
 * passenger and end. Location broadcasts add taxi markers, and a dialog hands navigation to the
 * Baidu Map app or to web navigation.
 */
package cn.com.bravono.taxi.order.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import cn.com.bravono.taxi.BaseActivity;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.inner.GeoPoint;
import com.baidu.mapapi.navi.BaiduMapAppNotSupportNaviException;
import com.baidu.mapapi.navi.BaiduMapNavigation;
import com.baidu.mapapi.navi.NaviParaOption;
import com.baidu.mapapi.search.core.RouteLine;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import mapapi.clusterutil.clustering.ClusterItem;
import mapapi.clusterutil.clustering.ClusterManager;
import mapapi.overlayutil.DrivingRouteOverlay;
import mapapi.overlayutil.OverlayManager;

/**
 * Receives driving-route and geocoder results as the listener registered in initView; only the
 * driving-route callback does anything.
 */
public class OrderMapActivity_Daul extends BaseActivity implements OnGetRoutePlanResultListener,OnGetGeoCoderResultListener {
	private Context context;
	private BookBean book;
	private HeadView headView;
	private MapView mapView;
	
	private Button trafficBtn;
	
	final String TAG = "OrderDetail";
	
	
	/**
	 * Registered with mLocClient in initView, so it receives a fix about every 1000 ms while the
	 * client runs.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Cleared by the first location fix so that only that fix re-centres the map.
	 */
	boolean isFirstLoc = true;
	
	LocationClient mLocClient;
	
	BaiduMap mBaiduMap;
	/**
	 * Created in initMap; initData and addMarkers both add MyItem markers to this single instance.
	 */
	private ClusterManager<MyItem> mClusterManager;
	private View mapLocationOpt;
	GeoCoder mGeoCoder= null;
	
	RoutePlanSearch mSearch = null;
	
	private final int LOCATION_MODE_INIT = -1;	
	private final int LOCATION_MODE_TAXI = 0;
	private final int LOCATION_MODE_PASSENDER = 1;
	private final int LOCATION_MODE_END = 2;
	/**
	 * Starts at -1 so that the first switchLocationMode call, (-1+1)%3 = 0, selects the taxi
	 * position.
	 */
	private int locationMode = LOCATION_MODE_INIT;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		self=this;
		
		// Must exist before initView, which posts the delayed first mode switch to it.
		handler = new Handler();
		
		setContentView(R.layout.order_map);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		context=this;
		// Null when the extra is missing or not a BookBean; the order's coordinates are integers
		// in millionths of a degree.
		book = (BookBean) getIntent().getSerializableExtra("order");
		
		// With no order, the activity finishes without creating the map, search objects or
		// receiver; onDestroy relies on that.
		if(book==null){
			Toast.makeText(context, "该订单已失效！", Toast.LENGTH_LONG).show();
			finish();
		}else{
			//添加导航按钮
			initView();
			initMap();
			initData();
			// The int cast applies before the division, so a distance of 199999 gives 199 and a
			// route is planned, while 200000 gives 200 and no route is planned.
			int dist = (int) Util.getDistance(TaxiApp.getInstance().lng,TaxiApp.getInstance().lat,book.getStartLongitude(),book.getStartLatitude())/1000;
			if (dist<200) {//小于200km进行路线规划
				planRoute();
			}
			
			IntentFilter tFilter = new IntentFilter();  
			tFilter.addAction("cn.com.bravono.magi.system.location");
	    	// Only broadcasts from senders holding this permission are delivered, and with a null
	    	// scheduler they run on the main thread.
	    	registerReceiver(broadcastReceiver, tFilter,"cn.com.bravono.taxi.permission.book",null);
		}
		
	}
	/**
	 * Zoom level used when switchLocationMode centres on a point.
	 */
	private int zoom=18;
	private void initMap(){
		taxiDrawble = getResources().getDrawable(R.drawable.map_taxi_overlay);
		passengerDrawble = getResources().getDrawable(R.drawable.map_passenger_overlay);
		endDrawble = getResources().getDrawable(R.drawable.map_end_overlay);
		GeoPoint origin = new GeoPoint(22593160.0, 113962790.0);
		Point p = new Point();
		
		System.out.println("eeee:"+p.x+","+p.y);
		
		// Depends on mBaiduMap, which initView sets, so initView has to run first.
		mClusterManager = new ClusterManager<MyItem>(this, mBaiduMap);
		mapView.setLongClickable(true);
	}
	
	private void planRoute() {
		// Zero or negative coordinates mean unknown, so no route is requested unless both the taxi
		// and the pickup positions and the end address are known.
		if(TaxiApp.getInstance().lat>0&&TaxiApp.getInstance().lng>0&&book.getStartLatitude()>0&&book.getStartLongitude()>0&&book.getEndAddress()!=null){
			// 终点 简写
			 String endAddr,address = book.getEndAddress();
			 // Only the text before the first full-width comma is used as the end address.
			 if (address.contains("，")) {
				//例如：深圳大学粤海街道田良工业区公交站
				endAddr = address.substring(0,address.indexOf("，")); 
				if(endAddr.contains("公交站")){
					// Cuts the bus-stop suffix together with the one character before it, if there is one.
					endAddr = endAddr.substring(0,Math.max(0,endAddr.indexOf("公交站")-1));
				}
			} else {
				//例如：深圳大学粤海街道田良工业区公交站
				endAddr = book.getEndAddress();
				if(endAddr.contains("公交站")){
					// For "ABC公交站" the suffix starts at index 3, so substring(0,2) keeps "AB".
					endAddr = endAddr.substring(0,Math.max(0,endAddr.indexOf("公交站")-1));
				}
			}
			 // Both nodes use the same fixed region name and match places by their address text,
			 // not by the order's coordinates.
			 PlanNode stNode = PlanNode.withCityNameAndPlaceName("黑龙江",  book.getStartAddress());
			 PlanNode enNode = PlanNode.withCityNameAndPlaceName("黑龙江", endAddr);
			 // The search result is delivered asynchronously to onGetDrivingRouteResult.
			 mSearch.drivingSearch((new DrivingRoutePlanOption())
					 .from(stNode)
					 .to(enNode));
		}
	}		
	
	private void initView() {
		headView=(HeadView) findViewById(R.id.headView);
		Button right = headView.getRightBut();
		right.setText("导航");
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				chooseDialog();
			}
		});
				
		mapView = (MapView) findViewById(R.id.list_item_detail_map);
		
		// 地图初始化
		mBaiduMap = mapView.getMap();
		// 开启定位图层
		mBaiduMap.setMyLocationEnabled(true);
		// 定位初始化
		
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Requests a location fix every 1000 ms.
		option.setScanSpan(1000);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
		// 初始化搜索模块，注册事件监听
	    mGeoCoder = GeoCoder.newInstance();
	    mGeoCoder.setOnGetGeoCodeResultListener(this);
	    
	    mSearch = RoutePlanSearch.newInstance(); 
        mSearch.setOnGetRoutePlanResultListener(this);
	    
		mapLocationOpt = findViewById(R.id.list_item_detail_map_opt);
		mapLocationOpt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				switchLocationMode();
				
				//进行行为记录
				BehaviorUtil.putAction("6001",locationMode);
			}
		});
		// The first switch is delayed by one second, so the view first centres on the taxi after
		// the map has been set up.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				switchLocationMode();
			}
		}, 1000);
		trafficBtn = (Button) findViewById(R.id.list_item_detail_traffic);
	}	
	
	private void switchLocationMode() {
		// Cycles 0→1→2→0: taxi, passenger, end.
		locationMode = (locationMode +1) % 3;
		GeoPoint p = null;
		int resId = 0;
		switch (locationMode) {
			case LOCATION_MODE_TAXI:
				p = new GeoPoint(TaxiApp.self.lat , TaxiApp.self.lng);
				resId = R.drawable.map_taxi;
				//当前位置
				break;
			case LOCATION_MODE_PASSENDER:
				p = new GeoPoint(book.getStartLatitude() , book.getStartLongitude());
				resId = R.drawable.map_passenger;
				//乘客位置
				break;
			case LOCATION_MODE_END:
				p = new GeoPoint(book.getEndLatitude() , book.getEndLongitude());
				resId = R.drawable.map_end;
				//终点位置
				break;
		}
		// Only the end point is reported as unknown. A zero or negative coordinate counts as
		// missing; a known point is centred on the map.
		if ((p == null || ( p.getLatitudeE6() <= 0 || p.getLongitudeE6() <= 0)) && locationMode == LOCATION_MODE_END) {
			Toast.makeText(self, "终点地址未知", Toast.LENGTH_SHORT).show();
		} else if (p.getLatitudeE6() > 0 && p.getLongitudeE6() > 0) {
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
					.target(new LatLng(p.getLatitudeE6() / 1E6, p.getLongitudeE6() / 1E6)).zoom(zoom).build()));
		}
		// Shows the icon of the mode now selected on the toggle button.
		mapLocationOpt.setBackgroundResource(resId);
	}
	
	List<MyItem> items = new ArrayList<MyItem>();
	private void initData() {
		// The passenger marker is added when either coordinate is positive.
		if (book.getStartLatitude()>0 || book.getStartLongitude()>0) {
			LatLng llA = new LatLng(book.getStartLatitude()/1E6,book.getStartLongitude()/1E6);//乘客位置
			items.add(new MyItem(llA, R.drawable.map_passenger_overlay));
		}
		if (book.getEndLatitude()>0 && book.getEndLongitude()>0) {
			LatLng llA = new LatLng(book.getEndLatitude()/1E6,book.getEndLongitude()/1E6);//结束位置
			items.add(new MyItem(llA, R.drawable.map_end_overlay));
		}
		if (TaxiApp.self.lat>0&&TaxiApp.self.lng>0) {
			// The taxi marker takes the pickup coordinates, not the taxi's own position.
			LatLng llA = new LatLng(book.getStartLatitude()/1E6,book.getStartLongitude()/1E6);//把车移过去
			items.add(new MyItem(llA, R.drawable.map_taxi_overlay));
		}
		// The ClusterManager renders all collected markers together.
		mClusterManager.addItems(items);
	}
	
	@Override
	protected void onPause() {
		// Forwards the lifecycle to the map view, which the Baidu map needs in order to pause
		// rendering.
		mapView.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		if (mapView != null) {
			mapView.onResume();
		}
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		// If no receiver was registered (the order was missing), unregisterReceiver throws; that
		// is caught here so release still continues.
		super.onDestroy();
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without an order initView never ran, so there is nothing to release.
		if (mapView != null) {
			mLocClient.stop();
			mSearch.destroy();
			mGeoCoder.destroy();
			mapView.onDestroy();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when the launching intent set "isStart" to "true" (any case) does Back open Welcome
		// instead of returning to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& "true".equalsIgnoreCase(getIntent().getStringExtra("isStart"))) {
			Intent intent = new Intent();
			intent.setClass(context, Welcome.class);
			startActivity(intent);
			finish();
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//GPS定位系统位置广播
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				
				String action = intent.getAction();
				// The extras other than latitude and longitude are read but not used for drawing.
				if (action.equals("cn.com.bravono.magi.system.location")) {
					Long time = intent.getLongExtra("time", 0);
					int latitude = intent.getIntExtra("latitude", 0);
					int longitude = intent.getIntExtra("longitude", 0);
					int satellite = intent.getIntExtra("satellite", 0);
					float radius = intent.getFloatExtra("radius", 0);
					float direction = intent.getFloatExtra("direction", 0);
					float speed = intent.getFloatExtra("speed", 0);
					
					GeoPoint p = new GeoPoint(latitude, longitude);
					
					// Latitude and longitude arrive in millionths of a degree, and addMarkers
					// converts them.
					addMarkers(latitude,longitude);
					mapView.refreshDrawableState();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	

	/**
	 * 更新Marker覆盖物
	 */
	public void addMarkers(int la,int lo) {
		// 位置聚合
		LatLng llA = new LatLng(Double.parseDouble(la+"")/1E6,Double.parseDouble(lo+"")/1E6);
		List<MyItem> items = new ArrayList<MyItem>();
		// Each broadcast adds one more taxi item alongside those already in the manager.
		items.add(new MyItem(llA, R.drawable.map_taxi_overlay));
		// The point joins the order's markers in the one manager that initMap made.
		mClusterManager.addItems(items);
	}
	
	protected void chooseDialog() {
		// Index 0 navigates to the pickup and index 1 to the drop-off, matching the switch cases
		// below.
		CharSequence[] items = new CharSequence[] {"去上车地点", "去下车地点"};
		AlertDialog dialog = new AlertDialog.Builder(self)
			.setTitle("选择导航路线")
			.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int item) {
				
				GeoPoint p1 = null;
				
				//出发地址
				GeoPoint p = new GeoPoint(TaxiApp.self.lat, TaxiApp.self.lng);
				
				switch (item) {
					case 0:
						//目标地址
						if (book.getStartLatitude() > 0 && book.getStartLongitude() > 0) {
							p1 = new GeoPoint(book.getStartLatitude(), book.getStartLongitude());
							// The start is the taxi's current position from TaxiApp, also in
							// millionths of a degree.
							startNavi(TaxiApp.self.lat , TaxiApp.self.lng,book.getStartLatitude(), book.getStartLongitude(), book.getStartAddress());
						} else {
							Toast.makeText(self, "找不到上车地址", Toast.LENGTH_LONG).show();
						}
						break;
					case 1:
						if (book.getEndLatitude() > 0 && book.getEndLongitude() > 0) {
							p1 = new GeoPoint(book.getEndLatitude(), book.getEndLongitude());
							startNavi(TaxiApp.self.lat , TaxiApp.self.lng,book.getEndLatitude(), book.getEndLongitude(), book.getEndAddress());
						} else {
							Toast.makeText(self, "找不到下车地址", Toast.LENGTH_LONG).show();
						}
						break;
				}
				
			}
			
		}).create();
		
		dialog.show();
		// Runs after show(), once the dialog window exists.
		Window.makeNotFullScreen(dialog);
	}
	
	/**
	 * 开始百度导航
	 */
	public void startNavi(int startLat ,int startLng,Integer endLat, Integer endLng, String endName) {		
		// Converts millionths of a degree to degrees; for example, 45750000 gives 45.75.
		LatLng pt1 = new LatLng((Double.parseDouble(startLat+"")/1E6),(Double.parseDouble(startLng+"")/1E6));
		LatLng pt2 = new LatLng((Double.parseDouble(endLat+"")/1E6), (Double.parseDouble(endLng+"")/1E6));
		NaviParaOption para = new NaviParaOption().startPoint(pt1).endPoint(pt2).endName(endName);
		try {
			// Opens the installed Baidu Map app for turn-by-turn navigation.
			BaiduMapNavigation.openBaiduMapNavi(para, this);
		} catch (BaiduMapAppNotSupportNaviException e) {
			e.printStackTrace();
			// When the app cannot navigate, falls back to the web page with the same points but no
			// end name.
			startWebNavi(startLat , startLng,endLat, endLng);
		}
	}
	
	
	/**
	 * 启动百度web导航
	 */
	public void startWebNavi(int startLat ,int startLng,Integer endLat, Integer endLng) {
		LatLng pt1 = new LatLng((Double.parseDouble(startLat+"")/1E6),(Double.parseDouble(startLng+"")/1E6));
		LatLng pt2 = new LatLng((Double.parseDouble(endLat+"")/1E6), (Double.parseDouble(endLng+"")/1E6));
		NaviParaOption para = new NaviParaOption().startPoint(pt1).endPoint(pt2);
		// Opens Baidu's web navigation with the converted points.
		BaiduMapNavigation.openWebBaiduMapNavi(para, this);
	}
	

    
    
	//使用自定义起终点图标的驾车路线覆盖物
	private class MyDrivingRouteOverlay extends DrivingRouteOverlay {
        /**
         * Draws a driving route with its own start and end icons.
         */
        public MyDrivingRouteOverlay(BaiduMap baiduMap) {
            super(baiduMap);
        }

        @Override
        public BitmapDescriptor getStartMarker() {
            // Start marker icon for the route.
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_st);
        }

        @Override
        public BitmapDescriptor getTerminalMarker() {
            // End marker icon for the route.
            return BitmapDescriptorFactory.fromResource(R.drawable.icon_en);
        }
    }
	
	Drawable taxiDrawble = null,
			passengerDrawble = null,
			endDrawble = null;

	RouteLine route = null;
	OverlayManager routeOverlay = null;
	Handler handler = null;
	LinkedList<PlanNode[]> routeTask = new LinkedList<PlanNode[]>();
	ArrayList<ArrayList<GeoPoint>> routePoints = new ArrayList<ArrayList<GeoPoint>>();
	
	
@Override
public void onGetBikingRouteResult(BikingRouteResult result) {
	
}

@Override
public void onGetDrivingRouteResult(DrivingRouteResult result) {
	// A null result or any error code shows the failure toast, and nothing is drawn.
	if (result == null || result.error !=  SearchResult.ERRORNO.NO_ERROR) {
		Toast.makeText(this, "路径规划失败，请重新选择地址", Toast.LENGTH_SHORT).show();
		return;
	}
    if (result.error == SearchResult.ERRORNO.AMBIGUOUS_ROURE_ADDR) {
        //起终点或途经点地址有歧义
        return;
    }
    if (result.error == SearchResult.ERRORNO.NO_ERROR) {
        // Only the first route line offered by the search is kept and drawn.
        route = result.getRouteLines().get(0);
        DrivingRouteOverlay overlay = new MyDrivingRouteOverlay(mBaiduMap);
        routeOverlay = overlay;
        // Marker clicks on the map are passed to the route overlay.
        mBaiduMap.setOnMarkerClickListener(overlay);
        overlay.setData(result.getRouteLines().get(0));
        overlay.addToMap();
        // Fits the map view to the drawn route.
        overlay.zoomToSpan();
    }
}

@Override
public void onGetTransitRouteResult(TransitRouteResult result) {}

@Override
public void onGetWalkingRouteResult(WalkingRouteResult result) {}

/**
 * 定位SDK监听函数
 */
public class MyLocationListenner implements BDLocationListener {

	@Override
	public void onReceiveLocation(BDLocation location) {
		// map view 销毁后不在处理新接收的位置
		if (location == null || mapView == null)
			return;
		// Sets the "my location" dot with the fix's accuracy radius and a fixed direction of 100
		// degrees; later fixes only move the dot.
		MyLocationData locData = new MyLocationData.Builder()
				.accuracy(location.getRadius())
				// 此处设置开发者获取到的方向信息，顺时针0-360
				.direction(100).latitude(location.getLatitude())
				.longitude(location.getLongitude()).build();
		mBaiduMap.setMyLocationData(locData);
		// Only the first fix centres the map at zoom 18; later fixes do not move the view.
		if (isFirstLoc) {
			isFirstLoc = false;
			LatLng ll = new LatLng(location.getLatitude(),
					location.getLongitude());
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(ll).zoom(18.0f);
			mBaiduMap.animateMapStatus(MapStatusUpdateFactory
					.newMapStatus(builder.build()));

		}
	}

	public void onReceivePoi(BDLocation poiLocation) {
	}
}

/**
 * 每个Marker点，包含Marker点坐标以及图标
 */
public class MyItem implements ClusterItem {
	/**
	 * Fixed when the item is built.
	 */
	private final LatLng mPosition;
	/**
	 * Drawable resource id used for this marker's icon.
	 */
	private final int mIcon;

	/**
	 * Takes a position in degrees, not millionths of a degree.
	 */
	public MyItem(LatLng latLng, int icon) {
		mPosition = latLng;
		mIcon = icon;
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	@Override
	public BitmapDescriptor getBitmapDescriptor() {
		// The icon is the one the item was made with: passenger, end or taxi.
		return BitmapDescriptorFactory
				.fromResource(mIcon);		
	}

}

/**
 * Geocoding results are ignored.
 */
@Override
public void onGetGeoCodeResult(GeoCodeResult result) {
	
}

/**
 * Reverse-geocoding results are ignored.
 */
@Override
public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
	
}
}
