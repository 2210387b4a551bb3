/*
 * Checks on a real temp file how DisplaySettings.write rewrites, inserts and appends keys while
 * keeping unrelated lines.
 */
package io.obvenor.nhl98;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class DisplaySettingsTest {
  @Test
  public void keysAreRewrittenInsertedOrAppendedAndOtherLinesKept() throws Exception {
    File file = File.createTempFile("config", ".ini");
    Files.write(file.toPath(), List.of(
        "; kept", "[Graphics]", "IgnoreAspectRatio=0", "Scale=2", " ignoreaspectratio = 0", "[Input]", "Pad=1"));
    DisplaySettings.write(file, true, false);
    // The expected lines show that the spaced lower-case key line is rewritten, VSync takes the
    // place of the first IgnoreAspectRatio line, and the missing [Sound] section is added at the
    // end.
    assertEquals(List.of(
        "; kept", "[Graphics]", "VSync=0", "Scale=2", "IgnoreAspectRatio=1", "[Input]", "Pad=1",
        "[Sound]", "AudioSamples=1024"), Files.readAllLines(file.toPath()));
  }
}
