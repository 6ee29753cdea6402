/*
 * Drives the hour-registration tab of the main screen against the test server. The covered flows
 * are saving and updating a registration, adding material and a photo bill, signing to close an
 * order, a close that fails, confirmed dates shown read-only, and replies that arrive late. The
 * main screen lives in host and main, which hoursTab sets up. Picker screens are started with
 * open, which pauses main, and their result is handed back with back, which resumes it. The
 * request field carries the intent between those two calls, so each open must be followed by its
 * back. Most steps drain the main looper so that clicks and server replies take effect before
 * anything is checked.
 */
package nl.melbetor.controller.hourregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import nl.alverex.wemalibrary.DialogHelper;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.MainActivity;
import nl.melbetor.controller.hourregistration.material.MaterialScreen;
import nl.melbetor.view.FormField;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native graphics mode lets the Bitmap in takePhoto be created and compressed to a real JPEG file.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HourRegistrationFragmentTest extends AppTest {

    /**
     * This is set by hoursTab and paused or resumed by open and back.
     */
    private ActivityController<MainActivity> host;
    private MainActivity main;

    @Test
    public void extraHoursOnAnyOrderAreSavedOnceAndUpdatedThen() throws Exception {
        hoursTab();
        pickOrder("1002");
        // the noted items of the order are loaded
        waitFor(() -> main.findViewById(R.id.required_material).hasOnClickListeners());

        // The code button opens a list dialog, and tapping item 0 picks the first hour code. The
        // saved registration should later hold that code as c1.
        click(R.id.code_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // a picker started through fragmentContext brings its result back to the fragment
        click(R.id.material_add_btn);
        RecyclerView materials = main.findViewById(R.id.material_list);
        // The blank material row added just above opens the material picker from its code button.
        materials.getChildAt(0).findViewById(R.id.code_btn).performClick();
        MaterialScreen picker = open(MaterialScreen.class);
        RecyclerView choices = picker.findViewById(R.id.material_list);
        // The picker's list has no child views until it is measured and laid out, so it is given
        // fixed 1000 by 2000 bounds before row 0 is tapped.
        choices.measure(0, 0);
        choices.layout(0, 0, 1000, 2000);
        choices.getChildAt(0).performClick();
        back(picker);

        takePhoto("Bon");
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.extra_material_list)).getAdapter().getItemCount() == 1);
        // The most recent media record on the server is the photo that was just uploaded.
        JsonObject media = server.collection("media").get(server.collection("media").size() - 1).getAsJsonObject();
        assertEquals("HourRegistration", media.get("module").getAsString());

        click(R.id.note_hours_btn);
        waitFor(() -> shows("Urenregistratie ingevoerd"));
        // Exactly one registration for order wo2 today shows that the first save added one record.
        JsonArray saved = registrationsToday("wo2");
        assertEquals(1, saved.size());
        JsonObject registration = saved.get(0).getAsJsonObject();
        assertEquals("c1", registration.getAsJsonArray("hours").get(0).getAsJsonObject().get("code").getAsString());
        assertEquals("m1", registration.getAsJsonObject("material").getAsJsonObject("prepared").getAsJsonArray("processed")
                .get(0).getAsJsonObject().get("material").getAsString());
        JsonObject bill = registration.getAsJsonObject("material").getAsJsonArray("extra").get(0).getAsJsonObject();
        assertEquals("Bon", bill.get("name").getAsString());
        assertEquals(media.get("name").getAsString(), bill.get("bill").getAsString());

        // back on a fresh hours tab: the same order and date load the saved registration, and a save updates it
        assertEquals("", ((TextView) main.findViewById(R.id.workorder_no)).getText().toString().replace("#", ""));
        pickOrder("1002");
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.extra_material_list)).getAdapter().getItemCount() == 1);
        ((EditText) main.findViewById(R.id.work_description)).setText("Extra groep");
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Urenregistratie ingevoerd") && registrationsToday("wo2").get(0).getAsJsonObject()
                .get("description").getAsString().equals("Extra groep"));
        assertEquals(1, registrationsToday("wo2").size());
        // The same _id on the server means the second save updated the first record and did not
        // add a new one.
        assertEquals(registration.get("_id"), registrationsToday("wo2").get(0).getAsJsonObject().get("_id"));
    }

    @Test
    public void aSignedSaveUploadsTheAutographAndClosesTheOrder() {
        signToClose();
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Urenregistratie ingevoerd"));
        JsonObject registration = registrationsToday("wo1").get(0).getAsJsonObject();
        JsonArray media = server.collection("media");
        // The registration's autograph is the name of the last uploaded media, which is the drawn
        // signature.
        assertEquals(media.get(media.size() - 1).getAsJsonObject().get("name"), registration.get("autograph"));
        // Closing records employee e1 in the first order's closed_by list.
        assertEquals("e1", server.collection("work_orders").get(0).getAsJsonObject().getAsJsonArray("closed_by").get(0).getAsString());
    }

    @Test
    public void aSaveAfterAFailedCloseUpdatesTheAddedRegistration() {
        signToClose();
        // A stored profile that the server doesn't know: it adds the hours but can't close the order.
        SharedPreferences preferences = main.getSharedPreferences(main.getString(R.string.app_pref_id), Context.MODE_PRIVATE);
        // The stored profile JSON is edited so that the employee id e1 becomes e9, which the
        // server doesn't know.
        preferences.edit().putString("logged_user", preferences.getString("logged_user", "").replace("\"e1\"", "\"e9\"")).apply();
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Onbekende medewerker"));
        // Five seconds of looper time go by, so the second check below doesn't just find the
        // message left from the first save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Onbekende medewerker"));
        // Both saves leave a single registration for today, so the retry updated the record the
        // first attempt had added.
        assertEquals(1, registrationsToday("wo1").size());
    }

    @Test
    public void withoutAnOrderNothingIsSavedOrRequested() {
        hoursTab();
        click(R.id.note_hours_btn);
        assertTrue(shows("Kies een werkorder"));
        click(R.id.request_material_btn);
        assertTrue(shows("Kies eerst een werkorder"));
        // The server still holds only the two registrations it started with.
        assertEquals(2, server.collection("hour_registrations").size());
    }

    @Test
    public void aConfirmedRegistrationOnlyClosesTheOrder() {
        hoursTab();
        pickOrder("1001");
        waitFor(() -> main.findViewById(R.id.required_material).hasOnClickListeners());
        ((EditText) main.findViewById(R.id.date)).setText(daysAgo(14));
        waitFor(() -> ((TextView) main.findViewById(R.id.note_hours_btn)).getText().toString().equals("Bon afsluiten"));
        // wait for the form to show the confirmed registration read-only
        waitFor(() -> main.findViewById(R.id.hour_add_line_btn).getVisibility() == View.GONE);
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Werkorder is afgesloten"));
        JsonObject order = server.collection("work_orders").get(0).getAsJsonObject();
        assertEquals("e1", order.getAsJsonArray("closed_by").get(0).getAsString());
        // Closing adds no registration, so the count stays at the two the server started with.
        assertEquals(2, server.collection("hour_registrations").size());
    }

    @Test
    public void aPhotoArrivingAfterTheTabIsLeftClosesTheProgressDialog() throws Exception {
        hoursTab();
        // the server answers the upload only once the tab's view is gone
        synchronized (server) {
            takePhoto("Bon");
            ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.workOrderOverview);
            waitFor(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return main.findViewById(R.id.extra_materials) == null;
            });
        }
        // Once the monitor is released, the late reply must still close the progress dialog.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return !DialogHelper.INSTANCE.getProgressDialog().isShowing();
        });
    }

    @Test
    public void choosingNotToCloseSetsADrawnSignatureAside() {
        signToClose();
        click(R.id.close_no);
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Urenregistratie ingevoerd"));
        // With "no" chosen, the autograph is saved as an empty string and the order's closed_by
        // list stays empty.
        assertEquals("", registrationsToday("wo1").get(0).getAsJsonObject().get("autograph").getAsString());
        assertEquals(0, server.collection("work_orders").get(0).getAsJsonObject().getAsJsonArray("closed_by").size());
    }

    @Test
    public void anOpenDateAfterAConfirmedOneCanBeEditedAgain() {
        hoursTab();
        pickOrder("1001");
        waitFor(() -> main.findViewById(R.id.required_material).hasOnClickListeners());
        click(R.id.code_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(R.id.note_hours_btn);
        waitFor(() -> shows("Urenregistratie ingevoerd"));
        // today's open registration, shown after the confirmed one of two weeks ago
        pickOrder("1001");
        waitFor(() -> main.findViewById(R.id.required_material).hasOnClickListeners());
        EditText date = main.findViewById(R.id.date);
        // The confirmed date first turns the form read-only, which hides the add-line button.
        // Switching back to today's open registration must make it editable again.
        date.setText(daysAgo(14));
        waitFor(() -> main.findViewById(R.id.hour_add_line_btn).getVisibility() == View.GONE);
        date.setText(daysAgo(0));
        waitFor(() -> main.findViewById(R.id.hour_add_line_btn).getVisibility() == View.VISIBLE);
        // Lets the form finish rebinding before checking that the code button and subcontractor
        // field accept input again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(main.findViewById(R.id.code_btn).hasOnClickListeners());
        assertTrue(main.findViewById(R.id.subcontractor).isClickable());
    }

    @Test
    public void aReplyForADateNoLongerInTheFieldIsDropped() throws Exception {
        hoursTab();
        pickOrder("1001");
        waitFor(() -> main.findViewById(R.id.required_material).hasOnClickListeners());
        EditText date = main.findViewById(R.id.date);
        date.setText(daysAgo(14));
        // the answer for that date arrives while the user goes on typing, before the answer for today
        Thread.sleep(1000);
        synchronized (server) {
            date.setText(daysAgo(0));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", ((EditText) main.findViewById(R.id.work_description)).getText().toString());
        }
    }

    /**
     * This logs in and builds the main screen from the intent the login started. It then switches
     * to the hours tab and waits until the project field is clickable, because that listener is
     * set only once the tab is ready.
     */
    private void hoursTab() {
        logIn();
        host = Robolectric.buildActivity(MainActivity.class, started()).setup();
        main = host.get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.hourRegistrationScreen);
        waitFor(() -> main.findViewById(R.id.project) != null && main.findViewById(R.id.project).hasOnClickListeners());
    }

    /** Opens the work order picker from the project field, searches and picks the first hit. */
    private void pickOrder(String search) {
        waitFor(() -> main.findViewById(R.id.project) != null && main.findViewById(R.id.project).hasOnClickListeners());
        click(R.id.project);
        WorkOrderSelectScreen select = open(WorkOrderSelectScreen.class);
        ((FormField) select.findViewById(R.id.search_field)).getActualField().setText(search);
        RecyclerView list = select.findViewById(R.id.tool_list);
        // The search must narrow the list to exactly one order. Otherwise tapping row 0 could pick
        // the wrong order.
        assertEquals(1, list.getAdapter().getItemCount());
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        list.getChildAt(0).performClick();
        back(select);
    }

    /** Picks order 1001, fills in an hour row and chooses to close the order with a signature. */
    private void signToClose() {
        hoursTab();
        pickOrder("1001");
        // The close choice appears only for order 1001, once its form has loaded.
        waitFor(() -> main.findViewById(R.id.close_segment_control).getVisibility() == View.VISIBLE);
        click(R.id.code_btn);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        click(R.id.close_yes);
        sign();
    }

    private void sign() {
        // Idles first so the pad is on screen. Then it sends a single down-move-up stroke from
        // (20,20) through (120,90) to (200,150), spread over 100 ms, which is enough to count as a
        // drawn signature.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View pad = main.findViewById(R.id.signature_pad);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 120, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200, 150, 0));
    }

    /** Takes a photo with the camera from the extra photos and sends it under the name. */
    private void takePhoto(String fileName) throws Exception {
        // Camera and storage permissions are granted up front so the add button goes straight to
        // the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(R.id.add_line_button);
        Intent camera = started();
        Bitmap photo = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // Acts as the camera app: a 60 by 60 blue JPEG is written to the path the app passed in
        // EXTRA_OUTPUT.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera result goes back to the main screen, which then shows the dialog for naming
        // the file.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.file_name)).setText(fileName);
        name.findViewById(R.id.send_btn).performClick();
    }

    private static String daysAgo(int days) {
        // The L makes the multiplication a long. As an int it would overflow beyond 24 days,
        // because 25 times 86400000 is more than Integer.MAX_VALUE. For example, 14 gives
        // 1,209,600,000 ms, which is formatted as a dd-MM-yyyy date.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /**
     * This holds the intent from the latest open, and back uses it to deliver that screen's
     * result.
     */
    private Intent request;

    /** Starts the screen the app asked for, over the paused main screen. */
    private <T extends Activity> T open(Class<T> type) {
        request = started();
        // Fails right away if the app started some screen other than the expected one.
        assertEquals(type.getName(), request.getComponent().getClassName());
        host.pause();
        return Robolectric.buildActivity(type, request).setup().get();
    }

    /** Hands the closed screen's result back to the main screen, which then resumes. */
    private void back(Activity picker) {
        // The picker must already have finished itself. Its result code and intent are then
        // delivered as the answer to the stored request.
        assertTrue(picker.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        host.resume();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Draining the main looper after each click lets its handlers and posted work finish.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        Intent[] started = new Intent[1];
        // A lambda can't assign a local variable, so a one-slot array holds the intent while the
        // app's next started activity is polled until one appears.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    private JsonArray registrationsToday(String workOrder) {
        // This matches the date format the app stores, so only today's registrations for the given
        // order are counted.
        String today = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
        JsonArray found = new JsonArray();
        server.collection("hour_registrations").forEach(r -> {
            if (r.getAsJsonObject().get("workorder").getAsString().equals(workOrder)
                    && r.getAsJsonObject().get("date").getAsString().equals(today)) found.add(r);
        });
        return found;
    }

    /** Whether a view of the main screen shows the text, after letting delayed snackbars appear. */
    private boolean shows(String text) {
        // Lets 250 ms pass, so snackbars posted with a delay are in the view tree.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        return shows(main.getWindow().getDecorView(), text);
    }

    /**
     * Does a depth-first search of the view tree and returns true at the first TextView whose text
     * equals the string exactly.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
