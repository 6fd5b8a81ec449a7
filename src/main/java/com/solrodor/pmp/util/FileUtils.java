/*
 * File helpers over the app's external files directory: error logs are the .txt files at its top
 * level, and banner images are stored by name as PNGs in its banner subfolder. getErrorLog hands
 * out one log at a time and records that log's path in shared preferences so a later step can find
 * the file again.
 */
package com.solrodor.pmp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrodor.pmp.PMPApplication;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 文件工具：错误日志（应用外部文件目录下的.txt文件）及首页banner图片的磁盘缓存
 */
public class FileUtils {
	private static final String IMAGE_DIR = "banner";

	/**
	 * 应用的外部文件目录，SendBackMsg在此写错误日志
	 */
	public static File getAppExternalFilesDir() {
		return PMPApplication.context.getExternalFilesDir(null);
	}

	/**
	 * 取一个待发送的错误日志内容，没有时返回""。
	 * 其路径保存到SharePreference(fileUtil/errorLog)，发送成功后据此删除文件。
	 */
	public static String getErrorLog(Context context) {
		File[] logs = getAppExternalFilesDir().listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile() && file.getName().endsWith(".txt");
			}
		});
		// listFiles returns null for a missing or unreadable directory, and that case is handled
		// like an empty one.
		if (logs == null || logs.length == 0) {
			return "";
		}
		try {
			// listFiles gives no order, so which log comes first is not defined.
			String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
			SharePreferenceUtil.saveToSharePreference(context, "fileUtil", "errorLog", logs[0].getAbsolutePath());
			return log;
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	private static File getImageFile(String name) {
		return new File(new File(getAppExternalFilesDir(), IMAGE_DIR), name);
	}

	/**
	 * 缓存中是否已有该名称的图片
	 */
	public static boolean isExistImage(String name) {
		return getImageFile(name).exists();
	}

	/**
	 * 按名称把图片保存到缓存
	 */
	public static void saveMyBitmap(Bitmap bitmap, String name) throws IOException {
		File image = getImageFile(name);
		// Creates the banner folder on the first save; a folder that already exists is left as it
		// is.
		image.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(image);
		try {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 按名称从缓存读取图片
	 */
	public static Bitmap getBitmapByName(String name) {
		// Returns null when no cached file has that name or the file can't be decoded.
		return BitmapFactory.decodeFile(getImageFile(name).getAbsolutePath());
	}
}
