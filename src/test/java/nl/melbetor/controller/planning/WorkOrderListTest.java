/*
 * Runs the planning screen's work order list under Robolectric through the helpers it inherits,
 * which log in, switch tabs, read the shown order numbers and click rows. The first test reads the
 * date header and each tab, opens an order's detail, sends the hours result back through the
 * detail to the list, and checks that the list reloads. It then closes orders at the fake server
 * and checks the open and closed tabs after a pull-to-refresh. The second test checks that a
 * rebound row drops the previous order's values, and that a recurring order with null address
 * fields still gets a row.
 */
package nl.melbetor.controller.planning;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import nl.melbetor.R;
import nl.melbetor.model.WorkOrder;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WorkOrderListTest extends PlanningTest {

    @Test
    public void tabsShowTheEmployeesWorkOrdersAndReloadAfterTheDetail() throws Exception {
        login();
        // The header is lowercased before the compare, so only its wording has to match the Dutch
        // full-date pattern, not its capitals.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", new Locale("nl")));
        assertEquals(today, ((TextView) main.findViewById(R.id.current_date)).getText().toString().toLowerCase());
        assertEquals(asList("WO-1001", "WO-1002"), numbers());
        View first = row(0);
        // The first row pairs today's date as dd-MM-yyyy with the mandatory start time label.
        assertEquals(asList(LocalDate.now().format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), "08:00 uur"),
                asList(((TextView) first.findViewById(R.id.planning_time)).getText().toString(), ((TextView) first.findViewById(R.id.time_label)).getText().toString()));
        tab(1);
        assertEquals(asList("WO-1003"), numbers());
        tab(2);
        assertTrue(emptyState());

        tab(0);
        row(0).performClick();
        WorkOrderDetail detail = started(WorkOrderDetail.class).get();
        detail.findViewById(R.id.note_hours_btn).performClick();
        // The note hours button starts the hours screen through the application, so its intent is
        // taken from there and fed back as the detail's result.
        Intent hours = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Closing wo1 before any result arrives means the reload that follows can no longer see it
        // as open.
        closeAtServer("wo1");
        // The hours come back registered; the detail passes that on and closes.
        shadowOf(detail).receiveResult(hours, Activity.RESULT_OK, new Intent());
        // Robolectric does not pass results between activities, so the detail's result code and
        // intent go to the main screen by hand, keyed on the detail's own start intent.
        shadowOf(main).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // The reload runs in the background, so this waits until WO-1001 has left the list.
        waitFor(() -> numbers().equals(asList("WO-1002")));

        closeAtServer("wo2");
        pullToRefresh();
        assertTrue(numbers().isEmpty() && emptyState());
        tab(2);
        assertFalse(emptyState());
        // The third tab now lists both closed orders, WO-1002 first.
        assertEquals(asList("WO-1002", "WO-1001"), numbers());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void rowsShowOnlyTheirOwnOrder() {
        login();
        // The row that showed WO-1001's mandatory start, bound again to WO-1002, shows no start time.
        RecyclerView list = main.findViewById(R.id.item_list);
        // Unchecked cast so that the holder can be passed back to bindViewHolder.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // One holder of view type 0 is bound to position 0 and then to position 1, as RecyclerView
        // does when it reuses a row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        // Position 1 has no mandatory start, so an empty label proves that binding clears the text
        // left by position 0.
        assertEquals("", ((TextView) holder.itemView.findViewById(R.id.time_label)).getText().toString());

        // A recurring order without address, zipcode and place gets its row.
        tab(1);
        ((RecurringAdapter) ((RecyclerView) main.findViewById(R.id.item_list)).getAdapter()).setItems(asList(new Gson().fromJson(
                "{'code':{'string':'WO-1009'},'address':null,'zipcode':null,'place':null}", WorkOrder.class)));
        // Gson leaves address, zipcode and place null, and the recurring tab must still show the
        // code.
        assertEquals(asList("WO-1009"), numbers());
    }
}
