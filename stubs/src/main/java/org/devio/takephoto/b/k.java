// Stand-in for TakePhoto's take-photo options (org.devio.takephoto, short names as called): own gallery and image
// rotation correction.
package org.devio.takephoto.b;

public class k {

    private boolean withOwnGallery;
    private boolean correctImage;

    public boolean isWithOwnGallery() {
        return withOwnGallery;
    }

    public boolean isCorrectImage() {
        return correctImage;
    }

    /** Builder. */
    public static class a_2 {
        private final k options = new k();

        public a_2 a(boolean withOwnGallery) {
            options.withOwnGallery = withOwnGallery;
            return this;
        }

        public a_2 b(boolean correctImage) {
            options.correctImage = correctImage;
            return this;
        }

        public k a() {
            return options;
        }
    }
}
