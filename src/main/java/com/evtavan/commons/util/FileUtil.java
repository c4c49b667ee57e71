package com.evtavan.commons.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Provides a set of file operations.
 */
public final class FileUtil {

	/**
	 * Copies file.
	 * 
	 * @param src
	 *            file to copy.
	 * @param dest
	 *            destination file.
	 * @throws IOException
	 */
	public static void copyFile(final File src, final File dest)
			throws IOException {
		if (!src.isFile()) {
			throw new IOException(new StringBuilder()
					.append(src.getAbsolutePath()).append(" is not a file")
					.toString());
		}
		// An existing dest file is overwritten, since FileOutputStream truncates it. A missing
		// parent directory makes the open fail.
		if (dest.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(dest.getAbsolutePath()).append(" is not a file")
					.toString());
		}
		final BufferedInputStream in = new BufferedInputStream(
				new FileInputStream(src));
		try {
			final BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(dest));
			// Copies one byte at a time through the buffers. The nested finally blocks close out
			// before in, and in is still closed if opening dest throws.
			try {
				int b;
				while ((b = in.read()) != -1) {
					out.write(b);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies all files from one directory to another. This method is not
	 * recursive - subdirectories are not coppied.
	 * 
	 * @param src
	 *            source directory.
	 * @param dest
	 *            destination directory.
	 * @throws IOException
	 */
	public static void copyFiles(final File src, final File dest)
			throws IOException {
		if (!src.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(src.getAbsolutePath()).append(" is not a directory")
					.toString());
		}
		if (!dest.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(dest.getAbsolutePath()).append(
							" is not a directory").toString());
		}
		// Only regular files are copied. Subdirectories are skipped, and files of the same name in
		// dest are overwritten.
		final File[] srcFiles = src.listFiles();
		for (int i = 0; i < srcFiles.length; i++) {
			if (srcFiles[i].isFile()) {
				copyFile(srcFiles[i], new File(dest, srcFiles[i].getName()));
			}
		}
	}

	/**
	 * Deletes all files (but not subdirectories) from the directory. This
	 * operation is not recursive.
	 * 
	 * @param dir
	 *            directory.
	 * @throws IOException
	 */
	public static void deleteFiles(final File dir) throws IOException {
		if (!dir.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(dir.getAbsolutePath()).append(" is not a directory")
					.toString());
		}
		final File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (!files[i].isFile()) {
				continue;
			}
			// Stops at the first file that can't be deleted. Files already removed stay removed.
			if (!files[i].delete())
			{
				throw new IOException(new StringBuilder().append(
						"can't delete file ")
						.append(files[i].getAbsolutePath()).toString());
			}
		}
	}

	/**
	 * Deletes all files and subdirectories from specified directory. This
	 * operation is recursive.
	 * 
	 * @param dir
	 *            directory.
	 * @throws IOException
	 */
	public static void emptyFolder(final File dir) throws IOException {
		if (!dir.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(dir.getAbsolutePath()).append(" is not a directory")
					.toString());
		}
		final File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			final File file = files[i];
			// Recurse first, because File.delete fails on a non-empty directory.
			if (file.isDirectory()) {
				emptyFolder(file);
			}
			// Stops at the first undeletable entry and leaves the remaining ones in place.
			if (!file.delete())
			{
				throw new IOException(new StringBuilder().append(
						"can't delete file ")
						.append(files[i].getAbsolutePath()).toString());
			}
		}
	}

	/**
	 * Swaps names of two specified folders.
	 * 
	 * @param dir1
	 *            first directory.
	 * @param dir2
	 *            second directory.
	 * @throws IOException
	 */
	public static void swapFolders(final File dir1, final File dir2)
			throws IOException {
		if (!dir1.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(dir1.getAbsolutePath()).append(" is not a directory")
					.toString());
		}
		if (!dir2.isDirectory()) {
			throw new IOException(new StringBuilder()
					.append(dir2.getAbsolutePath()).append(" is not a directory")
					.toString());
		}
		// The temp name is unique only to the millisecond. It goes beside dir1, or beside dir2
		// when dir1 has no parent.
		final String tempName = new StringBuilder().append("tmp").append(
				System.currentTimeMillis()).append(File.separator).toString();
		File tempDir;
		if (null != dir1.getParentFile()) {
			tempDir = new File(dir1.getParentFile(), tempName);
		} else if (null != dir2.getParentFile()) {
			tempDir = new File(dir2.getParentFile(), tempName);
		} else {
			throw new IOException(new StringBuilder().append(
					"can't swap folders ").append(dir1.getAbsolutePath())
					.append(" and ").append(dir2.getAbsolutePath()).toString());
		}
		// Three renames through the temp directory. A failed later rename does not undo the
		// earlier ones; after a failure at the second step, dir1's contents sit under the temp
		// name.
		if (!dir1.renameTo(tempDir)) {
			throw new IOException(new StringBuilder().append(
					"can't rename directory ").append(dir1.getAbsolutePath())
					.append(" to ").append(tempDir.getAbsolutePath()).toString());
		}
		if (!dir2.renameTo(dir1)) {
			throw new IOException(new StringBuilder().append(
					"can't rename directory ").append(dir2.getAbsolutePath())
					.append(" to ").append(dir1.getAbsolutePath()).toString());
		}
		if (!tempDir.renameTo(dir2)) {
			throw new IOException(new StringBuilder().append(
					"can't rename directory ").append(tempDir.getAbsolutePath())
					.append(" to ").append(dir2.getAbsolutePath()).toString());
		}
	}

	private FileUtil() // static class
	{
	}
}
