/*
 * Runs the hour registration screen end to end under Robolectric and checks what it stores. open
 * logs in once, opens today's first planned work order in WorkOrderDetail, taps its hours button
 * and builds HourRegistrationScreen from the intent that tap started. The helpers fill rows, pick
 * items in child screens and hand each result back through back. The assertions then read the
 * inherited server's hour_registrations, work_orders and media collections. The fields detail,
 * controller and screen are shared and reassigned by every open, so open must run before any
 * helper that touches screen.
 */
package nl.melbetor.controller.planning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.MainActivity;
import nl.melbetor.controller.history.detail.HistoryOverview;
import nl.melbetor.controller.hourregistration.material.MaterialScreen;
import nl.melbetor.controller.hourregistration.requested_screen.RequestedInfoScreen;
import nl.melbetor.controller.hourregistration.subcontractor.SubcontractorScreen;
import nl.melbetor.controller.planning.request_material.ToolActivity;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.model.Planning;
import nl.melbetor.model.WeekState;
import nl.melbetor.model.WorkOrderMaterial;
import nl.melbetor.model.WorkOrderTool;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class HourRegistrationScreenTest extends AppTest {

    /**
     * Stays null until the first open; after that a non-null value stops open from logging in
     * again. fillAndSave also hands it the screen's result.
     */
    private WorkOrderDetail detail;
    /**
     * Owns the lifecycle of the current screen; back pauses and resumes it around each delivered
     * result.
     */
    private ActivityController<HourRegistrationScreen> controller;
    private HourRegistrationScreen screen;

    @Test
    public void fillAndSave() throws Exception {
        open();
        // Picks item 1 of the code dialog and 7:45, which the save below must store as code c2
        // with value 07:45.
        fillHourRow(0, 1, 7, 45);
        pickMaterial(R.id.material_list, R.id.material_add_btn, 0);
        // The comma decimal "2,5" has to come out of the save as the number 2.5 in amount.
        text(row(R.id.material_list, 0), R.id.amount, "2,5");
        text(row(R.id.material_list, 0), R.id.length, "3");
        // Picker position 1 goes into the retour list and is saved as m2, with length 2 and width
        // "1,5" stored as the specification [2.0,1.5].
        pickMaterial(R.id.material_retour_list, R.id.material_retour_add_btn, 1);
        text(row(R.id.material_retour_list, 0), R.id.length, "2");
        text(row(R.id.material_retour_list, 0), R.id.width_input, "1,5");
        screen.findViewById(R.id.tool_add_btn).performClick();
        // The new tool row's code button opens ToolActivity; its first row is the tool saved as
        // t1.
        row(R.id.tool_list, 0).findViewById(R.id.code_btn).performClick();
        ToolActivity tools = next(ToolActivity.class);
        row(tools, R.id.tool_list, 0).performClick();
        back(tools);
        text(row(R.id.tool_list, 0), R.id.amount, "1");
        // Choosing yes makes the subcontractor field usable. Tapping the field opens
        // SubcontractorScreen, where row 1 is saved as s2 and shown by name.
        screen.findViewById(R.id.subcontractor_yes).performClick();
        screen.findViewById(R.id.subcontractor).performClick();
        SubcontractorScreen subcontractors = next(SubcontractorScreen.class);
        row(subcontractors, R.id.tool_list, 1).performClick();
        // The done item returns the selection as the screen's result, which back then delivers.
        shadowOf(subcontractors).clickMenuItem(R.id.item_select_done);
        back(subcontractors);
        assertEquals("Bouwbedrijf Jansen", ((EditText) screen.findViewById(R.id.subcontractor)).getText().toString());
        text(screen.getWindow().getDecorView(), R.id.work_description, "Lampen vervangen");
        text(screen.getWindow().getDecorView(), R.id.different_material, "Een lamp extra");
        takePhoto("Bon");
        ImageView thumbnail = row(((View) screen.findViewById(R.id.extra_materials)).findViewById(R.id.extra_material_list), 0).findViewById(R.id.bill);
        // The thumbnail can be set after takePhoto returns, so the test polls for it instead of
        // checking once.
        waitFor(() -> thumbnail.getDrawable() != null);

        screen.findViewById(R.id.note_hours_btn).performClick();
        // Saving finishes the screen first; the success snackbar is read afterwards through
        // snackbar, which advances the looper past its delay.
        waitFor(screen::isFinishing);
        waitFor(() -> "Urenregistratie ingevoerd".equals(snackbar(screen)));
        // Found by today's date and wo1, the work order that open shows.
        JsonObject saved = registration(today(), "wo1");
        // hoursText keeps only code and value, so other fields of the stored hours cannot break
        // the comparison.
        assertEquals("[{\"code\":\"c2\",\"value\":\"07:45\"}]", hoursText(saved.get("hours")));
        JsonObject material = saved.getAsJsonObject("material");
        JsonObject processed = material.getAsJsonObject("prepared").getAsJsonArray("processed").get(0).getAsJsonObject();
        // amount prints as a bare number and specification as a JSON array, giving "m1 2.5 [3.0]".
        assertEquals("m1 2.5 [3.0]", processed.get("material").getAsString() + " " + processed.get("amount") + " " + processed.get("specification"));
        JsonObject retour = material.getAsJsonObject("prepared").getAsJsonArray("retour").get(0).getAsJsonObject();
        assertEquals("m2 [2.0,1.5]", retour.get("material").getAsString() + " " + retour.get("specification"));
        assertEquals("t1", saved.getAsJsonArray("tools").get(0).getAsJsonObject().get("tool").getAsString());
        assertEquals("s2", saved.getAsJsonObject("subcontractors").getAsJsonArray("items").get(0).getAsJsonObject().get("subcontractor").getAsString());
        assertEquals("Lampen vervangen", saved.get("description").getAsString());
        assertEquals("Een lamp extra", material.getAsJsonObject("deviations").get("deviations").getAsString());
        JsonObject photo = material.getAsJsonArray("extra").get(0).getAsJsonObject();
        assertEquals("Bon", photo.get("name").getAsString());
        // bill holds a media name, and exactly one stored media item must carry it, so the photo
        // was uploaded once.
        assertEquals(1, count(server.collection("media"), "name", photo.get("bill").getAsString()));
        assertEquals("p1", saved.get("planning_item").getAsString());

        // The detail passes the result on to the list and closes.
        shadowOf(detail).receiveResult(new Intent(detail, HourRegistrationScreen.class), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Given the screen's result, the detail finishes with result code 200.
        assertTrue(detail.isFinishing());
        assertEquals(200, shadowOf(detail).getResultCode());
    }

    @Test
    public void anHourRowWithoutCodeIsNotSent() {
        open();
        // Only a time is set, so row 0 has hours but no code.
        row(R.id.hour_list, 0).findViewById(R.id.time).performClick();
        timePicker().getOnTimeSetListener().onTimeSet(timePicker(), 2, 0, 0);
        screen.findViewById(R.id.note_hours_btn).performClick();
        waitFor(() -> "Vul de code's in bij de gewerkte uren".equals(snackbar(screen)));
        // settle leaves time for any request. The collection keeps the 2 records it started with,
        // so nothing was posted and the screen stays open.
        settle();
        assertFalse(screen.isFinishing());
        assertEquals(2, server.collection("hour_registrations").size());
    }

    @Test
    public void theNextSaveOfThatDayUpdatesTheRegistration() {
        open();
        // Code item 0 is saved as c1, and the reopened screen shows the row's code as 100.
        fillHourRow(0, 0, 4, 0);
        screen.findViewById(R.id.note_hours_btn).performClick();
        waitFor(screen::isFinishing);
        String id = registration(today(), "wo1").get("_id").getAsString();

        // Opening again for the same day loads the stored registration into the screen, so row 0
        // already has its code.
        open();
        assertEquals("100", ((EditText) row(R.id.hour_list, 0).findViewById(R.id.code_btn)).getText().toString());
        text(screen.getWindow().getDecorView(), R.id.work_description, "Tweede keer");
        screen.findViewById(R.id.note_hours_btn).performClick();
        waitFor(screen::isFinishing);
        // 3 records means the first save added one to the two present, and the second changed it
        // in place, keeping the same _id.
        assertEquals(3, server.collection("hour_registrations").size());
        JsonObject saved = registration(today(), "wo1");
        assertEquals(id, saved.get("_id").getAsString());
        assertEquals("Tweede keer", saved.get("description").getAsString());
        assertEquals("[{\"code\":\"c1\",\"value\":\"04:00\"}]", hoursText(saved.get("hours")));
    }

    @Test
    public void closingNeedsTheSignatureAndClosesTheWorkOrder() {
        open();
        fillHourRow(0, 0, 8, 0);
        // With close_yes chosen and no signature, the save must not store anything, so the count
        // stays at 2.
        screen.findViewById(R.id.close_yes).performClick();
        screen.findViewById(R.id.note_hours_btn).performClick();
        settle();
        assertEquals(2, server.collection("hour_registrations").size());

        // Once there is a stroke on the pad, the same save goes through.
        sign();
        screen.findViewById(R.id.note_hours_btn).performClick();
        waitFor(screen::isFinishing);
        String autograph = registration(today(), "wo1").get("autograph").getAsString();
        // autograph names the uploaded signature, which must exist once among the media.
        assertEquals(1, count(server.collection("media"), "name", autograph));
        assertTrue(workOrder("wo1").getAsJsonArray("closed_by").toString().contains("e1"));
        // The app's own lists are updated too: the finished list now starts with wo1.
        assertEquals("wo1", DataStorage.INSTANCE.getWork_order_data().getData().getFinished().get(0).getWork_order_data().get_id());
    }

    @Test
    public void choosingNoAfterSigningSavesWithoutClosing() {
        open();
        fillHourRow(0, 0, 8, 0);
        screen.findViewById(R.id.close_yes).performClick();
        sign();
        // Switching to close_no after signing drops the signature. The stored autograph is empty,
        // and closed_by of wo1 stays an empty array.
        screen.findViewById(R.id.close_no).performClick();
        screen.findViewById(R.id.note_hours_btn).performClick();
        waitFor(screen::isFinishing);
        assertEquals("", registration(today(), "wo1").get("autograph").getAsString());
        assertEquals("[]", workOrder("wo1").getAsJsonArray("closed_by").toString());
    }

    @Test
    public void aConfirmedDateIsReadOnlyUntilAnotherDateIsPicked() {
        open();
        String today = today();
        // 14 × 86,400,000 ms steps back fourteen days. Typing that date loads the hours the server
        // holds for it, here a 06:00 row with code 100.
        String confirmedDay = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() - 14 * 86400000L));
        text(screen.getWindow().getDecorView(), R.id.date, confirmedDay);
        waitFor(() -> "06:00".equals(((EditText) row(R.id.hour_list, 0).findViewById(R.id.time)).getText().toString()));
        assertEquals("100", ((EditText) row(R.id.hour_list, 0).findViewById(R.id.code_btn)).getText().toString());
        // For that date the add buttons are hidden and the save button reads Bon afsluiten.
        assertEquals(View.GONE, screen.findViewById(R.id.hour_add_line_btn).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tool_add_btn).getVisibility());
        assertEquals("Bon afsluiten", ((Button) screen.findViewById(R.id.note_hours_btn)).getText().toString());
        // Priced rows of confirmed hours keep their length and width read-only too.
        screen.getSelectedTools().add(new Gson().fromJson("{'tool':'t2','specification':[3.0],'price':{'specification':true,'type':'m1'}}", WorkOrderTool.class));
        screen.getSelectedMaterialList().add(new Gson().fromJson("{'material':'m2','specification':[2.0,1.0],'price':{'specification':true,'type':'m2a'}}", WorkOrderMaterial.class));
        ((RecyclerView) screen.findViewById(R.id.tool_list)).getAdapter().notifyDataSetChanged();
        ((RecyclerView) screen.findViewById(R.id.material_list)).getAdapter().notifyDataSetChanged();
        assertFalse(row(R.id.tool_list, 0).findViewById(R.id.length).isFocusable());
        assertFalse(row(R.id.material_list, 0).findViewById(R.id.width_input).isFocusable());

        // Going back to today clears the loaded row's time and shows the add buttons again.
        text(screen.getWindow().getDecorView(), R.id.date, today);
        waitFor(() -> ((EditText) row(R.id.hour_list, 0).findViewById(R.id.time)).getText().length() == 0);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.hour_add_line_btn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tool_add_btn).getVisibility());
    }

    @Test
    public void aConfirmedRegistrationIsReadOnlyAndClosesTheWorkOrder() {
        // This test reaches the screen from the history, so it logs in directly instead of calling
        // open.
        login();
        // Takes the first history week whose JSON contains "Inmeten raadzaal".
        WeekState week = DataStorage.INSTANCE.getWork_order_data().getData().getHistory().stream()
                .filter(w -> new Gson().toJson(w).contains("Inmeten raadzaal")).findFirst().get();
        // HistoryOverview is handed its week through DataStorage before it is built.
        DataStorage.INSTANCE.setPassedIntentData(week);
        HistoryOverview history = Robolectric.buildActivity(HistoryOverview.class).setup().get();
        RecyclerView days = history.findViewById(R.id.history_list);
        // The first entry of the first day starts the hour registration screen for that day.
        row(row(days, 0).findViewById(R.id.detailed_item_list), 0).performClick();
        controller = Robolectric.buildActivity(HourRegistrationScreen.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        screen = controller.get();
        settle();
        assertEquals("100", ((EditText) row(R.id.hour_list, 0).findViewById(R.id.code_btn)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.hour_add_line_btn).getVisibility());
        // The subcontractor choice cannot be changed here.
        assertFalse(screen.findViewById(R.id.subcontractor_no).isClickable());
        Button button = screen.findViewById(R.id.note_hours_btn);
        assertEquals("Bon afsluiten", button.getText().toString());

        // The button only closes the order here, so the screen finishes with "Werkorder is
        // afgesloten" and closed_by of wo1 gains e1.
        button.performClick();
        waitFor(screen::isFinishing);
        waitFor(() -> "Werkorder is afgesloten".equals(snackbar(screen)));
        assertTrue(workOrder("wo1").getAsJsonArray("closed_by").toString().contains("e1"));
    }

    @Test
    public void notedItemsOpenWithTheEntriesOfTheWorkOrder() {
        open();
        // The noted items arrive after the screen opens, so the test waits for the subcontractors
        // before tapping field_label.
        waitFor(() -> screen.getNotedMaterial().getNoted_subcontractors() != null);
        screen.findViewById(R.id.field_label).performClick();
        RequestedInfoScreen noted = next(RequestedInfoScreen.class);
        View entry = row(noted, R.id.material_list, 0);
        // The title starts with the name and " - ", and the rest is not checked.
        assertTrue(((TextView) entry.findViewById(R.id.section_title)).getText().toString().startsWith("Jan de Vries - "));
        assertEquals("Bouwbedrijf Jansen", ((TextView) entry.findViewById(R.id.detailed_list)).getText().toString());
    }

    @Test
    public void listsAreJudgedEmptyOnWhatTheyShowNotOnTheCatalogues() {
        open();
        waitFor(() -> screen.getNotedMaterial().getNoted_subcontractors() != null);
        // The retour list has nothing to show, so its screen shows the empty message.
        screen.findViewById(R.id.retoured_materials).performClick();
        assertEquals(View.VISIBLE, next(RequestedInfoScreen.class).findViewById(R.id.material_list_message).getVisibility());

        // As a backend without tools and materials leaves them after login.
        DataStorage.INSTANCE.getTools().clear();
        DataStorage.INSTANCE.getMaterials().clear();
        // With both catalogues cleared, the noted subcontractor entry must still appear.
        screen.findViewById(R.id.field_label).performClick();
        View entry = row(next(RequestedInfoScreen.class), R.id.material_list, 0);
        assertEquals("Bouwbedrijf Jansen", ((TextView) entry.findViewById(R.id.detailed_list)).getText().toString());
        screen.findViewById(R.id.subcontractor_yes).performClick();
        screen.findViewById(R.id.subcontractor).performClick();
        SubcontractorScreen subcontractors = next(SubcontractorScreen.class);
        // SubcontractorScreen still lists its 2 rows and hides the empty message.
        assertEquals(View.GONE, subcontractors.findViewById(R.id.tool_list_message).getVisibility());
        assertEquals(2, ((RecyclerView) subcontractors.findViewById(R.id.tool_list)).getAdapter().getItemCount());
    }

    // ---- driving the app ----

    private void login() {
        logIn();
        // Waits until the login has brought up MainActivity.
        next(MainActivity.class);
    }

    /** Logs in (the first time), opens the detail of today's planned work order and taps note_hours_btn there. */
    private void open() {
        // Only the first call logs in; every later call reuses the session.
        if (detail == null) login();
        Planning planning = DataStorage.INSTANCE.getWork_order_data().getData().getNormal().get(0);
        // The planning goes to WorkOrderDetail as JSON in the work_order extra.
        detail = Robolectric.buildActivity(WorkOrderDetail.class, new Intent().putExtra("work_order", new Gson().toJson(planning))).setup().get();
        detail.findViewById(R.id.note_hours_btn).performClick();
        // Pops the detail's own record of the start for result, which back and takePhoto would
        // otherwise read later. The application queue then gives the intent the screen is built
        // from.
        shadowOf(detail).getNextStartedActivityForResult();
        controller = Robolectric.buildActivity(HourRegistrationScreen.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        screen = controller.get();
        settle();
    }

    private void fillHourRow(int position, int code, int hour, int minute) {
        row(R.id.hour_list, position).findViewById(R.id.code_btn).performClick();
        // code is the position in the code dialog's list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(code);
        row(R.id.hour_list, position).findViewById(R.id.time).performClick();
        // The hour and minute go straight to the picker's listener, as if the user had picked
        // them.
        timePicker().getOnTimeSetListener().onTimeSet(timePicker(), hour, minute, 0);
    }

    private void sign() {
        View pad = screen.findViewById(R.id.signature_pad);
        // The pad has to be laid out (width above 0) before it takes touches.
        waitFor(() -> pad.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // One stroke over 100 ms: down at (10,10), move to (60,40), up at (90,60).
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 90, 60, 0));
    }

    private TimePickerDialog timePicker() {
        waitFor(() -> !screen.getSupportFragmentManager().getFragments().isEmpty());
        // The time picker is taken as the last fragment added; the wait ensures there is at least
        // one.
        return (TimePickerDialog) screen.getSupportFragmentManager().getFragments().get(screen.getSupportFragmentManager().getFragments().size() - 1);
    }

    private void pickMaterial(int list, int addButton, int material) {
        screen.findViewById(addButton).performClick();
        // Always fills row 0, so it assumes the list is empty before the add. material is the
        // position in the MaterialScreen list.
        row(list, 0).findViewById(R.id.code_btn).performClick();
        MaterialScreen picker = next(MaterialScreen.class);
        row(picker, R.id.material_list, material).performClick();
        back(picker);
    }

    private void takePhoto(String name) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.extra_materials).findViewById(R.id.add_line_button).performClick();
        // The camera is started for a result, possibly after the permission check, so the test
        // polls for it.
        waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Drops the matching start from the application queue so later reads of that queue do not
        // see it.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 60×40 blue JPEG at quality 90 is written to the EXTRA_OUTPUT path, standing in for the
        // camera's photo.
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        try (FileOutputStream file = new FileOutputStream(out.getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        // The result data is null because the photo is read from the output Uri.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        // The naming dialog opens after the result; send uses the typed name.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_name)).setText(name);
        dialog.findViewById(R.id.send_btn).performClick();
        waitFor(() -> screen.getImages().size() == 1);
    }

    /** Hands the picker's result back to the screen, which comes to the front again. */
    private void back(Activity picker) {
        // Takes the intent the screen started the picker with and pairs it with the picker's
        // result code and data. Pausing and resuming the controller around the delivery matches
        // how the screen comes back on a device.
        Intent started = shadowOf(screen).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(screen).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        controller.resume();
    }

    private View row(int list, int position) {
        return row(screen.findViewById(list), position);
    }

    private static View row(Activity activity, int list, int position) {
        return row(activity.findViewById(list), position);
    }

    private static View row(View list, int position) {
        RecyclerView recycler = (RecyclerView) list;
        // A holder exists only once the list has laid out and bound that position, so the test
        // polls until it does.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void text(View parent, int id, String text) {
        ((EditText) parent.findViewById(id)).setText(text);
    }

    /** The snackbar text on the screen; snackbars after a save come 200 ms late. */
    private static String snackbar(Activity activity) {
        // Advances the main looper by 250 ms, past the 200 ms delay. The method returns null when
        // no snackbar is shown.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Lets the server's answers arrive. */
    private static void settle() {
        // Polls until one second of wall-clock time has passed.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    // ---- what the server holds ----

    private static String today() {
        // Uses the same dd-MM-yyyy form as the date field and the stored registrations.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    }

    private JsonObject registration(String date, String workOrder) {
        // Returns the first registration whose date and workorder both match. Otherwise it fails
        // with an AssertionError naming the date.
        for (JsonElement e : server.collection("hour_registrations")) {
            JsonObject r = e.getAsJsonObject();
            if (r.get("date").getAsString().equals(date) && r.get("workorder").getAsString().equals(workOrder)) return r;
        }
        throw new AssertionError("no registration on " + date);
    }

    private JsonObject workOrder(String id) {
        // Finds the work order by _id, and fails if there is none.
        for (JsonElement e : server.collection("work_orders")) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        throw new AssertionError("no work order " + id);
    }

    private static int count(JsonArray items, String field, String value) {
        int n = 0;
        // Objects without the field are skipped rather than failing. For example, two media items
        // named "x" give 2.
        for (JsonElement e : items) if (e.getAsJsonObject().has(field) && e.getAsJsonObject().get(field).getAsString().equals(value)) n++;
        return n;
    }

    private static String hoursText(JsonElement hours) {
        StringBuilder out = new StringBuilder("[");
        for (JsonElement e : hours.getAsJsonArray()) {
            JsonObject h = e.getAsJsonObject();
            // A comma goes before every entry except the first, since the builder holds only "["
            // until then. Two entries give
            // [{"code":"c1","value":"04:00"},{"code":"c2","value":"07:45"}].
            out.append(out.length() > 1 ? "," : "").append("{\"code\":\"").append(h.get("code").getAsString()).append("\",\"value\":\"").append(h.get("value").getAsString()).append("\"}");
        }
        return out.append("]").toString();
    }
}
