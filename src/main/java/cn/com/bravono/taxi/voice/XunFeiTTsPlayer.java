package cn.com.bravono.taxi.voice;

import android.content.Context;
import android.media.AudioManager;

import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

/**
 * Speaks announcements through the iFlytek synthesizer on the music stream; a new text cuts off
 * the one being spoken.
 */
public class XunFeiTTsPlayer {

	private final SpeechSynthesizer mTts;
	/** True from startSpeaking until the text has been spoken, failed or was stopped. */
	private volatile boolean mPlaying;

	public XunFeiTTsPlayer(Context context) {
		mTts = SpeechSynthesizer.createSynthesizer(context, null);
		mTts.setParameter(SpeechConstant.STREAM_TYPE, String.valueOf(AudioManager.STREAM_MUSIC));
	}

	public void startSpeaking(String text) {
		mPlaying = true;
		mTts.startSpeaking(text, new SynthesizerListener() {
			@Override
			public void onSpeakBegin() {
			}

			@Override
			public void onCompleted(SpeechError error) {
				mPlaying = false;
			}
		});
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void onStop() {
		mPlaying = false;
		mTts.stopSpeaking();
	}
}
