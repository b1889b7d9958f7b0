package cn.com.bravono.taxi.util;

import java.security.SecureRandom;

/**
 * Random codes.
 */
public class RandomUtils {

	private static final SecureRandom random = new SecureRandom();

	/**
	 * @return a string of that many random digits
	 */
	public static String getRandomNumbers(int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
