package com.evtavan.commons.util;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGImageDecoder;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.imageio.ImageIO;

/**
 * Provides a set of image operations.
 * 
 */
public final class ImageUtil {

	/**
	 * Unknown image type.
	 */
	public static final int IMAGE_TYPE_UNKNOWN = 0;
	/**
	 * JPEG image type.
	 */
	public static final int IMAGE_TYPE_JPEG = 1;
	/**
	 * GIF image type.
	 */
	public static final int IMAGE_TYPE_GIF = 2;

	/**
	 * Exception which signals that format of the image isn't supported.
	 * 
	 */
	public static class WrongImageFormatException extends IOException {

		/**
		 * @param msg
		 *            exception message.
		 */
		WrongImageFormatException(final String msg) {
			super(msg);
		}
	}

	/**
	 * Returns extension of the given file name.
	 * 
	 * @param fileName
	 *            file name.
	 * @return file extension.
	 */
	private static String getExtension(final String fileName) {
		// Only the part after the last dot counts, so "a.tar.gz" gives "gz", and a name with no
		// dot gives "".
		final int pos = fileName.lastIndexOf(".");
		if (pos == -1) {
			return "";
		}
		return fileName.substring(pos + 1);
	}

	/**
	 * Defines image type from file name extension.
	 * 
	 * @param theFile
	 *            file.
	 * @return image type: IMAGE_TYPE_UNKNOWN, IMAGE_TYPE_JPEG or
	 *         IMAGE_TYPE_GIF.
	 * @throws IOException
	 *             IOException.
	 */
	public static int getImageType(final File theFile) throws IOException {
		final String fileSpec = theFile.getName();
		final String ext = getExtension(fileSpec);
		// JPEG is recognised by extension alone, without looking at the content.
		if ("jpeg".equalsIgnoreCase(ext) || "jpg".equalsIgnoreCase(ext)) { // jpeg
																			// images
			return IMAGE_TYPE_JPEG;
		}
		if ("gif".equalsIgnoreCase(ext)) { // gif images
			// GIF needs both the extension and the 6-byte header signature. A .gif file with any
			// other header is IMAGE_TYPE_UNKNOWN.
			final byte[] buff = new byte[6];
			final InputStream inStrm = new FileInputStream(theFile);
			try {
				inStrm.read(buff, 0, 6);
			} finally {
				try {
					inStrm.close();
				} catch (final IOException e) {
					// ignore
				}
			}
			final String signature = new String(buff);
			if ("GIF89a".equalsIgnoreCase(signature)
					|| "GIF87a".equalsIgnoreCase(signature)) {
				return IMAGE_TYPE_GIF;
			}
		}
		return IMAGE_TYPE_UNKNOWN;
	}

	/**
	 * Defines image type from file name extension.
	 * 
	 * @param fileSpec
	 *            file specification.
	 * @return image type: IMAGE_TYPE_UNKNOWN, IMAGE_TYPE_JPEG or
	 *         IMAGE_TYPE_GIF.
	 * @throws IOException
	 *             IOException.
	 */
	public static int getImageType(final String fileSpec) throws IOException {
		return getImageType(new File(fileSpec));
	}

	/**
	 * Returns size of the image.
	 * 
	 * @param fileSpec
	 *            file specification.
	 * @return size of image (width x height).
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             if system can't detect image size.
	 */
	public static Dimension getImageSize(final String fileSpec)
			throws IOException, WrongImageFormatException {
		return getImageSize(new File(fileSpec));
	}

	/**
	 * Returns size of the image.
	 * 
	 * @param theFile
	 *            image file.
	 * @return size of image (width x height).
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             if system can't detect image size.
	 */
	public static Dimension getImageSize(final File theFile)
			throws IOException, WrongImageFormatException {

		switch (getImageType(theFile)) {
		case IMAGE_TYPE_GIF:
			return getGIFImageSize(theFile);
		case IMAGE_TYPE_JPEG:
			return getJPEGImageSize(theFile);
		default:
			throw new WrongImageFormatException("unknown image type");
		}
	}

	/**
	 * Returns size of the gif image.
	 * 
	 * @param theFile
	 *            gif file.
	 * @return size of image (width x height).
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             if system can't detect image size.
	 */
	private static Dimension getGIFImageSize(final File theFile)
			throws IOException, WrongImageFormatException {
		final byte[] buff = new byte[10];
		final InputStream inStrm = new FileInputStream(theFile);
		try {
			inStrm.read(buff, 0, 10);
		} finally {
			try {
				inStrm.close();
			} catch (final IOException e) {
				// ignore
			}
		}
		// Bytes 6-9 of a GIF header hold the logical screen width and height, low byte first.
		// Example: bytes 0x40,0x01 give 64 + 1*256 = 320.
		final int width = toInt(buff[6], buff[7]);
		final int height = toInt(buff[8], buff[9]);
		return new Dimension(width, height);
	}

	/**
	 * Returns size of the jpeg image.
	 * 
	 * @param theFile
	 *            jpeg file.
	 * @return size of image (width x height).
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             if system can't detect image size.
	 */
	private static Dimension getJPEGImageSize(final File theFile)
			throws IOException, WrongImageFormatException {
		int segmentSize;
		int height;
		int width;
		final byte[] theByte = new byte[1];
		final byte[] theWord = new byte[2];

		final InputStream inStrm = new FileInputStream(theFile);
		try {
			// Scans byte by byte for the 0xFF marker prefix; the byte after it is the marker code.
			while (inStrm.read(theByte, 0, 1) > 0) {
				if (theByte[0] != (byte) 0xFF) {
					continue;
				}
				inStrm.read(theByte, 0, 1);

				if ((theByte[0] == (byte) 0xC0)
						|| (theByte[0] == (byte) 0xC1)
						|| (theByte[0] == (byte) 0xC2)) { // start of frame marker
					inStrm.read(theWord, 0, 2); // read segment length
					// JPEG lengths are big-endian, hence the swapped arguments to toInt. Example:
					// 0x00,0x11 gives 17. The length counts its own two bytes.
					segmentSize = toInt(theWord[1], theWord[0]);
					inStrm.read(theByte, 0, 1); // read precision byte
					// In the frame header, height comes before width.
					if (theByte[0] == 8 || theByte[0] == 12 || theByte[0] == 16) {
						inStrm.read(theWord, 0, 2); // read height
						height = toInt(theWord[1], theWord[0]);
						inStrm.read(theWord, 0, 2); // read width
						width = toInt(theWord[1], theWord[0]);
						inStrm.skip(segmentSize - 7);
						return new Dimension(width, height);
					} else {
						// Only the length (2 bytes) and the precision (1 byte) have been read, so
						// 3 is subtracted.
						inStrm.skip(segmentSize - 3);
					}
				} else if (theByte[0] != (byte) 0xFF && theByte[0] != 0x00
						&& theByte[0] != (byte) 0xD8) {
					// Reached for every marker except 0xFF fill, 0x00 stuffing and 0xD8 start of
					// image, which carry no length field. Skips the segment minus its 2 length
					// bytes.
					inStrm.read(theWord, 0, 2); // read segment length
					segmentSize = toInt(theWord[1], theWord[0]);
					inStrm.skip(segmentSize - 2);
				}
			}
		} finally {
			try {
				inStrm.close();
			} catch (final IOException e) {
				// ignore
			}
		}
		// Reached when the stream ends without a start-of-frame marker of precision 8, 12 or 16.
		throw new WrongImageFormatException("can't detect image size");
	}

	/**
	 * Converts two bytes into int.
	 * 
	 * @param lsb
	 *            first byte.
	 * @param msb
	 *            second byte.
	 * @return int value.
	 */
	private static int toInt(final byte lsb, final byte msb) {
		// Java bytes are signed, and adding 256 to a negative one gives its unsigned value, so -1
		// becomes 255. Example: lsb 0xFF, msb 0x01 gives 255 + 256 = 511.
		int currentByte;
		int result;
		currentByte = lsb;
		result = (currentByte < 0) ? 256 + currentByte : currentByte;
		currentByte = msb;
		result = result
				+ ((currentByte < 0) ? 256 + currentByte : currentByte) * 256;
		return result;
	}

	/**
	 * Makes snapshot with default settings for the image. Creates file with the
	 * default suffix in the same folder.
	 * 
	 * @param fileSpec
	 *            specification of the image file.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final String fileSpec) throws IOException,
			WrongImageFormatException {
		// Width and height 0 with defaultSize 100 make the longer side 100 pixels. The snapshot
		// sits beside the source, so "cat.jpg" becomes "cat_snapshot.jpg".
		makeSnapshot(new File(fileSpec), new File(getSnapshotName(fileSpec,
				"_snapshot")), 0, 0, Image.SCALE_FAST, 100);
	}

	/**
	 * Makes snapshot with default settings for the image. Creates file with the
	 * default suffix in the specified folder.
	 * 
	 * @param fileSpec
	 *            image file specification.
	 * @param outFolderSpec
	 *            snapshot destination folder.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final String fileSpec,
			final String outFolderSpec) throws IOException,
			WrongImageFormatException {
		final File inFile = new File(fileSpec);
		final File outFolder = new File(new StringBuilder().append(outFolderSpec)
				.append(File.separator).toString());
		// Creates the folder and any missing parents. If that fails, opening the snapshot file
		// throws later.
		outFolder.mkdirs();
		makeSnapshot(inFile, new File(getSnapshotName(new StringBuilder()
				.append(outFolder.getAbsolutePath()).append(File.separator)
				.append(inFile.getName()).toString(), "_snapshot")), 0, 0,
				Image.SCALE_FAST, 100);
	}

	/**
	 * Makes snapshot with default settings for the image. Creates file with the
	 * default suffix in the same folder.
	 * 
	 * @param fileSpec
	 *            specification of the image file.
	 * @param defaultSize
	 *            size of larger side for snapshot.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final String fileSpec,
			final int defaultSize) throws IOException,
			WrongImageFormatException {
		makeSnapshot(new File(fileSpec), new File(getSnapshotName(fileSpec,
				"_snapshot")), 0, 0, Image.SCALE_FAST, defaultSize);
	}

	/**
	 * Makes snapshot with default settings for the image. Creates file with the
	 * default suffix in the specified folder.
	 * 
	 * @param fileSpec
	 *            image file specification.
	 * @param outFolderSpec
	 *            snapshot destination folder.
	 * @param defaultSize
	 *            size of larger side for snapshot.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final String fileSpec,
			final String outFolderSpec, final int defaultSize)
			throws IOException, WrongImageFormatException {
		final File inFile = new File(fileSpec);
		final File outFolder = new File(new StringBuilder().append(outFolderSpec)
				.append(File.separator).toString());
		outFolder.mkdirs();
		makeSnapshot(inFile, new File(getSnapshotName(new StringBuilder()
				.append(outFolder.getAbsolutePath()).append(File.separator)
				.append(inFile.getName()).toString(), "_snapshot")), 0, 0,
				Image.SCALE_FAST, defaultSize);
	}

	/**
	 * Makes snapshot with default settings for the image. Creates file with
	 * specified suffix in the given folder.
	 * 
	 * @param fileSpec
	 *            image file specification.
	 * @param outFolderSpec
	 *            snapshot destination folder.
	 * @param suffix
	 *            snapshot suffix.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final String fileSpec,
			final String outFolderSpec, final String suffix)
			throws IOException, WrongImageFormatException {
		final File inFile = new File(fileSpec);
		final File outFolder = new File(new StringBuilder().append(outFolderSpec)
				.append(File.separator).toString());
		outFolder.mkdirs();
		makeSnapshot(inFile, new File(getSnapshotName(new StringBuilder()
				.append(outFolder.getAbsolutePath()).append(File.separator)
				.append(inFile.getName()).toString(), suffix)), 0, 0,
				Image.SCALE_FAST, 100);
	}

	/**
	 * Makes snapshot with default settings for the image. Creates file with
	 * specified suffix in the given folder.
	 * 
	 * @param fileSpec
	 *            image file specification.
	 * @param outFolderSpec
	 *            snapshot destination folder.
	 * @param suffix
	 *            snapshot suffix.
	 * @param defaultSize
	 *            size of larger side for snapshot.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final String fileSpec,
			final String outFolderSpec, final String suffix,
			final int defaultSize) throws IOException,
			WrongImageFormatException {
		final File inFile = new File(fileSpec);
		final File outFolder = new File(new StringBuilder().append(outFolderSpec)
				.append(File.separator).toString());
		outFolder.mkdirs();
		makeSnapshot(inFile, new File(getSnapshotName(new StringBuilder()
				.append(outFolder.getAbsolutePath()).append(File.separator)
				.append(inFile.getName()).toString(), suffix)), 0, 0,
				Image.SCALE_FAST, defaultSize);
	}

	/**
	 * Makes snapshot for the image.
	 * 
	 * @param inFile
	 *            image file.
	 * @param outFile
	 *            snapshot file.
	 * @param width
	 *            desired width.
	 * @param height
	 *            desired height.
	 * @param quality
	 *            scale quality (see getScaledInstance).
	 * @param defaultSize
	 *            size of larger side for snapshot.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	public static void makeSnapshot(final File inFile, final File outFile,
			final int width, final int height, final int quality,
			final int defaultSize) throws IOException,
			WrongImageFormatException {
		// The snapshot is always written as JPEG, also for GIF input, while its name keeps the
		// source extension.
		final int imageType = getImageType(inFile);
		switch (imageType) {
		case IMAGE_TYPE_JPEG:
			makeJPEGSnapshot(inFile, outFile, width, height, quality,
					defaultSize);
			break;
		case IMAGE_TYPE_GIF:
			makeGIFSnapshot(inFile, outFile, width, height, quality,
					defaultSize);
			break;
		default:
			throw new WrongImageFormatException("Unknown image type");
		}
	}

	/**
	 * Makes snapshot for the gif image.
	 * 
	 * @param inFile
	 *            image file.
	 * @param outFile
	 *            snapshot file.
	 * @param width
	 *            desired width.
	 * @param height
	 *            desired height.
	 * @param quality
	 *            scale quality (see getScaledInstance).
	 * @param defaultSize
	 *            size of larger side for snapshot.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	private static void makeGIFSnapshot(final File inFile, final File outFile,
			final int width, final int height, final int quality,
			final int defaultSize) throws IOException, WrongImageFormatException {
		// ImageIO reads the whole image before it returns, so it is drawn complete and needs no
		// observer.
		final Image inImg = ImageIO.read(inFile);
		final Dimension dim = getImageSize(inFile);
		// The canvas size comes from the GIF header, not from the decoded image.
		final BufferedImage inBufImg = new BufferedImage(
				(int) dim.getWidth(), (int) dim.getHeight(),
				BufferedImage.TYPE_INT_RGB);
		final Graphics2D big = inBufImg.createGraphics();
		big.drawImage(inImg, 0, 0, null);
		final BufferedImage outImg = scaleImage(inBufImg, width, height,
				quality, defaultSize);
		final OutputStream outStrm = new FileOutputStream(outFile);
		try {
			final JPEGImageEncoder encoder = JPEGCodec
					.createJPEGEncoder(outStrm);
			encoder.encode(outImg);
		} finally {
			outStrm.close();
		}
	}

	/**
	 * Makes snapshot for the jpeg image.
	 * 
	 * @param inFile
	 *            image file.
	 * @param outFile
	 *            snapshot file.
	 * @param width
	 *            desired width.
	 * @param height
	 *            desired height.
	 * @param quality
	 *            scale quality (see getScaledInstance).
	 * @param defaultSize
	 *            size of larger side for snapshot.
	 * @throws IOException
	 *             IOException.
	 * @throws WrongImageFormatException
	 *             WrongImageFormatException.
	 */
	private static void makeJPEGSnapshot(final File inFile, final File outFile,
			final int width, final int height, final int quality,
			final int defaultSize) throws IOException, WrongImageFormatException {
		final InputStream inStrm = new FileInputStream(inFile);
		final BufferedImage inImg;
		try {
			final JPEGImageDecoder decoder = JPEGCodec
					.createJPEGDecoder(inStrm);
			inImg = decoder.decodeAsBufferedImage();
		} finally {
			inStrm.close();
		}
		final BufferedImage outImg = scaleImage(inImg, width, height, quality,
				defaultSize);
		final OutputStream outStrm = new FileOutputStream(outFile);
		try {
			final JPEGImageEncoder encoder = JPEGCodec
					.createJPEGEncoder(outStrm);
			encoder.encode(outImg);
		} finally {
			outStrm.close();
		}
	}

	/**
	 * Scales image to desired width and height.
	 * 
	 * @param inImg
	 *            input image.
	 * @param width
	 *            desired width (0 - no parameter).
	 * @param height
	 *            desired height (0 - no parameter).
	 * @param quality
	 *            scale quality (see getScaledInstance).
	 * @param defaultSize
	 *            size of larger side for scaled image.
	 * @return scaled image.
	 */
	private static BufferedImage scaleImage(final BufferedImage inImg,
			int width, int height, final int quality, int defaultSize) {
		// ratio is width / height, so ratio >= 1 means landscape or square.
		final double ratio = (double) inImg.getWidth() / inImg.getHeight();
		// A zero or negative defaultSize falls back to 100.
		if (defaultSize <= 0) {
			defaultSize = 100;
		}
		// With neither size given, the longer side becomes defaultSize. Example: 800x600 with 100
		// gives ratio 1.333, width 100, height round(75.0) = 75; 600x800 gives 75x100.
		if (width <= 0 && height <= 0) {
			if (ratio >= 1) { // landscape
				width = defaultSize;
				height = (int) Math.round(width / ratio);
			} else {
				height = defaultSize;
				width = (int) Math.round(height * ratio);
			}
		} else if (width <= 0) {
			// Only height given, so width follows the ratio: height 300 on 800x600 gives 400.
			width = (int) Math.round(height * ratio);
		} else if (height <= 0) {
			// Only width given: width 200 on 800x600 gives 150.
			height = (int) Math.round(width / ratio);
		}
		// When both sizes are positive they are used as given, and the aspect ratio may change.
		// The output keeps the input's image type.
		final BufferedImage outImg = new BufferedImage(width, height, inImg
				.getType());
		outImg.createGraphics().drawImage(
				inImg.getScaledInstance(width, height, quality),
				new AffineTransform(), null);
		return outImg;
	}

	/**
	 * Constructs snapshot name for the file specified.
	 * 
	 * @param fileName
	 *            image file name.
	 * @return snapshot file name.
	 */
	public static String getSnapshotName(final String fileName) {
		return getSnapshotName(fileName, "_snapshot");
	}

	/**
	 * Constructs snapshot name for the file specified.
	 * 
	 * @param fileName
	 *            image file name.
	 * @param suffix
	 *            snapshot suffix.
	 * @return snapshot file name.
	 */
	public static String getSnapshotName(final String fileName,
			final String suffix) {
		// The suffix goes before the last dot, so "cat.jpg" with "_snapshot" gives
		// "cat_snapshot.jpg". With no dot, the suffix is appended.
		final int pos = fileName.lastIndexOf(".");
		if (pos == -1) {
			return new StringBuilder().append(fileName).append(suffix).toString();
		}
		return new StringBuilder().append(fileName.substring(0, pos))
				.append(suffix).append(fileName.substring(pos)).toString();
	}

	/**
	 * Scans folder (with subfolders) for image files and shows it's sizes.
	 * 
	 * @param theFile
	 *            folder to scan.
	 * @param snapshotFolderSpec
	 *            folder for snapshots.
	 * @param logWriter
	 *            writer for logs.
	 */
	public static void scanFolder(final File theFile,
			final String snapshotFolderSpec, final PrintWriter logWriter) {

		// Recurses into subfolders. Progress goes to System.out; sizes and errors go to logWriter.
		if (theFile.isDirectory()) {
			System.out.println(new StringBuilder().append("Found folder: ").append(
					theFile.getAbsolutePath()).toString());
			final File[] files = theFile.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				scanFolder(files[i], snapshotFolderSpec, logWriter);
			}
		} else {
			try {
				final int imageType = getImageType(theFile);
				if (imageType != IMAGE_TYPE_UNKNOWN) {
					System.out.println(new StringBuilder().append("Found file: ")
							.append(theFile.getName()).toString());
					final Dimension dim = getImageSize(theFile);
					logWriter.println(new StringBuilder().append("Name: ").append(
							theFile.getName()).append("\twidth=").append(
							dim.getWidth()).append("\theight=").append(
							dim.getHeight()).toString());
					// Only JPEG files get a snapshot; GIFs are only measured.
					if (imageType == IMAGE_TYPE_JPEG) {
						makeSnapshot(theFile.getAbsolutePath(),
								snapshotFolderSpec);
					}
				}
			} catch (final Exception e) {
				// A failure on one file is logged, and the scan goes on with the rest.
				logWriter.println(new StringBuilder().append("Name: ").append(
						theFile.getAbsolutePath()).append("\tError occured: ")
						.append(e).toString());
			}
		}
	}

	/**
	 * Private constructor to prevent creation of the instances of the class.
	 */
	private ImageUtil() {
	}
}
