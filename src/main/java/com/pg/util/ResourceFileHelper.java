package com.pg.util;

import java.io.File;

public class ResourceFileHelper {

	private ResourceFileHelper() {
	}

	/**
	 * Deletes the regular files directly inside folder and leaves its sub-folders; failures are
	 * ignored.
	 */
	public static void deleteAllChildFilesExcludingDirectories(File folder) {
		File[] children = folder == null ? null : folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isFile()) {
				child.delete();
			}
		}
	}
}
