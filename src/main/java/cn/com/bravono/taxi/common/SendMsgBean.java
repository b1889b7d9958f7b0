package cn.com.bravono.taxi.common;

/**
 * A message for the server channel: its code (Const) and its body.
 */
public class SendMsgBean {

	private int msgId;
	private byte[] body;

	public SendMsgBean(int msgId, byte[] body) {
		this.msgId = msgId;
		this.body = body == null ? new byte[0] : body;
	}

	public int getMsgId() {
		return msgId;
	}

	public byte[] getBody() {
		return body;
	}
}
