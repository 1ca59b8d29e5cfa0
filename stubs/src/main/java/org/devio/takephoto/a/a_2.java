// Stand-in for TakePhoto's compress config (org.devio.takephoto, short names as called): largest width and height,
// largest file size in bytes, and whether the raw file is kept.
package org.devio.takephoto.a;

import org.devio.takephoto.b.c_2;

public class a_2 {

    private int maxWidth = 1200;
    private int maxHeight = 1200;
    private int maxSize = 100 * 1024;
    private boolean keepRaw = true;

    /** A config from Luban options; a bound left at 0 means no bound. */
    public static a_2 a(c_2 options) {
        a_2 config = new a_2();
        config.maxWidth = options.getMaxWidth() > 0 ? options.getMaxWidth() : Integer.MAX_VALUE;
        config.maxHeight = options.getMaxHeight() > 0 ? options.getMaxHeight() : Integer.MAX_VALUE;
        config.maxSize = options.getMaxSize() > 0 ? options.getMaxSize() : Integer.MAX_VALUE;
        return config;
    }

    public void a(boolean keepRaw) {
        this.keepRaw = keepRaw;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public boolean isKeepRaw() {
        return keepRaw;
    }

    /** Builder. */
    public static class a_3 {
        private final a_2 config = new a_2();

        public a_3 a(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        /** The longer side at most maxPixel. */
        public a_3 b(int maxPixel) {
            config.maxWidth = maxPixel;
            config.maxHeight = maxPixel;
            return this;
        }

        public a_3 a(boolean keepRaw) {
            config.keepRaw = keepRaw;
            return this;
        }

        public a_2 a() {
            return config;
        }
    }
}
