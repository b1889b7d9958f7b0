package cn.com.bravono.taxi.bean;

/**
 * An offline map city in the download list; state 0 not downloaded, 1 downloading, 2 installed.
 */
public class SimpleDownloadInfo {

	public String title;
	public int progress;
	public int state;
}
