/*
 * Tests the saved-game export, import and rollback, through the launcher's buttons and pickers and
 * through SaveArchive directly. Small helpers build ZIPs in memory and compare saves and ZIP
 * contents as sorted maps, so file order never matters.
 */
package io.obvenor.nhl98;

import static io.obvenor.nhl98.Screen.dialogText;
import static io.obvenor.nhl98.Screen.launcher;
import static io.obvenor.nhl98.Screen.pick;
import static io.obvenor.nhl98.Screen.press;
import static io.obvenor.nhl98.Screen.status;
import static io.obvenor.nhl98.Screen.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SaveArchiveTest {
  /**
   * Creates the saves folder if needed and writes one save with the given text.
   */
  static void save(LauncherActivity launcher, String name, String text) throws IOException {
    File saves = new File(launcher.root(), "saves");
    saves.mkdirs();
    Files.writeString(new File(saves, name).toPath(), text);
  }

  /** A ZIP of the given names and texts, in that order. */
  static byte[] zip(String... namesAndTexts) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      // Reads its arguments in name, text pairs; an odd count would fail on the missing text.
      for (int index = 0; index < namesAndTexts.length; index += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[index]));
        zip.write(namesAndTexts[index + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  /**
   * Collects the entries into a TreeMap, so comparisons ignore the order of entries in the ZIP.
   */
  static Map<String, String> unzip(File file) throws IOException {
    Map<String, String> entries = new TreeMap<>();
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return entries;
  }

  static File file(byte[] bytes) throws IOException {
    File file = File.createTempFile("backup", ".zip");
    Files.write(file.toPath(), bytes);
    return file;
  }

  /**
   * Reads the saves through SaveArchive.current, the same listing that export uses.
   */
  static Map<String, String> saves(LauncherActivity launcher) throws IOException {
    Map<String, String> saves = new TreeMap<>();
    for (File save : SaveArchive.current(launcher.root())) {
      saves.put(save.getName(), Files.readString(save.toPath()));
    }
    return saves;
  }

  @Test
  public void exportWritesEverySaveToTheChosenZip() throws Exception {
    LauncherActivity launcher = launcher();
    tap(launcher, "Export saved games");
    assertEquals("No saved games found. Exit the game before exporting.", status(launcher));
    // With no saves, the launcher must not open the save-file picker at all.
    assertNull(shadowOf(launcher).getNextStartedActivityForResult());

    save(launcher, "slot1.sav", "one");
    save(launcher, "slot2.sav", "two");
    tap(launcher, "Export saved games");
    File exported = File.createTempFile("export", ".zip");
    // Answers the create-document picker with a temp file, into which the launcher writes the ZIP.
    Intent request = pick(launcher, exported);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
    assertEquals("application/zip", request.getType());
    assertEquals(Map.of("slot1.sav", "one", "slot2.sav", "two"), unzip(exported));
    assertTrue(status(launcher), status(launcher).startsWith("Exported 2 save files."));
  }

  @Test
  public void importRestoresAfterKeepingARollbackThatExportOffers() throws Exception {
    LauncherActivity launcher = launcher();
    // keep.sav is missing from the backup and must survive the restore unchanged.
    save(launcher, "keep.sav", "old keep");
    save(launcher, "slot1.sav", "old one");
    tap(launcher, "Import saved games");
    pick(launcher, file(zip("slot1.sav", "new one", "slot2.sav", "new two")));
    assertTrue(status(launcher), dialogText().contains("Restore 2 verified save files?"));
    press(AlertDialog.BUTTON_POSITIVE);

    assertEquals(Map.of("keep.sav", "old keep", "slot1.sav", "new one", "slot2.sav", "new two"), saves(launcher));
    File[] rollbacks = new File(launcher.root(), "backups").listFiles();
    // Exactly one rollback ZIP, holding the saves as they were before the restore.
    assertEquals(1, rollbacks.length);
    assertEquals(Map.of("keep.sav", "old keep", "slot1.sav", "old one"), unzip(rollbacks[0]));
    assertTrue(status(launcher).startsWith("Saved games restored. Previous saves are retained;"));

    tap(launcher, "Export saved games");
    // Export now offers a choice, and item 1 exports the rollback; the result must be byte for
    // byte the rollback file.
    shadowOf(Screen.dialog()).clickOnItem(1);
    File exported = File.createTempFile("previous", ".zip");
    pick(launcher, exported);
    assertArrayEquals(Files.readAllBytes(rollbacks[0].toPath()), Files.readAllBytes(exported.toPath()));
    assertEquals("Previous saves exported. Keep this ZIP outside app storage.", status(launcher));
  }

  @Test
  public void refusedBackupsChangeNoSaveAndLeaveNothingStaged() throws Exception {
    LauncherActivity launcher = launcher();
    save(launcher, "slot1.sav", "old one");
    byte[] good = zip("slot1.sav", "new one");
    // One byte over SaveArchive.LIMIT, so copy refuses this entry.
    ByteArrayOutputStream large = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(large)) {
      zip.putNextEntry(new ZipEntry("large.sav"));
      zip.write(new byte[64 * 1024 * 1024 + 1]);
    }
    // ZipOutputStream writes no name twice, so the second name is renamed in the bytes.
    String twice = new String(zip("slot1.sav", "x", "slot2.sav", "y"), StandardCharsets.ISO_8859_1)
        .replace("slot2.sav", "slot1.sav");
    // Refused in turn: a folder entry, a parent path, a backslash, a bare "..", a duplicate name,
    // an oversized entry, a truncated ZIP, an empty ZIP and plain text.
    byte[][] refused = {
        zip("saves/", ""), zip("../slot1.sav", "x"), zip("a\\slot1.sav", "x"), zip("..", "x"),
        twice.getBytes(StandardCharsets.ISO_8859_1), large.toByteArray(),
        Arrays.copyOf(good, 42), zip(), "not a zip".getBytes(StandardCharsets.UTF_8)};
    for (byte[] backup : refused) {
      tap(launcher, "Import saved games");
      pick(launcher, file(backup));
      assertTrue(status(launcher), status(launcher).startsWith("Backup rejected; saves were not changed: "));
      assertEquals(Map.of("slot1.sav", "old one"), saves(launcher));
      // An empty cache folder proves that the staged files were deleted after each refusal.
      assertEquals(0, launcher.getCacheDir().list().length);
    }

    tap(launcher, "Import saved games");
    pick(launcher, file(good));
    // Cancelling the confirmation must also delete the staged files and leave the saves untouched.
    press(AlertDialog.BUTTON_NEGATIVE);
    assertEquals(0, launcher.getCacheDir().list().length);
    assertEquals(Map.of("slot1.sav", "old one"), saves(launcher));
  }

  @Test
  public void restoreWithoutCurrentSavesWritesNoRollback() throws Exception {
    LauncherActivity launcher = launcher();
    SaveArchive.Prepared prepared =
        SaveArchive.prepare(new ByteArrayInputStream(zip("slot1.sav", "one")), launcher.getCacheDir());
    // With no current saves, restore writes no rollback and returns null.
    assertNull(SaveArchive.restore(launcher.root(), prepared));
    assertEquals(Map.of("slot1.sav", "one"), saves(launcher));
  }

  @Test
  public void copyRefusesPastItsLimit() throws Exception {
    try {
      // Eleven bytes against a limit of 10 fail, and a null name is reported as "file"; exactly 10
      // bytes pass.
      SaveArchive.copy(new ByteArrayInputStream(new byte[11]), new ByteArrayOutputStream(), 10, null);
      fail();
    } catch (IOException error) {
      assertTrue(error.getMessage().contains("file"));
    }
    assertEquals(10, SaveArchive.copy(new ByteArrayInputStream(new byte[10]), new ByteArrayOutputStream(), 10, null));
  }
}
