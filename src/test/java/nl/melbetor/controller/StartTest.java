package nl.melbetor.controller;

import nl.melbetor.AppTest;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void withoutStoredProfileTheLoginOpens() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        next(LoginActivity.class);
    }
}
