// Stand-in for the velvalia speech SDK's native library paths (com.velvalia.hcicloudsdk.api.HciLibPath).
package com.velvalia.hcicloudsdk.api;

/**
 * Where the SDK's native libraries are, when not in the app's library folder.
 */
public class HciLibPath {
	/** No explicit paths are set: the libraries are loaded by name. */
	public static String[] getMindLibPath() {
		return null;
	}
}
