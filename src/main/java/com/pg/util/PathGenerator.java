package com.pg.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import com.pg.helper.constant.GeneralHelperConstant;

public class PathGenerator {

	private PathGenerator() {
	}

	/**
	 * "dd-MM-yyyy/" + millis + md5, as the controllers' own getFsPath build it; null gives "null".
	 */
	public static String getFsPath(String md5) {
		Date now = new Date();
		return new SimpleDateFormat("dd-MM-yyyy").format(now) + GeneralHelperConstant.CLOUD_PATH_SEPARATOR + now.getTime() + md5;
	}
}
