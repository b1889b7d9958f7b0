package cn.com.bravono.taxi.bean;

/**
 * A message pushed over UDP (Const.UDP_MESSAGE): {"id","body","url","isTTS"}. read is local.
 */
public class MsgBean {

	private Long id;
	private String body;
	/** "" for none, "app://" plus an activity class name, or a web address. */
	private String url;
	/** 1 when the body is to be spoken. */
	private int isTTS;
	private transient boolean read;

	public Long getId() {
		return id;
	}

	public String getBody() {
		return body;
	}

	public String getUrl() {
		return url;
	}

	public int getIsTTS() {
		return isTTS;
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
