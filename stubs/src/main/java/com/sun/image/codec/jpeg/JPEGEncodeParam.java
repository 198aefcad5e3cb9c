/*
 * Stand-in for the old JDK JPEG codec's com.sun.image.codec.jpeg.JPEGEncodeParam (removed from
 * the JDK): holds the quality the client sets, which JPEGImageEncoder hands on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {

    private float quality = 0.75f;
    private boolean forceBaseline = true;

    JPEGEncodeParam() {
    }

    /**
     * quality runs from 0.0 (smallest file) to 1.0 (best image). The javax.imageio writer always
     * keeps its quantization tables within the baseline range, so forceBaseline is only kept.
     */
    public void setQuality(float quality, boolean forceBaseline) {
        this.quality = Math.max(0.0f, Math.min(1.0f, quality));
        this.forceBaseline = forceBaseline;
    }

    public float getQuality() {
        return quality;
    }
}
