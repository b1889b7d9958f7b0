package cn.com.bravono.taxi.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.util.Log;

/**
 * Named periodic tasks, all run on one background thread. Registering a name again replaces its
 * task; stop() ends every task. The duty state given to start and switchState changes nothing
 * here: TaxiState registers and drops the loops of each state itself.
 */
public class LoopService {

	private static final String TAG = "LoopService";
	private static LoopService instance;

	private ScheduledExecutorService executor;
	private Map<String, ScheduledFuture<?>> loops = new HashMap<String, ScheduledFuture<?>>();

	private LoopService() {
	}

	public static synchronized LoopService getInstance(Context context) {
		if (instance == null) {
			instance = new LoopService();
		}
		return instance;
	}

	public synchronized void start(int state) {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
	}

	public synchronized void stop() {
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
		}
		loops.clear();
	}

	public void switchState(int state) {
	}

	public synchronized void registListener(final String key, final LoopCallback<?> callback, long firstDelay) {
		unRegistListener(key);
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
		}
		loops.put(key, executor.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {
				try {
					callback.handle(null);
				} catch (Throwable e) {
					// A throwing task would otherwise never run again.
					Log.e(TAG, "loop " + key, e);
				}
			}
		}, firstDelay, callback.getPeriod(), TimeUnit.MILLISECONDS));
	}

	public synchronized void unRegistListener(String key) {
		ScheduledFuture<?> future = loops.remove(key);
		if (future != null) {
			future.cancel(false);
		}
	}
}
