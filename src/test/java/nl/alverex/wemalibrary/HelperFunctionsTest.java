/*
 * Checks four library helpers: formatting of a date-only string, rounding of prices to cents,
 * loading a photo whose EXIF marks it as mirrored, and GsonRequest parsing without writing the
 * reply body to the log. Native graphics mode makes the bitmaps really encode and decode as JPEG.
 */
package nl.alverex.wemalibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The library's date, price, photo and response helpers, on the API 26+ path that Robolectric's SDK 35 takes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelperFunctionsTest {

    @Test
    public void dateOnlyStringsGiveTheDatesThatOlderDevicesGive() {
        // The string carries no time, so each format that shows a time shows midnight, 00:00.
        assertEquals("013-13-December", ExtensionsKt.toReadableDate("13-12-2026"));
        assertEquals("Sunday 13 December 2026 \n00:00", ExtensionsKt.toLongReadableDate("13-12-2026"));
        assertEquals("Sun 13 Dec 2026 - 00:00", ExtensionsKt.toTicketDateFormat("13-12-2026"));
        assertEquals("13 Dec 2026 00:00", ExtensionsKt.formatDate("13-12-2026", "d MMM yyyy HH:mm"));
    }

    @Test
    public void pricesRoundToTheNearestCent() {
        // In doubles 0.1 + 0.2 is 0.30000000000000004, and String.valueOf passes that same text to
        // the String overload. Both overloads must still show 30 cents.
        assertEquals("€0,30", ExtensionsKt.toPrice(0.1 + 0.2));
        assertEquals("€0,30", ExtensionsKt.toPrice(String.valueOf(0.1 + 0.2)));
        // A half cent rounds up: 2.345 shows as 2,35.
        assertEquals("€2,35", ExtensionsKt.toPrice(2.345));
    }

    @Test
    public void aFlippedPhotoKeepsItsSize() throws IOException {
        // The photo is a 60 by 30 JPEG in the app's cache directory.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "flipped.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        // A horizontal flip mirrors the image without turning it. Width and height must therefore
        // stay 60 and 30, where a 90-degree turn would swap them.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_HORIZONTAL));
        exif.saveAttributes();

        Bitmap bitmap = FileHelper.INSTANCE.getBitmap(photo.getPath());
        assertEquals(60, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
    }

    @Test
    public void aResponseBodyStaysOutOfTheLog() {
        // The request is never queued. Only its parsing runs, on a response built in the test, so
        // no server is needed.
        new GsonRequest<Object>(Request.Method.GET, "http://localhost/api", Object.class, null, null, r -> {}, e -> {})
                .parseNetworkResponse(new NetworkResponse("{\"token\": \"geheim\"}".getBytes()));
        // ShadowLog holds the log lines written during the test, and none of them may contain the
        // body's value.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("geheim")));
    }
}
