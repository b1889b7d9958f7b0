/*
 * Combines a MediaPlayer for sound files with an Android TextToSpeech engine for Chinese speech.
 * The constructor starts the engine, and its onInit callback later sets the static inited flag.
 * player() speaks on its own thread and, if inited is still false, waits two seconds once before
 * going on. Starting speech stops any sound file, and starting a sound file resets the player
 * first.
 */
package cn.com.bravono.taxi.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import cn.com.bravono.taxi.common.SessionAdapter;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

public class VoiceTTSPlayer1 implements TextToSpeech.OnInitListener {
	private Context context;

	public TextToSpeech mTtsPlayer = null;
	public static boolean isPlayer = false; // 语音是否正在播放
	/**
	 * Static, so every instance shares it; onInit sets it only after Chinese is confirmed.
	 */
	public static boolean inited = false; // Tts是否初始化

	public MediaPlayer mplayer;

	public VoiceTTSPlayer1(Context context, SessionAdapter session) {
		this.context = context;
		mplayer = new MediaPlayer();
		mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		initTTS();
	}

	public boolean isPlaying() {
		return mplayer.isPlaying();
	}

	public void mp3Player(String path) {
		// 播放mp3文件
		try {
			if (mplayer.isPlaying()) {
				mplayer.stop();
			}
			mplayer.reset();
			mplayer.setDataSource(path);
			mplayer.prepare();
			mplayer.start();
		} catch (Exception e) {
			if (mplayer.isPlaying()) {
				mplayer.stop();
			}
			mplayer.reset();
			e.printStackTrace();
		}
	}

	public void mp3Player(int resid) {
		// 播放mp3文件
		try {
			if (mplayer.isPlaying()) {
				mplayer.stop();
			}
			mplayer.reset();
			AssetFileDescriptor fd = context.getResources()
					.openRawResourceFd(resid);
			if (fd != null) {
				mplayer.setDataSource(fd.getFileDescriptor(),
						fd.getStartOffset(), fd.getLength());
				// Closing here matches the MediaPlayer rule that the caller closes the descriptor
				// once setDataSource returns.
				fd.close();
				mplayer.prepare();
				mplayer.start();
			}
		} catch (Exception e) {
			if (mplayer.isPlaying()) {
				mplayer.stop();
			}
			mplayer.reset();
			e.printStackTrace();
		}
	}

	/**
	 * 播放语音提示
	 */
	public void player(final String text) {
		if (mplayer.isPlaying()) {
			mplayer.stop();
		}
		try {
			mplayer.reset();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Work runs off the caller's thread because it may sleep up to 2.2 seconds: 2000 ms before
		// init plus 200 ms before speaking.
		new Thread() {
			@Override
			public void run() {
				if (!inited) {
					SystemClock.sleep(2000);
				}

				String content = "";
				try {
					// Bytes come from the platform default charset and are decoded as UTF-8; on an
					// encoding error content stays empty.
					content = new String(text.getBytes(), "utf-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				if (mTtsPlayer.isSpeaking()) {
					mTtsPlayer.stop();
				}

				// The pause gives stop() time to take effect; if speech is still running
				// afterwards, nothing is spoken and only an error is logged.
				SystemClock.sleep(200);
				if (!mTtsPlayer.isSpeaking()) {
					HashMap<String, String> params = new HashMap<String, String>();
					// QUEUE_FLUSH drops anything queued, and this id is what the completion
					// listener receives.
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
							"123");
					mTtsPlayer
							.speak(content, TextToSpeech.QUEUE_FLUSH,
									params);
				} else {
					Log.e("TTS Player", "播放器内部错误");
					isPlayer = false;
				}
			}
		}.start();

	}

	public void initTTS() {
		System.out.println("开始初始化TTS player");
		mTtsPlayer = new TextToSpeech(context, this);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			// 检查是否存在指定的语言包 判断TTS是否支持此语言
			int result = mTtsPlayer.isLanguageAvailable(Locale.CHINA);
			// Missing or unsupported Chinese returns here and leaves inited false; language-only
			// and country-level availability both go on.
			if (result < TextToSpeech.LANG_AVAILABLE) {
				return;
			}

			mTtsPlayer.setLanguage(Locale.CHINA);
			mTtsPlayer.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
						@Override
						public void onUtteranceCompleted(String utteranceId) {
							isPlayer = false;
						}

					});
			isPlayer = false;
			inited = true;
		}
	}

}
