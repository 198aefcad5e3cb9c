/*
 * Stand-in for the old JDK JPEG codec class com.sun.image.codec.jpeg.JPEGCodec (removed from
 * the JDK). Only the factory the client calls; the encoder it returns writes through
 * javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec {

    private JPEGCodec() {
    }

    public static JPEGImageEncoder createJPEGEncoder(OutputStream dest) {
        return new JPEGImageEncoder(dest);
    }
}
