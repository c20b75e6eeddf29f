package com.teltaren.client;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.teltaren.client.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (README), not a test of the default run: launcher, then each screen it opens,
 * printed and saved as PNG. With -Dstart.user/-Dstart.password it logs in against the running backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppTestBase.prepareApp();
        String user = System.getProperty("start.user", "");
        if (user.isEmpty()) {
            Activity screen = AppTestBase.launch();
            assertTrue("no user logged in: expected the login screen, got " + screen, screen instanceof LoginActivity);
            AppTestBase.assertNoCrash();
            return;
        }
        AppTestBase.login(user, System.getProperty("start.password", ""));
        // the screens the projects list opens by itself
        while (AppTestBase.followNext(3000) != null) {
        }
        AppTestBase.assertNoCrash();
    }
}
