package cn.com.bravono.taxi.common;

/**
 * A message read from the server channel: its code (Const) and its body.
 */
public class ReceiveMsgBean {

	private int msgId;
	private byte[] body;

	public ReceiveMsgBean(int msgId, byte[] body) {
		this.msgId = msgId;
		this.body = body;
	}

	public int getMsgId() {
		return msgId;
	}

	public byte[] getBody() {
		return body;
	}
}
