package cn.com.bravono.taxi.util;

import java.util.Random;

/**
 * Random codes.
 */
public class RandomUtils {

	private static final Random random = new Random();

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
