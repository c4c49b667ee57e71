/*
 * STAND-IN for the JPEG decoder of the old JDK codec (see JPEGCodec): only the call ImageUtil makes.
 */
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;

public interface JPEGImageDecoder {

	BufferedImage decodeAsBufferedImage() throws IOException;
}
