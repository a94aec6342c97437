/*
 * Runs MainActivity through setup() and prints the application class, the URL loaded into the
 * WebView and the FlowBridge interface object, without asserting anything.
 */
package studio.brivarel.flow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;

/** Starts Flow in Robolectric as Android does and prints what came up (README: start). */
@RunWith(RobolectricTestRunner.class)
public class FlowStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = Shadows.shadowOf(activity.webView);
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Loaded URL: " + web.getLastLoadedUrl());
        System.out.println("JavaScript interfaces: FlowBridge=" + web.getJavascriptInterface("FlowBridge"));
    }
}
