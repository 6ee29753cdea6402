/*
 * Checks the work order detail through PlanningTest's login and list helpers. open taps the first
 * list row and takes the detail from the activity started, and text reads a trimmed field.
 * confirmed clicks a toolbar item, accepts its dialog and waits for the next started intent. One
 * test checks the shown fields, the attachment link, the call and map intents and the hours
 * button. The other closes wo1 at the server, refreshes tab 2 and expects the hours button to be
 * hidden.
 */
package nl.melbetor.controller.planning;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import nl.melbetor.R;
import nl.melbetor.helper.DataStorage;
import nl.melbetor.model.Planning;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class WorkOrderDetailTest extends PlanningTest {

    private WorkOrderDetail open() {
        row(0).performClick();
        return started(WorkOrderDetail.class).get();
    }

    private static String text(WorkOrderDetail detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString().trim();
    }

    /** Clicks a toolbar item, confirms its dialog and gives the intent the app starts. */
    private static Intent confirmed(WorkOrderDetail detail, int item) {
        shadowOf(detail).clickMenuItem(item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the started intent, so polling stops at the first
        // start and the caller gets it.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void detailShowsTheOrderAndOpensAttachmentCallNavigationAndHours() {
        login();
        WorkOrderDetail detail = open();
        assertEquals(asList("Petra Bakker", "Marktplein 1", "1234 AB, Zuidstad", "Vervangen van de verlichting in de raadzaal.",
                        "F-88120", "P-2024-017", "Jan Vries", "Helm en veiligheidsschoenen verplicht.", "Van Dam Elektra"),
                asList(text(detail, R.id.contact_person), text(detail, R.id.workorder_address), text(detail, R.id.workorder_zipcode_and_place),
                        text(detail, R.id.description), text(detail, R.id.customer_bill_number), text(detail, R.id.internal_bon_number),
                        text(detail, R.id.employees), text(detail, R.id.safety), text(detail, R.id.subcontractor)));

        RecyclerView attachments = detail.findViewById(R.id.attachments_list);
        assertEquals("Plattegrond raadzaal", ((TextView) attachments.getChildAt(0).findViewById(R.id.item_name)).getText().toString());
        attachments.getChildAt(0).performClick();
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping an attachment opens its media URL under the server's werkbon media path.
        assertEquals("http://localhost:8080/v3/apps/werkbon/media/plattegrond.png", tab.getDataString());

        // CALL_PHONE is granted first, so the confirmed phone item starts ACTION_CALL.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        Intent call = confirmed(detail, R.id.item_phone);
        assertEquals(asList(Intent.ACTION_CALL, "tel:0612345678"), asList(call.getAction(), call.getDataString()));
        Intent map = confirmed(detail, R.id.item_map);
        // The navigation query puts the place first, then the address, with the space in the
        // address encoded as %20 and the app set to Maps.
        assertEquals(asList(Intent.ACTION_VIEW, "google.navigation:q=Zuidstad+Marktplein%201", "com.google.android.apps.maps"),
                asList(map.getAction(), map.getDataString(), map.getPackage()));

        detail.findViewById(R.id.note_hours_btn).performClick();
        assertEquals(HourRegistrationScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // The hours button hands the planning over through DataStorage; p1 is the order just
        // opened.
        assertEquals("p1", ((Planning) DataStorage.INSTANCE.getPassedIntentData()).get_id());
    }

    @Test
    public void anOrderClosedForTheEmployeeOffersNoHours() throws Exception {
        login();
        // After wo1 is closed at the server and the list is refreshed, tab 2 shows only WO-1001,
        // and its detail hides note_hours_btn.
        closeAtServer("wo1");
        tab(2);
        pullToRefresh();
        assertEquals(asList("WO-1001"), numbers());
        assertEquals(View.GONE, open().findViewById(R.id.note_hours_btn).getVisibility());
    }
}
