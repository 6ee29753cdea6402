/*
 * Checks the multi-select tool screen. The preselected tools come in as ids, ticks persist while
 * the list is filtered, and choosing done returns the ticked ids along with the caller's row and
 * view ids.
 */
package nl.melbetor.controller.hourregistration.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.LoginActivity;
import nl.melbetor.view.FormField;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ToolScreenTest extends AppTest {

    @Test
    public void ticksSurviveTheSearchAndDoneReturnsTheTickedIds() {
        LoginActivity login = logIn();

        Intent start = new Intent(login, ToolScreen.class)
                .putStringArrayListExtra("selectedItems", new ArrayList<>(Arrays.asList("t1")))
                .putExtra("row_index", 3).putExtra("view_identifier", 7);
        ToolScreen screen = Robolectric.buildActivity(ToolScreen.class, start).setup().get();
        RecyclerView list = screen.findViewById(R.id.tool_list);
        // t1 is preselected, so Klopboormachine starts ticked.
        assertEquals("Klopboormachine ✓, Bouwhek", rows(list));

        ((FormField) screen.findViewById(R.id.search_field)).getActualField().setText("HEK");
        assertEquals("Bouwhek", rows(list));
        list.getChildAt(0).performClick();
        // Ticking while filtered changes only the tool that is shown.
        assertEquals("Bouwhek ✓", rows(list));
        ((FormField) screen.findViewById(R.id.search_field)).getActualField().setText("");
        // Clearing the search brings Klopboormachine back still ticked, so ticks are kept outside
        // the filtered list.
        assertEquals("Klopboormachine ✓, Bouwhek ✓", rows(list));
        // This tap unticks Klopboormachine, which leaves only t2 to return.
        list.getChildAt(0).performClick();

        shadowOf(screen).clickMenuItem(R.id.item_select_done);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Arrays.asList("t2"), result.getStringArrayListExtra("selected_items"));
        assertEquals(3, result.getIntExtra("row_index", 0));
        assertEquals(7, result.getIntExtra("view_identifier", 0));
    }

    /** The rows as shown: the tool's name, with a tick when its checkbox shows. */
    static String rows(RecyclerView list) {
        // Idles first so pending filtering and binding have shown before the rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            shown.append(i > 0 ? ", " : "").append(((TextView) row.findViewById(R.id.item_name)).getText());
            if (row.findViewById(R.id.checkbox).getVisibility() == View.VISIBLE) shown.append(" ✓");
        }
        return shown.toString();
    }
}
