/*
 * Static helpers for a driver app: a queue that plays sound resources one after another,
 * downloading and offering app updates, text formatting for distances, times and sizes, wrappers
 * around system services, file and SQLite lookups, multipart uploads, and session teardown.
 * Several helpers share state. storePath is created when the class loads and is used by download,
 * checkUpdate and getLog. TaxiState.updating is set when an update check or download starts and is
 * cleared on each way out. The sound queue is guarded by the soundLine list's own lock. Network
 * and file helpers that block must be called off the main thread, while callbacks and dialogs are
 * posted back to the main looper.
 */
package cn.com.bravono.taxi.util;

import android.app.AlarmManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.Update;
import cn.com.bravono.taxi.bean.WeatherCityBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SDInfo;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.com.bravono.taxi.datas.MsgData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.garviria.driver.R;

import com.baidu.mapapi.model.inner.GeoPoint;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;
import java.util.zip.CRC32;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The class is final and all its members are static; nothing in it needs an instance.
 */
public final class Util {

    private static final String TAG = "Util";

    /**
     * Matches 11 characters: a leading 1, one character from the bracketed class, then nine
     * digits.
     */
    public static String REGEX_MOBILE = "^1[3|4|5|7|8][0-9]{9}$";
    /**
     * Matches 2 to 4 characters, each from one of two CJK ideograph ranges, and nothing else.
     */
    public static String REGEX_ZH_NAME = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D]{2,4}$";
    /**
     * Matches 14 digits, then an optional 3 digits, then one word character, so only 15- or
     * 18-character strings pass.
     */
    public static String REGEX_CARD_ID = "^\\d{14}\\d{3}?\\w$";
    /**
     * Matches exactly 7 characters: one CJK ideograph, one Latin letter, then five letters or
     * digits.
     */
    public static String REGEX_TAXI_NUM = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D][A-Za-z][a-zA-Z0-9]{5}$";
    /**
     * Matches 2 to 20 characters, each a CJK ideograph, a digit or a Latin letter.
     */
    public static String REGEX_COMPANY = "^[\\u4E00-\\u9FA5\\uF900-\\uFA2D0-9a-zA-Z]{2,20}$";

    /**
     * Always prints three decimals and at least one integer digit, e.g. 0.5 becomes "0.500".
     */
    public static DecimalFormat df3 = new DecimalFormat("#0.000");
    /**
     * Built once at class load and ends with a slash, so callers append a bare file name such as
     * storePath + name.
     */
    public static String storePath = Environment.getExternalStorageDirectory() + "/cn.com.bravono/";

    static {
        // Runs at class load so every later write under storePath has a parent directory; the
        // result of mkdirs is ignored.
        File dir = new File(storePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }

    /**
     * Holds one MediaPlayer per raw resource id, created on first use and reused for later plays
     * of the same id.
     */
    private static HashMap<Integer, MediaPlayer> soundMap = new HashMap<Integer, MediaPlayer>();
    /**
     * FIFO of resource ids waiting to play; the list also serves as the lock for the queue and the
     * playing flag.
     */
    private static ArrayList<Integer> soundLine = new ArrayList<Integer>();
    /**
     * True from when play starts a sound until its completion listener runs, so playSound only
     * starts playback when nothing is sounding.
     */
    private static boolean playing = false;

    /**
     * Queues the sound and starts it only when idle; a sound that is already playing hands over to
     * the next queued id through its completion listener.
     */
    public static void playSound(final Application context, int resId) {
        synchronized (soundLine) {
            soundLine.add(resId);
            if (!playing) {
                play(context);
            }
        }
    }

    private static KeyguardManager.KeyguardLock mKeyguardLock;
    private static KeyguardManager keyguardManager;
    private static Handler keyguardHandler;
    private static Runnable lockRunnable;
    static {
        HandlerThread handlerThread = new HandlerThread("mHandlerThead");
        handlerThread.start();// 创建一个独立的线程，防止阻塞主线程。
        // The handler's looper runs on its own started thread, so runnables posted by
        // unlockKeyguard are timed and run off the main thread.
        keyguardHandler = new Handler(handlerThread.getLooper());
        lockRunnable = new Runnable() {
            @Override
            public void run() {
            }
        };
    }

    /**
     * Two fixed decimals, used only for the megabyte branch of showSize.
     */
    private static DecimalFormat sizeFormat = new DecimalFormat("0.00");

    /**
     * Turns metres into a kilometre string with at most one decimal. For example, 1234 becomes
     * (1284/100)=12, then 1.2, then "1.2"; 1960 becomes 20, then 2.0, then "2".
     */
    public static String getDistance(int distance) {
        StringBuffer buffer = new StringBuffer();
        // Zero or negative input yields a fixed placeholder text instead of a number.
        if (distance <= 0) {
            buffer.append("未知");
        } else {
            // Rounded to whole hundreds of metres first, so a carry reaches the kilometres.
            String[] s = String.valueOf((double) ((distance + 50) / 100) / 10).split("[.]");
            buffer.append(s[0]);
            try {
                // The decimal is appended only when it is nonzero; if the fraction part cannot be
                // read, the catch leaves just the integer part.
                int n = Integer.parseInt(s[1].substring(0, 1));
                if (n > 0) {
                    buffer.append(".").append(n);
                }
            } catch (Exception e) {
            }
        }
        return buffer.toString();
    }

    /**
     * Takes the head of the queue and plays it with a cached or new player. The completion
     * listener clears the flag and calls play again, which chains through the queue until it is
     * empty.
     */
    private static void play(final Application context) {
        synchronized (soundLine) {
            if (!soundLine.isEmpty()) {
                playing = true;
                final Integer resId = soundLine.remove(0);
                try {
                    MediaPlayer mediaPlayer = soundMap.get(resId);
                    if (mediaPlayer == null) {
                        mediaPlayer = MediaPlayer.create(context, resId);
                        soundMap.put(resId, mediaPlayer);
                    }
                    // The listener is set again on every play, replacing the one a reused player
                    // held, so it always refers to the current context.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            playing = false;
                            play(context);
                        }
                    });
                    mediaPlayer.start();
                } catch (Throwable e) {
                    e.printStackTrace();
                    playing = false;
                }
            }
        }
    }

    /**
     * Arguments are in microdegrees (e.g. 39900000 means 39.9 degrees) and are divided by 1E6 for
     * Location.distanceBetween, which returns metres. If any coordinate is exactly 0, the method
     * returns 0.
     */
    public static double getDistance(int lng1, int lat1, int lng2, int lat2) {
        double distance = 0;
        if (lng1 != 0 && lat1 != 0 && lng2 != 0 && lat2 != 0) {
            float[] results = new float[1];
            Location.distanceBetween(lat1 / 1E6, lng1 / 1E6, lat2
                    / 1E6, lng2 / 1E6, results);
            distance = results[0];
        }
        return distance;
    }

    /**
     * Runs the download in an AsyncTask. The file is written under storePath when SDInfo reports a
     * card, and to the app's private file otherwise. The done callback receives the absolute path,
     * or an error when the result is empty, and complete is always called afterwards. The progress
     * callback receives [total, received].
     */
    public static void download(final Context context, final String path, final String name,
                                final Callback<String> doneCallback, final Callback<Integer[]> progressCallback) {
        new AsyncTask<Object, Integer, String>() {
            @Override
            protected void onProgressUpdate(Integer... values) {
                if (progressCallback != null) {
                    progressCallback.handle(values);
                }
            }

            @Override
            protected void onPostExecute(String file) {
                // doInBackground returns an empty string for every failure, so empty or null is
                // what marks failure here.
                if (file == null || file.equals("")) {
                    if (doneCallback != null) {
                        doneCallback.error(new Throwable("下载升级包失败"));
                    }
                } else {
                    if (doneCallback != null) doneCallback.handle(file);
                }
                if (doneCallback != null) doneCallback.complete();
            }

            @Override
            protected String doInBackground(Object... params) {
                // Set before any work; each early return and the failed-transfer paths clear it
                // again, as does the success path.
                TaxiState.updating = true;
                File file;
                // With notify set, checkSpace posts its alert to the main looper, which is what
                // makes the call safe from this background thread.
                if (!checkSpace(context, true)) {
                    return "";
                }
                FileOutputStream out = null;
                if (SDInfo.checkSdcard()) {
                    file = new File(storePath + name);
                    File dir = file.getParentFile();

                    if (null != dir && !dir.exists()) {
                        if (!dir.mkdirs()) {
                            TaxiState.updating = false;
                            return "";
                        }
                    }

                    // A stale file of the same name is deleted and recreated so its old bytes
                    // cannot remain past the end of the new data.
                    if (file.exists()) {
                        if (!file.delete()) {
                            TaxiState.updating = false;
                            return "";
                        }
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            TaxiState.updating = false;
                            return "";
                        }
                    } else {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                            TaxiState.updating = false;
                            return "";
                        }
                    }

                    try {
                        out = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        TaxiState.updating = false;
                        return "";
                    }
                } else {
                    // file points at the same private file that SDInfo.saveInMemory opens, so the
                    // path returned on success matches the bytes written.
                    file = context.getFileStreamPath(name);
                    try {
                        out = SDInfo.saveInMemory(context, name);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        TaxiState.updating = false;
                        return "";
                    }
                }

                URL url;
                InputStream in = null;
                HttpURLConnection httpConn = null;
                boolean downloaded = false;
                try {
                    url = new URL(path);
                    httpConn = (HttpURLConnection) url.openConnection();
                    httpConn.setRequestMethod("GET");
                    httpConn.connect();
                    in = httpConn.getInputStream();
                    // getContentLength is -1 when the server sends no length; that -1 is then
                    // passed as the total with each progress update.
                    int size = httpConn.getContentLength();
                    byte[] buf = new byte[8192];
                    int cnt = 0;
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        out.write(buf, 0, n);
                        cnt += n;
                        // Each chunk of up to 8192 bytes publishes (size, cnt); onProgressUpdate
                        // receives them on the main thread as values[0] and values[1].
                        publishProgress(size, cnt);
                    }
                    out.flush();
                    // Unknown length accepts any byte count. Otherwise the count must reach the
                    // declared size: for example, size 1000 with cnt 800 counts as failed.
                    downloaded = size < 0 || cnt >= size;
                    if (!downloaded) {
                        TaxiState.updating = false;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    TaxiState.updating = false;
                } finally {
                    // An exception while closing also marks the download as failed, even when all
                    // bytes arrived.
                    try {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        if (httpConn != null) {
                            httpConn.disconnect();
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        TaxiState.updating = false;
                        downloaded = false;
                    }
                }
                if (downloaded) {
                    TaxiState.updating = false;
                    return file.getAbsolutePath();
                }
                return "";
            }
        }.execute();
    }

    /**
     * Returns true at once when a card is present with enough room. Otherwise it tests internal
     * storage: state 0 means the card is short of space, and state 1 means there is no card. Only
     * a lack of internal space makes the result false.
     */
    public static boolean checkSpace(final Context ctx, boolean notify) {
        boolean isEnoughSpace = true;
        int state = -1;
        if (SDInfo.hasSDCard()) {
            if (!SDInfo.hasEnoughAvailableSize()) {
                state = 0;
            } else {
                return isEnoughSpace;
            }
        } else {
            state = 1;
        }

        if (!SDInfo.hasEnoughAvailableSizeInternal()) {
            if (notify) {
                String msg0 = null;
                if (state == 0) {
                    msg0 = "内存卡空间不足，不能下载";
                } else if (state == 1) {
                    msg0 = "手机空间不足，不能下载";
                }
                final String msg = msg0;
                // The alert is posted through the main looper so that this method can be called
                // from worker threads.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Window.alert(ctx, msg);
                    }
                });
            }
            isEnoughSpace = false;
        }

        return isEnoughSpace;
    }

    /**
     * Asks UtilData for update data on a worker thread and handles the answer on the main looper.
     * If there is no newer version, the flag is cleared. If an already downloaded package of that
     * version is at storePath, the installer is started. Otherwise a dialog offers the download
     * URL.
     */
    public static void checkUpdate(final Application context, final int version, final boolean isInfo) {
        if (isInfo) {
            Toast.makeText(context, "正在检查更新", Toast.LENGTH_LONG).show();
        }
        // A second call while a check or download is in progress returns here; with isInfo set,
        // the toast above still appears.
        if (TaxiState.updating) {
            return;
        }
        TaxiState.updating = true;

        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Update update = (Update) msg.obj;
                    // A null message object, which the worker sends on any failure, is treated the
                    // same as "no newer version".
                    if (update == null || update.newVersion <= version) {
                        if (isInfo) Toast.makeText(context, "已经是最新版本", Toast.LENGTH_LONG).show();
                        TaxiState.updating = false;
                        return;
                    }
                    int newversion = update.newVersion;
                    boolean force = update.force;
                    String mark = update.msg;
                    final String path = update.fullUrl;
                    String name = null;
                    // The file name is the last URL path segment with ".apk" added if missing. For
                    // example, ".../dl/app" gives "app.apk". Only a path with no slash falls back
                    // to five random UUID characters.
                    int index = path.lastIndexOf("/");
                    if (index >= 0) {
                        name = path.substring(index + 1);
                        if (!name.endsWith(".apk")) {
                            name += ".apk";
                        }
                    }
                    if (name == null) {
                        name = UUID.randomUUID().toString().substring(0, 5) + ".apk";
                    }
                    // If PackageUtil accepts the file at the expected location and reports
                    // newVersion for it, installation starts from that file and nothing is
                    // downloaded again.
                    if (PackageUtil.checkApkCorrect(context, storePath + name)
                            && PackageUtil.getApkVersion(context, storePath + name) == newversion) {

                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.parse("file://" + storePath + name), "application/vnd.android.package-archive");
                        context.startActivity(intent);
                        TaxiState.updating = false;
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("升级提示");
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View root = inflater.inflate(R.layout.update_dialog, null);
                        final TextView info = (TextView) root.findViewById(R.id.update_info);
                        info.setText(mark);
                        builder.setView(root);
                        builder.setCancelable(false);
                        // Confirm opens the download URL with ACTION_VIEW. The flag is not cleared
                        // on this path, so later checkUpdate calls return early.
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                BehaviorUtil.putAction(15001);
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.setData(Uri.parse(path));
                                context.startActivity(intent);
                            }
                        });
                        // A forced update gets no cancel button, and the dialog is not cancelable,
                        // so confirm is the only way to close it.
                        if (!force) {
                            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    TaxiState.updating = false;
                                }
                            });
                        }
                        AlertDialog d = builder.create();
                        // The system alert window type lets a dialog built from the Application
                        // context show without an activity; it depends on the system alert window
                        // permission.
                        d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                        d.show();
                    }

                } catch (Throwable e) {
                    if (isInfo) Toast.makeText(context, "已经是最新版本", Toast.LENGTH_LONG).show();
                    TaxiState.updating = false;
                    e.printStackTrace();
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                try {
                    Result<Update> result = UtilData.checkUpdate();
                    if (!result.ok()) {
                        // A failed Result is turned into its throwable so that the catch below
                        // sends a null message.
                        throw result.getThrowable();
                    }
                    handler.obtainMessage(0, result.getData()).sendToTarget();
                } catch (Throwable e) {
                    e.printStackTrace();
                    handler.obtainMessage(0, null).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Shows a non-cancelable horizontal progress dialog over other windows, then runs download.
     * The installer is started only if PackageUtil accepts the file. complete dismisses the dialog
     * and clears the flag on both success and error.
     */
    private static void startDownload(final Application context,
                                      final String path, final String name) {
        TaxiState.updating = true;

        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        progressDialog.show();

        download(context, path, name, new Callback<String>() {
            @Override
            public void handle(String param) {
                try {
                    if (PackageUtil.checkApkCorrect(context, param)) {

                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.parse("file://" + param),
                                "application/vnd.android.package-archive");
                        context.startActivity(intent);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void error(Throwable e) {
                Toast.makeText(context, "下载失败，可能是网络问题", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void complete() {
                progressDialog.dismiss();
                TaxiState.updating = false;
            }
        }, new Callback<Integer[]>() {
            @Override
            public void handle(Integer[] param) {
                // param[0] is the content length (possibly -1) and param[1] is the bytes received
                // so far, as published by download.
                progressDialog.setMax(param[0]);
                progressDialog.setProgress(param[1]);
            }
        });

    }

    /**
     * Gives a spoken-style phrase for today or tomorrow with hour and minute, and a formatted date
     * for every other day, including past days. HOUR_OF_DAY is used in both branches, so 14:05
     * tomorrow becomes the tomorrow marker, the afternoon marker, then 14 and 5, with minutes not
     * zero-padded.
     */
    public static String showTime(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(TimeTool.f_no_second);
        try {
            String ttsTime = "";
            Calendar c = Calendar.getInstance();
            // Local day numbers, so that months and years are told apart.
            long today = (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / DateUtils.DAY_IN_MILLIS;
            c.setTime(d);
            // The target date's own zone and DST offsets are applied, so the day difference is
            // correct across a daylight-saving change.
            long dayOffset = (c.getTimeInMillis() + c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / DateUtils.DAY_IN_MILLIS - today;
            if (dayOffset == 0) {
                ttsTime += "今天";
            } else if (dayOffset == 1) {
                ttsTime += "明天";
            } else {
                ttsTime = f.format(d);
                return ttsTime;
            }

            int ampm = c.get(Calendar.AM_PM);
            int minutes = c.get(Calendar.MINUTE);
            if (ampm == Calendar.AM) {
                ttsTime += "上午" + c.get(Calendar.HOUR_OF_DAY) + "时" + minutes + "分";
            } else {
                ttsTime += "下午" + c.get(Calendar.HOUR_OF_DAY) + "时" + minutes + "分";
            }
            return ttsTime;
        } catch (Exception e) {
            e.printStackTrace();
            return f.format(d);
        }
    }

    /**
     * Both ringing and off-hook count as calling; only CALL_STATE_IDLE returns false.
     */
    public static boolean isCalling(final Context ctx) {

        TelephonyManager tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tel.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Prefers the GPS fix and falls back to the network provider's last fix. Coordinates are
     * scaled to microdegrees, truncated by the int cast, and passed latitude first. Returns null
     * when neither provider has a fix.
     */
    public static GeoPoint getLastGeoPoint(Context ctx) {
        LocationManager lmp = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        Location l = lmp.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        GeoPoint gp;
        if (l != null) {
            gp = new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6));
        } else {
            l = lmp.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gp = l == null ? null : new GeoPoint((int) (l.getLatitude() * 1e6), (int) (l.getLongitude() * 1e6));
        }
        return gp;
    }

    /**
     * Reads the whole file decoded as GB2312. Returns null on any error, for example a missing
     * file or an unsupported charset.
     */
    public static String readFile(String file) {
        String result = null;
        try (InputStreamReader ins = new InputStreamReader(new FileInputStream(file), "gb2312")) {
            char[] buf = new char[1024];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = ins.read(buf)) != -1) {
                sb.append(buf, 0, length);
            }
            result = sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Depth-first walk that adds every file whose name ends with the suffix to resultFiles. A file
     * path is tested itself, and directories whose listing is null are skipped.
     */
    public static void scanFile(String sourceFolder, String suffix, ArrayList<File> resultFiles) {
        File f = new File(sourceFolder);
        if (!f.exists()) {
            return;
        }
        if (f.isFile()) {
            if (f.getName().endsWith(suffix)) {
                resultFiles.add(f);
            }
        } else {
            File[] ff = f.listFiles();
            if (ff != null) {
                for (File fn : ff) {
                    scanFile(fn.getAbsolutePath(), suffix, resultFiles);
                }
            }
        }
    }

    /**
     * Looks only at the direct children of the folder, with no recursion. It returns false for a
     * missing path, a plain file or a null suffix.
     */
    public static boolean hasFile(String sourceFolder, String suffix) {
        boolean has = false;

        File f = new File(sourceFolder);
        if (!f.exists() || f.isFile() || suffix == null) {
            return has;
        }

        File[] fs = f.listFiles();
        for (File file : fs) {
            if (file.getName().endsWith(suffix)) {
                has = true;
                return has;
            }
        }
        return has;
    }

    /**
     * Moves the direct children whose names end with suffix (all of them when suffix is null) into
     * destFolder, creating it if needed and replacing files with the same name. The loop continues
     * after a failed rename, but the result becomes false.
     */
    public static boolean moveFile(String sourceFolder, String destFolder, String suffix) {
        boolean result = false;
        File s = new File(sourceFolder);
        File d = new File(destFolder);
        // Rejects a missing or non-directory source and a destination that exists as a file,
        // before anything is moved.
        if (!s.exists() || s.isFile() || d.isFile()) {
            return result;
        }

        if (!d.exists()) {
            d.mkdirs();
        }

        result = true;
        File[] fs = s.listFiles();
        for (File file : fs) {
            if (suffix == null || file.getName().endsWith(suffix)) {
                File ds = new File(destFolder + File.separator + file.getName());
                if (ds.exists()) {
                    ds.delete();
                }
                boolean moved = file.renameTo(ds);
                if (!moved) {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. The 60000 ms timeout
     * releases the lock without an explicit release call, and turning off reference counting keeps
     * repeated calls from stacking.
     */
    public static void lightOn(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock mWakeLock = pm
                .newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, "Util.lightOn");
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire(1 * 60 * 1000);
    }

    /**
     * Acts only when the keyguard is showing. Each call replaces the stored lock, and it removes
     * any pending runnable before posting a new one, so the 60-second timer restarts from the
     * latest unlock.
     */
    public static void unlockKeyguard(final Context ctx) {
        keyguardManager = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
            // 解锁
            mKeyguardLock = keyguardManager.newKeyguardLock("Util.unlockKeyground");
            mKeyguardLock.disableKeyguard();
            keyguardHandler.removeCallbacks(lockRunnable);
            keyguardHandler.postDelayed(lockRunnable, 60 * 1000);
        }
    }

    public static void openSpeaker(Context ctx) {
        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);
    }

    /**
     * Does nothing in a dev configuration. Mode 1 dials straight away (after call's delay) and
     * mode 2 asks for confirmation first; any other mode does nothing.
     */
    public static void callPassenger(final Context ctx, final String number, final boolean openSpeaker, int callMode) {
        if (Config.isDev()) {
            return;
        }
        switch (callMode) {
            case 1:
                call(ctx, number, openSpeaker, true);
                break;
            case 2: {
                Window.confirm(ctx, 10, "温馨提示：", "是否给乘客拨打电话？", new Callback<Object>() {
                    @Override
                    public void handle(Object param) {
                        call(ctx, number, openSpeaker, true);
                    }
                }, new Callback<Object>() {
                    @Override
                    public void handle(Object param) {
                    }
                }, "拨打", "取消");
                break;
            }
        }

    }

    /**
     * The dial thread waits 3 s when isDelay is set, then sends ACTION_CALL, which needs the
     * CALL_PHONE permission. The speaker thread starts at the same time and waits 5 s, so with a
     * delay the speaker turns on about 2 s after dialing begins.
     */
    public static void call(final Context ctx, final String number, final boolean openSpeaker, final boolean isDelay) {
        new Thread() {
            public void run() {
                // 延迟三秒在拨打
                if (isDelay) {
                    SystemClock.sleep(3000);
                }
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.setData(Uri.parse("tel:" + number));
                callIntent.putExtra("pkg", "cn.com.bravono.taxi");
                ctx.startActivity(callIntent);
            }
        }.start();

        if (openSpeaker) {
            new Thread() {
                @Override
                public void run() {
                    SystemClock.sleep(5000);
                    openSpeaker(ctx);
                }
            }.start();
        }
    }

    /**
     * Same test as checkNet, but any exception, such as a missing service, yields false.
     */
    public static boolean isNetworkAvailable(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager.getActiveNetworkInfo();
            return (info != null && info.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes Speex data from memory into outPut with JSpeexDec. Success means the output file
     * exists afterwards; on any throwable the partial output is deleted and false is returned.
     */
    public static boolean spx2Wav(final byte[] buf, final File outPut) {
        boolean ok = false;
        try {
            JSpeexDec decoder = new JSpeexDec();
            decoder.parseArgs(new String[]{"-q", "8", ".spx", ".wav"});
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buf));
            decoder.decode(dis, outPut);
            dis.close();
            ok = outPut.exists();
        } catch (Throwable e) {
            e.printStackTrace();
            outPut.delete();
        }
        return ok;
    }

    /**
     * Same decoding as the byte-array overload, but reads from the file at source and does not
     * print the error.
     */
    public static boolean spx2Wav(final String source, final File outPut) {
        boolean ok = false;
        try {
            JSpeexDec decoder = new JSpeexDec();
            decoder.parseArgs(new String[]{"-q", "8", ".spx", ".wav"});
            DataInputStream dis = new DataInputStream(new FileInputStream(source));
            decoder.decode(dis, outPut);
            dis.close();
            ok = outPut.exists();
        } catch (Throwable e) {
            outPut.delete();
        }
        return ok;
    }

    /**
     * 生成验证码
     */
    public static String generateCheckCode(String tel) {
        String code;
        code = RandomUtils.getRandomNumbers(4);
        if (code.length() > 4) {
            code = code.substring(0, 4);
        }
        return code;
    }

    /**
     * Opens citys.db read-only from the app's database directory and returns the first row whose
     * name matches exactly. The finally block closes the cursor and database even on that early
     * return. Returns null when nothing matches or SQLite throws.
     */
    public static WeatherCityBean getCityIdByCityName(Context context, String cityName) {
        SQLiteDatabase checkDB = null;
        Cursor cursor = null;
        try {
            // 打开数据库
            checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath("citys.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = checkDB.rawQuery("select * from citys where name = ?", new String[]{cityName});
            while (cursor.moveToNext()) {
                WeatherCityBean city = new WeatherCityBean();
                city.setName(cursor.getString(cursor.getColumnIndex("name")));
                city.setNumber(cursor.getString(cursor.getColumnIndex("city_num")));
                return city;
            }
        } catch (SQLiteException se) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return null;
    }

    /**
     * LIKE with % on both sides gives substring matches, so % or _ inside cityName also act as
     * wildcards. Returns an empty list when nothing matches or SQLite throws.
     */
    public static ArrayList<WeatherCityBean> getCityId(Context context, String cityName) {
        ArrayList<WeatherCityBean> list = new ArrayList<WeatherCityBean>();
        SQLiteDatabase checkDB = null;
        Cursor cursor = null;
        try {
            // 打开数据库
            checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath("citys.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = checkDB.rawQuery("select * from citys where name like ?", new String[]{"%" + cityName + "%"});
            while (cursor.moveToNext()) {
                WeatherCityBean city = new WeatherCityBean();
                city.setName(cursor.getString(cursor.getColumnIndex("name")));
                city.setNumber(cursor.getString(cursor.getColumnIndex("city_num")));
                list.add(city);
            }
        } catch (SQLiteException se) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (checkDB != null) {
                checkDB.close();
            }
        }
        return list;
    }

    /**
     * Same teardown as exit, except that the "finish" event carries false instead of true.
     */
    public static void exitKeepHeartbeat() {
        Log.d(TAG, "exitKeepHeartbeat");
        TaxiApp.isStart = false;
        clearMemCache();
        BookVoiceEngin.getInstance().stop();
        TaxiState.switchState(TaxiApp.getInstance(), TaxiState.STATE_OFF);
        EventBus.getInstance().notifyObservers("finish", false);
    }

    /**
     * 退出应用程序（不是退出登录）
     */
    public static void exit() {
        Log.d(TAG, "exit");
        TaxiApp.isStart = false;
        clearMemCache();
        BookVoiceEngin.getInstance().stop();
        TaxiState.switchState(TaxiApp.getInstance(), TaxiState.STATE_OFF);
        EventBus.getInstance().notifyObservers("finish", true);
    }

    /**
     * Runs exit, clears the session, app id and driver globals, then clears memory and disk
     * caches. It schedules the Welcome activity with AlarmManager to open 3 s later, using
     * wall-clock time.
     */
    public static void signOut() {
        Log.d(TAG, "signOut");
        exit();
        SessionAdapter session = TaxiApp.getInstance().session;
        session.clear();
        TaxiApp.getInstance().setId(null);// 置空ID

        // 清空全局变量信息
        TaxiState.Driver.cityId = null;
        TaxiState.Driver.id = null;

        TaxiApp.isStart = false;
        // clearCache repeats the in-memory clearing that exit already did and adds the disk
        // stores.
        clearCache();
        Intent intent = new Intent(TaxiApp.getInstance(), Welcome.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Context ctx = TaxiApp.getInstance();
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, 0);
        am.set(AlarmManager.RTC, Calendar.getInstance().getTimeInMillis() + 3000, pi);
    }

    public static void clearCache() {
        clearMemCache();
        clearDiskCache();
    }

    private static void clearDiskCache() {
        TaxiApp.bds.deleteAll();
        new MsgData().deleteAll();
    }

    /**
     * Resets the unread count together with the lists so that the count cannot refer to entries
     * that are gone.
     */
    private static void clearMemCache() {
        TaxiApp.cacheService.clearAll();
        TaxiApp.handledList.clear();
        TaxiApp.handledUnreadSize = 0;
        TaxiApp.newOrderList.clear();
    }

    /**
     * Searches the launcher favorites provider for a row titled with the app name. The authority
     * depends on whether the SDK is below FROYO. A null cursor, for example from a launcher
     * without that provider, gives false.
     */
    public static boolean hasShortcut(Context context) {
        boolean isInstallShortcut = false;
        final ContentResolver cr = context.getContentResolver();
        String authority;
        String url;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            authority = "com.android.launcher.settings";
            url = "content://" + authority + "/favorites?notify=true";
        } else {
            authority = "com.android.launcher2.settings";
            url = "content://" + authority + "/favorites?notify=true";
        }
        Cursor c = cr
                .query(Uri.parse(url), null, "title=?",
                        new String[]{context.getString(R.string.app_name)}, null);
        if (c != null && c.moveToFirst()) {
            isInstallShortcut = true;
        }
        if (c != null) {
            c.close();
        }
        return isInstallShortcut;
    }

    /**
     * Unlike isNetworkAvailable, exceptions from the service lookup reach the caller.
     */
    public static boolean checkNet(Context ctx) {
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return (info != null && info.isConnected());
    }

    /**
     * Uses the window token of the given view, so the view must be attached to a window for the
     * keyboard to close.
     */
    public static void hideSoftInput(View token) {
        InputMethodManager imm = (InputMethodManager) TaxiApp.getInstance().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(token.getWindowToken(), 0);
    }

    /**
     * Focus is requested first, and the show call is posted so that it runs after the view has
     * processed the focus change.
     */
    public static void showKeyBoard(final View editText) {
        editText.requestFocus();
        editText.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) TaxiApp.getInstance()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        });
    }

    /**
     * Returns this app's own code path no matter what package name is passed, or null when that
     * path is empty or missing.
     */
    public static String loadApk(String packageName) {
        String path = TaxiApp.getInstance().getPackageCodePath();
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            path = null;
        }
        return path;

    }

    /**
     * Joins the characters with "-" (e.g. "ab" becomes "a-b") and looks the result up among two
     * fixed keys; any other name gives null. An empty name makes deleteCharAt(-1) throw.
     */
    public static int getTypeMappin(String appName) {

        HashMap<String, Integer> mappin = new HashMap<String, Integer>();
        char[] chrs = appName.toCharArray();
        StringBuilder tmpName = new StringBuilder();
        for (char c : chrs) {
            tmpName.append(c);
            tmpName.append("-");
        }
        tmpName.deleteCharAt(tmpName.length() - 1);
        mappin.put("易-达-打-车", 2);
        mappin.put("9-6-1-0-6-易-达-打-车", 21);

        return mappin.get(tmpName.toString());
    }

    /**
     * dip
     */
    public static int dip2px(int dipValue) {
        float density = TaxiApp.getInstance().getResources().getDisplayMetrics().density;
        return (int) ((dipValue * density) + 0.5);
    }

    /**
     * Inverse of dip2px with the same half-up rounding; for example, 17 px at density 1.5 gives
     * 11.33 + 0.5, which is 11.
     */
    public static int px2dip(int pxValue) {
        float density = TaxiApp.getInstance().getResources().getDisplayMetrics().density;
        return (int) ((pxValue / density) + 0.5);
    }

    /**
     * applyDimension with the SP unit applies the user's font scale as well as density, unlike
     * dip2px.
     */
    public static float sp2px(int spValue) {
        Resources r = TaxiApp.getInstance().getResources();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, spValue, r.getDisplayMetrics());
    }

    /**
     * Feeds the file to CRC32 one byte at a time through a buffer and returns the 32-bit value as
     * a long. I/O errors reach the caller.
     */
    public static long checksumBufferedInputStream(String filepath) throws IOException {

        InputStream inputStream = new BufferedInputStream(new FileInputStream(filepath));
        CRC32 crc = new CRC32();
        int b;
        while ((b = inputStream.read()) != -1) {
            crc.update(b);
        }
        inputStream.close();
        return crc.getValue();
    }

    /**
     * Inserts fill before each position. After an insert, the offset grows by p plus the fill
     * length, so each later position counts from just past the previous fill. For example,
     * "13812345678" with " " at 3 and 4 gives "138 1234 5678". Positions at or past the current
     * length are skipped.
     */
    public static String formatText(String raw, String fill, Integer... positions) {
        // Empty raw or fill, or a null positions array, returns an empty string, not raw.
        if (TextUtils.isEmpty(raw) || TextUtils.isEmpty(fill) || positions == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(raw);
        int offset = 0;
        for (Integer p : positions) {
            int tarP = p + offset;
            if (tarP < sb.length()) {
                sb.insert(tarP, fill);
                offset += (p + fill.length());
            }
        }
        return sb.toString();
    }

    /**
     * Runs logcat -d, which dumps the current buffer and exits, and copies it line by line to a
     * file under storePath whose name carries a timestamp.
     */
    public static void getLog() {
        System.out.println("--------func start--------");

        BufferedWriter writer = null;
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            ArrayList<String> cmdLine = new ArrayList<String>();
            cmdLine.add("logcat");
            cmdLine.add("-d");
            process = Runtime.getRuntime().exec(cmdLine.toArray(new String[cmdLine.size()]));
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(storePath + "bug_tracker1_" + new SimpleDateFormat(TimeTool.f_accurate_second).format(new Date()))));
            String str = null;
            while ((str = bufferedReader.readLine()) != null) {
                writer.write(str);
                writer.newLine();
            }
            // The loop only ends when readLine returns null, so this marker is printed after every
            // complete read.
            if (null == str) {
                System.out.println("--   is null   --");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != writer) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (null != process) {
                // Also closes the process's output, which the reader reads.
                process.destroy();
            }
        }

        System.out.println("--------func end--------");
    }

    /**
     * POST提交数据
     */
    public static Result<org.json.JSONObject> post(String url, File file) {
        Result<org.json.JSONObject> result = new Result<org.json.JSONObject>();

        try {
            byte[] bytes = FileUtil.getBytesFromFile(file);
            result = post(url, bytes, file.getName());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * POST提交数据
     */
    public static Result<org.json.JSONObject> post(String url, byte[] bytes, String fileName) {
        Result<org.json.JSONObject> result = new Result<org.json.JSONObject>();
        try {
            HttpPost httpPost = new HttpPost(new URL(url).toURI());
            MultipartEntity m = new MultipartEntity();
            m.addPart("params", new StringBody("{\"op\":\"setObj\"}"));
            m.addPart("file", new ByteArrayBody(bytes, fileName));

            httpPost.setEntity(m);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);

            int stateCode = response.getStatusLine().getStatusCode();

            ETLog.d(TAG, "post:res:" + "StateCode:" + stateCode);
            if (stateCode != HttpStatus.SC_OK) {
                result.setError(stateCode);
                result.setErrorMsg(TaxiApp.getInstance().getString(R.string.error_net));
            } else {
                org.json.JSONObject jObj = new org.json.JSONObject(EntityUtils.toString(response.getEntity(), "utf-8"));
                ETLog.d(TAG, "post:res:" + result);
                int error = jObj.getInt("error");
                result.setError(error);
                result.setErrorMsg(jObj.optString("errormsg"));
                if (error == 0) {
                    result.setData(jObj.getJSONObject("datas"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * A value starting with "http" is taken as already uploaded and handed straight to onSucess;
     * anything else is uploaded as a local file path.
     */
    public static void upFile(String file, FileUploadUtils.Callback<String> callback) {
        if (file != null && file.startsWith("http")) {
            callback.onSucess(file);
        } else {
            FileUploadUtils.uploadFile(new File(file), callback);
        }
    }

    /**
     * POST提交数据
     */
    public static String postUpImg(String url, byte[] bytes, String fileName) {
        String result = null;
        try {
            HttpPost httpPost = new HttpPost(new URL(url).toURI());
            MultipartEntity m = new MultipartEntity();
            m.addPart("params", new StringBody("{\"op\":\"setObj\"}"));
            m.addPart("file", new ByteArrayBody(bytes, fileName));

            httpPost.setEntity(m);

            DefaultHttpClient httpclient = new DefaultHttpClient();
            HttpResponse response = httpclient.execute(httpPost);

            int stateCode = response.getStatusLine().getStatusCode();

            ETLog.d(TAG, "post:res:" + "StateCode:" + stateCode);
            if (stateCode != HttpStatus.SC_OK) {
                result = "error";
            } else {
                result = EntityUtils.toString(response.getEntity());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses 1024-based units. Values of 1 MiB or more get two decimals (1572864 gives "1.50Mb"),
     * values of 1 KiB or more get truncated whole kilobytes (1536 gives "1Kb"), and anything
     * smaller gives "0Kb".
     */
    public static String showSize(long size) {
        String result;
        if (size / 1024 / 1024 > 0) {
            result = sizeFormat.format((double) size / 1024 / 1024) + "Mb";
        } else if (size / 1024 > 0) {
            result = (size / 1024) + "Kb";
        } else {
            result = "0Kb";
        }
        return result;
    }

}
