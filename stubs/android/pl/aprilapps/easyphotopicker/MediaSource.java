/*
 * Stand-in for MediaSource of EasyImage (pl.aprilapps:easyimage), a library that no registry here
 * serves, written from the app's calls: where picked files came from.
 */
package pl.aprilapps.easyphotopicker;

public enum MediaSource {
    CAMERA_IMAGE
}
