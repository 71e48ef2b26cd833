package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class FileUtil {

	/** Read by the loops of ProcessUtil; stays false. */
	public static boolean loopGuard = false;

	public static String readFileAsString(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Writes the text to the file, creating its folder; replaces the file's content when
	 * overwrite is true, else appends to it.
	 */
	public static void writeStringToFile(String path, String text, boolean overwrite) throws IOException {
		File file = new File(path);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				overwrite ? StandardOpenOption.TRUNCATE_EXISTING : StandardOpenOption.APPEND, StandardOpenOption.WRITE);
	}

	/**
	 * Copies a file to a file path, or into a folder that exists. An existing target is
	 * replaced only when overwrite is true.
	 */
	public static void copyFile(String src, String dest, boolean overwrite) throws IOException {
		File target = new File(dest);
		if (target.isDirectory()) {
			target = new File(target, new File(src).getName());
		}
		if (target.exists() && !overwrite) {
			return;
		}
		if (target.getParentFile() != null) {
			target.getParentFile().mkdirs();
		}
		Files.copy(new File(src).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void copyDir(String src, String dest, boolean overwrite) throws IOException {
		copyDir(src, dest, overwrite, null);
	}

	/**
	 * Copies the content of a folder into another, leaving out what the exclude filter accepts.
	 */
	public static void copyDir(String src, String dest, boolean overwrite, FileFilter exclude) throws IOException {
		File srcDir = new File(src);
		File[] files = srcDir.listFiles();
		if (files == null) {
			throw new IOException(src + " is not a folder");
		}
		new File(dest).mkdirs();
		for (File file : files) {
			if (exclude != null && exclude.accept(file)) {
				continue;
			}
			String target = dest + File.separator + file.getName();
			if (file.isDirectory()) {
				copyDir(file.getPath(), target, overwrite, exclude);
			} else {
				copyFile(file.getPath(), target, overwrite);
			}
		}
	}

	/** Deletes a folder with all it holds; true when it is gone. */
	public static boolean deleteDir(String path) {
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDir(file.getPath());
				} else {
					file.delete();
				}
			}
		}
		dir.delete();
		return !dir.exists();
	}

	public static boolean deleteDirWithRetries(String path, int retries, long waitMillis) {
		for (int i = 0; i < retries; i++) {
			if (deleteDir(path)) {
				return true;
			}
			try {
				Thread.sleep(waitMillis);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return deleteDir(path);
	}

	/** The files of a folder whose names start with the given prefix. */
	public static List<File> findFiles(File folder, String prefix) {
		List<File> found = new ArrayList<File>();
		File[] files = folder.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.getName().startsWith(prefix)) {
					found.add(file);
				}
			}
		}
		return found;
	}
}
