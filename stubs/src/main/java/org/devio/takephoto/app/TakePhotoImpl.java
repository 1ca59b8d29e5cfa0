// Stand-in for the TakePhoto library (org.devio.takephoto): capture through ACTION_IMAGE_CAPTURE (the camera app
// writes the file at the output Uri), pick through ACTION_GET_CONTENT (copied into the cache folder), then rotation
// correction, centre crop and JPEG compression on files; results to the TakeResultListener.
package org.devio.takephoto.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.devio.takephoto.model.TImage;
import org.devio.takephoto.model.TResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class TakePhotoImpl implements TakePhoto {

    public static final int RC_CAPTURE = 1001;
    public static final int RC_PICK = 1002;

    private final Activity activity;
    private final TakeResultListener listener;
    private org.devio.takephoto.a.a_2 compressConfig;
    private org.devio.takephoto.b.k options = new org.devio.takephoto.b.k();
    /** The call in progress: where the camera writes, how many to take, how to crop. */
    private Uri outUri;
    private int limit = 1;
    private org.devio.takephoto.b.a_2 cropOptions;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            outUri = savedInstanceState.getParcelable("takephoto.outUri");
            limit = savedInstanceState.getInt("takephoto.limit", 1);
            cropOptions = (org.devio.takephoto.b.a_2) savedInstanceState.getSerializable("takephoto.crop");
        }
    }

    @Override
    public void b(Bundle outState) {
        if (outState != null) {
            outState.putParcelable("takephoto.outUri", outUri);
            outState.putInt("takephoto.limit", limit);
            outState.putSerializable("takephoto.crop", cropOptions);
        }
    }

    @Override
    public void a(Uri outUri) {
        a(outUri, null);
    }

    @Override
    public void a(Uri outUri, org.devio.takephoto.b.a_2 cropOptions) {
        this.outUri = outUri;
        this.limit = 1;
        this.cropOptions = cropOptions;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri);
        activity.startActivityForResult(intent, RC_CAPTURE);
    }

    @Override
    public void a(int limit) {
        a(limit, null);
    }

    /** The system picker serves as the gallery, also when the options ask for an own gallery. */
    @Override
    public void a(int limit, org.devio.takephoto.b.a_2 cropOptions) {
        this.outUri = null;
        this.limit = limit;
        this.cropOptions = cropOptions;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (limit > 1) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        activity.startActivityForResult(intent, RC_PICK);
    }

    /** Compression runs at once when the result comes back, so there is no progress to show. */
    @Override
    public void a(org.devio.takephoto.a.a_2 config, boolean showCompressProgress) {
        this.compressConfig = config;
    }

    @Override
    public void a(org.devio.takephoto.b.k options) {
        this.options = options;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_CAPTURE && requestCode != RC_PICK) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        ArrayList<TImage> images = new ArrayList<>();
        try {
            List<File> files = new ArrayList<>();
            if (requestCode == RC_CAPTURE) {
                files.add(capturedFile());
            } else {
                for (Uri uri : pickedUris(data)) {
                    files.add(copyToCache(uri));
                }
                if (files.isEmpty()) {
                    throw new IOException("no image picked");
                }
            }
            for (File file : files) {
                images.add(new TImage(process(file).getPath()));
            }
        } catch (IOException | RuntimeException e) {
            listener.takeFail(TResult.of(images), e.getMessage());
            return;
        }
        listener.takeSuccess(TResult.of(images));
    }

    /** The file the camera wrote at the output Uri. */
    private File capturedFile() throws IOException {
        if (outUri == null) {
            throw new IOException("no capture in progress");
        }
        File file = "file".equals(outUri.getScheme()) ? new File(outUri.getPath()) : copyToCache(outUri);
        if (!file.isFile() || file.length() == 0) {
            throw new IOException("the camera wrote no picture to " + outUri);
        }
        return file;
    }

    private List<Uri> pickedUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && uris.size() < limit; i++) {
                uris.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    private File copyToCache(Uri uri) throws IOException {
        File file = newFile("pick");
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return file;
    }

    /** Rotation correction, crop and compression as set, each writing a new file. */
    private File process(File file) throws IOException {
        if (options.isCorrectImage()) {
            file = correctRotation(file);
        }
        if (cropOptions != null) {
            file = crop(file, cropOptions);
        }
        if (compressConfig != null) {
            file = compress(file, compressConfig);
        }
        return file;
    }

    private File correctRotation(File file) throws IOException {
        int degrees;
        switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return file;
        }
        Bitmap bitmap = decode(file, 1);
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return write(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true), 100,
                "rotate");
    }

    /** Centre crop to the aspect (or to the output size's aspect), then scale to the output size when set. */
    private File crop(File file, org.devio.takephoto.b.a_2 crop) throws IOException {
        // Crops with no crop screen, always taking the centre area, and never reads isWithOwnCrop.
        // TakePhoto instead starts a crop activity where the user picks the area, using its own or
        // the system crop screen as withOwnCrop says.
        Bitmap bitmap = decode(file, 1);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int ax = crop.getAspectX() > 0 && crop.getAspectY() > 0 ? crop.getAspectX() : crop.getOutputX();
        int ay = crop.getAspectX() > 0 && crop.getAspectY() > 0 ? crop.getAspectY() : crop.getOutputY();
        int cw = w;
        int ch = h;
        if (ax > 0 && ay > 0) {
            if ((long) w * ay > (long) h * ax) {
                cw = (int) Math.max(1, (long) h * ax / ay);
            } else {
                ch = (int) Math.max(1, (long) w * ay / ax);
            }
        }
        Bitmap out = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        if (crop.getOutputX() > 0 && crop.getOutputY() > 0) {
            out = Bitmap.createScaledBitmap(out, crop.getOutputX(), crop.getOutputY(), true);
        }
        return write(out, 100, "crop");
    }

    /** Scale into the largest width and height, then lower the JPEG quality until the file fits maxSize. */
    private File compress(File file, org.devio.takephoto.a.a_2 config) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(file)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int w = bounds.outWidth;
        int h = bounds.outHeight;
        if (w <= 0 || h <= 0) {
            throw new IOException("not an image: " + file);
        }
        if (file.length() <= config.getMaxSize() && w <= config.getMaxWidth() && h <= config.getMaxHeight()) {
            return file;
        }
        double scale = Math.min(1.0, Math.min((double) config.getMaxWidth() / w, (double) config.getMaxHeight() / h));
        int tw = (int) Math.max(1, Math.round(w * scale));
        int th = (int) Math.max(1, Math.round(h * scale));
        int sample = 1;
        while (w / (sample * 2) >= tw && h / (sample * 2) >= th) {
            sample *= 2;
        }
        Bitmap bitmap = decode(file, sample);
        if (bitmap.getWidth() != tw || bitmap.getHeight() != th) {
            bitmap = Bitmap.createScaledBitmap(bitmap, tw, th, true);
        }
        byte[] bytes;
        int quality = 90;
        do {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
            bytes = bos.toByteArray();
            quality -= 10;
        } while (bytes.length > config.getMaxSize() && quality > 0);
        File out = newFile("compress");
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(bytes);
        }
        if (!config.isKeepRaw()) {
            file.delete();
        }
        return out;
    }

    private Bitmap decode(File file, int sample) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("not an image: " + file);
        }
        return bitmap;
    }

    private File write(Bitmap bitmap, int quality, String prefix) throws IOException {
        File file = newFile(prefix);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        return file;
    }

    private File newFile(String prefix) throws IOException {
        File dir = new File(activity.getCacheDir(), "takephoto");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot make " + dir);
        }
        return File.createTempFile(prefix, ".jpg", dir);
    }
}
