/*
 * Lists offline map downloads, one row per SimpleDownloadInfo, with title, progress bar and action
 * button. setStatus maps state 0, 1 and 2 to a download, pause or disabled installed button. Its
 * click listeners start or pause the city through MKOfflineMap, change the state and call
 * setStatus again to redraw the row. City ids come from the MapUtil.cityIdName cache. When a title
 * is not cached, searchAndStart looks it up on a background thread, caches it, starts the download
 * and posts the redraw to the handler.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.bravono.taxi.bean.SimpleDownloadInfo;
import cn.com.bravono.taxi.util.MapUtil;
import cn.garviria.driver.R;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOfflineMap;

import java.util.ArrayList;

public class OfflineMapAdapter extends BaseAdapter {

	MKOfflineMap offline;
	ArrayList<SimpleDownloadInfo> datas;
	LayoutInflater inflater;
	Handler handler;

	public OfflineMapAdapter(MKOfflineMap offline,
			ArrayList<SimpleDownloadInfo> datas, LayoutInflater inflater,
			Handler handler) {
		super();
		this.offline = offline;
		this.datas = datas;
		this.inflater = inflater;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public SimpleDownloadInfo getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Rows have no stable ids, so the position serves as the id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Holder holder;
		// Only a new row is inflated and given a Holder; a recycled row reuses the Holder stored
		// in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.offline_map_download_item, null);
			holder = new Holder();
			holder.title = (TextView) convertView
					.findViewById(R.id.download_title);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.download_progressBar);
			holder.opt = (Button) convertView.findViewById(R.id.download_opt);
			// Keyed by the layout id so the Holder does not take the row's plain tag.
			convertView.setTag(R.layout.offline_map_download_item, holder);
		} else {
			holder = (Holder) convertView
					.getTag(R.layout.offline_map_download_item);
		}
		final SimpleDownloadInfo info = getItem(position);
		setStatus(info, holder);
		return convertView;
	}

	public void setStatus(final SimpleDownloadInfo info, final Holder holder) {
		TextView titleView = holder.title;
		titleView.setText(info.title);
		ProgressBar progressBar = holder.progress;
		progressBar.setTag(info.title);
		progressBar.setMax(100);
		// Progress is scaled against a max of 100, so info.progress is read as a percentage.
		progressBar.setProgress(info.progress);
		Button optBut = holder.opt;
		// 0: not downloaded, 1: downloading, 2: installed
		if (info.state == 0) {
			optBut.setEnabled(true);
			optBut.setText("下载");
			optBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A cached id starts the download at once; a miss defers to searchAndStart,
					// and the row stays in state 0 until the search succeeds.
					Integer cityId=MapUtil.cityIdName.get(info.title);
					if(cityId==null){
						searchAndStart(info,holder);
					}else{
						offline.start(cityId);
						info.state = 1;
						setStatus(info, holder);
					}
				}
			});
		} else if (info.state == 1) {
			optBut.setEnabled(true);
			optBut.setText("暂停");
			optBut.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Integer cityId=MapUtil.cityIdName.get(info.title);
					// Pause uses the cached id and moves the row back to state 0, which shows the
					// download button again.
					offline.pause(cityId);
					info.state = 0;
					setStatus(info, holder);
				}
			});
		} else if (info.state == 2) {
			optBut.setEnabled(false);
			optBut.setText("已安装");
		}
	}

	protected void searchAndStart(final SimpleDownloadInfo info, final Holder holder) {
		new Thread() {
			@Override
			public void run() {
				ArrayList<MKOLSearchRecord> records = offline
						.searchCity(info.title);
				// The search must match exactly one city; no result or several leaves the state at
				// 0 and the row unchanged.
				if (records == null || records.size() != 1) {
					return;
				}
				final Integer cityId = records.get(0).cityID;
				MapUtil.cityIdName.put(info.title, cityId);
				offline.start(cityId);
				info.state = 1;
				// The state is set on this thread, but the redraw is posted because setStatus
				// touches views, which must happen on the handler's thread.
				handler.post(new Runnable(){
					@Override
					public void run() {
						setStatus(info,holder);
					}
				});
			}

		}.start();
	}

	/**
	 * Stored in each row's tag so getView and setStatus can reach its three views without new
	 * lookups.
	 */
	public static class Holder {
		TextView title;
		ProgressBar progress;
		Button opt;
	}
}
