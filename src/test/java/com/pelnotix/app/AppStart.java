/*
 * Runs a single Robolectric test steered by system properties. grant sets the overlay permission,
 * verify gives a path for a verify launch, calls lists pelnotix/overlay methods separated by
 * commas, and tap clicks the bubble at the end. After each call the test runs or destroys whatever
 * service the host recorded, then prints the reply, the started intent and any screenshot events.
 */
package com.pelnotix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The app's start, run as the README says: plays the host's, the user's and Dart's part. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Dart's invokeMethod on pelnotix/overlay. */
    static String call(BinaryMessenger dart, String method) {
        // The stub messenger answers synchronously, so reply[0] is set before the return; it stays
        // "no reply" if the handler never answers.
        String[] reply = {"no reply"};
        dart.invokeMethod("pelnotix/overlay", method, null, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = String.valueOf(result);
            }

            public void error(String code, String message, Object details) {
                reply[0] = code + ": " + message;
            }

            public void notImplemented() {
                reply[0] = "not implemented";
            }
        });
        return reply[0];
    }

    @Test
    public void start() {
        // Boolean.getBoolean reads a system property, so a missing grant means false.
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("grant"));
        String path = System.getProperty("verify");
        // With verify unset, ACTION_MAIN is used and the extra holds null.
        Intent launch = new Intent(path == null ? Intent.ACTION_MAIN : "com.pelnotix.app.ACTION_VERIFY_SCREENSHOT").putExtra("screenshot_path", path);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        BinaryMessenger dart = activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        dart.listen("pelnotix/screenshot", null, event -> System.out.println("screenshot: " + event));
        ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
        ServiceController<FloatingOverlayService> service = null;
        // An empty calls property splits into one empty name, so call still runs once.
        for (String method : System.getProperty("calls", "").split(",")) {
            System.out.println(method + " -> " + call(dart, method));
            Intent started = host.getNextStartedService();
            // Robolectric only records startService, so the test builds the service itself; a
            // recorded stop destroys it only when no new start was seen.
            if (started != null && service == null) {
                service = Robolectric.buildService(FloatingOverlayService.class, started).create().startCommand(0, 1);
            } else if (host.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            // Prints the started service's intent or, failing that, the next started activity,
            // such as the settings or consent screen.
            started = started != null ? started : host.getNextStartedActivity();
            if (started != null) {
                System.out.println("  started " + started);
            }
        }
        if (Boolean.getBoolean("tap") && service != null) {
            // The bubble is the last window; its verify intent reaches MainActivity on top.
            List<View> windows = ((ShadowWindowManagerImpl) shadowOf(activity.get().getWindowManager())).getViews();
            windows.get(windows.size() - 1).performClick();
            // The tap's startActivity is only recorded, so it is handed to the activity by hand as
            // a new intent.
            activity.newIntent(host.getNextStartedActivity());
        }
    }
}
