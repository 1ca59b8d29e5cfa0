/*
 * Reacts to a pick in the image-source list dialog: item 0 calls TakePhoto with the given URI,
 * item 1 calls it with a count of 1, and other indices do nothing. The activity builds it from the
 * page's imageResizer flag, which decides whether the options from
 * TakePhotoHelper.buildCropOptions are passed along.
 */
package com.elsafen.nanbai.ui.activity

import android.net.Uri
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.orhanobut.logger.Logger
import com.elsafen.nanbai.thirdparty.TakePhotoHelper
import org.devio.takephoto.app.TakePhoto

internal class ImageSourceSelectionListener(private val imageResizer: Boolean?, private val uri: Uri, private val takePhoto: TakePhoto) : MaterialDialog.ListCallback {

    override fun onSelection(dialog: MaterialDialog?, view: View?, which: Int, text: CharSequence?) {

        if (which == 0) {
            // Only an explicit false leaves the options out; both null and true pass them.
            if (imageResizer != null && !imageResizer) {
                Logger.d("$imageResizer"+"123="+uri)
                takePhoto.a(uri)
            } else {
                takePhoto
                        .a(uri, TakePhotoHelper.buildCropOptions("800", "800", true, true))
            }
        } else if (which == 1) {
            if (imageResizer != null && !imageResizer) {
                takePhoto.a(1)
            } else {
                takePhoto.a(1,
                        TakePhotoHelper.buildCropOptions("800", "800", true, true))
            }
        }
    }
}
