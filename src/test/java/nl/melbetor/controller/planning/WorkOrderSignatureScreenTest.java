/*
 * Drives the signature screen for an hour registration that reaches it through DataStorage.
 * Pressing the finish button with an empty pad must show a snackbar and store nothing. A stroke is
 * then drawn on the pad, and the next press must end the screen with RESULT_OK. After that the
 * fake server must hold the registration, whose autograph names an uploaded media entry, and the
 * work order closed by the registration's employee. The snackbars and collect helpers read all
 * snackbar texts by walking the window's view tree.
 */
package nl.melbetor.controller.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.gson.JsonObject;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.model.HourRegistration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WorkOrderSignatureScreenTest extends AppTest {

    @Test
    public void signedRegistrationIsSavedWithItsAutographAndClosesTheWorkOrder() {
        logIn();

        HourRegistration registration = new HourRegistration("rg1", "wo1", "pr1");
        registration.setEmployee("e1");
        registration.setDate(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")));
        // The activity is built with a bare intent, so the registration reaches it only through
        // the passed intent data in DataStorage.
        DataStorage.INSTANCE.setPassedIntentData(registration);
        WorkOrderSignatureScreen screen = Robolectric.buildActivity(WorkOrderSignatureScreen.class).setup().get();
        // The screen resolves its work order from the registration's "wo1".
        assertEquals("wo1", screen.getWorkorder().getWork_order_data().get_id());

        screen.findViewById(R.id.note_hours_btn).performClick();
        assertEquals("[U moet eerst uw handtekening invullen voor u kunt afronden]", snackbars(screen).toString());
        // The server starts with two hour registrations, and the refused finish adds none.
        assertEquals(2, server.collection("hour_registrations").size());

        View pad = screen.findViewById(R.id.signature_pad);
        // All three events share the down time t and come 50 ms apart, drawing one stroke from
        // (20,20) through (120,90) to (200,60), so the pad holds a signature.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 200, 60, 0));
        screen.findViewById(R.id.note_hours_btn).performClick();
        // The save runs in the background, and the screen finishes only when it is done.
        waitFor(screen::isFinishing);
        // Advances the main looper 300 ms so that work posted with a delay runs before the result
        // and the snackbars are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(snackbars(screen).contains("Urenregistratie afgerond"));
        // Index 2 is the newly saved registration, after the two the server started with.
        JsonObject saved = server.collection("hour_registrations").get(2).getAsJsonObject();
        String autograph = saved.get("autograph").getAsString();
        assertFalse(autograph.isEmpty());
        JsonObject upload = server.collection("media").get(0).getAsJsonObject();
        // The media entry must carry the same name as the registration's autograph field, under
        // the module "HourRegistration".
        assertEquals(autograph, upload.get("name").getAsString());
        assertEquals("HourRegistration", upload.get("module").getAsString());
        // closed_by must list exactly the registration's employee.
        assertEquals("[\"e1\"]", server.collection("work_orders").get(0).getAsJsonObject().get("closed_by").toString());
    }

    private static List<String> snackbars(Activity activity) {
        // The main looper is idled first so that a snackbar that has been posted but not yet shown
        // is in the tree.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Snackbars are found by the Material snackbar text id, depth-first over every child, so
        // the texts come in view tree order.
        if (view.getId() == com.google.android.material.R.id.snackbar_text) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
