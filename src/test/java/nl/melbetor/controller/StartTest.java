/*
 * Checks where the splash screen leads. Without a stored profile it opens login. With one it loads
 * every list and opens main. Started from a push with type and id extras, it opens that message's
 * detail screen. storeProfile logs in through the app and then clears the recorded activity
 * starts, so the next call sees only what the splash starts.
 */
package nl.melbetor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.util.ArrayList;
import java.util.Calendar;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.inbox.InboxDetailScreen;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.model.WorkOrderResponse;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    /** Stores the session and profile through the app's login, leaving no activity started. */
    static void storeProfile() {
        logIn();
        // logIn leaves the main screen's start recorded. Without clearing it, next would pick that
        // start instead of the splash's.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    @Test
    public void withoutStoredProfileTheLoginOpens() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(LoginActivity.class);
    }

    @Test
    public void withStoredProfileTheDataLoadsAndMainOpens() {
        storeProfile();
        // Emptying these lists first proves that the splash loads them.
        DataStorage.INSTANCE.setMaterials(new ArrayList<>());
        DataStorage.INSTANCE.setCode_list_entries(new ArrayList<>());
        DataStorage.INSTANCE.setWork_order_data(new WorkOrderResponse());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // The greeting follows the hour: before 12 it is morning, before 18 afternoon, otherwise
        // evening. At 14, for example, Goedemiddag is expected.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals(hour < 12 ? "Goedemorgen," : hour < 18 ? "Goedemiddag," : "Goedenavond,",
                ((TextView) splash.findViewById(R.id.textView4)).getText().toString());
        // The name shown must start with the seed employee's first name followed by a space.
        assertTrue(((TextView) splash.findViewById(R.id.employee_name)).getText().toString().startsWith("Jan "));

        MainActivity main = next(MainActivity.class);
        // Each stored list must hold as many entries as the server's matching collection.
        assertEquals(server.collection("messages").size(), DataStorage.INSTANCE.getMessages().size());
        assertEquals(server.collection("materials").size(), DataStorage.INSTANCE.getMaterials().size());
        assertEquals(server.collection("tools").size(), DataStorage.INSTANCE.getTools().size());
        assertEquals(server.collection("code_list").size(), DataStorage.INSTANCE.getCode_list_entries().size());
        assertFalse(DataStorage.INSTANCE.getWork_order_data().getData().getNormal().isEmpty());
        // The main screen's bottom navigation must hold four entries.
        assertEquals(4, ((BottomNavigationView) main.findViewById(R.id.navigation)).getMenu().size());
    }

    @Test
    public void pushLinkOpensTheMessage() {
        storeProfile();
        Intent push = new Intent().putExtra("type", "message").putExtra("id", "msg1");
        Robolectric.buildActivity(SplashScreenActivity.class, push).setup();
        // The push extras skip the main screen and open message msg1 directly.
        InboxDetailScreen detail = next(InboxDetailScreen.class);
        assertEquals("Welkom in de app", ((TextView) detail.findViewById(R.id.inbox_title)).getText().toString());
        // Opening the message marks the first receiver as read on the server after a reply, so the
        // test polls for it.
        waitFor(() -> server.collection("messages").get(0).getAsJsonObject().getAsJsonArray("receivers")
                .get(0).getAsJsonObject().get("has_read").getAsBoolean());
    }
}
