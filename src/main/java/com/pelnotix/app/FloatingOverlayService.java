/*
 * Runs a foreground service that floats a "Verify" bubble over other apps. A tap on the bubble
 * either captures the screen to a PNG or opens MainActivity without a path. onStartCommand posts
 * the notification, then builds a MediaProjection from the consent extras at most once, and adds
 * the bubble at most once, so repeated starts reuse both. With a projection, a tap goes through
 * captureScreen, whose image callback writes the file and then calls openVerify with its path. The
 * static running flag, read through Companion, is set in onCreate and cleared in onDestroy, which
 * also removes the bubble and stops the projection.
 */
package com.pelnotix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FloatingOverlayService extends Service {
    public static final String EXTRA_RESULT_CODE = "result_code";
    /**
     * ScreenCaptureActivity fills both extras, and onStartCommand builds a projection only when
     * the data extra is present.
     */
    public static final String EXTRA_RESULT_DATA = "result_data";
    /**
     * Static, so the Companion can report it without a service instance.
     */
    private static boolean running;
    private TextView bubble;
    /**
     * Null before consent and after the system stops the projection; the bubble's tap reads it to
     * choose between capture and a plain verify.
     */
    private MediaProjection mediaProjection;

    public static final FloatingOverlayServiceCompanion Companion = new FloatingOverlayServiceCompanion();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, and calling this on every start reuses
            // an existing "overlay" channel.
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("overlay", "Overlay", NotificationManager.IMPORTANCE_LOW));
        }
        // Before API 26 the builder takes no channel id.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(this, "overlay") : new Notification.Builder(this);
        // The projection may only be taken once the service runs in the foreground.
        startForeground(1, builder.setSmallIcon(android.R.drawable.ic_menu_camera).setContentTitle("Overlay running").build());
        // Only the first start that carries consent data builds a projection; a later start, or a
        // null intent, keeps whatever is already held.
        if (intent != null && intent.hasExtra(EXTRA_RESULT_DATA) && this.mediaProjection == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // getMediaProjection gives null unless the code is RESULT_OK (-1), so a missing code,
            // read as 0, yields no projection.
            this.mediaProjection = manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), intent.getParcelableExtra(EXTRA_RESULT_DATA));
            if (this.mediaProjection != null) {
                // Capture needs a callback; once the user revokes consent, taps go on without it.
                this.mediaProjection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        // Runs on the main looper, the same thread as the tap listener, so the two
                        // never race on this field.
                        FloatingOverlayService.this.mediaProjection = null;
                    }
                }, new Handler(Looper.getMainLooper()));
            }
        }
        // Added once per service instance; without this check each further start would stack
        // another window.
        if (this.bubble == null) {
            this.bubble = new TextView(this);
            this.bubble.setText("Verify");
            this.bubble.setTextColor(Color.WHITE);
            this.bubble.setBackgroundColor(0xFF1565C0);
            // The field is read at tap time rather than when the listener is made, so consent lost
            // later is noticed.
            this.bubble.setOnClickListener(v -> {
                if (this.mediaProjection != null) {
                    captureScreen();
                } else {
                    openVerify(null);
                }
            });
            // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
            // Both need the draw-over-other-apps permission.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            // FLAG_NOT_FOCUSABLE leaves key input with the app below, while the bubble still takes
            // its own touches.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = Gravity.TOP | Gravity.END;
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(this.bubble, params);
        }
        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY;
    }

    /** Mirrors the screen into an ImageReader and writes its first image to a PNG file. */
    private void captureScreen() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // The reader, the virtual display and the final crop all use this same width and height.
        int height = metrics.heightPixels;
        // RGBA_8888 bytes match the memory layout of an ARGB_8888 bitmap, so the buffer can be
        // copied straight in; at most 2 images are held.
        ImageReader reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        // AUTO_MIRROR shows the default display on the reader's surface, and each new frame fires
        // the listener below.
        VirtualDisplay display = this.mediaProjection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        reader.setOnImageAvailableListener(r -> {
            // acquireLatestImage skips older queued frames; when none is ready it gives null, and
            // a later callback tries again.
            Image image = r.acquireLatestImage();
            if (image == null) {
                return;
            }
            Image.Plane plane = image.getPlanes()[0];
            // A row may be padded past the width: the bitmap takes the padding and is cut after.
            Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height, Bitmap.Config.ARGB_8888);
            // Must come before image.close(), which hands the buffer back to the reader.
            padded.copyPixelsFromBuffer(plane.getBuffer());
            image.close();
            // Tearing down after the first frame means one tap yields one file; the projection
            // stays for later taps.
            display.release();
            r.close();
            // The millisecond timestamp gives separate taps separate names in the cache; nothing
            // here deletes the files.
            File file = new File(getCacheDir(), "screenshot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                Bitmap.createBitmap(padded, 0, 0, width, height).compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                // A failed write ends quietly: no verify screen opens, and the partly written file
                // stays.
                return;
            }
            // Reached only after try-with-resources has closed the stream, so MainActivity gets a
            // complete PNG.
            openVerify(file.getAbsolutePath());
        }, new Handler(Looper.getMainLooper()));
    }

    /** Opens MainActivity with the verify action; onNewIntent gets it when it is on top. */
    private void openVerify(String path) {
        Intent intent = new Intent(this, MainActivity.class).setAction("com.pelnotix.app.ACTION_VERIFY_SCREENSHOT");
        // A service has no task of its own, so NEW_TASK is needed to start an activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A tap without a projection passes null, and then the extra is left out entirely.
        if (path != null) {
            intent.putExtra("screenshot_path", path);
        }
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        // The field is set just before addView, so non-null means there is a bubble window to
        // remove.
        if (this.bubble != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(this.bubble);
        }
        if (this.mediaProjection != null) {
            this.mediaProjection.stop();
        }
        running = false;
        super.onDestroy();
    }

    public static final class FloatingOverlayServiceCompanion {
        public FloatingOverlayServiceCompanion() {
        }

        /** True from the service's creation to its destruction. */
        public boolean isRunning() {
            return running;
        }
    }
}
