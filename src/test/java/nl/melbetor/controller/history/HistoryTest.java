/*
 * Walks the history flow end to end: it logs in to the main screen, opens the week tab, opens the
 * first week's overview, opens one registration in the hour screen, and then confirms the week.
 * Each new screen is started while the screen below it is paused, the same way a device would do
 * it. The test also recreates the week screen before confirming, to check that the overview still
 * works after being rebuilt. At the end it checks three things: the server marks the registration
 * confirmed, a snackbar appears, and the week row's status text changes.
 */
package nl.melbetor.controller.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import java.time.Duration;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.LoginTest;
import nl.melbetor.controller.MainActivity;
import nl.melbetor.controller.history.detail.HistoryOverview;
import nl.melbetor.controller.planning.HourRegistrationScreen;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class HistoryTest extends AppTest {

    /**
     * A RecyclerView only creates view holders after layout, so this waits until the adapter is
     * set and the holder at the position is bound before it reads the holder's item view.
     */
    static View row(RecyclerView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aWeekIsOpenedRecreatedAndConfirmed() {
        ActivityController<MainActivity> controller = LoginTest.logInToMain();
        MainActivity main = controller.get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.weekOverview);
        waitFor(() -> main.findViewById(R.id.history_list) != null);
        RecyclerView weeks = main.findViewById(R.id.history_list);
        // The server's history has two weeks, so the list should settle at exactly two rows.
        waitFor(() -> weeks.getAdapter() != null && weeks.getAdapter().getItemCount() == 2);
        // Status text is the week's state followed by its hours in brackets, for example 4.5 for
        // the open week and 6.0 for the finished one.
        assertEquals("NIET INGESTUURD (4.5)", text(row(weeks, 0), R.id.status_txt));
        assertEquals("Afgerond (6.0)", text(row(weeks, 1), R.id.status_txt));

        row(weeks, 0).performClick();
        // The main screen is paused first, so the overview that the click asked for can be built
        // on top of it.
        controller.pause();
        ActivityController<HistoryOverview> week = started(HistoryOverview.class);
        View day = row(week.get().findViewById(R.id.history_list), 0);
        row(day.findViewById(R.id.detailed_item_list), 0).performClick();
        week.pause();
        HourRegistrationScreen screen = next(HourRegistrationScreen.class);
        // The screen must show the date of the server's first hour registration, which is the one
        // behind the tapped row.
        JsonObject registration = server.collection("hour_registrations").get(0).getAsJsonObject();
        assertEquals(registration.get("date").getAsString(), ((EditText) screen.findViewById(R.id.date)).getText().toString());
        screen.finish();
        week.resume();
        // The overview is recreated before confirming, so the button press below runs on the
        // rebuilt screen.
        week.recreate();

        week.get().findViewById(R.id.note_hours_btn).performClick();
        waitFor(week.get()::isFinishing);
        assertTrue(server.collection("hour_registrations").get(0).getAsJsonObject().get("confirmed").getAsBoolean());
        controller.resume();
        // Lets 200 ms of main-looper time pass, so the snackbar posted on resume is on screen
        // before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Uren ingestuurd", LoginTest.snackbar(main));
        // Once the week is confirmed, the status should change to finished while the hours stay at
        // 4.5.
        waitFor(() -> text(row(weeks, 0), R.id.status_txt).equals("Afgerond (4.5)"));
    }
}
