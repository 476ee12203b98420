/*
 * Deletes depth first.
 */
package com.talterio.toolkit.utils;

import java.io.File;

public final class FileUtils {
	private FileUtils() {
	}

	/**
	 * Deletes a file or a folder with all it holds; null or a missing file counts as deleted.
	 */
	public static boolean delete(File file) {
		if (file == null || !file.exists()) {
			return true;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// Children go first because a non-empty folder cannot be deleted. Their results
				// are ignored, so the return reports only the top file.
				delete(child);
			}
		}
		return file.delete();
	}
}
