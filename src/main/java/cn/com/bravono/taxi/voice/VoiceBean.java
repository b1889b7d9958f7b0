package cn.com.bravono.taxi.voice;

/**
 * One announcement; TabGroup holds one and reads none of its parts.
 */
public class VoiceBean {
}
