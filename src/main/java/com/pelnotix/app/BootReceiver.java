/*
 * After device boot, starts the floating overlay service only when overlay permission is held and
 * the app's saved setting enables the overlay.
 */
package com.pelnotix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import java.util.Objects;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Objects.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            return;
        }
        // Below API 23 the overlay permission is granted at install, so only newer versions need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return;
        }
        // Reads the store and the prefixed key used by Flutter's shared_preferences plugin. A
        // missing value counts as disabled.
        if (!context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getBoolean("flutter.overlay_enabled", false)) {
            return;
        }
        Intent serviceIntent = new Intent(context, FloatingOverlayService.class);
        // From API 26 a background start needs startForegroundService, and the service is then
        // expected to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
