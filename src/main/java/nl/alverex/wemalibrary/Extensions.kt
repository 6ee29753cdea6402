/*
 * Collects top-level helpers shared across the app: Glide image loading, date-string reformatting,
 * price and text formatting, input validation, coloured snackbars and runtime permission requests.
 * Helpers that need an Android context read the mutable globalContext when they are called instead
 * of taking one as a parameter, so the object it holds at that moment supplies views, system
 * services and the Glide scope. Date helpers expect day-first strings and try each accepted input
 * layout in turn, returning an empty string when none parses. On API 26 and up they use java.time;
 * below that they use SimpleDateFormat with the default locale.
 */
package nl.alverex.wemalibrary

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Patterns
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.transition.TransitionManager

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.snackbar.Snackbar
import com.google.common.hash.Hashing
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener

import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.charset.Charset
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale

/**
 * Codes for the type argument of showSnackbar and showDelayedSnackbar; any other value leaves the
 * snackbar's default background.
 */
val SUCCESS = 0
val INFO = 1
val ERROR = 2

/**
 * Read at call time by the network, Glide, snackbar and permission helpers below, so reassigning
 * it changes the context they all use.
 */
var globalContext = ApplicationActivity()
var fragmentContext = ApplicationFragment()

fun isNetworkAvailable(): Boolean
{
    // Returns false when there is no active network, and also when one exists but is not yet
    // connected.
    val connectivityManager = globalContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetworkInfo = connectivityManager.activeNetworkInfo

    return activeNetworkInfo != null && activeNetworkInfo.isConnected
}

fun ImageView.loadImage(url: String, placeholder: Int = 0)
{
    // A placeholder of 0 means no placeholder, so the request is built without one.
    if (placeholder == 0)
        Glide.with(globalContext).load(url).into(this)
    else
        Glide.with(globalContext).load(url).apply(RequestOptions.placeholderOf(placeholder)).into(this)
}

fun ImageView.loadImage(resourceId: Int)
{
    Glide.with(globalContext).load(resourceId).into(this)
}

fun ImageView.loadImage(bitmap: Bitmap)
{
    Glide.with(globalContext).load(bitmap).into(this)
}

fun ImageView.loadRoundedImage(url: String, placeholder: Int = 0)
{
    // CenterCrop runs before RoundedCorners, so the 1000-pixel corner radius is applied to the
    // already cropped bitmap.
    val requestOptions = RequestOptions().transforms(
        CenterCrop(),
        RoundedCorners(1000))

    if (placeholder == 0)
        Glide.with(globalContext).load(url).apply(requestOptions).into(this)
    else
        Glide.with(globalContext).load(url).apply(RequestOptions.placeholderOf(placeholder)).apply(requestOptions).into(this)
}

fun ImageView.loadRoundedImage(bitmap: Bitmap)
{
    val requestOptions = RequestOptions().transforms(
        CenterCrop(),
        RoundedCorners(1000))

    Glide.with(globalContext).load(bitmap).apply(requestOptions).into(this)
}

fun ImageView.loadRoundedImage(resourceId: Int)
{
    val requestOptions = RequestOptions().transforms(
        CenterCrop(),
        RoundedCorners(1000))

    Glide.with(globalContext).load(resourceId).apply(requestOptions).into(this)
}

/**
 * Takes the first letter of the first and of the last space-separated word, uppercased. Example:
 * "john van dam" splits into three words, giving "J" at index 0 and "D" at index 2, so "JD". A
 * single word adds its letter once, because both conditions share one branch.
 */
fun String.getInitials(): String
{
    var initials = ""
    val words = this.split(" ")

    for ((index, name) in words.withIndex())
    {
        // Consecutive or trailing spaces produce empty words that are skipped. Example: "anna "
        // splits into ["anna", ""], and its empty last word adds nothing, giving "A".
        if (name.isNotEmpty())
        {
            if (index == 0 || index + 1 == words.size)
                initials += name.first().uppercaseChar()
        }
    }

    return initials
}

fun String.fromHtml() : CharSequence
{
    // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the deprecated
    // single-argument overload. Both results are trimmed, since HTML block tags leave surrounding
    // newlines.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        trim(Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY))
    } else {
        trim(Html.fromHtml(this))
    }
}

// Strips leading and trailing whitespace while keeping the spans of the sequence
fun trim(s: CharSequence): CharSequence
{
    // Example: "  hi " has length 5, start advances to 2, end retreats to 4, and subSequence(2, 4)
    // keeps "hi" with any spans it carries.
    var start = 0
    var end = s.length

    while (start < end && Character.isWhitespace(s[start]))
        start++

    while (end > start && Character.isWhitespace(s[end - 1]))
        end--

    return s.subSequence(start, end)
}

fun String.append(string: String): String
{
    return this + string
}

fun showSnackbar(title: String, type: Int)
{
    // The snackbar attaches to the activity's content root, so it needs globalContext to hold an
    // activity with a laid-out content view.
    val snackbar = Snackbar.make(globalContext.findViewById(android.R.id.content), title, Snackbar.LENGTH_SHORT)
    val textView = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
    textView.setTextColor(Color.parseColor("#FFFFFF"))

    when(type)
    {
        SUCCESS -> { snackbar.view.setBackgroundColor(Color.parseColor("#009900")) }
        INFO -> { snackbar.view.setBackgroundColor(Color.parseColor("#ff9900")) }
        ERROR -> { snackbar.view.setBackgroundColor(Color.RED) }
    }


    snackbar.show()
}
fun showDelayedSnackbar(title: String, type: Int)
{
    // The no-argument Handler binds to the calling thread's Looper, so this must be called from a
    // thread that has one. The snackbar is built and shown 200 ms later, using whatever
    // globalContext holds at that point.
    Handler().postDelayed({
        val snackbar = Snackbar.make(globalContext.findViewById(android.R.id.content), title, Snackbar.LENGTH_SHORT)
        val textView = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
        textView.setTextColor(Color.parseColor("#FFFFFF"))
        when(type)
        {
            SUCCESS -> { snackbar.view.setBackgroundColor(Color.parseColor("#009900")) }
            INFO -> { snackbar.view.setBackgroundColor(Color.parseColor("#ff9900")) }
            ERROR -> { snackbar.view.setBackgroundColor(Color.RED) }
        }
        snackbar.show()
    }, 200)

}

fun String.getDayName(): String
{
    return try {
        // Expects "dd-MM-yyyy" and returns the full weekday name in the default locale, or "" if
        // parsing fails.
        val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
        SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.toReadableDate(): String
{
    // Tries three input layouts in order: "dd-MM-yyyy", then "HH:mm dd-MM-yyyy", then "dd-MM-yyyy
    // HH:mm", returning "" if all fail. The last two produce "d MMMM yyyy".
    return try {
        // '0'dd gives the three-digit day that ddd gives SimpleDateFormat; java.time has no ddd.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("'0'dd-d-MMMM").format(DateTimeFormatter.ofPattern("dd-MM-yyyy").parse(this))
        else {
            // SimpleDateFormat.parse(String) need not consume the whole input, so below API 26 a
            // string such as "05-03-2024 14:30" is taken by this first branch. java.time rejects
            // the trailing text and falls through to the later branches instead.
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
            SimpleDateFormat("ddd-d-MMMM", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("d MMMM yyyy").format(DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy").parse(this))
            else {
                val date = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).parse(this)
                SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("d MMMM yyyy").format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").parse(this))
                else {
                    val date = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).parse(this)
                    SimpleDateFormat("d MMMM yyyy", Locale.getDefault()).format(date)
                }
            } catch (e: Exception) {
                ""
            }
        }
    }
}

fun String.toLongReadableDate(): String
{
    return try {
        // The date-only input is turned into a LocalDateTime at start of day because the HH:mm
        // fields cannot be formatted from a date alone. The time therefore always prints as 00:00
        // for this layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy \nHH:mm").format(LocalDate.parse(this, DateTimeFormatter.ofPattern("dd-MM-yyyy")).atStartOfDay())
        else {
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
            SimpleDateFormat("EEEE dd MMMM yyyy \nHH:mm", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        try {
            // With "HH:mm dd-MM-yyyy" input, the parsed time is kept. Example: "14:30 05-03-2024"
            // ends with a newline followed by "14:30".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("EEEE dd MMMM yyyy \nHH:mm").format(DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy").parse(this))
            else {
                val date = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).parse(this)
                SimpleDateFormat("EEEE dd MMMM yyyy \nHH:mm", Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            ""
        }
    }
}

fun String.toReadableDateWithoutYear(): String
{
    return try {
        // Accepts "dd-MM-yyyy" or "HH:mm dd-MM-yyyy" and drops the year and any time. Example:
        // "05-03-2024" becomes "5" followed by the localized full month name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("d MMMM").format(DateTimeFormatter.ofPattern("dd-MM-yyyy").parse(this))
        else {
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
            SimpleDateFormat("d MMMM", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("d MMMM").format(
                DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy").parse(this)
            ) else {
                val date = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).parse(this)
                SimpleDateFormat("d MMMM", Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            ""
        }
    }
}

fun String.toTicketDateFormat(): String
{
    return try {
        // Same two input layouts as toLongReadableDate, formatted as a short weekday, day, short
        // month, year and time. Date-only input gets 00:00 because of atStartOfDay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("eee d MMM yyyy - HH:mm").format(LocalDate.parse(this, DateTimeFormatter.ofPattern("dd-MM-yyyy")).atStartOfDay())
        else {
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
            SimpleDateFormat("eee d MMM yyyy - HH:mm", Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern("eee d MMM yyyy - HH:mm").format(
                DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy").parse(this)
            ) else {
                val date = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).parse(this)
                SimpleDateFormat("eee d MMM yyyy - HH:mm", Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            ""
        }
    }
}

fun String.formatDate(format: String): String
{
    return try {
        // The caller's pattern may include time fields, which is why the date-only input is
        // extended with atStartOfDay, producing 00:00. Any pattern error also lands in the catch
        // blocks and ends as "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern(format).format(LocalDate.parse(this, DateTimeFormatter.ofPattern("dd-MM-yyyy")).atStartOfDay())
        else {
            val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
            SimpleDateFormat(format, Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern(format).format(
                DateTimeFormatter.ofPattern("HH:mm dd-MM-yyyy").parse(this)
            ) else {
                val date = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).parse(this)
                SimpleDateFormat(format, Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            ""
        }
    }
}

fun String.formatCustomDate(format: String): String
{
    return try {
        // Accepts only "dd-MM-yyyy HH:mm" input; anything else returns "".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern(format).format(DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").parse(this))
        else {
            val date = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).parse(this)
            SimpleDateFormat(format, Locale.getDefault()).format(date)
        }
    } catch (e: Exception) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) DateTimeFormatter.ofPattern(format).format(
                DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm").parse(this)
            ) else {
                val date = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.getDefault()).parse(this)
                SimpleDateFormat(format, Locale.getDefault()).format(date)
            }
        } catch (e: Exception) {
            ""
        }
    }
}

fun String.getHours(): String
{
    return try {
        // Input must start with "HH:mm dd-MM-yyyy"; returns just the "HH:mm" part, or "" on
        // failure.
        val date = SimpleDateFormat("HH:mm dd-MM-yyyy", Locale.getDefault()).parse(this)
        SimpleDateFormat("HH:mm", Locale.getDefault()).format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.getMonth(): String
{
    return try {
        // Returns the abbreviated month name in the default locale for a "dd-MM-yyyy" string.
        val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
        SimpleDateFormat("MMM", Locale.getDefault()).format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.getDay(): String
{
    return try {
        // Returns the day re-padded to two digits, so lenient parsing of "5-3-2024" still gives
        // "05".
        val date = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).parse(this)
        SimpleDateFormat("dd", Locale.getDefault()).format(date)
    } catch (e: Exception) {
        e.printStackTrace()
        ""
    }
}

fun String.toDate(): Date {
    return try {
        // Expects "yyyy-MM-dd HH:mm:ss.SSS". On failure it returns the current time rather than
        // null, so callers cannot tell a parse failure from a real date.
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).parse(this)
    } catch (e: Exception) {
        e.printStackTrace()
        Date()
    }
}

fun String.toUrl(): String {
    return if (this.contains("http") || this.contains("https")) { this }
    else {"https://$this"}
}

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // Only the after-change callback forwards text. A null Editable reaches the lambda as
            // the string "null", because Kotlin's toString on a nullable receiver gives that.
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun String.hashPassword(): String
{
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Returns Guava's lowercase hex form of the SHA-512 digest, 128 characters long. The bytes
        // hashed depend on the charset chosen here.
        Hashing.sha512().hashString(this, StandardCharsets.UTF_8).toString()
    } else {
        Hashing.sha512().hashString(this, Charset.defaultCharset()).toString()
    }
}

fun Double.toPrice(): String
{
    return try {
        // Double.toBigDecimal goes through the double's string form, so 3.456 becomes 3.456, then
        // 3.46 with HALF_UP, and finally "€3,46". NaN or infinity throw inside BigDecimal and
        // yield "".
        val priceString = this.toBigDecimal().setScale(2, RoundingMode.HALF_UP).toString()
        "€" + priceString.replace(".", ",")
    } catch (e: Exception) {
        ""
    }
}

fun String.toPrice(): String
{
    return try {
        // Example: "12.5" becomes 12.50 and then "€12,50". Text that BigDecimal cannot parse, such
        // as "12,5", throws and yields "".
        val priceString = BigDecimal(this).setScale(2, RoundingMode.HALF_UP).toString()
        "€" + priceString.replace(".", ",")
    } catch (e: Exception) {
        ""
    }
}

fun Int.toPrice(): String
{
    return try {
        // An integer never has a fraction to round at scale 2, so 7 always becomes "€7,00".
        val priceString = BigDecimal.valueOf(this.toLong()).setScale(2, RoundingMode.UP).toString()
        "€" + priceString.replace(".", ",")
    } catch (e: Exception) {
        ""
    }
}

fun ConstraintLayout.delayAnimation()
{
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        // Call this before changing constraints or child visibility, so the next layout pass
        // animates instead of jumping.
        TransitionManager.beginDelayedTransition(this)
}

fun TextView.isValidEmail(): Boolean
{
    // On failure, the view's error is set so the field shows an inline message, and false is
    // returned. Success leaves any earlier error in place.
    if (this.text.toString().isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(this.text.toString()).matches())
        return true

    this.error = "E-mailadres niet correct"
    return false
}

fun TextView.isValidPhone(): Boolean
{
    // Patterns.PHONE is a loose match that accepts digits with common separators; a blank field
    // fails like a mismatch.
    if (this.text.toString().isNotBlank() && Patterns.PHONE.matcher(this.text.toString()).matches())
        return true

    this.error = "Telefoon nummer niet correct"
    return false
}

fun TextView.isNotEmpty(): Boolean
{
    // Blank text, including whitespace only, counts as empty and sets the error message.
    if (this.text.toString().isNotBlank())
        return true

    this.error = "Zorg dat u dit veld heeft ingevuld"
    return false
}

fun checkPersmissions(permissions: MutableList<String>, completionHandler: (granted: Boolean) -> Unit)
{
    // Uses Dexter's activity-based request, so globalContext must be the activity receiving
    // permission results.
    Dexter.withActivity(globalContext)
        .withPermissions(permissions)
        .withListener(object : MultiplePermissionsListener {
            // The callback receives true only when every listed permission is granted.
            override fun onPermissionsChecked(report: MultiplePermissionsReport) { completionHandler.invoke(report.areAllPermissionsGranted()) }
            // Continuing immediately skips any custom rationale and lets the system dialog appear
            // again.
            override fun onPermissionRationaleShouldBeShown(permissions: MutableList<PermissionRequest>, token: PermissionToken) { token.continuePermissionRequest() }
        }).check()
}
