/*
 * Reads, writes, copies, moves, deletes, measures and MD5-hashes files and folders. Folder
 * operations recurse: copyFile on a directory calls itself for each entry and ends in the
 * stream-based copyFile, which creates missing parent folders. moveFile is copyFile followed by
 * deleteFile on the source, and deleteFile empties a folder depth-first before deleting it.
 * Success is reported as a boolean, while I/O errors propagate as IOException, except in
 * md5FromFile, which catches them and returns null.
 */
package com.cylelix.quiz.core.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;

public class FileUtils {

	/**
	 * Returns the Base64-encoded MD5 digest of a file, or null on failure.
	 */
	public static String md5FromFile(File file) {
		String md5 = null;
		try {
			InputStream inputStream = new FileInputStream(file);
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] buffer = new byte[4096];
			int read = 0;
			// Feeds the digest in 4096-byte chunks, so large files never have to fit in memory.
			while ((read = inputStream.read(buffer)) > 0) {
				md.update(buffer, 0, read);
			}

			inputStream.close();
			byte[] digest = md.digest();
			// Base64.DEFAULT adds line breaks, so the string ends with a newline; compare digests
			// only with strings encoded using the same flags.
			md5 = Base64.encodeToString(digest, Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return md5;
	}

	public static String stringContent(InputStream inputStream)
			throws IOException {
		BufferedReader br = new BufferedReader(
				new InputStreamReader(inputStream));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = br.readLine()) != null) {
			// Every line gets "\n", so the result always ends with a newline, even when the input
			// did not, and "\r\n" endings come back as "\n". An empty stream gives "".
			sb.append(line).append("\n");
		}
		br.close();
		return sb.toString();
	}

	public static String stringContent(File file) throws IOException {
		return stringContent(new FileInputStream(file));
	}

	public static void writeString(String content, File file)
			throws IOException {
		if (!file.exists()) {
			file.createNewFile(); 
		}
		// FileOutputStream overwrites any earlier content. This writer and the reader in
		// stringContent both use the platform default charset.
		BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(file)));
		bw.write(content);
		bw.close();
	}

	public static boolean copyFile(File fileFrom, File fileTo)
			throws IOException {
		boolean result = false;

		if (fileFrom.isDirectory()) {
			result = true;
			for (String folderItem : fileFrom.list()) {
				// The &= keeps copying after a failed entry, so the result is true only if every
				// entry copied. An empty folder gives true but creates nothing at the destination.
				result &= copyFile(new File(fileFrom.getPath() + File.separator
						+ folderItem), new File(fileTo.getPath()
						+ File.separator + folderItem));
			}
		} else {
			result = copyFile(new FileInputStream(fileFrom), fileTo);
		}

		return result;
	}

	public static boolean copyFile(String pathFrom, String pathTo)
			throws IOException {
		return copyFile(new File(pathFrom), new File(pathTo));
	}

	public static boolean copyFile(InputStream inputStream, String pathTo)
			throws IOException {
		return copyFile(inputStream, new File(pathTo));
	}

	public static boolean copyFile(InputStream inputStream, File fileTo)
			throws IOException {
		boolean result = false;

		if (fileTo.exists()) {
			// An existing target is removed first, recursively if it is a folder.
			deleteFile(fileTo);
		}

		// Takes the parent path by cutting at the last separator, e.g. "/data/quiz/a.png" gives
		// "/data/quiz". A path with no separator makes lastIndexOf return -1, and substring then
		// throws.
		File rootFolder = new File(fileTo.getPath().substring(0,
				fileTo.getPath().lastIndexOf(File.separator)));
		if (rootFolder.exists() || rootFolder.mkdirs()) {
			OutputStream outputStream = new FileOutputStream(fileTo);

			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, read);
			}

			inputStream.close();
			outputStream.close();
			result = true;
		}

		return result;
	}

	public static boolean moveFile(String pathFrom, String pathTo)
			throws IOException {
		return moveFile(new File(pathFrom), new File(pathTo));
	}

	public static boolean moveFile(File fileFrom, File fileTo)
			throws IOException {
		boolean result = false;

		result = copyFile(fileFrom, fileTo);

		if (result) {
			// The source is deleted only after a successful copy. If that deletion fails, both
			// copies remain and false is returned.
			result = deleteFile(fileFrom);
		}

		return result;
	}

	public static boolean deleteFile(File file) {
		boolean result = false;

		if (file.isFile()) {
			result = file.delete();
		} else {
			result = true;
			// Stops at the first entry that cannot be deleted, leaving the folder and the
			// remaining entries in place.
			for (File folderItem : file.listFiles()) {
				result &= deleteFile(folderItem);

				if (!result) {
					break;
				}
			}

			if (result) {
				result = file.delete();
			}
		}

		return result;
	}

	public static long fileSize(File file) {
		long size = 0;

		// Expects a folder and sums the file lengths recursively: a 100-byte file plus a subfolder
		// holding a 50-byte file gives 150.
		for (File folderItem : file.listFiles()) {
			if (folderItem.isFile()) {
				size += folderItem.length();
			} else {
				size += fileSize(folderItem);
			}
		}

		return size;
	}

}
