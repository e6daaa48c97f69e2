/*
 * Deletes the file at the given path and ignores whether the delete worked.
 */
package com.dorratia.merchant.util;

import java.io.File;

public class FileHelper {

	/** 删除文件（剪裁后删掉原来的相机照片） */
	public static void deleteFile(String path) {
		new File(path).delete();
	}
}
