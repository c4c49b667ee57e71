/*
 * Tests FileUtil's copy, delete, empty and swap operations on temporary folders. Files are written
 * and read back as UTF-8 to check their content. Each test checks both what changes and what must
 * stay, such as subfolders and the folders themselves.
 */
package com.evtavan.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Writes the content as UTF-8 into a new or overwritten file and returns it.
	 */
	private File file(File dir, String name, String content) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write(content.getBytes("UTF-8"));
		out.close();
		return file;
	}

	private String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	@Test
	public void copiesFileAndFolderFilesOnly() throws IOException {
		File src = temp.newFolder("src");
		File dest = temp.newFolder("dest");
		file(src, "a.txt", "alpha");
		new File(src, "sub").mkdir();
		// The existing target is longer than the new content, so any old bytes left behind would
		// show up after the copy.
		file(dest, "a.txt", "old and longer");
		// copyFiles copies only plain files; the "sub" folder is not created in dest.
		FileUtil.copyFiles(src, dest);
		assertEquals("alpha", read(new File(dest, "a.txt")));
		assertFalse(new File(dest, "sub").exists());
		FileUtil.copyFile(new File(src, "a.txt"), new File(dest, "b.txt"));
		assertEquals("alpha", read(new File(dest, "b.txt")));
	}

	@Test
	public void deletesFilesOrEmptiesWholeFolder() throws IOException {
		File dir = temp.newFolder("dir");
		file(dir, "a.txt", "a");
		File sub = new File(dir, "sub");
		sub.mkdir();
		file(sub, "b.txt", "b");
		// deleteFiles removes the plain files and leaves subfolders, contents included.
		FileUtil.deleteFiles(dir);
		assertArrayEquals(new String[] { "sub" }, dir.list());
		// emptyFolder also removes subfolders with their contents, but keeps the folder itself.
		FileUtil.emptyFolder(dir);
		assertEquals(0, dir.list().length);
		assertTrue(dir.isDirectory());
	}

	@Test
	public void swapsFolders() throws IOException {
		File one = temp.newFolder("one");
		File two = temp.newFolder("two");
		file(one, "1.txt", "1");
		file(two, "2.txt", "2");
		FileUtil.swapFolders(one, two);
		assertArrayEquals(new String[] { "2.txt" }, one.list());
		assertArrayEquals(new String[] { "1.txt" }, two.list());
		// Only the two folders remain in the root, so no folder used during the swap is left
		// behind.
		assertEquals(2, temp.getRoot().list().length);
	}

	@Test
	public void rejectsWrongArguments() throws IOException {
		File dir = temp.newFolder("dir");
		File plain = file(dir, "a.txt", "a");
		try {
			FileUtil.copyFile(dir, plain);
			fail("a folder copied as a file");
		} catch (IOException expected) {
		}
		try {
			FileUtil.emptyFolder(plain);
			fail("a file emptied as a folder");
		} catch (IOException expected) {
		}
		try {
			FileUtil.swapFolders(dir, new File(dir, "missing"));
			fail("swapped with a missing folder");
		} catch (IOException expected) {
		}
		assertEquals("a", read(plain));
	}
}
