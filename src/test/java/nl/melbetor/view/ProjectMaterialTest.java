/*
 * Tests the ProjectMaterial view and FormField inside a hosting activity. The first test adds a
 * row, checks the extras of the selector that a material field starts, fills the row through
 * updateRow, types an amount, and removes the row through the dialog on a filled field. The second
 * test scrolls 40 rows so that their views are recycled, then checks that each shows and writes
 * only its own amount. The third test checks that text flags keep the text input class.
 */
package nl.melbetor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import nl.alverex.wemalibrary.ApplicationActivity;
import nl.alverex.wemalibrary.ApplicationFragment;
import nl.alverex.wemalibrary.ExtensionsKt;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.hourregistration.material.MaterialSelectorActivity;
import nl.melbetor.model.HourRegistration.NotedMaterialInfo.NotedMaterial;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProjectMaterialTest extends AppTest {

    @Test
    public void rowsOpenTheMaterialSelectorAndTakeItsPick() {
        logIn();

        ExtensionsKt.setFragmentContext(new ApplicationFragment());
        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        ProjectMaterial view = new ProjectMaterial(host,
                Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Verbruikt materiaal").build());
        // A fixed id lets the test check that the selector intent carries it as view_identifier.
        view.setId(42);
        host.setContentView(view);
        assertEquals("Verbruikt materiaal", ((TextView) view.findViewById(R.id.title)).getText().toString());
        view.findViewById(R.id.line).performClick();
        RecyclerView list = view.findViewById(R.id.project_material_list);
        shadowOf(Looper.getMainLooper()).idle();
        // The line click adds a second row to the one the view starts with.
        assertEquals(2, list.getChildCount());

        ((FormField) list.getChildAt(1).findViewById(R.id.material)).getActualField().performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MaterialSelectorActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(0, started.requestCode);
        assertEquals(42, started.intent.getIntExtra("view_identifier", 0));
        assertEquals(1, started.intent.getIntExtra("row_index", 0));
        // Row 1 has no material yet, so the selected item is empty; the request code is 0.
        assertEquals("", started.intent.getStringExtra("selected_item"));

        view.updateRow(1, "m3", "stuks");
        shadowOf(Looper.getMainLooper()).idle();
        FormField material = list.getChildAt(1).findViewById(R.id.material);
        // The shown name is looked up for "m3" and is not the raw code.
        assertEquals("Schroeven 4x40 (doos)", material.getText().toString());
        assertEquals("stuks", ((TextView) list.getChildAt(1).findViewById(R.id.type)).getText().toString());
        ((FormField) list.getChildAt(1).findViewById(R.id.amount)).getActualField().setText("2.5");
        // Typing into the amount field writes into the row's item at once, with no save step.
        assertEquals(2.5, view.getProjectMaterials().get(1).getAmount(), 0.0);

        material.getActualField().performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog on a filled material field removes the row once it is confirmed: one row is
        // left, and its material is still empty.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, view.getProjectMaterials().size());
        assertEquals("", view.getProjectMaterials().get(0).getMaterial());
    }

    static EditText amount(RecyclerView list, int child) {
        // FormField wraps an EditText, and getActualField reaches it.
        return ((FormField) list.getChildAt(child).findViewById(R.id.amount)).getActualField();
    }

    @Test
    public void recycledRowsShowAndTakeOnlyTheirOwnAmounts() {
        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        ProjectMaterial view = new ProjectMaterial(host, null);
        host.setContentView(view);
        List<NotedMaterial> rows = new ArrayList<>();
        for (int i = 0; i < 40; i++) {
            rows.add(new NotedMaterial());
            // Even rows hold 0 and odd rows hold their index, so row 7 holds 7.
            rows.get(i).setAmount(i % 2 == 0 ? 0 : i);
        }
        view.setProjectMaterials(rows);
        RecyclerView list = view.findViewById(R.id.project_material_list);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling 3000 px moves earlier rows off screen, so their views are reused for later
        // positions.
        list.scrollBy(0, 3000);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            int row = list.getChildAdapterPosition(list.getChildAt(i));
            // A zero amount shows as empty text; an odd row i shows i followed by ".0", e.g.
            // "7.0".
            assertEquals(row % 2 == 0 ? "" : row + ".0", amount(list, i).getText().toString());
        }

        int typed = list.getChildAdapterPosition(list.getChildAt(0));
        amount(list, 0).setText("7");
        assertEquals(7.0, rows.get(typed).getAmount(), 0.0);
        // "." is not a number, and the assert below finds the typed row's amount back at 0 and
        // every other row unchanged.
        amount(list, 0).setText(".");
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i % 2 == 0 || i == typed ? 0 : i, rows.get(i).getAmount(), 0.0);
        }
    }

    @Test
    public void formFieldsGiveTextFlagsTheTextClass() {
        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        for (String type : new String[] {"textCapWords", "textMultiLine"}) {
            FormField field = new FormField(host, Robolectric.buildAttributeSet().addAttribute(R.attr.inputType, type).build());
            // Only the class bits are compared: each text flag must come with TYPE_CLASS_TEXT.
            assertEquals(type, InputType.TYPE_CLASS_TEXT, field.getActualField().getInputType() & InputType.TYPE_MASK_CLASS);
        }
    }
}
