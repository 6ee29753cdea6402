/*
 * Builds five content blocks from JSON, shows them through DynamicContentAdapter in a RecyclerView
 * inside a set-up activity, and checks which view each block type gets and what it shows. A text
 * block becomes a title, a wysiwyg block becomes styled text, and a media block becomes an image
 * that loads from the per-test server. Both external_link and an unknown type fall back to a bare
 * View. The per-test server and waitFor come from AppTest.
 */
package nl.alverex.wemalibrary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.gson.Gson;
import java.util.Arrays;
import nl.alverex.model.DefaultData;
import nl.alverex.view.ContentBlockImage;
import nl.alverex.view.ContentBlockText;
import nl.alverex.view.ContentBlockTitle;
import nl.melbetor.AppTest;
import nl.melbetor.api.Router;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DynamicContentAdapterTest extends AppTest {

    @Test
    public void showsTitleTextAndMediaBlocksAndAnEmptyViewForOtherTypes() {
        // A set-up activity gives the list a window, so the RecyclerView lays out and binds its
        // children.
        ApplicationActivity host = Robolectric.buildActivity(ApplicationActivity.class).setup().get();
        // The address comes from the app's Router, so it has the form the app itself builds for
        // media.
        String media = Router.INSTANCE.getMediaUrl("plattegrond.png");
        // Gson parses this string leniently, so it accepts unquoted keys and single quotes. A key
        // left out, such as the last block's string, keeps DefaultData's default.
        DefaultData[] blocks = new Gson().fromJson("[{type: 'text', string: 'Raadzaal'},"
                + "{type: 'wysiwyg', string: '<p>Helm <b>verplicht</b> &amp; schoenen</p>'},"
                + "{type: 'media', string: '" + media + "'}, {type: 'external_link', string: 'x'}, {type: 'other'}]",
                DefaultData[].class);
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(new DynamicContentAdapter(Arrays.asList(blocks)));
        host.setContentView(list);
        // Idling the main looper lets layout run, so all five children exist before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();

        // Five children means every block got a row, including the two types that have no block
        // view of their own.
        assertEquals(5, list.getChildCount());
        View title = list.getChildAt(0);
        assertEquals(ContentBlockTitle.class, title.getClass());
        assertEquals("Raadzaal", ((TextView) title.findViewById(R.id.content_block_title)).getText().toString());
        View text = list.getChildAt(1);
        assertEquals(ContentBlockText.class, text.getClass());
        CharSequence shown = ((TextView) text.findViewById(R.id.content_block_text)).getText();
        // The tags are gone and &amp; is decoded to &. The trim drops the line breaks that the
        // paragraph adds around the text.
        assertEquals("Helm verplicht & schoenen", shown.toString().trim());
        // Takes the first StyleSpan and checks that it is bold and covers exactly "verplicht".
        StyleSpan bold = ((Spanned) shown).getSpans(0, shown.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("verplicht", shown.subSequence(((Spanned) shown).getSpanStart(bold), ((Spanned) shown).getSpanEnd(bold)).toString());
        View image = list.getChildAt(2);
        assertEquals(ContentBlockImage.class, image.getClass());
        ImageView imageView = image.findViewById(nl.alverex.wemalibrary.R.id.content_block_image);
        // The image loads off the main thread, so the test polls until a drawable is set instead
        // of asserting at once.
        waitFor(() -> imageView.getDrawable() != null);
        // external_link and the unknown type both get an empty plain View.
        assertEquals(View.class, list.getChildAt(3).getClass());
        assertEquals(View.class, list.getChildAt(4).getClass());
    }
}
