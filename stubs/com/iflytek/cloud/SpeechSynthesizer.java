// Stand-in for iFlytek's speech synthesizer (com.iflytek.cloud.SpeechSynthesizer), speaking through Android's TextToSpeech.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Speaks texts in Chinese with the platform's TextToSpeech, one at a time: a new text replaces
 * the one being spoken. A text given before the engine is ready waits for it.
 */
public class SpeechSynthesizer {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private final TextToSpeech tts;
	private boolean ready;
	private int utterances;
	/** The utterance being spoken or waiting for the engine, and who is told of it. */
	private String currentId;
	private String currentText;
	private SynthesizerListener currentListener;

	private SpeechSynthesizer(Context context, final InitListener initListener) {
		tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(final int status) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						ready = status == TextToSpeech.SUCCESS;
						if (ready) {
							tts.setLanguage(Locale.CHINA);
							tts.setOnUtteranceProgressListener(progress);
						}
						if (initListener != null) {
							initListener.onInit(ready ? ErrorCode.SUCCESS : ErrorCode.ERROR_ENGINE_INIT_FAIL);
						}
						if (currentText != null && ready) {
							speak();
						} else if (currentText != null) {
							finish(currentId, new SpeechError("no speech engine"));
						}
					}
				});
			}
		});
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	/**
	 * Every key is stored and true is always returned, but speak reads only speed, pitch, volume
	 * and stream type. Keys the iFlytek SDK acts on, such as its voice name or engine type, are
	 * kept here and have no effect. The voice is whatever the platform's TextToSpeech engine
	 * offers for Locale.CHINA.
	 */
	public boolean setParameter(String key, String value) {
		if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		return true;
	}

	/** Starts speaking text; returns {@link ErrorCode#SUCCESS} or an error code. */
	public int startSpeaking(String text, SynthesizerListener listener) {
		stopSpeaking();
		currentId = "utterance" + (++utterances);
		currentText = text;
		currentListener = listener;
		return ready ? speak() : ErrorCode.SUCCESS;
	}

	public void stopSpeaking() {
		if (currentId != null && ready) {
			tts.stop();
		}
		currentId = null;
		currentText = null;
		currentListener = null;
	}

	private int speak() {
		float speed = number(SpeechConstant.SPEED, 50);
		float pitch = number(SpeechConstant.PITCH, 50);
		tts.setSpeechRate(speed > 0 ? speed / 50 : 0.1f);
		tts.setPitch(pitch > 0 ? pitch / 50 : 0.1f);
		Bundle bundle = new Bundle();
		bundle.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, number(SpeechConstant.VOLUME, 100) / 100);
		if (params.containsKey(SpeechConstant.STREAM_TYPE)) {
			bundle.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, (int) number(SpeechConstant.STREAM_TYPE, 0));
		}
		String id = currentId;
		String text = currentText;
		currentText = null;
		if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, bundle, id) != TextToSpeech.SUCCESS) {
			finish(id, new SpeechError("speaking failed"));
			return ErrorCode.ERROR_ENGINE_CALL_FAIL;
		}
		return ErrorCode.SUCCESS;
	}

	private float number(String key, float otherwise) {
		try {
			return Float.parseFloat(params.get(key));
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** Ends utterance id, if it is still the current one, and tells its listener. */
	private void finish(String id, SpeechError error) {
		if (id.equals(currentId)) {
			SynthesizerListener listener = currentListener;
			currentId = null;
			currentText = null;
			currentListener = null;
			if (listener != null) {
				listener.onCompleted(error);
			}
		}
	}

	private final UtteranceProgressListener progress = new UtteranceProgressListener() {
		@Override
		public void onStart(final String id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (id.equals(currentId) && currentListener != null) {
						currentListener.onSpeakBegin();
					}
				}
			});
		}

		@Override
		public void onDone(final String id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish(id, null);
				}
			});
		}

		@Override
		public void onError(final String id) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish(id, new SpeechError("speaking failed"));
				}
			});
		}
	};
}
