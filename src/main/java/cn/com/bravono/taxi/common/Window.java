/*
 * Builds and shows app-wide dialogs: single-button alerts, two-button confirms with an optional
 * countdown that presses the negative button by itself, a custom-view window and a non-cancelable
 * progress dialog. The shortcut overloads fill in the title and button texts from string resources
 * and delegate to one of the two full alert/confirm methods. alert, confirm and wait retype the
 * dialog window as a system alert when the context is an Application or Service, then show it and
 * call makeNotFullScreen to narrow it. timeCounter is started only after show(), because it reads
 * the shown dialog's button. alert, confirm and baseWindow catch any failure and return null
 * instead.
 */
package cn.com.bravono.taxi.common;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.garviria.driver.R;

/**
 * 对话框包装, 可以全局使用
 */
public final class Window {

    /**
     * Shows a non-cancelable dialog with one button whose click passes its which code to callback;
     * a null callback is skipped. The return is null when building or showing throws, so callers
     * must null-check it.
     */
    public static Dialog alert(final Context ctx, final String title, final CharSequence content, final Callback<Object> callback, final String btn1Name) {
        AlertDialog alertDialog;
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setCancelable(false);// 设置是否能够返回
            alert.setMessage(content);
            alert.setTitle(title);

            alert.setPositiveButton(btn1Name, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.handle(which);
                    }
                }
            });

            alertDialog = alert.create();
            // An Application or Service context has no activity window to attach to, so the window
            // type is switched to a system alert before show().
            if ((ctx instanceof Application) || (ctx instanceof Service)) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            alertDialog.show();
            // Width is narrowed only after the dialog has been shown.
            Window.makeNotFullScreen(alertDialog);
        } catch (Throwable e) {
            alertDialog = null;
            e.printStackTrace();
        }

        return alertDialog;
    }

    /**
     * Uses the resource title and OK text with no callback.
     */
    public static Dialog alert(final Context context, final CharSequence content) {
        return alert(context, context.getString(R.string.dialog_title), content, null, context.getString(R.string.dialog_ok));
    }

    /**
     * Same as the two-argument form, but the button's click reaches callback.
     */
    public static Dialog alert(final Context context, final CharSequence content, final Callback<Object> callback) {
        return alert(context, context.getString(R.string.dialog_title), content, callback, context.getString(R.string.dialog_ok));
    }

    /**
     * Full confirm: callback1 serves the positive button (btn1Name) and callback2 the negative one
     * (btn2Name). A timeCount above 0 starts a countdown on the negative button once the dialog is
     * visible. Returns null on any failure.
     */
    public static Dialog confirm(final Context ctx, int timeCount, final String title, final CharSequence content, final Callback<Object> callback1, final Callback<Object> callback2, final String btn1Name, final String btn2Name) {
        AlertDialog alertDialog;
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
            alert.setCancelable(false);// 设置是否能够返回
            alert.setMessage(content);
            alert.setTitle(title);

            alert.setPositiveButton(btn1Name, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback1 != null) {
                        callback1.handle(which);
                    }
                }
            });

            alert.setNegativeButton(btn2Name, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback2 != null) {
                        callback2.handle(which);
                    }
                }
            });

            alertDialog = alert.create();

            if ((ctx instanceof Application) || (ctx instanceof Service)) {
                alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            alertDialog.show();
            // The negative button is fetched only after show(). Zero or a negative count means no
            // countdown.
            if (timeCount > 0) {
                timeCounter(alertDialog, alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE), "忽略", timeCount);
            }
            Window.makeNotFullScreen(alertDialog);
        } catch (Throwable e) {
            alertDialog = null;
            e.printStackTrace();
        }

        return alertDialog;
    }

    /**
     * Uses the resource OK and cancel texts and no countdown.
     */
    public static Dialog confirm(final Context context, final String title, final CharSequence content, final Callback<Object> callback1, final Callback<Object> callback2) {
        return confirm(context, 0, title, content, callback1, callback2, context.getString(R.string.dialog_ok), context.getString(R.string.dialog_cancel));
    }

    public static Dialog confirm(final Context context, final CharSequence content, final Callback<Object> callback1, final Callback<Object> callback2) {
        return confirm(context, 0, context.getString(R.string.dialog_title), content, callback1, callback2,
                context.getString(R.string.dialog_ok), context.getString(R.string.dialog_cancel));
    }

    /**
     * The texts come before the callbacks here and are reordered into the full method's argument
     * order.
     */
    public static Dialog confirm(final Context context, final String title, final CharSequence content, final String text1, final String text2,
                                 final Callback<Object> callback1, final Callback<Object> callback2) {
        return confirm(context, 0, title, content, callback1, callback2, text1, text2);
    }

    public static Dialog confirm(final Context context, final CharSequence content, final String text1, final String text2,
                                 final Callback<Object> callback1, final Callback<Object> callback2) {
        return confirm(context, 0, context.getString(R.string.dialog_title), content, callback1, callback2, text1, text2);
    }

    /**
     * Same reordering as above, but keeps the caller's countdown length.
     */
    public static Dialog confirm(final Context context, int timeCount, final String title, final CharSequence content, final String text1, final String text2,
                                 final Callback<Object> callback1, final Callback<Object> callback2) {
        return confirm(context, timeCount, title, content, callback1, callback2, text1, text2);
    }

    /**
     * Passes a null second callback, so the negative button runs no callback.
     */
    public static Dialog confirm(final Context context, final String title, final CharSequence content, final Callback<Object> callback1) {
        return confirm(context, title, content, callback1, null);
    }

    public static Dialog confirm(final Context context, final CharSequence content, final Callback<Object> callback1) {
        return confirm(context, context.getString(R.string.dialog_title), content, callback1, null);
    }

    /**
     * Relabels button once per second with the text and the remaining count, then clicks it when
     * the count reaches zero. For example, a timeout of 3 shows the counts 3, 2, 1, 0 about a
     * second apart and then calls performClick, so the button's own listener runs as if the user
     * had pressed it.
     */
    public static void timeCounter(final AlertDialog dialog, final View button, final String text, final int timeout) {
        // A negative count starts nothing. A count of zero still runs one tick, which shows 0 and
        // clicks at once.
        if (timeout < 0) {
            return;
        }

        // The handler is bound to the main looper, so the label updates and the click run on the
        // UI thread whichever thread calls this method.
        final Handler timer = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Once the dialog is no longer showing, for example after the user pressed a
                // button, the chain stops without clicking.
                if (null == dialog || !dialog.isShowing()) {
                    removeMessages(0);
                    return;
                }
                ((TextView) button.findViewById(R.id.button_layout_text)).setText(text + "(" + msg.arg1 + ")");
                if (0 == msg.arg1) {
                    removeMessages(0);
                    button.performClick();
                    return;
                }

                // Each tick reposts itself with the count one lower, 1000 ms later. The chain ends
                // at zero or once the dialog is gone (null or dismissed by a button).
                Message newMsg = obtainMessage(0, --msg.arg1, 0);
                sendMessageDelayed(newMsg, 1000);
            }
        };

        // The first tick is sent without delay, so the full count appears immediately.
        Message msg = timer.obtainMessage(0, timeout, 0);
        timer.sendMessage(msg);
    }

    /**
     * Wraps layout in a dialog whose single OK button (text from resources) passes its which code
     * to callback. Unlike alert, the window type is not changed for non-activity contexts. Returns
     * null if creating or showing the dialog throws.
     */
    public static Dialog baseWindow(final Context context, final String title, final View layout, final Callback<Object> callback) {
        Dialog alertDialog;
        try {
            // 创建一个AlertDialog
            AlertDialog.Builder alert = new AlertDialog.Builder(context);
            alert.setView(layout);
            alert.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.handle(which);
                    }

                }
            });

            alertDialog = alert.create();
            alertDialog.show();
            Window.makeNotFullScreen(alertDialog);
        } catch (Throwable e) {
            alertDialog = null;
            e.printStackTrace();
        }

        return alertDialog;
    }

    /**
     * Shows a non-cancelable progress dialog with the resource title and the tip as its message,
     * and returns it so the caller can dismiss it later. Nothing here catches exceptions, so they
     * reach the caller.
     */
    public static ProgressDialog wait(final Context ctx, final String tip) {
        ProgressDialog dialog = new ProgressDialog(ctx);
        dialog.setTitle(R.string.dialog_title);
        dialog.setMessage(tip);
        dialog.setCancelable(false);
        if ((ctx instanceof Application) || (ctx instanceof Service)) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
        Window.makeNotFullScreen(dialog);
        return dialog;
    }

    /**
     * 设置dialog非全屏
     */
    public static void makeNotFullScreen(Dialog dialog) {
        android.view.Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams wmLayoutParams = dialogWindow.getAttributes();
        Display display = ((WindowManager) dialog.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Portrait uses 92% of the display width and landscape 60%, truncated to int. For example,
        // a 1080-pixel-wide portrait display gives 993, and a 1920-pixel-wide landscape display
        // gives 1152.
        if (dialog.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // 竖屏
            wmLayoutParams.width = (int) (display.getWidth() * 0.92);
        } else {
            // 横屏
            wmLayoutParams.width = (int) (display.getWidth() * 0.6);
        }

        // The edited layout params take effect only once they are set back on the window.
        dialogWindow.setAttributes(wmLayoutParams);
    }
}
