// Stand-in for TakePhoto's crop options (org.devio.takephoto, short names as called): aspect and/or output size.
package org.devio.takephoto.b;

import java.io.Serializable;

public class a_2 implements Serializable {

    private int aspectX;
    private int aspectY;
    private int outputX;
    private int outputY;
    private boolean withOwnCrop;

    public int getAspectX() {
        return aspectX;
    }

    public int getAspectY() {
        return aspectY;
    }

    public int getOutputX() {
        return outputX;
    }

    public int getOutputY() {
        return outputY;
    }

    public boolean isWithOwnCrop() {
        return withOwnCrop;
    }

    /** Builder. */
    public static class a_3 {
        private final a_2 options = new a_2();

        public a_3 a(int aspectX) {
            options.aspectX = aspectX;
            return this;
        }

        public a_3 b(int aspectY) {
            options.aspectY = aspectY;
            return this;
        }

        public a_3 c(int outputX) {
            options.outputX = outputX;
            return this;
        }

        public a_3 d(int outputY) {
            options.outputY = outputY;
            return this;
        }

        public a_3 a(boolean withOwnCrop) {
            options.withOwnCrop = withOwnCrop;
            return this;
        }

        public a_2 a() {
            return options;
        }
    }
}
