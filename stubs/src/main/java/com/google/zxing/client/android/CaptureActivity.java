// Stand-in for the zxing Android CaptureActivity (a camera scanner). The camera is a device, so this activity
// decodes an image it is given, with zxing core: the file named by the intent extra "imagePath", or else the
// Bitmap a test set with setTestImage(bitmap) (used by the next scan only). A decoded code finishes with
// RESULT_OK and the extra "scanResult"; no image or nothing decoded finishes with RESULT_CANCELED.
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {

    public static final String EXTRA_IMAGE_PATH = "imagePath";

    private static Bitmap testImage;

    public static void setTestImage(Bitmap bitmap) {
        testImage = bitmap;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap image = null;
        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        if (path != null) {
            image = BitmapFactory.decodeFile(path);
        } else if (testImage != null) {
            image = testImage;
            testImage = null;
        }
        String text = image == null ? null : decode(image);
        if (text == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("scanResult", text));
        }
        finish();
    }

    static String decode(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        try {
            return new MultiFormatReader().decode(bitmap).getText();
        } catch (ReaderException e) {
            return null;
        }
    }
}
