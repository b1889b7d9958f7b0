package cn.com.bravono.taxi.voice;

/**
 * One announcement: the text to speak and, when there is one, a recorded audio file to play.
 */
public class VoiceBean {
	public String text;
	public String audioPath;
}
