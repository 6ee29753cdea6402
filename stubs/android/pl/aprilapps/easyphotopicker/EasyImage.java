/*
 * Stand-in for EasyImage (pl.aprilapps:easyimage), a library that no registry here serves, written
 * from the app's calls. It takes a photo with the device's camera app: openCameraForImage asks the
 * camera to write into a new file of this app, and handleActivityResult hands that file to the
 * callback.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;

public class EasyImage {

    /** Its own request code; below 0x10000, as a Fragment's request codes must be. */
    private static final int CAMERA_REQUEST_CODE = 0x3458;

    /** The file the camera was last asked to write, until its result comes back. */
    private File cameraFile;

    private EasyImage() {
    }

    public void openCameraForImage(Activity activity) {
        activity.startActivityForResult(cameraIntent(activity), CAMERA_REQUEST_CODE);
    }

    public void openCameraForImage(Fragment fragment) {
        fragment.startActivityForResult(cameraIntent(fragment.requireContext()), CAMERA_REQUEST_CODE);
    }

    private Intent cameraIntent(Context context) {
        // The app's own pictures folder on external storage, which the camera app can write to;
        // the app's files folder when no external storage is mounted.
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (folder == null) {
            folder = context.getFilesDir();
        }
        cameraFile = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        return intent;
    }

    /**
     * Acts only on the result of openCameraForImage; every other request code is left to the
     * caller.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, DefaultCallback callback) {
        if (requestCode != CAMERA_REQUEST_CODE) {
            return;
        }
        File file = cameraFile;
        cameraFile = null;

        if (resultCode != Activity.RESULT_OK) {
            if (file != null) {
                file.delete();
            }
            callback.onCanceled(MediaSource.CAMERA_IMAGE);
        } else if (file == null || file.length() == 0) {
            callback.onImagePickerError(new IOException("The camera wrote no photo"), MediaSource.CAMERA_IMAGE);
        } else {
            callback.onMediaFilesPicked(new MediaFile[]{new MediaFile(file)}, MediaSource.CAMERA_IMAGE);
        }
    }

    public static class Builder {

        public Builder(Context context) {
        }

        // This picker only opens the camera for one photo and keeps it in the app's own folder,
        // so the chooser type, multiple choice and gallery copy have nothing to change.
        public Builder setCopyImagesToPublicGalleryFolder(boolean copyImagesToPublicGalleryFolder) {
            return this;
        }

        public Builder setChooserType(ChooserType chooserType) {
            return this;
        }

        public Builder allowMultiple(boolean allowMultiple) {
            return this;
        }

        public EasyImage build() {
            return new EasyImage();
        }
    }
}
