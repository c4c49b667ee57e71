/*
 * STAND-IN for the JPEG encoder of the old JDK codec (see JPEGCodec): only the call ImageUtil makes.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageEncoder {

	void encode(BufferedImage image) throws IOException;
}
