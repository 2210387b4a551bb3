/*
 * Runs in native graphics mode, so drawing the decor view produces real pixels; the PNG path is
 * relative to the working directory, and the target folder must already exist.
 */
package io.obvenor.nhl98;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, from the manifest's launcher entry, draws its window into
 * target/launcher.png and prints the texts on the screen. Run with: mvn -B test -Dtest=LauncherRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
  @Test
  public void start() throws Exception {
    View window = Screen.launcher().getWindow().getDecorView();
    // The bitmap takes the size that the decor view was given when setup laid out the activity.
    Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
    window.draw(new Canvas(picture));
    try (FileOutputStream output = new FileOutputStream("target/launcher.png")) {
      picture.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
    // Disabled texts are marked so that greyed-out buttons can be told apart in the printed list.
    for (TextView text : Screen.views(window, TextView.class, new ArrayList<>())) {
      System.out.println((text.isEnabled() ? "" : "(disabled) ") + text.getText());
    }
    System.out.println("Picture: target/launcher.png");
  }
}
