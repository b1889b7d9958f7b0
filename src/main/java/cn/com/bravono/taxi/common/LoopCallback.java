package cn.com.bravono.taxi.common;

/**
 * A task that LoopService runs every period; handle gets null.
 */
public abstract class LoopCallback<T> {

	private long period;

	public LoopCallback(long period) {
		this.period = period;
	}

	public long getPeriod() {
		return period;
	}

	public abstract void handle(T param);
}
