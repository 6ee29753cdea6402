/*
 * Drives the material request screen, opened from the first work order's detail, with Robolectric.
 * The first test fills in a date, a material row, a tool row and a second tool added through the
 * used items picker, then a deviation note and a camera photo. After submitting, it checks the
 * stored stock request and its media link, and after a refresh it checks the text the detail
 * shows. The second test ticks and unticks a used item. The third rebinds a recycled row on both
 * priced lists and checks that typed values reach only the right item. The helpers share one
 * pattern: open a picker screen, let frame() lay out its list, click a row, and hand the result
 * back with back().
 */
package nl.melbetor.controller.planning.request_material;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import java.io.FileOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import nl.melbetor.R;
import nl.melbetor.controller.hourregistration.material.MaterialScreen;
import nl.melbetor.controller.hourregistration.tool.ToolSelectorActivity;
import nl.melbetor.controller.planning.PlanningTest;
import nl.melbetor.controller.planning.WorkOrderDetail;
import nl.melbetor.model.WorkOrderMaterial;
import nl.melbetor.model.WorkOrderTool;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class RequestMaterialTest extends PlanningTest {

    /** Lets the screen lay out its lists anew, as the next frame would. */
    private static void frame() {
        // The 100 ms of looper time lets posted layout passes run; without it, getChildAt can
        // return no rows or stale ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The list's row that shows the text, clicked. */
    private static void pick(Activity screen, int list, String text) {
        frame();
        RecyclerView rows = screen.findViewById(list);
        // Only attached children are searched, so the text must be in a row that has been laid
        // out; otherwise the AssertionError below names it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.item_name)).getText().toString().equals(text)) {
                rows.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    private static void type(View row, int field, String text) {
        ((TextView) row.findViewById(field)).setText(text);
    }

    /**
     * The path is: log in, click the first work order row, then click the detail's request
     * material button. The controller is returned so that back() can later deliver picker results
     * to it.
     */
    private ActivityController<RequestMaterialScreen> openRequest() {
        login();
        row(0).performClick();
        started(WorkOrderDetail.class).get().findViewById(R.id.request_material_btn).performClick();
        return started(RequestMaterialScreen.class);
    }

    /** Opens the used items picker, checks the tools it shows ticked, ticks or unticks one and brings the choice back. */
    private static void useItems(ActivityController<RequestMaterialScreen> request, List<String> ticked, String tool) {
        request.get().findViewById(R.id.used_items).performClick();
        ToolSelectorActivity used = started(ToolSelectorActivity.class).get();
        frame();
        RecyclerView rows = used.findViewById(R.id.tool_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            // A row counts as ticked when its checkbox is visible, and ticked names are compared
            // in list order.
            if (rows.getChildAt(i).findViewById(R.id.checkbox).getVisibility() == View.VISIBLE) {
                shown.add(((TextView) rows.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
            }
        }
        assertEquals(ticked, shown);
        pick(used, R.id.tool_list, tool);
        // The done menu item confirms the choice, and back() returns it to the request screen,
        // which then adds or removes tool rows.
        shadowOf(used).clickMenuItem(R.id.item_select_done);
        back(request, used);
        frame();
    }

    private static String name(RecyclerView list, int row) {
        // The code button's text is used as the row's name; "" means nothing has been picked yet.
        return ((TextView) list.getChildAt(row).findViewById(R.id.code_btn)).getText().toString();
    }

    private static List<String> texts(RecyclerView list) {
        // Reads only the first entry of a detail section: its title and its detailed text.
        View row = list.getChildAt(0);
        return asList(((TextView) row.findViewById(R.id.section_title)).getText().toString(),
                ((TextView) row.findViewById(R.id.detailed_list)).getText().toString());
    }

    @Test
    public void aStockroomRequestIsStoredAndShownAmongTheRequestedItems() throws Exception {
        ActivityController<RequestMaterialScreen> request = openRequest();
        RequestMaterialScreen screen = request.get();

        screen.findViewById(R.id.date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));

        RecyclerView materials = screen.findViewById(R.id.material_list);
        // The material row's code button opens MaterialScreen, and the picked name comes back into
        // row 0.
        materials.getChildAt(0).findViewById(R.id.code_btn).performClick();
        ActivityController<MaterialScreen> material = started(MaterialScreen.class);
        pick(material.get(), R.id.material_list, "Gipsplaat 12,5mm");
        back(request, material.get());
        frame();
        type(materials.getChildAt(0), R.id.amount, "2");
        // Length and width use a decimal comma; the detail shows them back as "(2,5 x 1,2)".
        type(materials.getChildAt(0), R.id.length, "2,5");
        type(materials.getChildAt(0), R.id.width_input, "1,2");

        RecyclerView tools = screen.findViewById(R.id.tool_list);
        tools.getChildAt(0).findViewById(R.id.code_btn).performClick();
        ActivityController<ToolActivity> tool = started(ToolActivity.class);
        pick(tool.get(), R.id.tool_list, "Klopboormachine");
        back(request, tool.get());
        frame();
        type(tools.getChildAt(0), R.id.amount, "1");

        // Klopboormachine already shows as ticked because it was picked as a tool, and ticking
        // Bouwhek adds a second tool row after it.
        useItems(request, asList("Klopboormachine"), "Bouwhek");
        assertEquals(asList("Klopboormachine", "Bouwhek"), asList(name(tools, 0), name(tools, 1)));
        type(tools.getChildAt(1), R.id.amount, "3");
        type(tools.getChildAt(1), R.id.length, "4");

        type(screen.getWindow().getDecorView(), R.id.deviation, "Liever witte platen");

        // With these permissions granted, the add line button starts the camera intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.add_line_button).performClick();
        Intent camera = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Writes a 30x20 red JPEG to the path in the intent's EXTRA_OUTPUT, as the camera app
        // would.
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result carries no data, so the screen can find the photo only by the file it asked
        // the camera to write.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        RecyclerView attachments = screen.findViewById(R.id.extra_material_list);
        // The photo is processed in the background, so each poll first lays out the list.
        waitFor(() -> { frame(); return attachments.getChildCount() == 1; });

        screen.findViewById(R.id.request_btn).performClick();
        waitFor(screen::isFinishing);
        JsonArray stored = server.collection("stock_requests");
        assertEquals(2, stored.size());
        // The first stored request's first attachment must be the name of the first uploaded media
        // entry.
        assertEquals(server.collection("media").get(0).getAsJsonObject().get("name"),
                stored.get(0).getAsJsonObject().getAsJsonArray("attachments").get(0));

        // Refreshing reloads the list, so the reopened detail shows the new requests.
        pullToRefresh();
        row(0).performClick();
        WorkOrderDetail again = started(WorkOrderDetail.class).get();
        frame();
        // The material line reads amount, unit, name, then length and width in brackets; the
        // deviation follows on its own line.
        assertEquals(asList("Jan de Vries - " + today, "2 m2 Gipsplaat 12,5mm (2,5 x 1,2)\nAfwijking: Liever witte platen"),
                texts(again.findViewById(R.id.materials)));
        // One line per tool: "1 dag" for the plain tool, and "3 m1" with its length 4 in brackets
        // for Bouwhek.
        assertEquals(asList("Jan de Vries - " + today, "1 dag Klopboormachine\n3 m1 Bouwhek (4)"), texts(again.findViewById(R.id.tools)));
    }

    @Test
    public void untickingAUsedItemTakesItsRowAway() {
        ActivityController<RequestMaterialScreen> request = openRequest();
        RecyclerView tools = request.get().findViewById(R.id.tool_list);
        // Nothing is ticked at first, and ticking Bouwhek adds its row after the blank starting
        // row.
        useItems(request, asList(), "Bouwhek");
        assertEquals(asList("", "Bouwhek"), asList(name(tools, 0), name(tools, 1)));
        // The second pass sees Bouwhek ticked and unticks it, which removes its row and leaves
        // only the blank one.
        useItems(request, asList("Bouwhek"), "Bouwhek");
        assertEquals(1, tools.getChildCount());
        assertEquals("", name(tools, 0));
    }

    /** Priced rows as a loaded registration holds them: m2a with amount, length and width; m2a with only a length; m1 with nothing yet. */
    private static final String[] ROWS = {
            "{'amount':3.0,'specification':[4.0,2.0],'price':{'specification':true,'type':'m2a'}}",
            "{'specification':[2.0],'price':{'specification':true,'type':'m2a'}}",
            "{'price':{'specification':true,'type':'m1'}}"};

    /** Shows the first two rows, then gives the view of row 0 to the third as a recycled view, and types in both. */
    @SuppressWarnings("unchecked")
    private static <T> String reboundAndTyped(RecyclerView list, List<T> items, Class<T> type) {
        // Replaces the screen's own list contents and notifies, so rows 0 and 1 are laid out with
        // their values.
        items.clear();
        items.add(new Gson().fromJson(ROWS[0], type));
        items.add(new Gson().fromJson(ROWS[1], type));
        list.getAdapter().notifyDataSetChanged();
        frame();
        // The third item is added without a notify and bound straight onto row 0's holder, as
        // recycling would do.
        items.add(new Gson().fromJson(ROWS[2], type));
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        ((RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter()).bindViewHolder(holder, 2);
        View row = holder.itemView;
        // The rebound row must not keep row 0's 3.0, 4.0 or width field; the m1 row hides the
        // width entirely.
        assertEquals(asList("", "", View.GONE), asList(((TextView) row.findViewById(R.id.amount)).getText().toString(),
                ((TextView) row.findViewById(R.id.length)).getText().toString(), row.findViewById(R.id.width_layout).getVisibility()));
        type(row, R.id.amount, "2a");
        type(row, R.id.length, "5");
        // The "a" in "2a" is dropped, so the field keeps "2".
        assertEquals("2", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        // The width typed on position 1 becomes its second specification value, after its length
        // 2.0.
        type(list.findViewHolderForAdapterPosition(1).itemView, R.id.width_input, "1,5");
        StringBuilder values = new StringBuilder();
        // Serializes the items with Gson and joins amount and specification per item, each
        // followed by ";".
        for (JsonElement item : new Gson().toJsonTree(items).getAsJsonArray()) {
            values.append(item.getAsJsonObject().get("amount")).append(" ").append(item.getAsJsonObject().get("specification")).append(";");
        }
        return values.toString();
    }

    @Test
    public void aRecycledRowShowsAndTakesOnlyItsOwnValues() {
        RequestMaterialScreen screen = openRequest().get();
        // Item 0 stays 3.0 [4.0,2.0]; item 1 keeps its length and gains width 1.5, with amount 0.0
        // since none was given; item 2 gets amount 2.0 and length [5.0] from the rebound row.
        String typed = "3.0 [4.0,2.0];0.0 [2.0,1.5];2.0 [5.0];";
        assertEquals(typed, reboundAndTyped(screen.findViewById(R.id.material_list), screen.getSelectedMaterialList(), WorkOrderMaterial.class));
        // The same check runs on the tool list with its own item class.
        assertEquals(typed, reboundAndTyped(screen.findViewById(R.id.tool_list), screen.getSelectedTools(), WorkOrderTool.class));
    }
}
