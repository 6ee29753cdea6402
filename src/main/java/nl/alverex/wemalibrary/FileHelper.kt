/*
 * Reads raw resources and files into strings or byte arrays, and turns photo files into bitmaps or
 * compressed JPEG bytes. Image paths are decoded with BitmapFactory, then made upright by reading
 * the EXIF orientation tag in getOrientationFromExif and rotating through rotateBitmap; RotateTask
 * does the same rotation on a background thread. I/O errors in the read methods are printed rather
 * than thrown, so callers can get partial, empty or null results.
 */
package nl.alverex.wemalibrary

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.AsyncTask
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.nio.file.Files
import java.util.Date

/**
 * Basic helper to read file and convert them to bytearray
 **/
object FileHelper {
    /**
     * Copies the resource one byte at a time and decodes it with the platform default charset;
     * after an IOException it returns whatever was read so far. An unknown resId throws from
     * openRawResource, outside the try.
     */
    fun readJson(resId: Int): String {
        val inputStream: InputStream = globalContext.resources.openRawResource(resId)

        val outputStream = ByteArrayOutputStream()

            try {
                var i: Int
                i = inputStream.read()
                while (i != -1) {
                    outputStream.write(i)
                    i = inputStream.read()
                }
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        return outputStream.toString()
    }

    /** Function to read a file and return bytearray **/
    fun getByteArrayFromFile(path: String): ByteArray? {
        val file = File(path)
        var buffer: ByteArray? = null

        // On API 26 and later a read failure returns null; on older versions the buffer is sized
        // from file.length() first, so a missing file gives an empty array and a failed read a
        // zero-filled or partly filled one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                buffer = Files.readAllBytes(file.toPath())
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        else {
            buffer = ByteArray(file.length().toInt())
            try {
                val inputStream = FileInputStream(file)
                // readFully reads until the whole buffer is filled, as one read() call need not.
                DataInputStream(inputStream).readFully(buffer)
                inputStream.close()

            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        return buffer
    }

    /**
     * Current time in epoch milliseconds as digits, so two calls in the same millisecond give the
     * same name.
     */
    fun getFileName() : String {
        return Date().time.toString()
    }

    /**
     * The path must decode to an image; otherwise decodeFile returns null and passing it to
     * rotateBitmap throws.
     */
    fun getBitmap(path: String): Bitmap {
        val bitmap = BitmapFactory.decodeFile(path)
        return rotateBitmap(bitmap, getOrientationFromExif(path))
    }

    fun getByteArrayFromBitmap(path: String): ByteArray {
        val options = BitmapFactory.Options()
        // Decodes a subsampled, smaller bitmap before rotation and JPEG compression at quality 65.
        options.inSampleSize = 3
        var bitmap = BitmapFactory.decodeFile(path, options)
        bitmap = rotateBitmap(bitmap, getOrientationFromExif(path))

        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 65, stream)
        return stream.toByteArray()
    }
    /**
     * Quality 50 applies to lossy formats such as JPEG; PNG ignores it.
     */
    fun getByteArrayFromBitmap(bitmap: Bitmap, compressFormat: Bitmap.CompressFormat): ByteArray {
        val stream = ByteArrayOutputStream()
        bitmap.compress(compressFormat, 50, stream)
        return stream.toByteArray()
    }

    /**
     * Takes the text after the last dot of the final path segment: "/a/photo.tar.gz" gives "gz",
     * while "/dir.v2/file" and "name." give an empty string.
     */
    fun getFileExtension(fullName: String): String {
        val name = File(fullName).name
        var extension = ""

        val i = name.lastIndexOf('.')
        if (i != -1) {
            extension = name.substring(i + 1)
        }
        return extension
    }

    private fun rotateBitmap(source: Bitmap, rotation: Int): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(rotation.toFloat())
        // createBitmap fits the rotated rectangle into the result, so a 400x300 source turned 90
        // degrees comes back 300x400; true enables filtering.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    private fun getOrientationFromExif(imagePath: String): Int {

        // Stays 0 when EXIF cannot be read or holds an unlisted value such as a flip, so the
        // bitmap is not turned.
        var rotate = 0
        try {
            val exif = ExifInterface(imagePath)
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
                ExifInterface.ORIENTATION_NORMAL -> rotate = 0
            }

        } catch (e: IOException) {

        }

        return rotate
    }

    class RotateTask(private val original: Bitmap, private val rotation: Int) : AsyncTask<Void, Void, Bitmap>() {
        private var rotateBitmap: WeakReference<Bitmap>? = null

        override fun onPreExecute() {
        }


        /**
         * Runs off the main thread with the same matrix rotation as rotateBitmap and hands the new
         * bitmap to onPostExecute.
         */
        override fun doInBackground(vararg params: Void): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(rotation.toFloat())

            val bitmap = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)
            rotateBitmap = WeakReference<Bitmap>(bitmap)
            return bitmap
        }

        override fun onPostExecute(result: Bitmap) {
        }
    }
}
