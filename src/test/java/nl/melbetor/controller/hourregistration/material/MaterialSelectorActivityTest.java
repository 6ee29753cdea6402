/*
 * Opens the material selector with a preselected material and row and view ids, checks which row
 * is marked, and filters by part of an article number. Tapping a row finishes the screen and
 * returns the picked id, its type label and the same row and view ids.
 */
package nl.melbetor.controller.hourregistration.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.LoginActivity;
import nl.melbetor.view.FormField;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MaterialSelectorActivityTest extends AppTest {

    @Test
    public void marksTheGivenMaterialSearchesByArticleNumberAndReturnsThePick() {
        LoginActivity login = logIn();

        Intent start = new Intent(login, MaterialSelectorActivity.class)
                .putExtra("selected_item", "m2").putExtra("row_index", 1).putExtra("view_identifier", 5);
        MaterialSelectorActivity screen = Robolectric.buildActivity(MaterialSelectorActivity.class, start).setup().get();
        RecyclerView list = screen.findViewById(R.id.material_list);
        // Rows appear in server order, and the tick marks the preselected m2.
        assertEquals("Kabel YMvK 3x2,5mm2 KAB-2501, Gipsplaat 12,5mm GIP-1250 ✓, Schroeven 4x40 (doos) SCH-0440", rows(list));

        ((FormField) screen.findViewById(R.id.search_field)).getActualField().setText("sch-04");
        assertEquals("Schroeven 4x40 (doos) SCH-0440", rows(list));
        // One tap both selects the row and finishes the screen. There is no separate done step.
        list.getChildAt(0).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("m3", result.getStringExtra("selected_item"));
        assertEquals("stuks", result.getStringExtra("type_display"));
        assertEquals(1, result.getIntExtra("row_index", 0));
        assertEquals(5, result.getIntExtra("view_identifier", 0));
    }

    /**
     * Idles first so pending filtering and binding have shown. Each row becomes "name code", with
     * a tick when its selected mark is visible, and rows are joined with commas.
     */
    private static String rows(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.item_name)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.item_code)).getText());
            if (row.findViewById(R.id.item_selected).getVisibility() == View.VISIBLE) shown.append(" ✓");
        }
        return shown.toString();
    }
}
