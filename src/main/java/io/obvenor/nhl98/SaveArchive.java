/*
 * Moves saved games between root/saves and ZIP files, and every byte stream goes through copy so
 * that LIMIT holds for each file. prepare unpacks an incoming ZIP into a new folder under the
 * cache directory and refuses anything that is not a flat list of distinct, small enough files.
 * Nothing is written to root/saves until restore is called with that Prepared. The caller must
 * close the Prepared afterwards, whether restore ran or not, because closing is what deletes the
 * staged copies.
 */
package io.obvenor.nhl98;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Exports the game's saved games (the regular files directly in root/saves) as a ZIP, and restores
 * them from one after keeping the current saves as a rollback ZIP in root/backups.
 */
final class SaveArchive {
    /** Every copy, LauncherActivity's rollback copy too, is capped at 64 × 1024 × 1024 bytes. */
    static final long LIMIT = 64L * 1024 * 1024;

    /**
     * Carries the rollback ZIP alongside the error, so a caller can still point the user to the
     * old saves when a restore fails partway; the message is the cause's own.
     */
    static final class RestoreFailure extends IOException {
        /** The rollback ZIP written before the failure, or null when none was written. */
        final File recoveryBackup;
        RestoreFailure(IOException cause, File recoveryBackup) {
            super(cause.getMessage(), cause);
            this.recoveryBackup = recoveryBackup;
        }
    }

    /** The save files checked and staged from a backup; closing deletes them. */
    static final class Prepared implements Closeable {
        final File dir;
        /**
         * Raised by prepare once per staged entry; a Prepared that prepare returns always has a
         * count of at least 1.
         */
        int count;
        Prepared(File dir) { this.dir = dir; }
        int count() { return count; }
        /**
         * Removes one level only, which is enough because prepare never stages subfolders; delete
         * results are ignored.
         */
        @Override public void close() throws IOException {
            File[] files = dir.listFiles();
            if (files != null) for (File file : files) file.delete();
            dir.delete();
        }
    }

    /**
     * A missing saves folder gives null from listFiles and so an empty list. Subfolders are
     * skipped, and sorting by name gives export a fixed entry order.
     */
    static List<File> current(File root) {
        File[] files = new File(root, "saves").listFiles(File::isFile);
        List<File> saves = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
        saves.sort(Comparator.comparing(File::getName));
        return saves;
    }

    /**
     * Returns the number of entries written; with no saves it still writes a valid empty ZIP.
     */
    static int export(File root, OutputStream output) throws IOException {
        List<File> saves = current(root);
        ZipOutputStream zip = new ZipOutputStream(output);
        for (File save : saves) {
            zip.putNextEntry(new ZipEntry(save.getName()));
            try (InputStream input = new FileInputStream(save)) {
                // The limit applies to each save separately, not to the ZIP as a whole.
                copy(input, zip, LIMIT, save.getName());
            }
            zip.closeEntry();
        }
        // The caller owns and closes the output; finish writes the ZIP's directory to it.
        zip.finish();
        return saves.size();
    }

    /**
     * The running total is checked before each write, so the chunk that crosses the limit is never
     * written. Example: with a limit of 10, an 11-byte read gives a total of 11 and throws "file
     * is larger than 10 bytes" with nothing written, while exactly 10 bytes are copied and 10 is
     * returned.
     */
    static long copy(InputStream input, OutputStream output, long limit, String name) throws IOException {
        byte[] buffer = new byte[65536]; long total = 0; int read;
        while ((read = input.read(buffer)) != -1) {
            total += read;
            if (total > limit) {
                throw new IOException((name == null ? "file" : name) + " is larger than " + limit + " bytes");
            }
            output.write(buffer, 0, read);
        }
        return total;
    }

    static Prepared prepare(InputStream input, File cacheDir) throws IOException {
        // A uniquely named folder, so two imports never share staged files.
        Prepared prepared = new Prepared(Files.createTempDirectory(cacheDir.toPath(), "save-import-").toFile());
        try {
            // ZipInputStream checks each entry's CRC and the format as it reads.
            ZipInputStream zip = new ZipInputStream(input);
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // A directory entry ends with "/", so this refuses it too.
                if (name.isEmpty() || name.equals(".") || name.equals("..") || name.contains("/") || name.contains("\\")) {
                    throw new IOException("not a plain save file name: " + name);
                }
                File staged = new File(prepared.dir, name);
                // Two entries with the same name would otherwise overwrite each other silently.
                if (staged.exists()) throw new IOException(name + " is in the backup twice");
                try (OutputStream output = new FileOutputStream(staged)) {
                    copy(zip, output, LIMIT, name);
                }
                prepared.count++;
            }
            // An empty ZIP, and bytes with no ZIP entry header at the start, both yield no entries
            // and end up here.
            if (prepared.count == 0) throw new IOException("the file is not a ZIP of saved games");
            return prepared;
        } catch (IOException | RuntimeException error) {
            prepared.close();
            throw error;
        }
    }

    /**
     * Returns the rollback ZIP, or null when there were no saves to keep. Saves that the backup
     * does not contain are left as they are. rollback is set only after its export has finished,
     * so a failure while writing it deletes the partial file and reports null.
     */
    static File restore(File root, Prepared prepared) throws IOException {
        File rollback = null;
        try {
            if (!current(root).isEmpty()) {
                File backups = new File(root, "backups");
                backups.mkdirs();
                // The stamp is local time to the second; createTempFile adds a unique part, so two
                // restores within one second still get separate files.
                String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
                File file = Files.createTempFile(backups.toPath(), "saves-before-restore-" + stamp + "-", ".zip").toFile();
                try (OutputStream output = new FileOutputStream(file)) {
                    export(root, output);
                } catch (IOException error) {
                    file.delete();
                    throw error;
                }
                rollback = file;
            }
            File saves = new File(root, "saves");
            saves.mkdirs();
            for (File file : prepared.dir.listFiles()) {
                // Written beside the save and moved over it, so a failed write leaves that save whole.
                Path temp = Files.createTempFile(saves.toPath(), ".restore-", ".tmp");
                try {
                    try (InputStream input = new FileInputStream(file);
                         OutputStream output = Files.newOutputStream(temp)) {
                        copy(input, output, LIMIT, file.getName());
                    }
                    // REPLACE_EXISTING lets a staged file overwrite the save of the same name.
                    Files.move(temp, new File(saves, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                } finally {
                    // After a successful move this finds nothing; it only removes a temp file left
                    // by a failed copy or move.
                    Files.deleteIfExists(temp);
                }
            }
            return rollback;
        } catch (IOException error) {
            // Every failure, including one while writing the rollback, reaches the caller as a
            // RestoreFailure.
            throw new RestoreFailure(error, rollback);
        }
    }
}
