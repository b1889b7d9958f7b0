/*
 * Long-running Android service that owns the UDP channel, the location service and periodic
 * background tasks for the driver app. onCreate builds these, registers UDP message handlers, loop
 * callbacks and broadcast receivers. onStartCommand runs the start-up work once per static started
 * flag: it starts the UDP channel with the driver id, resolves the city from the server with the
 * intent's value as fallback, and optionally loads book lists. Static self, udpChannelService and
 * locationService expose the live instance to other classes, and switchNotification moves it in or
 * out of the foreground. onDestroy reverses the registrations and clears started, so a later start
 * repeats the setup.
 */
package cn.com.bravono.taxi.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.TaxiBean;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.LoopCallback;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.SntpClient;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.notify.BookStateChangeNotifier;
import cn.com.bravono.taxi.notify.MsgNotifier;
import cn.com.bravono.taxi.notify.ParamNotifier;
import cn.com.bravono.taxi.receiver.PromptReceiner;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.TimeTool;
import cn.com.bravono.taxi.util.UIUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class MainService extends Service {
    private final String TAG = "MainService";
    /**
     * Becomes true only once a large clock offset has been found and the dialog shown; until then
     * every start command with an intent repeats the check.
     */
    private boolean validatedTime = false;
    /**
     * Static, so it outlives any single instance; onDestroy resets it.
     */
    private static boolean started = false;
    private CitySwitchReceiver citySwitchReceiver;
    private NetReceiver netReceiver;
    private PromptReceiner promptReceiner;
    /**
     * Set in onCreate; switchNotification does nothing while it is still null.
     */
    private static MainService self;
    SessionAdapter session;
    public static UdpChannelService udpChannelService;
    public static LocationService locationService;
    LoopService loopService;
    /**
     * A "finish" event carrying false only leaves the foreground and removes the notification,
     * keeping the service alive; null or true stops the service entirely.
     */
    EventObserver finishListener = new EventObserver() {
        @Override
        public void update(Object data) {
            if (data != null && !(boolean) data) {
                stopForeground(true);
            } else {
                stopService(new Intent(TaxiApp.getInstance(), MainService.class));
            }
        }
    };
    /**
     * -1 means no day has been recorded yet, so the first timeout check records the day without
     * announcing a date change.
     */
    int lastDay = -1;
    private boolean isChecked = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        EventBus.getInstance().addObserver("finish", finishListener);
        self = this;
        session = new SessionAdapter(self);
        // Order matters: udpChannelService must exist before registPushNotifier uses it. If any
        // step throws, the later steps are skipped, e.g. a failure building LocationService leaves
        // no handlers, loop tasks or receivers registered.
        try {
            udpChannelService = new UdpChannelService();
            locationService = new LocationService(this);
            registPushNotifier();
            initLoopService(TaxiState.state);
            registReceiver();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void validateTime() {
        // Queries an NTP server off the main thread with a 30 s timeout; a failed query yields 0,
        // which the handler treats as no answer.
        AsyncUtil.goAsync(new Callable<Long>() {

            @Override
            public Long call() throws Exception {
                SntpClient client = new SntpClient();
                if (client.requestTime("pool.ntp.org", 30000)) {
                    return client.getNtpTime();
                }
                return 0L;
            }
        }, new LoadCallback<Long>() {

            @Override
            public void handle(Long serverTime) {
                if (!validatedTime) {
                    long localTime = Calendar.getInstance().getTimeInMillis();
                    // Warns at a 10-minute gap (600000 ms) in either direction, e.g. local 12:00
                    // against server 12:12 gives 720000 ≥ 600000, so the dialog shows.
                    if (serverTime != 0 && Math.abs(serverTime - localTime) >= 10 * 60 * 1000) {
                        AlertDialog dialog = null;
                        // Set before the dialog is built so that a later callback cannot open a
                        // second one.
                        validatedTime = true;
                        AlertDialog.Builder builder = new AlertDialog.Builder(TaxiApp.getInstance());
                        dialog = builder.setTitle("信息提示")
                                .setMessage("检测到您手机时间与服务器时间相差较大，可能影响使用，建议调整手机时间")
                                .setNegativeButton("取消", null).setPositiveButton("设置", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        BehaviorUtil.putAction(8001);
                                        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        UIUtil.safeOpenLink(getApplicationContext(), intent);
                                    }

                                }).create();
                        // The dialog is built on the application context with no activity window,
                        // so it needs the system-alert window type to be shown.
                        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        dialog.show();
                        Window.makeNotFullScreen(dialog);
                    }
                }
            }
        });
    }

    private void initLoopService(int state) {
        // Starts the shared loop with the current taxi state, then adds this service's periodic
        // tasks.
        loopService = LoopService.getInstance(getApplication());
        loopService.start(state);
        addLoop();
    }

    private void registReceiver() {
        citySwitchReceiver = new CitySwitchReceiver();
        IntentFilter intentFilter = new IntentFilter("cn.com.bravono.taxi.cityswitch");
        // Only senders holding the book permission can deliver a city switch to this receiver.
        registerReceiver(citySwitchReceiver, intentFilter, "cn.com.bravono.taxi.permission.book", null);
        netReceiver = new NetReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netReceiver, filter);
        // The battery-full prompt comes with ACTION_BATTERY_CHANGED, which reaches only receivers registered at run time.
        promptReceiner = new PromptReceiner();
        // Unlike the other receivers, this one listens for a system broadcast that needs no sender
        // permission.
        registerReceiver(promptReceiner, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Null checks and nulling make repeat calls harmless; unregistering a receiver that is not
     * registered would throw IllegalArgumentException.
     */
    private void unregistReceiver() {
        if (citySwitchReceiver != null) {
            unregisterReceiver(citySwitchReceiver);
            citySwitchReceiver = null;
        }
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
            netReceiver = null;
        }
        if (promptReceiner != null) {
            unregisterReceiver(promptReceiner);
            promptReceiner = null;
        }
    }

    private void registPushNotifier() {
        // Each UDP message type is routed to its own notifier, all given this service as context.
        udpChannelService.regMsgHandleListener(Const.UDP_MESSAGE, new MsgNotifier(this));
        udpChannelService.regMsgHandleListener(Const.UDP_PARAM, new ParamNotifier(this));
        udpChannelService.regMsgHandleListener(Const.UDP_BOOK_STATE_CHANGED, new BookStateChangeNotifier(this));
    }

    private void unregistPushNotifier() {
        udpChannelService.unregMsgHandleListener(Const.UDP_IMMEDIATE_BOOK);
        udpChannelService.unregMsgHandleListener(Const.UDP_PASSENGER_CANCEL_BOOK);
        udpChannelService.unregMsgHandleListener(Const.UDP_MESSAGE);
        udpChannelService.unregMsgHandleListener(Const.UDP_PARAM);
        udpChannelService.unregMsgHandleListener(Const.UDP_BOOK_STATE_CHANGED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStart");
        if (intent != null) {
            if (!validatedTime) {
                validateTime();
            }
            try {
                if (started) {
                    Log.d(TAG, "service already started");
                } else {
                    started = true;
                    Log.d(TAG, "onStart");
                    final long id = intent.getLongExtra("id", 0);
                    // The UDP channel starts with the driver id before the city lookup, which is
                    // asynchronous.
                    udpChannelService.start(id);
                    getRealCity(id, intent.getIntExtra("cityId", 1));
                    if (intent.getBooleanExtra("load", false)) {
                        loadData(id);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Prefers the server's city. Null data or a city id that Integer.valueOf rejects (e.g. "abc"
     * throws NumberFormatException) falls back to the intent's localCityId. complete then
     * re-applies the current state through TaxiState.switchState.
     */
    private void getRealCity(Long id, final Integer localCityId) {
        TaxiData ds = new TaxiData();
        ds.getTaxiInfo(id, new LoadCallback<TaxiBean>() {

            @Override
            public void handle(TaxiBean data) {
                if (data != null) {
                    try {
                        TaxiState.Driver.cityId = Integer.valueOf(data.getCityId());
                        // Stores the server's city id and name in the session under the same keys
                        // CitySwitchReceiver writes.
                        session.set("_CITY_ID", data.getCityId());
                        session.set("_CITY_NAME", data.getCityName());
                    } catch (Throwable e) {
                        error(new Exception());
                    }
                } else {
                    error(new Exception());
                }
            }

            @Override
            public void error(Throwable cause) {
                TaxiState.Driver.cityId = localCityId;
            }

            @Override
            public void complete() {
                TaxiState.switchState(self, TaxiState.state);
            }
        });
    }

    private void loadData(final long id) {
        // A plain thread replaces the two static lists on TaxiApp, handled books first, then all
        // pending books; other code sees each list only once its assignment has run.
        new Thread() {
            @Override
            public void run() {
                TaxiApp.handledList = TaxiApp.bds.reloadHandledListRemote(id);
                TaxiApp.pendingList = TaxiApp.bds.getPendingListAll();
            }
        }.start();
    }

    /**
     * STATE_OFF leaves the foreground and drops the notification. Otherwise, online with STATE_ON
     * shows icon1001, while any other online state or being offline shows icon1002 and the offline
     * text. Each call uses the same notification id, so startForeground replaces the previous
     * notification instead of adding one.
     */
    public static void switchNotification(int state) {
        if (self != null) {
            if (state == TaxiState.STATE_OFF) {
                self.stopForeground(true);
                return;
            }
            CharSequence contentTitle = self.getString(R.string.app_name);
            CharSequence contentText;
            Notification notification;
            if (TaxiState.network) {
                contentText = "\"" + self.getString(R.string.app_name) + "\"管理平台";
                notification = new Notification(state == TaxiState.STATE_ON ? R.drawable.notify_icon1001 : R.drawable.notify_icon1002, contentTitle,
                        System.currentTimeMillis());
            } else {
                contentText = "网络不给力";
                notification = new Notification(R.drawable.notify_icon1002, contentTitle, System.currentTimeMillis());
            }
            Intent notificationIntent = new Intent(TaxiApp.self, Welcome.class);
            notificationIntent.setAction("android.intent.action.MAIN");
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Tapping the notification opens Welcome as a launcher MAIN entry.
            PendingIntent contentIntent = PendingIntent.getActivity(TaxiApp.self, 0, notificationIntent, 0);
            notification.setLatestEventInfo(TaxiApp.self, contentTitle, contentText, contentIntent);
            // The ongoing flag keeps the user from swiping the notification away.
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            self.startForeground(19810803, notification);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        EventBus.getInstance().deleteObserver("finish", finishListener);
        // Stops the UDP channel and location updates before removing handlers and receivers. The
        // loop listener keys must match the strings used in addLoop, or those tasks stay
        // registered.
        udpChannelService.stop();
        locationService.stop();
        unregistPushNotifier();
        unregistReceiver();
        if (loopService != null) {
            loopService.unRegistListener("loop_book_timeout");
            loopService.unRegistListener("loop_book_reloadActiveBook");
            loopService.unRegistListener("loop_update");
            loopService.stop();
            loopService = null;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        // Cleared last so the next onStartCommand after re-creation runs the full start-up again.
        started = false;
        super.onDestroy();
    }

    /**
     * Saves the switched city to the session only when both id and name are non-empty, e.g. id
     * "21" with an empty name is ignored. It does not touch TaxiState.Driver.cityId.
     */
    private class CitySwitchReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String cityId = intent.getStringExtra("_CITY_ID");
            String cityName = intent.getStringExtra("_CITY_NAME");
            if (cityId != null && !cityId.equals("") && cityName != null && !cityName.equals("")) {
                session.set("_CITY_ID", cityId);
                session.set("_CITY_NAME", cityName);
            }
        }
    }

    /**
     * A missing active network counts as disconnected. Every change refreshes the foreground
     * notification and publishes "net_change" on the EventBus.
     */
    private class NetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                if (activeNetInfo.isConnected()) {
                    Log.i(TAG, "net work connectted");
                    TaxiState.network = true;
                } else {
                    Log.i(TAG, "net work disconnectted");
                    TaxiState.network = false;
                }
            } else {
                Log.i(TAG, "net work disconnectted");
                TaxiState.network = false;
            }
            MainService.switchNotification(TaxiState.state);
            EventBus.getInstance().notifyObservers("net_change");
        }
    }

    private void addLoop() {
        // Each task is registered under a key that onDestroy uses to remove it; what the
        // constructor value and the trailing value mean is decided by LoopCallback and
        // LoopService.
        loopService.registListener("loop_book_timeout", new LoopCallback<Object>(60000) {
            @Override
            public void handle(Object data) {
                checkBookTimeout();

            }
        }, 30000);
        loopService.registListener("loop_book_reloadActiveBook", new LoopCallback<Object>(180000) {
            @Override
            public void handle(Object data) {
                reloadActiveBook();
            }
        }, 10000);

        loopService.registListener("loop_update", new LoopCallback<Object>(60 * 60 * 1000) {
            @Override
            public void handle(Object data) {
                checkUpdate();
            }
        }, 10000);
    }

    protected void reloadActiveBook() {
        // Fetches active books for the current driver and tells the UI to refresh only when the
        // result is ok; failures are dropped silently.
        TaxiApp.bds.getActiveBookList(TaxiState.Driver.id, new LoadCallback<Result<List<BookBean>>>() {

            @Override
            public void handle(Result<List<BookBean>> result) {
                if (result.ok()) {
                    EventBus.getInstance().notifyObservers("book_state_change_UI");
                }
            }
        });
    }

    /**
     * Broadcasts the current connectivity to permission holders; if the check throws, it reports
     * false rather than skipping the broadcast.
     */
    protected void checkNetWorkState() {
        Intent intent = new Intent("cn.com.bravono.magi.system.network.state");
        try {
            boolean netWorkState = Util.checkNet(this);
            intent.putExtra("netWorkState", netWorkState);
            sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
        } catch (Exception e) {
            intent.putExtra("netWorkState", false);
            sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
        }
    }

    protected void checkUpdate() {

    }

    /**
     * Removes timed-out pending books, broadcasts their ids, and once per calendar day announces a
     * book state change. Exceptions are printed so the loop keeps running.
     */
    protected void checkBookTimeout() {
        try {
            ArrayList<Long> removes = new ArrayList<Long>();
            BookData ds = new BookData();
            // The stored pending books as they are: getPendingListAll would already leave out the timed-out ones.
            Iterator<BookBean> itr = TaxiApp.cacheService.<BookBean>gets(BookData.CACHE_PENDING, 0, Integer.MAX_VALUE).iterator();
            BookBean bean;
            while (itr.hasNext()) {
                bean = itr.next();
                if (BookUtil.isTimeout(bean)) {
                    // Each timed-out book is removed from the pending store through BookData,
                    // dropped from the iterated list, and its id collected for the broadcast.
                    ds.removePendingBookById(bean.getId());
                    itr.remove();
                    removes.add(bean.getId());
                    Log.d(TAG, "checkBookTimeout:removePending:id" + bean.getId() + ",usetime:" + (new SimpleDateFormat(TimeTool.f_accurate_second).format(bean.getUseTime())));
                }
            }
            if (!removes.isEmpty()) {
                // The boxed ids are copied into a long[] because the intent extra takes a
                // primitive array.
                long[] ids = new long[removes.size()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = removes.get(i);
                }
                Intent intent = new Intent("cn.com.bravono.taxi.book.timeout");
                intent.putExtra("ids", ids);
                sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
            }
            // Compares DAY_OF_YEAR, e.g. lastDay 100 and today 101 triggers the broadcast. A year
            // wrap from 365 to 1 also differs, so it triggers as well.
            int toDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            if (toDay != lastDay) {
                if (lastDay != -1) {
                    Intent intent = new Intent("cn.com.bravono.taxi.book.state_change");
                    sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
                    Log.d(TAG, "checkBookTimeout:dateChange");
                }
                lastDay = toDay;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
