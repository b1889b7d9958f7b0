/*
 * Decides whether the driver may take a scheduled booking announced by a JSON event and, if so,
 * broadcasts it to the UI. update drops the event when TaxiState is off or any handled book has
 * type 1 or 2. Otherwise it either re-announces a book already pending in TaxiApp.bds, or waits,
 * fetches the book on the single-thread executor, saves its audio as a WAV file and broadcasts it.
 * The broadcast sends the book id in a one-element long array together with the timeout, and
 * requires the book permission.
 */
package cn.com.bravono.taxi.notify;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.Util;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class SchedulingLogicObserver implements EventObserver{
	final String TAG="SchedulingLogicObserver";
	/**
	 * Fetches submitted here run one at a time, in submit order.
	 */
	ExecutorService singleThread=Executors.newSingleThreadExecutor();

	@Override
	public void update(Object data) {
		try{
			JSONObject jobj=(JSONObject) data;
			ETLog.d(TAG, "handle:"+jobj);
			if(TaxiState.state==TaxiState.STATE_OFF){
				Log.d(TAG, "下班不接单啦");
				return;
			}
			// Any handled book of type 1 or 2 blocks the event; an empty handled list leaves can
			// true.
			boolean can=true;
			for(BookBean b:TaxiApp.handledList){
				if(b.getBookType()==1||b.getBookType()==2){
					can=false;
					break;
				}
			}
			if(!can){
				Log.d(TAG, "还有未完成的即时订单，不能接单");
				return;
			}
			long bookId=jobj.getLong("bookId");
			long timeout=jobj.getLong("timeout");
			// replyTimeout falls back to 5000 when absent, while a missing bookId or timeout makes
			// getLong throw, which the catch below absorbs.
			long replyTimeout=jobj.optLong("replyTimeout",5000);
			BookBean old=TaxiApp.bds.getPendingBookById(bookId);
			if(old==null){
				// 延迟notifiyUI
				Log.e("xyw", "notifiyUI start Sleep");
				// The delay grows with the handled count: 0 books give 0 ms, 1 gives 2000 ms, 2 or
				// more give 4000 ms, and it blocks the caller's thread.
				int sleepTime = 0;
				int bookSize = TaxiApp.handledList.size();
				if(bookSize == 1){
					sleepTime = 2000;
				}else if(bookSize >1){
					sleepTime = 4000;
				}
				Thread.sleep(sleepTime);
				Log.e("xyw", "notifiyUI end Sleep");
				getScheduleBook(bookId, timeout,replyTimeout);
			}else{
				ETLog.d(TAG, "handle:"+"already has this book");
				old.setNewOrder(false);
				notifiyUI(bookId, timeout);
			}
		}catch(Throwable e){
			e.printStackTrace();
		}
	}
	private void getScheduleBook(final long bookId,final long timeout,final long replyTimeout) throws Exception{
		final BookData bds=TaxiApp.bds;
		Future<BookBean> future = singleThread.submit(new Callable<BookBean>(){
			@Override
			public BookBean call() throws Exception {
				// Re-checked inside the task because the book may have become pending during the
				// sleep or an earlier queued fetch.
				BookBean old=bds.getPendingBookById(bookId);
				if(old!=null){
					old.setNewOrder(false);
					return old;
				}
				BookBean book = bds.getScheduleBook(TaxiState.Driver.id,bookId);
				if(book!=null){
					String audio=book.getAudioName();
					if(!TextUtils.isEmpty(audio)){
						byte[] buf=UtilData.downloadAudio(book.getAudioIp(),book.getAudioPort(), audio);
						Util.spx2Wav(buf, new File(Util.storePath+audio));
					}
				}
				return book;
			} 
		});
		// Exceptions thrown in call arrive here wrapped in ExecutionException and propagate to
		// update's catch.
		BookBean book = future.get(); // 使用get获取future结果，会阻塞线程，直到结果返回
		// Only books marked new are broadcast, so a book returned by the pending re-check above,
		// reset to not new, is skipped.
		if(book!=null&&book.isNewOrder()){
			book.setReplyTimeout(replyTimeout);
			notifiyUI(book.getId(), timeout);
		}
	}
	protected void notifiyUI(long bookId, long timeout) {
		Intent intent=new Intent("cn.com.bravono.taxi.book.new_pengding");
		intent.putExtra("ids", new long[]{bookId});
		intent.putExtra("timeout", timeout);
		TaxiApp.getInstance().sendBroadcast(intent, "cn.com.bravono.taxi.permission.book");
	}

}
