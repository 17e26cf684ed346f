/*
 * Bridges the app and FloatingOverlayService. onCreate asks the system for capture consent at
 * once. onActivityResult passes an approval to a foreground start of the service as extras, and
 * finishes either way.
 */
package com.pelnotix.app;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

/** Has no screen of its own: asks for screen-capture consent and hands it to the service. */
public final class ScreenCaptureActivity extends Activity {
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A refusal starts nothing.
        if (resultCode == RESULT_OK) {
            Intent intent = new Intent(this, FloatingOverlayService.class);
            // Always RESULT_OK here; the service passes it to getMediaProjection.
            intent.putExtra(FloatingOverlayService.EXTRA_RESULT_CODE, resultCode);
            intent.putExtra(FloatingOverlayService.EXTRA_RESULT_DATA, data);
            // A foreground start, matching the startForeground the service calls straight away.
            ContextCompat.startForegroundService(this, intent);
        }
        finish();
    }
}
