/*
 * Finds the launcher Activity as Android would, from the package's launch intent, starts it
 * through Robolectric, and checks that its widget WebView loaded the config URL and is visible.
 */
package com.evrodex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.pelmelix.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: Android's launch intent opens the launcher Activity, which shows the widget. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherShowsTheWidgetLoadingTheConfigUrl() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class name comes from the manifest, so the test follows whichever Activity is
        // declared as the launcher.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());

        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        WebView webView = activity.findViewById(R.id.webView);
        // token stays the text null because no FCM token is stored yet, while clientId and chatId
        // are MainActivity's constants.
        assertEquals("https://widget.chatvendor.example/?token=null&clientId=evrodex&chatId=support"
                + "&domain=chatvendor.example&nativeLn=en", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, ((View) webView.getParent()).getVisibility());
    }
}
