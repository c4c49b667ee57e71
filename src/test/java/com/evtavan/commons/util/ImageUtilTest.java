/*
 * Tests ImageUtil's detection of image type and size, and its snapshots, which are JPEG images
 * scaled to 100 pixels wide. Pictures are drawn in known colours, so a snapshot is checked by
 * sampling a pixel in each coloured area. Text files stand in for images that are broken or of
 * unknown type.
 */
package com.evtavan.commons.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageUtilTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** Writes a 320x200 picture, red with a blue top-left quarter. */
	private File picture(File dir, String name, String format) throws IOException {
		// RGB with no alpha, so both JPEG and GIF can store it.
		BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 320, 200);
		g.setColor(Color.BLUE);
		g.fillRect(0, 0, 160, 100);
		File file = new File(dir, name);
		assertTrue(ImageIO.write(image, format, file));
		return file;
	}

	private File text(File dir, String name) throws IOException {
		File file = new File(dir, name);
		FileOutputStream out = new FileOutputStream(file);
		out.write("not an image".getBytes("UTF-8"));
		out.close();
		return file;
	}

	/** Reads a snapshot back: 100x63, blue top left and red bottom right. */
	private void assertSnapshot(File file) throws IOException {
		BufferedImage image = ImageIO.read(file);
		assertEquals(100, image.getWidth());
		assertEquals(63, image.getHeight());
		// (20, 15) lies inside the blue quarter, now about 50 by 31, and (80, 50) lies in the red
		// area.
		Color topLeft = new Color(image.getRGB(20, 15));
		Color bottomRight = new Color(image.getRGB(80, 50));
		assertTrue(topLeft.toString(), topLeft.getBlue() > 200 && topLeft.getRed() < 50);
		assertTrue(bottomRight.toString(), bottomRight.getRed() > 200 && bottomRight.getBlue() < 50);
	}

	@Test
	public void tellsTypeAndSizeOfJpegAndGif() throws IOException {
		File dir = temp.getRoot();
		File jpeg = picture(dir, "a.jpg", "jpeg");
		File gif = picture(dir, "b.gif", "gif");
		assertEquals(ImageUtil.IMAGE_TYPE_JPEG, ImageUtil.getImageType(jpeg));
		assertEquals(ImageUtil.IMAGE_TYPE_GIF, ImageUtil.getImageType(gif.getPath()));
		// The type comes from the content, so a text file named c.gif is unknown.
		assertEquals(ImageUtil.IMAGE_TYPE_UNKNOWN, ImageUtil.getImageType(text(dir, "c.gif")));
		assertEquals(new Dimension(320, 200), ImageUtil.getImageSize(jpeg));
		assertEquals(new Dimension(320, 200), ImageUtil.getImageSize(gif.getPath()));
		try {
			ImageUtil.getImageSize(text(dir, "d.txt"));
			fail("size of a text file");
		} catch (ImageUtil.WrongImageFormatException expected) {
		}
	}

	@Test
	public void makesJpegSnapshotsOfJpegAndGif() throws IOException {
		File dir = temp.getRoot();
		ImageUtil.makeSnapshot(picture(dir, "a.jpg", "jpeg").getPath());
		// The snapshot sits next to the source, named with "_snapshot" before the extension.
		assertSnapshot(new File(dir, "a_snapshot.jpg"));
		ImageUtil.makeSnapshot(picture(dir, "b.gif", "gif").getPath());
		File gifSnapshot = new File(dir, "b_snapshot.gif");
		// The GIF's snapshot keeps the .gif name, but its content is JPEG.
		assertEquals("jpeg", ImageIO.getImageReaders(ImageIO.createImageInputStream(gifSnapshot)).next().getFormatName().toLowerCase());
		assertSnapshot(gifSnapshot);
		// no file that a snapshot opens stays open
		File again = temp.newFolder("again");
		ImageUtil.makeSnapshot(picture(again, "a.jpg", "jpeg").getPath());
		ImageUtil.makeSnapshot(picture(again, "b.gif", "gif").getPath());
		// On Linux, /proc/self/fd lists this process's open files. Each canonical path leads to
		// the file held open, so any still open in "again" would show up.
		for (File open : new File("/proc/self/fd").listFiles()) {
			assertTrue(open.getCanonicalPath(), !open.getCanonicalPath().startsWith(again.getCanonicalPath()));
		}
	}

	@Test
	public void makesSnapshotInFolderWithSuffix() throws IOException {
		File in = picture(temp.getRoot(), "a.jpg", "jpeg");
		// The folder "thumbs/small" does not exist yet, and the snapshot is still written into it.
		String out = new File(temp.getRoot(), "thumbs/small").getPath();
		ImageUtil.makeSnapshot(in.getPath(), out, "_small");
		assertSnapshot(new File(out, "a_small.jpg"));
		assertEquals("x/cat_snapshot.jpg", ImageUtil.getSnapshotName("x/cat.jpg"));
		// A name with no extension just gets the suffix.
		assertEquals("cat-s", ImageUtil.getSnapshotName("cat", "-s"));
	}

	@Test
	public void scanFolderLogsSizesAndSnapsJpegsOnly() throws IOException {
		File root = temp.newFolder("images");
		File sub = new File(root, "sub");
		sub.mkdir();
		picture(root, "a.jpg", "jpeg");
		picture(sub, "b.gif", "gif");
		File broken = text(sub, "broken.jpg");
		text(root, "notes.txt");
		File snapshots = temp.newFolder("snapshots");
		StringWriter log = new StringWriter();
		// The scan goes into subfolders. It logs the size of each image, including GIFs, logs an
		// error with the absolute path for a broken image, skips other files, and writes snapshots
		// only for JPEGs that can be read.
		ImageUtil.scanFolder(root, snapshots.getPath(), new PrintWriter(log, true));
		String logged = log.toString();
		// The width and height are logged as decimal numbers, such as 320.0.
		assertTrue(logged, logged.contains("Name: a.jpg\twidth=320.0\theight=200.0"));
		assertTrue(logged, logged.contains("Name: b.gif\twidth=320.0\theight=200.0"));
		assertTrue(logged, logged.contains("Name: " + broken.getAbsolutePath() + "\tError occured: "));
		assertTrue(logged, !logged.contains("notes"));
		assertArrayEquals(new String[] { "a_snapshot.jpg" }, snapshots.list());
		assertSnapshot(new File(snapshots, "a_snapshot.jpg"));
	}
}
