package cn.com.bravono.taxi.notify;

import cn.com.bravono.taxi.common.ReceiveMsgBean;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.UdpMessageHandleListener;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.ETLog;

/**
 * Handles UDP_PARAM pushes (a JSON object of settings): acknowledges by echoing the message, like
 * MsgNotifier, and logs it; the app reads none of its settings.
 */
public class ParamNotifier extends UdpMessageHandleListener {

	public ParamNotifier(MainService mainService) {
	}

	@Override
	public void handle(ReceiveMsgBean msg) {
		try {
			MainService.udpChannelService.sendMessage(new SendMsgBean(msg.getMsgId(), msg.getBody()));
			ETLog.d("ParamNotifier", "handle:" + new String(msg.getBody(), "UTF-8"));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
