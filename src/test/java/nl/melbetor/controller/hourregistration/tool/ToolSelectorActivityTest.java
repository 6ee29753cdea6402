/*
 * Starts the tool selector with nothing selected and ticks both tools. Choosing done returns their
 * ids in the order they were ticked, along with a JSON list of tool objects.
 */
package nl.melbetor.controller.hourregistration.tool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.Arrays;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.LoginActivity;
import nl.melbetor.view.FormField;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ToolSelectorActivityTest extends AppTest {

    @Test
    public void pickedToolsComeBackAsIdsAndAsToolObjects() {
        LoginActivity login = logIn();

        Intent start = new Intent(login, ToolSelectorActivity.class)
                .putStringArrayListExtra("selectedItems", new ArrayList<>());
        ToolSelectorActivity screen = Robolectric.buildActivity(ToolSelectorActivity.class, start).setup().get();
        // The search field's hint shows this screen is searching tools.
        assertEquals("Materieel zoeken...", ((FormField) screen.findViewById(R.id.search_field)).getActualField().getHint().toString());
        RecyclerView list = screen.findViewById(R.id.tool_list);
        assertEquals("Klopboormachine, Bouwhek", ToolScreenTest.rows(list));
        // Bouwhek is tapped before Klopboormachine, and the returned lists follow that tap order,
        // not list order.
        list.getChildAt(1).performClick();
        list.getChildAt(0).performClick();
        assertEquals("Klopboormachine ✓, Bouwhek ✓", ToolScreenTest.rows(list));

        shadowOf(screen).clickMenuItem(R.id.item_select_done);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals(Arrays.asList("t2", "t1"), result.getStringArrayListExtra("selected_items"));
        // Each picked tool also comes back as an object whose processed_by_administration flag is
        // false.
        assertEquals("[{\"tool\":\"t2\",\"processed_by_administration\":false},{\"tool\":\"t1\",\"processed_by_administration\":false}]", result.getStringExtra("tool_objects"));
    }
}
