/*
 * Top-level helpers: a shared navigation controller, a background tint setter that picks its call
 * by API level, a builder for a single-image picker and a formatter for date labels.
 */
package nl.melbetor.helper

import android.content.res.ColorStateList
import android.os.Build
import android.view.View
import androidx.core.view.ViewCompat
import androidx.navigation.NavController
import nl.alverex.wemalibrary.getDay
import nl.alverex.wemalibrary.getDayName
import nl.alverex.wemalibrary.getMonth
import nl.alverex.wemalibrary.globalContext
import pl.aprilapps.easyphotopicker.ChooserType
import pl.aprilapps.easyphotopicker.EasyImage

/**
 * Reading this before it is assigned throws UninitializedPropertyAccessException.
 */
lateinit var navController: NavController

fun View.setSupportBackgroundTintList(tint: ColorStateList?) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        backgroundTintList = tint
    } else {
        ViewCompat.setBackgroundTintList(this, tint)
    }
}

fun getSingleImagePicker(): EasyImage {

    // The picker offers camera and gallery, returns one image at a time and does not copy it into
    // the public gallery.
    return EasyImage.Builder(globalContext)
            .setCopyImagesToPublicGalleryFolder(false)
            .setChooserType(ChooserType.CAMERA_AND_GALLERY)
            .allowMultiple(false)
            .build()
}

fun getDateFormat(input: String): String {
    // Joins the day name, day and month of the input string, separated by single spaces.
    return input.getDayName() + " " + input.getDay() + " " + input.getMonth()
}
