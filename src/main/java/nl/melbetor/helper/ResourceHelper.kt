/*
 * Resolves resources against globalContext, so callers need no Context. On newer API levels it
 * uses the framework method and on older ones the ContextCompat or ResourcesCompat equivalent.
 */
package nl.melbetor.helper

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.TypedValue
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import nl.alverex.wemalibrary.globalContext

object ResourceHelper {

    fun getString(resource: Int) : String {
        return globalContext.getString(resource)
    }

    fun getColor(resource: Int) : Int {
        // Context.getColor exists only from API 23 (M), so older devices go through ContextCompat.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            globalContext.getColor(resource)
        } else {
            ContextCompat.getColor(globalContext, resource)
        }
    }

    fun getFont(resource: Int) : Typeface? {
        return ResourcesCompat.getFont(globalContext, resource)
    }

    fun getDrawable(resource: Int) : Drawable? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            globalContext.getDrawable(resource)
        } else {
            ContextCompat.getDrawable(globalContext, resource)
        }
    }

    fun getColorStateList(resource: Int) : ColorStateList? {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            globalContext.getColorStateList(resource)
        } else {
            ContextCompat.getColorStateList(globalContext, resource)
        }
    }

    /**
     * Multiplies by the screen density and truncates the result: 16 dp at density 2.0 gives 32,
     * and 1.5 dp at density 1.5 gives 2.25, which becomes 2.
     */
    fun dp2px(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, globalContext.resources.displayMetrics).toInt()
    }
}
