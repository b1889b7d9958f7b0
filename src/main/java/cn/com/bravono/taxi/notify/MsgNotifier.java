/*
 * Handles a UDP push carrying a message for the driver. The whole packet is echoed back under its
 * own id. The UTF-8 JSON body is parsed into a MsgBean with a Gson that reads dates through
 * DateAdapter. Then, inside an AsyncUtil callback, a system-level dialog is shown, and the body is
 * spoken when global TTS is on and the message's isTTS is 1. The dialog's buttons log behaviour
 * codes, and when the message has a URL they also mark it read and open the link.
 */
package cn.com.bravono.taxi.notify;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.MsgBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.ReceiveMsgBean;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.UdpMessageHandleListener;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.datas.DateAdapter;
import cn.com.bravono.taxi.datas.MsgData;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.UIUtil;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;

public class MsgNotifier extends UdpMessageHandleListener {

	MainService ctx;
	/**
	 * Shared by all instances; DateAdapter handles every Date subtype in the JSON.
	 */
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

	public MsgNotifier(MainService mainService) {
		this.ctx = mainService;
	}

	@Override
	public void handle(ReceiveMsgBean msg) {
		try {
			// The echo reuses the received id and body unchanged, and it is sent before parsing,
			// so a malformed body still gets acknowledged.
			MainService.udpChannelService.sendMessage(new SendMsgBean(msg.getMsgId(), msg.getBody()));
			String json = new String(msg.getBody(), "UTF-8");
			ETLog.d("MsgNotifier", "handle:" + json);
			final MsgBean pushMsg = gson.fromJson(json, MsgBean.class);
			// The dialog and voice work have their own catch, so a failure there is printed
			// without affecting the echo already sent.
			AsyncUtil.handle(new LoadCallback<Void>() {

				@Override
				public void handle(Void param) {
					try {
						createDialog(pushMsg);
						if (TaxiApp.isVoiceTTSPlayer && pushMsg.getIsTTS() == 1) {
							TaxiApp.voice.player(pushMsg.getBody());
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}

				}
			}, null);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void createDialog(final MsgBean pushMsg) {
		// Built on the application context, so it needs no activity. The title reads "You have a
		// new message".
		AlertDialog.Builder adb = new AlertDialog.Builder(TaxiApp.getInstance()).setTitle("您有一条新消息").setMessage(pushMsg.getBody());
		// The "Go look" button exists only when the message has a URL; "Got it" is always present.
		if (!TextUtils.isEmpty(pushMsg.getUrl())) {
			adb.setPositiveButton("去看看", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Action 4001 records an opened message and 4002 a dismissed one, each with
					// the body and URL.
					BehaviorUtil.putAction("4001", pushMsg.getBody() + "\r\nurl:" + pushMsg.getUrl());
					pushMsg.setRead(true);
					new MsgData().makeRead(pushMsg.getId(), null);
					if (pushMsg.getUrl().startsWith("app://")) {
						Intent intent = new Intent();
						intent.setComponent(new ComponentName(TaxiApp.getInstance(), pushMsg.getUrl().replace("app://", "")));
						// NEW_TASK is needed because the activity is started from the application
						// context.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						UIUtil.safeOpenLink(TaxiApp.getInstance(), intent);
					} else {
						Intent intent = new Intent(TaxiApp.getInstance(), WebActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("url", pushMsg.getUrl());
						intent.putExtra("title", pushMsg.getBody());
						TaxiApp.getInstance().startActivity(intent);
					}
				}
			});
		}
		adb.setNegativeButton("知道了", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				BehaviorUtil.putAction("4002", pushMsg.getBody() + "\r\nurl:" + pushMsg.getUrl());
			}
		});
		AlertDialog dialog = adb.create();
		// TYPE_SYSTEM_ALERT lets the dialog appear without an activity window, which Android
		// allows only with the overlay permission.
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
}
