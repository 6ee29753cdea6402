package nl.melbetor.controller.planning;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.tabs.TabLayout;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.api.Api;
import nl.melbetor.controller.MainActivity;
import org.robolectric.android.controller.ActivityController;

/** Logs in through the app and drives the work orders tab and the screens it opens. */
public abstract class PlanningTest extends AppTest {

    protected MainActivity main;

    protected MainActivity login() {
        logIn();
        main = next(MainActivity.class);
        // Login is done when the list shows at least one row.
        waitFor(() -> !numbers().isEmpty());
        return main;
    }

    /** Hands the result of a finished activity to the one that started it, which then resumes as on a device. */
    protected static void back(ActivityController<? extends Activity> caller, Activity finished) {
        // A result is read only from an activity that has finished.
        assertEquals(true, finished.isFinishing());
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        // The caller gets the result while paused and resumes afterwards, as on a device.
        caller.pause().resume();
        waitFor(() -> true);
    }

    /** Closes a work order for the employee at the server, as closing its hours does. */
    protected static void closeAtServer(String workOrder) {
        // A one-element array, because the lambda can set an array element but not a local.
        boolean[] closed = {false};
        Api.INSTANCE.markAsCompleted(workOrder, () -> { closed[0] = true; return null; });
        waitFor(() -> closed[0]);
    }

    protected void tab(int position) {
        TabLayout tabs = main.findViewById(R.id.workorder_navigation);
        tabs.getTabAt(position).select();
        waitFor(() -> true);
    }

    /** Pulls the list down and waits for the reloaded list. */
    protected void pullToRefresh() throws Exception {
        // The listener is called directly through the private field, just as a pull would trigger
        // it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // A reload shows up as a new adapter instance, so the wait ends only when the list gets
        // one.
        Object shown = ((RecyclerView) main.findViewById(R.id.item_list)).getAdapter();
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.item_overview_refresh))).onRefresh();
        waitFor(() -> ((RecyclerView) main.findViewById(R.id.item_list)).getAdapter() != shown);
    }

    /** The row the list shows at a position, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    protected View row(int position) {
        RecyclerView list = main.findViewById(R.id.item_list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Binds a fresh holder instead of reading laid-out children, so positions off screen work
        // too.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The work order numbers of the rows the list shows. */
    protected List<String> numbers() {
        RecyclerView list = main.findViewById(R.id.item_list);
        List<String> shown = new ArrayList<>();
        // An empty list comes back while the list or its adapter does not exist yet.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) row(i).findViewById(R.id.workorder_number)).getText().toString());
        }
        return shown;
    }

    protected boolean emptyState() {
        return main.findViewById(R.id.item_overview_no_results).getVisibility() == View.VISIBLE;
    }
}
