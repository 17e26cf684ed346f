/*
 * Robolectric tests of the Android side, driven as Dart would drive it through the stub messenger
 * of a MainActivity set up for each test. They cover the overlay permission calls, the permission
 * gate on starts, the foreground service and its bubble, delivery of the screenshot path, the
 * consent flow and the boot receiver. Helpers pop the next started service or activity from the
 * shadow application, and take the bubble to be the last window of the window manager.
 */
package com.pelnotix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.view.View;
import android.view.WindowManager;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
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

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static final String VERIFY = "com.pelnotix.app.ACTION_VERIFY_SCREENSHOT";
    /**
     * The error code and message joined the way AppStart.call formats an error reply.
     */
    private static final String DENIED = "NO_PERMISSION: Overlay permission not granted";
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowApplication host = shadowOf(RuntimeEnvironment.getApplication());
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity; one test
     * replaces it with a verify launch.
     */
    private ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();

    private BinaryMessenger dart() {
        return activity.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    private String call(String method) {
        return AppStart.call(dart(), method);
    }

    private String startedService() {
        Intent started = host.getNextStartedService();
        // The short class name is relative to the package, hence the leading dot.
        return started == null ? null : started.getComponent().getShortClassName();
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) shadowOf(activity.get().getWindowManager())).getViews();
    }

    private ServiceController<FloatingOverlayService> start(Intent intent) {
        return Robolectric.buildService(FloatingOverlayService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void overlayPermissionIsCheckedAndRequested() {
        // Robolectric starts with the overlay permission off.
        assertEquals("false", call("checkOverlayPermission"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("true", call("checkOverlayPermission"));
        assertEquals("null", call("requestOverlayPermission"));
        assertEquals("package:com.pelnotix.app#Intent;action=android.settings.action.MANAGE_OVERLAY_PERMISSION;end", host.getNextStartedActivity().toUri(0));
    }

    @Test
    public void startsNeedThePermission() {
        assertEquals(DENIED, call("startOverlay"));
        assertEquals(DENIED, call("startOverlayNoScreenshot"));
        // A refused start must launch nothing.
        assertNull(host.getNextStartedActivity());
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals("null", call("startOverlay"));
        // startOverlay goes through capture consent first, while startOverlayNoScreenshot starts
        // the service directly.
        assertEquals(".ScreenCaptureActivity", host.getNextStartedActivity().getComponent().getShortClassName());
        assertEquals("null", call("startOverlayNoScreenshot"));
        assertEquals(".FloatingOverlayService", startedService());
    }

    @Test
    public void serviceRunsInForegroundWithBubbleUntilStopped() {
        assertEquals("false", call("isOverlayRunning"));
        // With a null intent no projection is built, but the notification and the bubble still
        // are.
        ServiceController<FloatingOverlayService> service = start(null);
        assertEquals("true", call("isOverlayRunning"));
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        View bubble = windows().get(windows().size() - 1);
        // Expects the API 26 and later window type, so the test SDK must be at least 26.
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) bubble.getLayoutParams()).type);
        bubble.performClick();
        // Without a projection the tap opens MainActivity with no path; 0x30000000 is NEW_TASK
        // (0x10000000) plus SINGLE_TOP (0x20000000).
        assertEquals("#Intent;action=" + VERIFY + ";launchFlags=0x30000000;component=com.pelnotix.app/.MainActivity;end", host.getNextStartedActivity().toUri(0));
        assertEquals("null", call("stopOverlay"));
        // stopOverlay only asks for a stop; Robolectric records it, and the test destroys the
        // service itself.
        assertNotNull(host.getNextStoppedService());
        service.destroy();
        assertEquals("false", call("isOverlayRunning"));
        assertFalse(windows().contains(bubble));
        assertEquals("not implemented", call("takeScreenshot"));
    }

    @Test
    public void screenshotPathIsKeptUntilDartListensAndSentOnce() {
        List<Object> paths = new ArrayList<>();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(VERIFY).putExtra("screenshot_path", "/a.png")).setup();
        dart().listen("pelnotix/screenshot", null, paths::add);
        dart().cancel("pelnotix/screenshot", null);
        dart().listen("pelnotix/screenshot", null, paths::add);
        activity.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("screenshot_path", "/b.png"));
        activity.newIntent(new Intent(VERIFY));
        // Trace: /a.png is held until the first listen and sent once, so listening again sends
        // nothing. The ACTION_VIEW intent is ignored despite its path, and the verify intent with
        // no path sends an empty string.
        assertEquals(List.of("/a.png", ""), paths);
    }

    private Activity answer(int resultCode, Intent data) {
        Activity capture = Robolectric.buildActivity(ScreenCaptureActivity.class).setup().get();
        // Answers the consent request that the activity started in onCreate with the given result.
        shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, resultCode, data);
        return capture;
    }

    @Test
    public void consentGoesToTheServiceWhoseTapMirrorsTheScreen() {
        assertTrue(answer(Activity.RESULT_CANCELED, null).isFinishing());
        // A cancelled consent finishes the activity and starts no service.
        assertNull(startedService());
        // The consent data carries a projection binder, as the system's does.
        Binder projection = new Binder();
        projection.attachInterface(new IMediaProjection.Default(), "android.media.projection.IMediaProjection");
        assertTrue(answer(Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", projection)).isFinishing());
        ServiceController<FloatingOverlayService> service = start(host.getNextStartedService());
        DisplayManager displays = context.getSystemService(DisplayManager.class);
        int count = displays.getDisplays().length;
        windows().get(windows().size() - 1).performClick();
        // A tap with a projection creates one virtual display, which shows up as one more entry in
        // the display list.
        assertEquals(count + 1, displays.getDisplays().length);
        service.destroy();
    }

    private String boot(boolean enabled) {
        // Uses the storage of Flutter's shared_preferences plugin: the FlutterSharedPreferences
        // file and keys prefixed with "flutter.".
        context.getSharedPreferences("FlutterSharedPreferences", 0).edit().putBoolean("flutter.overlay_enabled", enabled).commit();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the queued broadcast so the receiver has acted before the check.
        shadowOf(context.getMainLooper()).idle();
        return startedService();
    }

    @Test
    public void bootStartsServiceOnlyWithPermissionAndPreference() {
        // The receiver needs both the permission and the stored preference; with either missing,
        // nothing starts.
        assertNull(boot(true));
        ShadowSettings.setCanDrawOverlays(true);
        assertNull(boot(false));
        assertEquals(".FloatingOverlayService", boot(true));
    }
}
