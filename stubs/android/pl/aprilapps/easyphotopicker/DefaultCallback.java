/*
 * Stand-in for DefaultCallback of EasyImage (pl.aprilapps:easyimage), a library that no registry
 * here serves, written from the app's calls. Written in Java so that Kotlin sees the MediaFile[]
 * parameter as Array<(out) MediaFile>, which both override forms in the app match.
 */
package pl.aprilapps.easyphotopicker;

import android.util.Log;

public abstract class DefaultCallback {

    public abstract void onMediaFilesPicked(MediaFile[] imageFiles, MediaSource source);

    public void onImagePickerError(Throwable error, MediaSource source) {
        Log.e("EasyImage", "Picking from " + source + " failed", error);
    }

    public void onCanceled(MediaSource source) {
    }
}
