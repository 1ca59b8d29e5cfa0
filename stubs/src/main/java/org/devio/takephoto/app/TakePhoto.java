// Stand-in for the TakePhoto library (org.devio.takephoto, short names as called): camera capture and gallery
// pick with crop and compress options; results go to a TakeResultListener.
package org.devio.takephoto.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import org.devio.takephoto.model.TResult;

public interface TakePhoto {

    /** onCreate: restores a pending call's state. */
    void a(Bundle savedInstanceState);

    /** onSaveInstanceState. */
    void b(Bundle outState);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /** Takes a picture with the camera into outUri. */
    void a(Uri outUri);

    /** Takes a picture with the camera into outUri, then crops it. */
    void a(Uri outUri, org.devio.takephoto.b.a_2 cropOptions);

    /** Picks up to limit images from the gallery. */
    void a(int limit);

    /** Picks up to limit images from the gallery and crops each. */
    void a(int limit, org.devio.takephoto.b.a_2 cropOptions);

    /** Compresses every result with config (none when null). */
    void a(org.devio.takephoto.a.a_2 config, boolean showCompressProgress);

    void a(org.devio.takephoto.b.k options);

    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }
}
