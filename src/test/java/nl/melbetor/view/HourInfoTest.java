/*
 * Builds an HourInfo view with one code and time pair inside a hosting activity, clicks its line
 * control, and checks that the list shows the pair plus one blank row and that two pairs come
 * back.
 */
package nl.melbetor.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import java.util.ArrayList;
import java.util.List;
import nl.alverex.wemalibrary.ApplicationActivity;
import nl.melbetor.AppTest;
import nl.melbetor.R;
import nl.melbetor.model.HourRegistration;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HourInfoTest extends AppTest {

    @Test
    public void showsOneRowPerHourPairAndAddsABlankLine() {
        logIn();

        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // Built without attributes and set as the host's content so that it has a window to lay
        // out in.
        HourInfo view = new HourInfo(host, null);
        host.setContentView(view);
        HourRegistration.HourCodePair pair = new HourRegistration.HourCodePair();
        pair.setCode("c2");
        pair.setValue("01:30");
        List<HourRegistration.HourCodePair> pairs = new ArrayList<>();
        pairs.add(pair);
        view.setHourInfos(pairs);
        // The line control adds an empty pair below the given one.
        view.findViewById(R.id.line).performClick();

        // Idling lets the RecyclerView lay out both rows before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = view.findViewById(R.id.hour_info_list);
        assertEquals(2, list.getChildCount());
        // The code field shows "200" for the pair stored with code "c2".
        assertEquals("200", ((EditText) list.getChildAt(0).findViewById(R.id.code_btn)).getText().toString());
        assertEquals("01:30", ((EditText) list.getChildAt(0).findViewById(R.id.time)).getText().toString());
        // The added row starts with an empty time.
        assertEquals("", ((EditText) list.getChildAt(1).findViewById(R.id.time)).getText().toString());
        assertEquals(2, view.getHourInfos().size());
    }
}
