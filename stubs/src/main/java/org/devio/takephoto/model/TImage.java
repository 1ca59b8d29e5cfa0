// Stand-in for TakePhoto's image result (org.devio.takephoto): b() is the path of the final image file.
package org.devio.takephoto.model;

public class TImage {

    private final String path;

    public TImage(String path) {
        this.path = path;
    }

    public String b() {
        return path;
    }

    @Override
    public String toString() {
        return path;
    }
}
