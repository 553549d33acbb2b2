/*
 * Stand-in for SDL's Java activity, which no package registry serves. It loads the libraries
 * that getLibraries() names, where present, and shows a plain surface; SDL's native code and the
 * game are not in this repo. A device build uses SDL's own Java sources instead.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {
    protected static SurfaceView mSurface;

    protected String[] getLibraries() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            try {
                System.loadLibrary(library);
            } catch (UnsatisfiedLinkError e) {
                Log.w("SDL", "Library " + library + " is absent: " + e.getMessage());
            }
        }
        mSurface = new SurfaceView(this);
        setContentView(mSurface);
    }
}
