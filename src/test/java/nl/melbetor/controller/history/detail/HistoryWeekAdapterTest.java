/*
 * Builds the week adapter straight from the first stored history week inside a bare host activity,
 * then checks each row. Every row should show one day with the week's title and a nested list that
 * holds that day's registrations, laid out in reverse.
 */
package nl.melbetor.controller.history.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import nl.alverex.wemalibrary.ApplicationActivity;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.model.WeekState;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HistoryWeekAdapterTest extends AppTest {

    @Test
    public void showsARowWithTheWeekTitleAndItsRegistrationsForEachDay() {
        logIn();

        // This week comes from the data that logIn stored, so the adapter sees the same model the
        // app would use.
        WeekState week = DataStorage.INSTANCE.getWork_order_data().getData().getHistory().get(0);
        // Guards the loop below, which would pass without checking anything if the week had no
        // days.
        assertTrue(week.getDays().size() > 0);
        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new HistoryWeekAdapter(week));
        host.setContentView(list);

        // Draining the main looper runs the pending layout, and only then does the list have child
        // views to count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(week.getDays().size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("Week " + week.getWeek(), ((TextView) list.getChildAt(i).findViewById(R.id.section_title)).getText().toString());
            RecyclerView items = list.getChildAt(i).findViewById(R.id.detailed_item_list);
            // Each nested list uses a reversed linear layout, so its last item is drawn first.
            assertTrue(((LinearLayoutManager) items.getLayoutManager()).getReverseLayout());
            // The nested list must have one child per item of the matching day.
            assertEquals(week.getDays().get(i).getItems().size(), items.getChildCount());
        }
    }
}
