package com.solnorio.tools;

import java.io.File;

/**
 * 删除文件或文件夹（包括其中的所有文件）
 */
public class DeleteFileUtil {

	/**
	 * 删除文件或文件夹，不存在时返回false
	 */
	public static boolean delete(String fileName) {
		File file = new File(fileName);
		if (!file.exists()) {
			return false;
		}
		return deleteFile(file);
	}

	private static boolean deleteFile(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteFile(f);
			}
		}
		return file.delete();
	}
}
