/*
 * Routes voice prompts to one of two players: spoken text goes to the XunFeiTTsPlayer, sound files
 * go to the AudioPlayer, and stop() halts both.
 */
package cn.com.bravono.taxi.voice;

import android.content.Context;

public class VoiceTTSPlayer {
	private Context mContext;

	private AudioPlayer mAudioPlayer;
	private XunFeiTTsPlayer mXunFeiTTsPlayer;

	public VoiceTTSPlayer(Context context) {
		mContext = context;
		mAudioPlayer = new AudioPlayer(context);
		mXunFeiTTsPlayer = new XunFeiTTsPlayer(context);

	}

	/**
	 * 播放语音提示
	 */
	public void player(String text) {
		// Any sound file is cut off first so speech is not heard over it; mp3Player does not stop
		// speech in turn.
		mAudioPlayer.stop();
		mXunFeiTTsPlayer.startSpeaking(text);
	}

	/**
	 * 播放语音提示
	 */
	public void mp3Player(int resid) {
		mAudioPlayer.mp3Player(resid);
	}

	public void mp3Player(String path) {
		mAudioPlayer.mp3Player(path);
	}

	public boolean isAudioPlaying() {
		return mAudioPlayer.isPlaying();
	}
	
	public boolean isTTSPlaying() {
		return mXunFeiTTsPlayer.isPlaying();
	}

	public void stop() {
		mXunFeiTTsPlayer.onStop();
		mAudioPlayer.stop();
	}

}
