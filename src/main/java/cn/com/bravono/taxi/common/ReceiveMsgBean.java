package cn.com.bravono.taxi.common;

/**
 * A message read from the server channel: its code (Const), the client id of its frame and its body.
 */
public class ReceiveMsgBean {

	private int msgId;
	private long clientId;
	private byte[] body;

	public ReceiveMsgBean(int msgId, long clientId, byte[] body) {
		this.msgId = msgId;
		this.clientId = clientId;
		this.body = body;
	}

	public int getMsgId() {
		return msgId;
	}

	public long getClientId() {
		return clientId;
	}

	public byte[] getBody() {
		return body;
	}
}
