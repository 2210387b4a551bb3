/*
 * Robolectric tests that drive LauncherActivity through the Screen helpers as a user would: ROM
 * detection and import, the guide dialog, the display and audio options written before Play, and
 * the audio diagnostics dialog. Status texts are matched by prefix wherever the rest of the
 * message depends on runtime details.
 */
package io.obvenor.nhl98;

import static io.obvenor.nhl98.Screen.dialogText;
import static io.obvenor.nhl98.Screen.launcher;
import static io.obvenor.nhl98.Screen.pick;
import static io.obvenor.nhl98.Screen.status;
import static io.obvenor.nhl98.Screen.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
  @Test
  public void startsWithoutRomThenReadyWithOne() throws Exception {
    LauncherActivity launcher = launcher();
    assertEquals("No supported ROM imported yet.", status(launcher));
    assertFalse(launcher.play.isEnabled());

    // Zero bytes of the right size count as imported at start; a second launcher is started to
    // read the status with the file in place.
    Files.write(launcher.rom().toPath(), new byte[2097152]);
    launcher = launcher();
    assertEquals("ROM imported. Ready to play.", status(launcher));
    assertTrue(launcher.play.isEnabled());
  }

  @Test
  public void guideShowsTheGuideText() throws Exception {
    LauncherActivity launcher = launcher();
    tap(launcher, "Installation and controls");
    String guide;
    // The expected text is read from the asset itself, so editing GUIDE.txt does not break the
    // test.
    try (InputStream input = launcher.getAssets().open("GUIDE.txt")) {
      guide = new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }
    assertTrue(dialogText().contains(guide));
  }

  @Test
  public void romImportRefusesWrongAndOversizedFiles() throws Exception {
    LauncherActivity launcher = launcher();
    File wrong = File.createTempFile("rom", ".sfc");
    // The right size with the wrong contents, so this file is refused by its hash rather than its
    // size.
    Files.write(wrong.toPath(), new byte[2097152]);
    tap(launcher, "Select NHL 98 ROM");
    Intent request = pick(launcher, wrong);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
    assertTrue(dialogText().contains("ROM import failed"));
    assertTrue(status(launcher).startsWith("Unsupported ROM. Select the original"));
    assertFalse(launcher.rom().exists());
    // A refused import must not leave its temp file in the app folder.
    assertFalse(new File(launcher.root(), "rom-import.tmp").exists());
    assertTrue(launcher.choose.isEnabled());
    assertFalse(launcher.play.isEnabled());

    // One byte over the ROM size is refused with a size message instead.
    Files.write(wrong.toPath(), new byte[2097153]);
    tap(launcher, "Select NHL 98 ROM");
    pick(launcher, wrong);
    assertTrue(status(launcher).startsWith("Unsupported ROM size."));
    assertFalse(launcher.rom().exists());
  }

  static List<Spinner> spinners(LauncherActivity launcher) {
    return Screen.views(launcher.getWindow().getDecorView(), Spinner.class, new ArrayList<>());
  }

  @Test
  public void optionsAreWrittenOnPlayAndKept() throws Exception {
    LauncherActivity launcher = launcher();
    Files.write(launcher.rom().toPath(), new byte[2097152]);
    for (Spinner spinner : spinners(launcher)) {
      spinner.setSelection(1);
    }
    // Runs the spinners' pending selection callbacks before Play reads the options.
    shadowOf(Looper.getMainLooper()).idle();
    tap(launcher, "Play NHL 98");
    // The chosen options must already be in config.local.ini when the game is started.
    String settings = Files.readString(new File(launcher.root(), "config.local.ini").toPath());
    assertTrue(settings, settings.contains("IgnoreAspectRatio=1") && settings.contains("AudioSamples=1024")
        && settings.contains("VSync=0"));
    assertEquals(GameActivity.class.getName(),
        shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    // A freshly started launcher shows the stored choices again.
    for (Spinner spinner : spinners(launcher())) {
      assertEquals(1, spinner.getSelectedItemPosition());
    }
  }

  @Test
  public void playIsStoppedWhenSettingsCannotBeWritten() throws Exception {
    LauncherActivity launcher = launcher();
    // A folder at the settings file's path makes the write fail, and the game must then not be
    // started.
    new File(launcher.root(), "config.local.ini").mkdirs();
    tap(launcher, "Play NHL 98");
    assertTrue(status(launcher).startsWith("Could not save display/audio settings: "));
    assertNull(shadowOf(launcher).getNextStartedActivity());
  }

  @Test
  public void audioDiagnosticsShowsAndCopiesTheReport() throws Exception {
    LauncherActivity launcher = launcher();
    tap(launcher, "Audio diagnostics");
    assertTrue(dialogText().contains("Device: "));
    assertTrue(dialogText().contains("No game session recorded yet."));

    // Once the diagnostics file exists, the dialog shows its text in place of the no-session note.
    Files.writeString(new File(launcher.root(), "audio-diagnostics.csv").toPath(), "underruns,3\n");
    tap(launcher, "Audio diagnostics");
    assertTrue(dialogText().contains("underruns,3"));
    // The positive button copies the whole report, device lines first and the CSV last.
    Screen.press(AlertDialog.BUTTON_POSITIVE);
    ClipboardManager clipboard = (ClipboardManager) launcher.getSystemService(Context.CLIPBOARD_SERVICE);
    String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(copied.startsWith("Device: ") && copied.endsWith("underruns,3\n"));
  }
}
