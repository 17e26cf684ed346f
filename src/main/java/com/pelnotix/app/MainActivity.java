/*
 * Connects the Flutter UI to native overlay control and screenshot verification. A method channel
 * lets Dart query and change overlay permission and start or stop the overlay. An event channel
 * pushes screenshot paths that arrive in verify intents through onCreate or onNewIntent. A path
 * that arrives while no Dart listener is attached is kept in pendingScreenshotPath and sent when
 * onListen runs.
 */
package com.pelnotix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Objects;

public final class MainActivity extends FlutterActivity {
    private static final String OVERLAY_CHANNEL = "pelnotix/overlay";
    private static final String SCREENSHOT_CHANNEL = "pelnotix/screenshot";
    /**
     * Holds at most one undelivered path. A second verify intent before Dart listens overwrites
     * the first.
     */
    private String pendingScreenshotPath;
    /**
     * Non-null only between onListen and onCancel. While it is set, paths go straight to Dart.
     */
    private EventChannel.EventSink screenshotEventSink;

    public static final MainActivityCompanion Companion = new MainActivityCompanion();

    private void handleVerifyIntent(Intent intent) {
        // A null intent or any other action is ignored.
        if (!Objects.equals(intent != null ? intent.getAction() : null, "com.pelnotix.app.ACTION_VERIFY_SCREENSHOT")) {
            return;
        }
        String stringExtra = intent.getStringExtra("screenshot_path");
        if (stringExtra == null) {
            // A missing extra still produces an event, carrying an empty string.
            stringExtra = "";
        }
        EventChannel.EventSink sink = this.screenshotEventSink;
        if (sink != null) {
            sink.success(stringExtra);
        } else {
            this.pendingScreenshotPath = stringExtra;
        }
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Every branch answers result exactly once, with success, error or notImplemented.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), OVERLAY_CHANNEL).setMethodCallHandler((call, result) -> {
            String method = call.method;
            // A switch on a null String would throw NullPointerException, so a null method is
            // answered first.
            if (method == null) {
                result.notImplemented();
                return;
            }
            switch (method) {
                case "isOverlayRunning":
                    result.success(FloatingOverlayService.Companion.isRunning());
                    return;
                case "startOverlay": {
                    boolean canDraw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
                    if (canDraw) {
                        // Success means only that the capture activity was launched, not that the
                        // overlay is running.
                        startActivity(new Intent(this, ScreenCaptureActivity.class));
                        result.success(null);
                    } else {
                        result.error("NO_PERMISSION", "Overlay permission not granted", null);
                    }
                    return;
                }
                case "startOverlayNoScreenshot": {
                    boolean canDraw = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true;
                    if (canDraw) {
                        Intent serviceIntent = new Intent(this, FloatingOverlayService.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent);
                        } else {
                            startService(serviceIntent);
                        }
                        result.success(null);
                    } else {
                        result.error("NO_PERMISSION", "Overlay permission not granted", null);
                    }
                    return;
                }
                case "stopOverlay":
                    // Reports success whether or not the service was running.
                    stopService(new Intent(this, FloatingOverlayService.class));
                    result.success(null);
                    return;
                case "requestOverlayPermission":
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Opens this package's system permission page and answers at once without
                        // waiting for the user, so Dart learns the outcome through
                        // checkOverlayPermission.
                        startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                        result.success(null);
                    } else {
                        // Nothing to request below API 23, because the permission is already held.
                        result.success(null);
                    }
                    return;
                case "checkOverlayPermission":
                    result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.canDrawOverlays(this) : true);
                    return;
                default:
                    result.notImplemented();
                    return;
            }
        });
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), SCREENSHOT_CHANNEL).setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onCancel(Object arguments) {
                MainActivity.this.screenshotEventSink = null;
            }

            @Override
            public void onListen(Object arguments, EventChannel.EventSink sink) {
                // The sink is stored before the buffered path is flushed, so later intents go
                // straight to it.
                MainActivity.this.screenshotEventSink = sink;
                String path = MainActivity.this.pendingScreenshotPath;
                if (path != null) {
                    if (sink != null) {
                        sink.success(path);
                    }
                    // Cleared even when the sink is null, so a buffered path is offered at most
                    // once.
                    MainActivity.this.pendingScreenshotPath = null;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // If no Dart listener exists yet, the path waits in pendingScreenshotPath.
        handleVerifyIntent(getIntent());
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newer intent instead of the one that launched the activity.
        setIntent(intent);
        handleVerifyIntent(intent);
    }

    public static final class MainActivityCompanion {
        public MainActivityCompanion() {
        }
    }
}
