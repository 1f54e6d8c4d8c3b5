/*
 * Builds one activity of the app under Robolectric and prints a short report of the resulting
 * screen: the address its WebView loaded, its user agent, whether the activity registered itself
 * as the page's JavaScript interface, and whether three views are visible. The intent starts as
 * the manifest's launch intent, is replaced when a screen is named and gets a URL extra when one
 * is given; the activity class is then resolved by reflection from the intent's component.
 */
package com.valbebex.wntech;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen of the app under Robolectric, the app's host here, and prints what it shows.
 * Run by the README's start command; surefire leaves it out of the default test run.
 * -Dactivity=WebViewScheme picks that screen (default: the manifest's launcher), -Durl=... the address.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String activity = System.getProperty("activity", "");
        if (!activity.isEmpty()) {
            // The name is a simple class name appended to the package, so -Dactivity=WebViewScheme
            // starts com.valbebex.wntech.WebViewScheme; the launch intent is dropped, which is why
            // the URL extra is added only after this choice.
            intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.valbebex.wntech." + activity);
        }
        String url = System.getProperty("url", "");
        if (!url.isEmpty()) {
            intent.putExtra("URL", url);
        }
        // asSubclass throws ClassCastException when the named class is not an Activity, so a wrong
        // name fails here rather than inside Robolectric.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the activity through create, start, post-create, resume and visible, so
        // the WebView and views below are in their first shown state.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        WebView browser = screen.findViewById(R.id.browser);
        System.out.println("screen:        " + screen.getClass().getSimpleName());
        System.out.println("loaded:        " + shadowOf(browser).getLastLoadedUrl());
        System.out.println("user agent:    " + browser.getSettings().getUserAgentString());
        // Compares by identity: "valbebex" is printed only when the object registered under that
        // name is the activity itself.
        System.out.println("JS interface:  " + (shadowOf(browser).getJavascriptInterface("valbebex") == screen ? "valbebex" : "none"));
        System.out.println("error page:    " + shown(screen, R.id.errorPage));
        System.out.println("progress bar:  " + shown(screen, R.id.loadProgress));
        System.out.println("video view:    " + shown(screen, R.id.video_view));
    }

    /**
     * Anything other than VISIBLE, so INVISIBLE as well as GONE, reads as hidden; each id must
     * exist in the screen's layout.
     */
    private static String shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE ? "visible" : "hidden";
    }
}
