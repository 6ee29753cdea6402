/*
 * Binds one material row in a bare activity and tests the row in place. Amount typing updates the
 * model, also after the row is bound again. The name's confirm dialog blanks the material. A blank
 * row's name button starts the picker for a result, with the adapter's request code and the row
 * position.
 */
package nl.melbetor.controller.hourregistration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import nl.alverex.wemalibrary.ApplicationActivity;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.controller.hourregistration.material.MaterialScreen;
import nl.melbetor.model.WorkOrderMaterial;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class _MaterialAdapterTest extends AppTest {

    @Test
    public void editsAmountsInPlaceDeletesRowsAndOpensThePickerForABlankRow() {
        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        WorkOrderMaterial screws = new WorkOrderMaterial("m3", 2.0, false, null);
        screws.setDisplay_value("Schroeven 4x40 (doos)");
        screws.setDisplay_type("stuks");
        List<WorkOrderMaterial> materials = new ArrayList<>();
        materials.add(screws);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        // 300 is the request code the picker is started with, as the last checks show.
        list.setAdapter(new _MaterialAdapter(materials, 300, false));
        host.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        EditText name = list.getChildAt(0).findViewById(R.id.code_btn);
        EditText amount = list.getChildAt(0).findViewById(R.id.amount);
        assertEquals("Schroeven 4x40 (doos)", name.getText().toString());
        assertEquals("2.0", amount.getText().toString());
        assertEquals("stuks", ((TextView) list.getChildAt(0).findViewById(R.id.type)).getText().toString());
        // A comma decimal is accepted, so "1,5" becomes 1.5 in the model.
        amount.setText("1,5");
        assertEquals(1.5, screws.getAmount(), 0.0);
        // a row bound again keeps one watcher: only the bad character goes
        list.getAdapter().notifyDataSetChanged();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(amount, list.getChildAt(0).findViewById(R.id.amount));
        amount.setText("1,5x");
        assertEquals("1,5", amount.getText().toString());
        assertEquals(1.5, screws.getAmount(), 0.0);

        name.performClick();
        // Confirming the dialog keeps the row but clears its material id to an empty string.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, materials.size());
        assertEquals("", materials.get(0).getMaterial());

        // Now that the row is blank, its name button starts the material screen instead. The
        // intent carries the row's position 0 as selectedPosition.
        list.getChildAt(0).findViewById(R.id.code_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(MaterialScreen.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(300, started.requestCode);
        assertEquals(0, started.intent.getIntExtra("selectedPosition", -1));
    }
}
