/*
 * An SDL-based game activity that loads the native library "main", asks for sensor landscape when
 * neither in multi-window nor in desk UI mode, and keeps the display on with the game surface
 * focused in immersive fullscreen. Staying awake uses a window flag and a surface setting, plus a
 * dim wake lock kept in screenWakeLock. onCreate, onResume and regaining window focus each reapply
 * both, while onPause and onDestroy release the lock before handing off to SDLActivity.
 */
package org.obrenex.app;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.libsdl.app.SDLActivity;

/**
 * Main SDL activity for Circle Moon.
 *
 * Only normal handheld mode is switched into sensor landscape. Desktop mode
 * and multi-window mode keep their original orientation handling.
 */
public class ObreNexActivity extends SDLActivity {
    /**
     * Created lazily on the first acquire and reused after that; it stays null when no
     * PowerManager is returned, and then acquire and release do nothing.
     */
    private PowerManager.WakeLock screenWakeLock;

    @Override
    protected String[] getLibraries() {
        return new String[] { "main" };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is chosen only here, so entering multi-window mode later does not change the
        // request.
        applyPhoneOrientationPolicy();
        keepScreenAwakeAndFocused();
        acquireScreenWakeLock();
    }

    @Override
    protected void onResume() {
        super.onResume();
        keepScreenAwakeAndFocused();
        // Calling this again is harmless because an already held lock is not acquired twice.
        acquireScreenWakeLock();
    }

    @Override
    protected void onPause() {
        // Released before the superclass pauses, so the screen is free to dim while the game is in
        // the background.
        releaseScreenWakeLock();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseScreenWakeLock();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only regaining focus reapplies the settings, since dialogs or system UI may have shown
        // the bars while focus was away.
        if (hasFocus) {
            keepScreenAwakeAndFocused();
            acquireScreenWakeLock();
        }
    }

    /**
     * Keeps the game screen awake and focused, and applies immersive fullscreen.
     */
    private void keepScreenAwakeAndFocused() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The surface steps are skipped while mSurface is null; the window flag still applies.
        if (mSurface != null) {
            mSurface.setKeepScreenOn(true);
            mSurface.setFocusable(true);
            mSurface.setFocusableInTouchMode(true);
            mSurface.requestFocus();
        }
        enableImmersiveFullscreen();
    }

    /**
     * Holds a non-reference-counted screen wake lock in addition to
     * FLAG_KEEP_SCREEN_ON.
     */
    private void acquireScreenWakeLock() {
        if (screenWakeLock == null) {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                screenWakeLock = powerManager.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
                    "ObreNex:KeepScreenOn"
                );
                // With reference counting off, a single release frees the lock however many times
                // onResume or focus changes acquired it.
                screenWakeLock.setReferenceCounted(false);
            }
        }

        if (screenWakeLock != null && !screenWakeLock.isHeld()) {
            screenWakeLock.acquire();
        }
    }

    private void releaseScreenWakeLock() {
        if (screenWakeLock != null && screenWakeLock.isHeld()) {
            screenWakeLock.release();
        }
    }

    private boolean isDesktopOrMultiWindow() {
        if (isInMultiWindowMode()) {
            return true;
        }

        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Only the desk mode type counts here; every other mode type, when not in multi-window,
        // gets sensor landscape.
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_DESK;
    }

    private void applyPhoneOrientationPolicy() {
        if (!isDesktopOrMultiWindow()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void enableImmersiveFullscreen() {
        // API 30 and later use the insets controller; older versions fall back to the system UI
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe shows the bars briefly, then they hide again without leaving immersive
                // mode.
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    }
}
