/*
 * Robolectric tests of the game screen, run against the SDLActivity stub, which logs under the
 * "SDL" tag instead of calling SDL. Each test starts GameActivity from the very Intent the
 * launcher's Play button fires, then reads that log to see which libraries, arguments and key
 * codes reached SDL.
 */
package io.obvenor.nhl98;

import static io.obvenor.nhl98.Screen.launcher;
import static io.obvenor.nhl98.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
  /**
   * Set by game() so the arguments test can expect the exact ROM path.
   */
  String romPath;

  /** The game screen, started as the launcher's Play button starts it. */
  GameActivity game() throws Exception {
    LauncherActivity launcher = launcher();
    // Play needs a ROM, and a zero-filled file of the right size is accepted as one, as
    // LauncherTest also shows.
    Files.write(launcher.rom().toPath(), new byte[2097152]);
    romPath = launcher.rom().getAbsolutePath();
    tap(launcher, "Play NHL 98");
    // Drops the launcher's log lines so that sdl() sees only what the game screen logs.
    ShadowLog.clear();
    return Robolectric.buildActivity(GameActivity.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
  }

  static List<String> sdl() {
    List<String> messages = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SDL")) {
      messages.add(item.msg);
    }
    return messages;
  }

  static void touch(View view, int action, float x, float y) {
    // Down and event times are 0 and there is no meta state; only the action and position matter
    // to the controls.
    view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
  }

  @Test
  public void sdlIsGivenTheLibrariesAndTheRom() throws Exception {
    game();
    assertEquals(List.of("libraries [SDL3, main]", "arguments [--no-launcher, --rom, " + romPath + "]"), sdl());
  }

  @Test
  public void buttonsSendTheirKeyDownAndUp() throws Exception {
    View start = Screen.find(game(), "START");
    // Clears the lines logged while the game screen was created, leaving only the key events.
    ShadowLog.clear();
    touch(start, MotionEvent.ACTION_DOWN, 5, 5);
    touch(start, MotionEvent.ACTION_UP, 5, 5);
    assertEquals(List.of("key down 66", "key up 66"), sdl());
  }

  @Test
  public void dpadSendsOnlyChangedDirections() throws Exception {
    View dpad = game().controls.get(0);
    float size = dpad.getWidth();
    ShadowLog.clear();
    // A touch near the top-left corner presses both up (19) and left (21); the result is sorted
    // because the order of the two is not fixed.
    touch(dpad, MotionEvent.ACTION_DOWN, size * .2f, size * .2f);
    assertEquals(List.of("key down 19", "key down 21"), sdl().stream().sorted().toList());
    ShadowLog.clear();
    // Moving to mid-height releases up only; left stays held and is not sent again.
    touch(dpad, MotionEvent.ACTION_MOVE, size * .2f, size * .5f);
    assertEquals(List.of("key up 19"), sdl());
    ShadowLog.clear();
    touch(dpad, MotionEvent.ACTION_UP, size * .2f, size * .5f);
    assertEquals(List.of("key up 21"), sdl());
  }

  @Test
  public void controlsButtonHidesAndShowsAllNine() throws Exception {
    GameActivity game = game();
    assertEquals(9, game.controls.size());
    // The first tap hides every control and the second shows them all again.
    for (int visibility : new int[] {View.GONE, View.VISIBLE}) {
      tap(game, "Controls");
      for (View control : game.controls) {
        assertEquals(visibility, control.getVisibility());
      }
    }
  }
}
