/*
 * Watches the device's external image store while the app is in the foreground and reports each
 * new screenshot to SdkLogger. A lifecycle subscription registers a ContentObserver on foreground
 * and unregisters it on background, and two flags keep it from being registered twice. Change
 * callbacks run on a dedicated handler thread. When read permission is granted, the observer looks
 * up each URI under the external images URI and reports the row if its path and name look like a
 * screenshot. Without the permission it reports every such change with no details.
 */
package com.lorrafen.ads.analytics;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore.Images.Media;

import androidx.core.app.ActivityCompat;

import com.lorrafen.ads.AdLog;
import com.lorrafen.ads.LogTag;
import com.lorrafen.lifecycle.Lifecycle;
import com.lorrafen.lifecycle.app.ApplicationState;

public class ScreenShotManager {

    private static volatile ScreenShotManager sInstance;

    private Application mContext;

    private ScreenshotObserver mContentObserver;
    private ContentResolver mContentResolver;

    private boolean isRegistered;
    private boolean isRegistering;

    public static ScreenShotManager getInstance() {
        return sInstance;
    }

    /**
     * Double-checked locking on the volatile field builds one instance per process; later calls,
     * even with another context, are ignored, and getInstance returns null until init runs.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (ScreenShotManager.class) {
                if (sInstance == null) {
                    sInstance = new ScreenShotManager(context);
                }
            }
        }
    }

    private ScreenShotManager(Context context) {
        mContext = (Application) context.getApplicationContext();

        // A dedicated looper thread receives the observer's callbacks, so cursor queries in
        // onChange stay off the main thread.
        HandlerThread handlerThread = new HandlerThread("EBScreenshotObserver");
        handlerThread.start();

        mContentObserver = new ScreenshotObserver(new Handler(handlerThread.getLooper()));
        mContentResolver = context.getContentResolver();

        // application state 101 registers the observer, 100 unregisters it
        Lifecycle.asApplicationTracker().asObservable(true)
                .doOnNext(state -> {
                    // Any other application state is ignored.
                    switch (state) {
                        case ApplicationState.FOREGROUND:
                            register();
                            break;
                        case ApplicationState.BACKGROUND:
                            unregister();
                            break;
                    }
                })
                .subscribe();
    }

    private void register() {
        if (!isReadyToRegister()) {
            return;
        }

        // Set before the call so a second foreground event arriving mid-registration is skipped by
        // isReadyToRegister.
        isRegistering = true;

        try {
            mContentResolver.registerContentObserver(
                    Media.EXTERNAL_CONTENT_URI,
                    true,
                    mContentObserver
            );
            AdLog.i(LogTag.SDK, "Screenshots observer registered");

            isRegistering = false;
            isRegistered = true;
        } catch (Exception e) {
            // Both flags are cleared on failure so the next foreground event tries again.
            isRegistering = false;
            isRegistered = false;
            e.printStackTrace();
        }

    }

    private void unregister() {
        // Without a resolver there is nothing to unregister, so only the flag is cleared.
        if (mContentResolver == null) {
            isRegistered = false;
            return;
        }

        mContentResolver.unregisterContentObserver(mContentObserver);
        AdLog.i(LogTag.SDK, "Screenshots observer unregistered");

        isRegistered = false;
    }

    private boolean isReadyToRegister() {
        return !isRegistered && !isRegistering;
    }

    private void onNewScreenshot(Screenshot sc) {
        AdLog.i(LogTag.SDK, "New screenshot");
        SdkLogger.handleScreenshot(sc);
    }


    /**
     * ContentObserver
     */

    private class ScreenshotObserver extends ContentObserver {
        /**
         * Only the row id, display name and file path are read for each change.
         */
        private final String[] PROJECTION = {
                Media._ID,
                Media.DISPLAY_NAME,
                Media.DATA
        };

        private final String MEDIA_EXTERNAL_URI_STRING = Media.EXTERNAL_CONTENT_URI.toString();

        private final String FILE_NAME_PREFIX = "screenshot";

        private final String PATH_SCREENSHOT = "screenshots/";

        ScreenshotObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);

            // Matching is a plain string prefix test against the external images URI, so any
            // change notified under it passes, not only newly added images.
            if (!isImageFile(uri)) {
                return;
            }

            // Without READ_EXTERNAL_STORAGE the row can't be inspected, so the change is reported
            // with a null screenshot.
            if (hasReadPermission()) {
                handleItem(uri);
            } else {
                onNewScreenshot(null);
            }
        }

        private boolean isImageFile(Uri uri) {
            return uri.toString().startsWith(MEDIA_EXTERNAL_URI_STRING);
        }

        private void handleItem(Uri uri) {
            Cursor cursor = null;
            try {
                cursor = mContentResolver.query(
                        uri,
                        PROJECTION,
                        null,
                        null,
                        null
                );

                // An empty cursor sends nothing, nor does a row that fails the name and path test.
                // Exceptions are printed and swallowed, and the cursor is closed either way.
                if (cursor != null && cursor.moveToFirst()) {
                    // Only the first row of the cursor is examined.
                    Screenshot sc = generateScreenshotDataFromCursor(cursor);
                    if (sc == null) {
                        return;
                    }
                    onNewScreenshot(sc);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private Screenshot generateScreenshotDataFromCursor(Cursor cursor) {
            final long id = cursor.getLong(cursor.getColumnIndex(Media._ID));
            final String fileName = cursor.getString(cursor.getColumnIndex(Media.DISPLAY_NAME));
            final String path = cursor.getString(cursor.getColumnIndex(Media.DATA));

            // Both tests are case-insensitive: a path of
            // /storage/emulated/0/Pictures/Screenshots/Screenshot_1.png named Screenshot_1.png
            // passes, while DCIM/Camera/IMG_1.jpg fails the path test. A null path or name makes
            // toLowerCase throw, which handleItem catches, so nothing is reported.
            if (isPathScreenshot(path) && isFileScreenshot(fileName)) {
                return new Screenshot(id, fileName, path);
            }

            return null;
        }


        /**
         * Security
         */

        private boolean hasReadPermission() {
            // Checked on each change rather than once, so a permission granted later takes effect
            // without re-registering.
            return ActivityCompat.checkSelfPermission(
                    mContext,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        }


        /**
         * Helpers
         */

        private boolean isFileScreenshot(String fileName) {
            return (fileName.toLowerCase().startsWith(FILE_NAME_PREFIX));
        }

        private boolean isPathScreenshot(String path) {
            return (path.toLowerCase().contains(PATH_SCREENSHOT));
        }

    }


    /**
     * Screenshot
     */

    public class Screenshot {
        /**
         * Values copied from the matching MediaStore row at detection time.
         */
        private long id;

        private String fileName;
        private String path;

        Screenshot(long id, String fileName, String path) {
            this.id = id;
            this.fileName = fileName;
            this.path = path;
        }

        public long getId() {
            return id;
        }

        public String getFileName() {
            return fileName;
        }

        public String getPath() {
            return path;
        }
    }
}
