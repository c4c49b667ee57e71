/*
 * STAND-IN for the JPEG codec that JDKs before 7 held and no JDK or registry serves now. It
 * holds only the calls that ImageUtil makes and hands the work on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.imageio.ImageIO;

public final class JPEGCodec {

	/**
	 * @param in
	 *            stream holding a JPEG image; it is left open.
	 * @return decoder that reads the image from the stream.
	 */
	public static JPEGImageDecoder createJPEGDecoder(final InputStream in) {
		return new JPEGImageDecoder() {
			public BufferedImage decodeAsBufferedImage() throws IOException {
				final BufferedImage image = ImageIO.read(in);
				if (image == null) {
					throw new IOException("no JPEG image in the stream");
				}
				return image;
			}
		};
	}

	/**
	 * @param out
	 *            stream that gets the JPEG image; it is left open.
	 * @return encoder that writes images to the stream.
	 */
	public static JPEGImageEncoder createJPEGEncoder(final OutputStream out) {
		return new JPEGImageEncoder() {
			public void encode(BufferedImage image) throws IOException {
				if (!ImageIO.write(image, "jpeg", out)) {
					throw new IOException("no JPEG writer for image type " + image.getType());
				}
			}
		};
	}

	private JPEGCodec() {
	}
}
