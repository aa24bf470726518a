/*
 * Stand-in for SDL's Java side, which no package registry serves. SDL's native side and the
 * game's native libraries are the engine and are not part of this project: this class only loads
 * the libraries that getLibraries() names, as far as they exist, and shows a plain surface where
 * SDL would draw, so the app's own code around it runs.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;

public class SDLActivity extends Activity {

  /** The native libraries to load, in load order. */
  protected String[] getLibraries() {
    return new String[] {"main"};
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (String library : getLibraries()) {
      try {
        System.loadLibrary(library);
      } catch (UnsatisfiedLinkError e) {
        Log.e("SDL", "Could not load lib" + library + ".so", e);
      }
    }
    setContentView(new SurfaceView(this));
  }
}
