// Stand-in for TakePhoto's Luban compress options (org.devio.takephoto, short names as called): largest width,
// height and file size.
package org.devio.takephoto.b;

public class c_2 {

    private int maxWidth;
    private int maxHeight;
    private int maxSize;

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** Builder. */
    public static class a_2 {
        private final c_2 options = new c_2();

        public a_2 b(int maxHeight) {
            options.maxHeight = maxHeight;
            return this;
        }

        public a_2 c(int maxWidth) {
            options.maxWidth = maxWidth;
            return this;
        }

        public a_2 a(int maxSize) {
            options.maxSize = maxSize;
            return this;
        }

        public c_2 a() {
            return options;
        }
    }
}
