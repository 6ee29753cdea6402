/*
 * Stand-in for ChooserType of EasyImage (pl.aprilapps:easyimage), a library that no registry here
 * serves, written from the app's calls: the sources a picker offers.
 */
package pl.aprilapps.easyphotopicker;

public enum ChooserType {
    CAMERA_AND_GALLERY
}
