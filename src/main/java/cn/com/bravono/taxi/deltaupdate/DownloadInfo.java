/*
 * A mutable record of one download's progress, changed field by field through its setters; its
 * state codes are listed below.
 */
package cn.com.bravono.taxi.deltaupdate;

/**
 * 一次下载的进度：地址、状态（0 准备，1 下载中，3 完成，4 失败）、已下载长度与总长度。
 */
public class DownloadInfo {

	private String url;
	private int state;
	private long currentLength;
	private long fullLength;

	public String getUrl() {
		return url;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public void setCurrentLength(long currentLength) {
		this.currentLength = currentLength;
	}

	public void setFullLength(long fullLength) {
		this.fullLength = fullLength;
	}
}
