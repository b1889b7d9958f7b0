package cn.com.bravono.taxi.util;

import android.os.SystemClock;
import android.text.TextUtils;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.UtilData;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 乘客预约单语音，按顺序一个一个等待播放
 * 
 * 
 */
public class BookVoiceEngin {
	private static BookVoiceEngin engin = null;
	/**
	 * One listener per queued book. It is removed when its book is taken from the queue.
	 */
	private static HashMap<BookBean, VoiceListener> listeners = new HashMap<BookBean, VoiceListener>();
	private  static LinkedList<BookBean> datas = new LinkedList<BookBean>();
	/**
	 * True while a playback chain runs, from its start until it finds the queue empty; guarded by datas.
	 */
	private static boolean playing = false;

	public static BookVoiceEngin getInstance() {
		synchronized (BookVoiceEngin.class) {
			if (engin == null) {
				engin = new BookVoiceEngin();
			}
			return engin;
		}
	}

	/**
	 * A book already queued is ignored, and so is its new listener. Playback is only kicked off
	 * when no chain runs and nothing is playing, since a running chain picks up new books itself.
	 */
	public void addVoice(BookBean book, VoiceListener voiceListener) {
		boolean add = false;
		synchronized (datas) {
			if (!datas.contains(book)) {
				datas.add(book);
				add = true;
			}
		}
		if (add) {
			synchronized (listeners) {
				listeners.put(book, voiceListener);
			}
			synchronized (datas) {
				if (!playing && !TaxiApp.voice.isTTSPlaying()
						&& !TaxiApp.voice.isAudioPlaying()) {
					playing = true;
					playNext();
				}
			}
		}
	}

	public void removeVoice(BookBean book) {
		synchronized (datas) {
			datas.remove(book);
		}
		synchronized (listeners) {
			listeners.remove(book);
		}
	}

	/**
	 * Each thread plays one book and then calls playNext again, so the chain ends only on an empty
	 * queue. The order is: wait for current audio, speak the TTS, wait for it to finish, then play
	 * the book's own mp3 if the file exists.
	 */
	private void playNext() {
		new Thread() {

			public void run() {
				BookBean next =null;
				VoiceListener listener = null;
				try {
					synchronized (datas) {
						next = datas.poll();
						// An empty queue ends the chain; the next addVoice starts a new one.
						playing = next != null;
					}
					synchronized (listeners) {
						listener =listeners.remove(next);
					}

					if (next == null) {
						return;
					}

					while (TaxiApp.voice.isAudioPlaying()) {
						SystemClock.sleep(500);
					}
					if (listener != null) {
						listener.onStart(next);
					}
					currentPlaying = next;
					
					TaxiApp.voice.player(BookUtil.createTTS(next));
					while (TaxiApp.voice.isTTSPlaying()) {
						SystemClock.sleep(500);
					}
					String audio = next.getAudioName();
					if (!TextUtils.isEmpty(audio)&& new File(UtilData.getFile(audio)).exists()) {
						TaxiApp.voice.mp3Player(UtilData.getFile(audio));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					currentPlaying =null;
				}
				// onFinish runs after currentPlaying is cleared, even when playback threw.
				if (next != null && listener != null) {
					listener.onFinish(next);
				}
				playNext();
				
			}
		}.start();

	}

	public interface VoiceListener {
		public void onStart(BookBean book);

		public void onFinish(BookBean book);
	}

	/**
	 * Empties the queue. A thread already playing still finishes its current book.
	 */
	public synchronized void stop() {
		synchronized (listeners) {
			listeners.clear();
		}
		synchronized (datas) {
			datas.clear();
		}
		currentPlaying =null;
	}
	private BookBean currentPlaying;
	public BookBean getCurrentPlaying(){
		return currentPlaying;
	}
}
