/*
 * Plays one sound at a time through a single MediaPlayer on the music stream, from a file path or
 * a raw resource. Each play call runs stop() first, so a new sound cuts off the old one, and a
 * failed play also ends in stop().
 */
package cn.com.bravono.taxi.voice;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class AudioPlayer {
	private Context context;
	public MediaPlayer mplayer;

	public AudioPlayer(Context context) {
		this.context = context;
		mplayer = new MediaPlayer();
		mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	}

	public boolean isPlaying() {
		return mplayer.isPlaying();
	}

	public void mp3Player(String path) {
		// 播放mp3文件
		try {
			stop();
			mplayer.setDataSource(path);
			mplayer.prepare();
			mplayer.start();
		} catch (Exception e) {
			stop();
			e.printStackTrace();
		}
	}

	public void mp3Player(int resid) {
		// 播放mp3文件
		try {
			stop();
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
			stop();
			e.printStackTrace();
		}
	}

	public void stop() {
		if (mplayer.isPlaying()) {
			mplayer.stop();
		}
		// reset runs even when nothing was playing, because setDataSource is only accepted in the
		// idle state that reset restores.
		mplayer.reset();
	}

}
