/*
 * Rewrites an INI-style settings file so that three keys carry the chosen values while every other
 * line is kept. `write` reads the file, or starts from an empty list if it does not exist, and
 * runs `update` once per key on that shared list. It then saves the result through a temporary
 * file in the same directory.
 */
package io.obvenor.nhl98;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public final class DisplaySettings {
  public static void write(
      File file,
      boolean ignoreAspectRatio,
      boolean useLargeAudioBuffer) throws IOException {
    List<String> lines = file.exists()
        ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)
        : new ArrayList<>();
    update(lines, "Graphics", "IgnoreAspectRatio", ignoreAspectRatio ? "1" : "0");
    update(lines, "Graphics", "VSync", "0");
    update(lines, "Sound", "AudioSamples", useLargeAudioBuffer ? "2048" : "1024");
    // The temporary file sits in the target's own directory, so the move stays on one file system.
    Path temp = Files.createTempFile(
        file.getAbsoluteFile().getParentFile().toPath(),
        "nhl-settings-",
        ".tmp");
    try {
      Files.write(temp, lines, StandardCharsets.UTF_8);
      Files.move(
          temp,
          file.toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // If writing or moving fails, this removes the leftover temporary file; after a successful
      // move the file is gone and this does nothing.
      Files.deleteIfExists(temp);
    }
  }

  private static void update(
      List<String> lines,
      String section,
      String key,
      String value) {
    // `start` ends at the first matching header and `end` at the next header after it, or at the
    // list size when none follows.
    int start = -1;
    int end = lines.size();
    for (int index = 0; index < lines.size(); index++) {
      String current = lines.get(index).trim();
      if (current.equalsIgnoreCase("[" + section + "]")) {
        start = index;
      } else if (start >= 0 && current.startsWith("[")) {
        end = index;
        break;
      }
    }
    // A missing section is appended at the end. For example, with no [Graphics], the first call
    // adds "[Graphics]" and "IgnoreAspectRatio=1", and the VSync call then inserts "VSync=0" just
    // below that header.
    if (start < 0) {
      lines.add("[" + section + "]");
      lines.add(key + "=" + value);
      return;
    }

    // Walk the section backwards: the last occurrence is rewritten, earlier duplicates removed.
    boolean keyFound = false;
    // Walking backwards means a removal only shifts lines that have already been visited.
    for (int index = end - 1; index > start; index--) {
      String line = lines.get(index);
      String trimmed = line.trim();
      int equals = trimmed.indexOf('=');
      if (equals < 0) {
        continue;
      }
      String currentKey = trimmed.substring(0, equals).trim();
      if (currentKey.equalsIgnoreCase(key)) {
        if (keyFound) {
          lines.remove(index);
        } else {
          lines.set(index, key + "=" + value);
          keyFound = true;
        }
      }
    }
    if (!keyFound) {
      lines.add(start + 1, key + "=" + value);
    }
  }
}
