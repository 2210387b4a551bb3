/*
 * Installs the bundled ROM at a given path unless a 2,097,152-byte file is already there. The
 * Source is streamed into a temp file beside that path while SHA-256 is computed over the same
 * bytes. The temp file is renamed onto the path only when both the byte count and the hex digest
 * match LauncherActivity.HASH, and every failure ends as an IOException with no temp file left
 * behind.
 */
package io.obvenor.nhl98;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Puts a verified copy of the ROM that a build ships at the launcher's ROM path. */
final class RomProvisioner {
    /**
     * Opened at most once per ensure call, and only when the ROM is missing or has the wrong size;
     * ensure closes the stream itself.
     */
    interface Source { InputStream open() throws IOException; }

    static void ensure(File rom, Source source) throws IOException {
        // refresh() trusts this size, because only a verified file is ever put at this path.
        if (rom.isFile() && rom.length() == 2097152L) return;
        // Created in the ROM's own folder so that the final rename stays within one directory.
        File temp = File.createTempFile("rom-bundled-", ".tmp", rom.getAbsoluteFile().getParentFile());
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long length = 0;
            try (InputStream input = source.open(); OutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536]; int read;
                // Stops once more than 2,097,152 bytes have come; the length check below refuses it.
                while (length <= 2097152L && (read = input.read(buffer)) != -1) {
                    // Example: 32 full reads of 65,536 bytes reach exactly 2,097,152, so the loop
                    // reads once more; a single extra byte makes 2,097,153 and ends it.
                    length += read;
                    output.write(buffer, 0, read); digest.update(buffer, 0, read);
                }
            } catch (IOException error) {
                throw new IOException("Could not read the included ROM: " + error.getMessage(), error);
            }
            StringBuilder hashText = new StringBuilder();
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, giving 64
            // characters for the comparison below.
            for (byte part : digest.digest()) hashText.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            if (length != 2097152L || !LauncherActivity.HASH.equals(hashText.toString())) {
                throw new IOException("The included ROM is not the original 2,097,152-byte USA image. Reinstall the app.");
            }
            if (!temp.renameTo(rom)) throw new IOException("Could not save the verified ROM.");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("Cannot verify the included ROM: " + error.getMessage(), error);
        } finally {
            // After a successful rename the temp path is gone, so this only cleans up after a failure.
            temp.delete();
        }
    }
}
