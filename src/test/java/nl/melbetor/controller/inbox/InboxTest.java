/*
 * Covers the inbox tab against the test server. An unread message shows a badge on the navigation
 * bar and an accent-coloured card. Opening it shows the detail screen and marks it read both
 * locally and on the server, and the badge is gone on return. A message's attachment opens its
 * media URL.
 */
package nl.melbetor.controller.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.api.Router;
import nl.melbetor.controller.LoginTest;
import nl.melbetor.controller.MainActivity;
import nl.melbetor.helper.DataStorage;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class InboxTest extends AppTest {

    private static boolean badged(MainActivity main) {
        // This is the item view of the fourth navigation entry, and adding a badge gives it a
        // child beyond its two usual ones.
        ViewGroup menu = (ViewGroup) ((ViewGroup) main.findViewById(R.id.navigation)).getChildAt(0);
        return ((ViewGroup) menu.getChildAt(3)).getChildCount() > 2;
    }

    private static View message(MainActivity main, int day) {
        waitFor(() -> main.findViewById(R.id.inbox_list) != null);
        // The outer list has one row per day. This returns the first message row in that day's
        // nested header list.
        return row(row(main.findViewById(R.id.inbox_list), day).findViewById(R.id.inbox_header_list), 0);
    }

    private static int card(View message) {
        return ((CardView) message.findViewById(R.id.card_view)).getCardBackgroundColor().getDefaultColor();
    }

    private static View row(RecyclerView list, int position) {
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void readingTheUnreadMessageTakesTheBadgeAway() {
        // The stored inbox is emptied, so the messages shown come from the server after login.
        DataStorage.INSTANCE.setInboxItems(new ArrayList<>());
        ActivityController<MainActivity> controller = LoginTest.logInToMain();
        MainActivity main = controller.get();
        waitFor(() -> badged(main));
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.inboxOverview);
        assertEquals("Welkom in de app", text(message(main, 0), R.id.inbox_name));
        assertEquals("Nieuwe plattegrond raadzaal", text(message(main, 1), R.id.inbox_name));
        // The unread message has an accent card, and the read one has a white card.
        assertEquals(main.getColor(R.color.colorAccent), card(message(main, 0)));
        assertEquals(Color.WHITE, card(message(main, 1)));

        message(main, 0).performClick();
        // The main screen is paused before the detail screen is built over it.
        controller.pause();
        InboxDetailScreen detail = next(InboxDetailScreen.class);
        assertEquals("Welkom in de app", text(detail.getWindow().getDecorView(), R.id.inbox_title));
        assertEquals("Vanaf nu noteer je je uren in de app.", text(detail.getWindow().getDecorView(), R.id.inbox_descr).trim());
        // The date line ends with today's day and short month, so the message is dated today.
        assertTrue(text(detail.getWindow().getDecorView(), R.id.inbox_date).endsWith(new SimpleDateFormat(" dd MMM").format(new Date())));
        // Opening the message marks every stored inbox item read, and the server records has_read
        // for its first receiver.
        waitFor(() -> DataStorage.INSTANCE.getInboxItems().stream().allMatch(item -> item.getHas_read()));
        assertTrue(server.collection("messages").get(0).getAsJsonObject().getAsJsonArray("receivers")
                .get(0).getAsJsonObject().get("has_read").getAsBoolean());
        detail.finish();
        controller.resume();
        // Resuming the main screen refreshes the badge, which is gone now nothing is unread.
        assertFalse(badged(main));
    }

    @Test
    public void anAttachmentOpensItsMediaUrl() {
        DataStorage.INSTANCE.setInboxItems(new ArrayList<>());
        MainActivity main = LoginTest.logInToMain().get();
        ((BottomNavigationView) main.findViewById(R.id.navigation)).setSelectedItemId(R.id.inboxOverview);
        message(main, 1).performClick();
        InboxDetailScreen detail = next(InboxDetailScreen.class);
        detail.findViewById(R.id.attachment_btn).performClick();
        // Item 0 is the message's single attachment, and it is opened as a view intent for the
        // media URL the Router builds from its file name.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Router.INSTANCE.getMediaUrl("plattegrond.png"), tab.getDataString());
    }
}
