package com.pg.helper.constant;

public class GeneralHelperConstant {

	/** Separator of local, FTP and server paths. */
	public static final String CLOUD_PATH_SEPARATOR = "/";

	private GeneralHelperConstant() {
	}
}
