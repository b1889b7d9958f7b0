/*
 * Receives a DownloadInfo whenever a download's state or progress changes.
 */
package cn.com.bravono.taxi.deltaupdate;

public interface DownloadListener {
	public void update(DownloadInfo dInfo);
}
