// Stand-in for SDL's Android activity: SDL's Java library, its native library and the game's own
// native main are not part of this project. It builds the layout that SDL would give the game and
// logs the libraries, arguments and key codes that SDL would load, pass and hand to the game.
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {
  protected static RelativeLayout mLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mLayout = new RelativeLayout(this);
    setContentView(mLayout);
    Log.i("SDL", "libraries " + Arrays.toString(getLibraries()));
    Log.i("SDL", "arguments " + Arrays.toString(getArguments()));
  }

  protected String[] getLibraries() {
    return new String[] {"SDL3"};
  }

  protected String[] getArguments() {
    return new String[0];
  }

  /**
   * SDL's real onNativeKeyDown is native and hands the key to SDL; this stub only logs it.
   */
  public static void onNativeKeyDown(int keyCode) {
    Log.i("SDL", "key down " + keyCode);
  }

  public static void onNativeKeyUp(int keyCode) {
    Log.i("SDL", "key up " + keyCode);
  }
}
