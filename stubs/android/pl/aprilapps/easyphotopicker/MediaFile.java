/*
 * Stand-in for MediaFile of EasyImage (pl.aprilapps:easyimage), a library that no registry here
 * serves, written from the app's calls: a picked file on this device.
 */
package pl.aprilapps.easyphotopicker;

import java.io.File;

public class MediaFile {

    private final File file;

    public MediaFile(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
