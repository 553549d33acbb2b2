/*
 * Launches the game activity through the manifest's launcher intent under Robolectric and checks
 * how it sets itself up. The tests cover the app label, the native library list and the surface
 * view. They also check that orientation is locked to sensor landscape only on a normal handheld
 * outside multi-window, and that it survives a later desk switch. Finally they check the screen-on
 * flags and a wake lock that follows pause, window focus and destroy, and that the system bars are
 * hidden.
 */
package org.obrenex.app;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.PowerManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class ObreNexActivityTest {
    /** Builds the activity that the manifest's launcher intent names, as the launcher starts it. */
    @SuppressWarnings("unchecked")
    private static ActivityController<ObreNexActivity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent is read from the manifest and its class is loaded by name, so a
        // manifest that names another activity fails here. An app with no launcher entry gives a
        // null intent.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
            (Class<ObreNexActivity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    /**
     * Only the shadowed UiModeManager changes, and only activities set up afterwards see the new
     * mode type.
     */
    private static void setModeType(int modeType) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(modeType);
    }

    private static View surface(ObreNexActivity activity) {
        // The first child of the content frame is the view passed to setContentView; SDLActivity
        // sets that to its SurfaceView.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherOpensTheGameOnSdlSurface() throws Exception {
        ObreNexActivity activity = launch().setup().get();
        assertEquals("ObreNex", activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        assertArrayEquals(new String[] { "main" }, activity.getLibraries());
        assertTrue(surface(activity) instanceof SurfaceView);
    }

    @Test
    public void handheldModeKeepsSensorLandscapeThroughALaterDeskSwitch() throws Exception {
        ActivityController<ObreNexActivity> controller = launch().setup();
        ObreNexActivity activity = controller.get();
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // The service's mode type and the configuration's uiMode are both switched to desk, so
        // either source reports the change.
        setModeType(Configuration.UI_MODE_TYPE_DESK);
        Configuration desk = new Configuration(activity.getResources().getConfiguration());
        desk.uiMode = Configuration.UI_MODE_TYPE_DESK;
        controller.configurationChange(desk);
        // The same instance shows the activity handled the configuration change itself instead of
        // being recreated, and the orientation chosen at launch stays.
        assertSame(activity, controller.get());
        assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void deskAndMultiWindowModesLeaveTheOrientation() throws Exception {
        setModeType(Configuration.UI_MODE_TYPE_DESK);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, launch().setup().get().getRequestedOrientation());

        setModeType(Configuration.UI_MODE_TYPE_NORMAL);
        ActivityController<ObreNexActivity> controller = launch();
        // Multi-window mode is set on the shadow before setup, so it is already in place when
        // onCreate picks the orientation.
        shadowOf(controller.get()).setInMultiWindowMode(true);
        assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, controller.setup().get().getRequestedOrientation());
    }

    @Test
    public void screenIsKeptAwakeAndFocusedOnlyInTheForeground() throws Exception {
        ActivityController<ObreNexActivity> controller = launch().setup();
        ObreNexActivity activity = controller.get();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        View surface = surface(activity);
        assertTrue(surface.getKeepScreenOn() && surface.isFocusableInTouchMode() && surface.isFocused());

        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("ObreNex:KeepScreenOn", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());
        // Pausing twice keeps the lock held, and only the later loss of window focus releases it.
        controller.pause().pause().windowFocusChanged(false);
        assertFalse(lock.isHeld());
        // Regaining focus takes the lock again even though the activity has not resumed.
        controller.windowFocusChanged(true);
        assertTrue(lock.isHeld());
        // A pause followed by resume, with focus unchanged, leaves the lock held.
        controller.pause().resume();
        assertTrue(lock.isHeld());
        controller.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void systemBarsAreHiddenAndShownBySwipe() throws Exception {
        Window window = launch().setup().get().getWindow();
        assertFalse(window.decorFitsSystemWindows());
        WindowInsetsController controller = window.getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        int bars = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        // A zero mask means neither status nor navigation bars are requested visible.
        assertEquals(0, controller.getRequestedVisibleTypes() & bars);
    }
}
