package com.pg.util;

public class PathConversionHelper {

	private PathConversionHelper() {
	}

	/**
	 * Gives the '/'-separated server form of a client path: Windows-style paths (isAndroid false)
	 * get '\' turned into '/'; Android and Unix paths stay as they are.
	 */
	public static String getServerCompatiblePath(String clientPath, boolean isAndroid) {
		if (clientPath == null || isAndroid) {
			return clientPath;
		}
		return clientPath.replace('\\', '/');
	}
}
