package nl.melbetor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import nl.melbetor.controller.SplashScreenActivity;
import nl.melbetor.stubserver.StubServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher would, under Robolectric (the host here): the replacement server of stubs/server first,
 * then SplashScreenActivity; starts each activity that the app starts, lets the main looper run, and saves a PNG of the
 * screen it reaches in app/target/screen.png. Run with the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start(8080);
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
            // Stops once no activity has started for 5 seconds.
            long quietUntil = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < quietUntil) {
                shadowOf(Looper.getMainLooper()).idle();
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null) {
                    // asSubclass throws if the started component is not an Activity.
                    Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    activity = Robolectric.buildActivity(type, next).setup().get();
                    // Each new activity restarts the quiet period.
                    quietUntil = System.currentTimeMillis() + 5000;
                }
                Thread.sleep(50);
            }
            View screen = activity.getWindow().getDecorView();
            // The decor view must have been laid out, since createBitmap rejects a width or height
            // of 0.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // Relative to the working directory the run starts in.
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println(activity.getClass().getSimpleName() + " on screen: " + png.getAbsolutePath());
        } finally {
            // Stopped even on failure, so port 8080 is free for the next run.
            server.stop();
        }
    }
}
