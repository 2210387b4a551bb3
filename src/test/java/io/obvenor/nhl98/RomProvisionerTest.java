/*
 * Tests RomProvisioner.ensure directly with in-memory sources, and the launcher's bundled-ROM
 * preparation in a test app that carries no ROM asset.
 */
package io.obvenor.nhl98;

import static io.obvenor.nhl98.Screen.dialogText;
import static io.obvenor.nhl98.Screen.launcher;
import static io.obvenor.nhl98.Screen.settle;
import static io.obvenor.nhl98.Screen.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RomProvisionerTest {
  @Test
  public void ensureRefusesWrongRomsAndKeepsAVerifiedOne() throws Exception {
    File folder = Files.createTempDirectory("roms").toFile();
    File rom = new File(folder, "NHL98-USA.sfc");
    // Zero bytes of the right size fail the hash check, and one byte more fails the length check;
    // both must leave the folder empty, with neither a temp file nor a ROM.
    for (int size : new int[] {2097152, 2097153}) {
      try {
        RomProvisioner.ensure(rom, () -> new ByteArrayInputStream(new byte[size]));
        fail();
      } catch (IOException error) {
        assertTrue(error.getMessage().contains("not the original 2,097,152-byte USA image"));
      }
      assertArrayEquals(new String[0], folder.list());
    }

    Files.write(rom.toPath(), new byte[2097152]);
    // A source that throws proves that ensure returns before opening anything when a right-sized
    // file is already in place.
    RomProvisioner.ensure(rom, () -> {
      throw new AssertionError("opened although a ROM is in place");
    });
  }

  @Test
  public void bundledPreparationWithoutTheAssetOffersRetry() throws Exception {
    LauncherActivity launcher = launcher();
    // With no asset to open, preparation fails; settle waits for the background job and for the
    // dialog it hands back.
    launcher.prepareBundledRom();
    settle();
    assertTrue(dialogText().contains("ROM preparation failed"));
    assertTrue(dialogText().contains("Retry"));
    assertTrue(status(launcher).startsWith("Could not read the included ROM: "));
    assertFalse(launcher.play.isEnabled());
    // The failed preparation leaves nothing at all in the app folder.
    assertEquals(0, launcher.root().list().length);
  }
}
