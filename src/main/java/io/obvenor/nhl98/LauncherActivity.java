/*
 * Builds a one-screen launcher that imports and verifies a ROM image, saves display and audio
 * choices, starts GameActivity, and backs up or restores save files through SaveArchive. Each long
 * task (ROM import, bundled ROM preparation, save export, backup check, restore) runs on its own
 * named thread and posts its result back with runOnUiThread. The busy field is the shared guard:
 * it is set before a task starts and cleared on the UI thread when the task ends. While it is set,
 * refresh, save export and save import do nothing. Picker results come back through
 * onActivityResult, which dispatches by request code; export relies on pendingExportFile, which
 * requestSaveExport sets before opening the picker.
 */
package io.obvenor.nhl98;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LauncherActivity extends Activity {
    /**
     * Request codes that onActivityResult uses to tell the three document pickers apart.
     */
    static final int PICK_ROM = 98, EXPORT_SAVES = 101, IMPORT_SAVES = 102;
    /**
     * Expected SHA-256 of an imported ROM, as lowercase hex with no separators, so that it matches
     * the string built in onActivityResult.
     */
    static final String HASH = "8113c2cedafc8fd5a56c8638ae340fb275f263ff5c5e18d04dc6c3ebc5cfffee";
    /**
     * All writes to busy happen on the UI thread, either directly or inside runOnUiThread.
     * Background threads only cause it to change.
     */
    boolean busy;
    Button play, choose, exportSaves, importSaves;
    TextView status;
    /**
     * Uses the app-specific external directory and falls back to internal storage when
     * getExternalFilesDir returns null. The ROM, the config file, the diagnostics CSV and the
     * backups folder all live under this directory.
     */
    File root() { File dir = getExternalFilesDir(null); return dir == null ? getFilesDir() : dir; }
    File rom() {
        return new File(root(), "NHL98-USA.sfc");
    }

    /**
     * Set to true only when bundled ROM preparation finishes without an exception.
     */
    boolean bundledReady;
    /**
     * The rollback ZIP to copy on the next export; null means the current saves are exported. It
     * is consumed in exportSaveDocument and cleared when the picker is cancelled.
     */
    File pendingExportFile;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 density-independent pixels to physical pixels for the page padding.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        page.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(page); setContentView(scroll);
        TextView title = new TextView(this); title.setText("NHL 98 SNES PC-Port by retrodev");
        title.setTextSize(26); page.addView(title);
        TextView version = new TextView(this); version.setText("Android ARM64 - 1.1.0\nOriginal graphics / 4:3\n\nSelect your original NHL 98 (USA) ROM to import a verified copy.");
        page.addView(version);
        status = new TextView(this); status.setPadding(0, pad, 0, pad); page.addView(status);
        choose = new Button(this); choose.setText("Select NHL 98 ROM");
        choose.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
            startActivityForResult(intent, PICK_ROM);
        });
        page.addView(choose);
        TextView displayLabel = new TextView(this); displayLabel.setText("Display format");
        page.addView(displayLabel);
        Spinner display = new Spinner(this);
        display.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Original 4:3 (side bars)", "Fill screen (stretched)"}));
        // Spinner index 1 means fill screen; the default false selects index 0.
        display.setSelection(getPreferences(MODE_PRIVATE).getBoolean("fill_screen", false) ? 1 : 0);
        page.addView(display);
        display.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // Position 1 stores true for fill_screen; the stored value is read again when Play
                // is pressed.
                getPreferences(MODE_PRIVATE).edit().putBoolean("fill_screen", pos == 1).apply();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        TextView audioLabel = new TextView(this); audioLabel.setText("Audio buffering");
        page.addView(audioLabel);
        Spinner audio = new Spinner(this);
        audio.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Stable (larger buffer)", "Balanced (lower latency)"}));
        // The mapping is the reverse of the display spinner: index 0 means stable_audio is true,
        // which is also the default.
        audio.setSelection(getPreferences(MODE_PRIVATE).getBoolean("stable_audio", true) ? 0 : 1);
        page.addView(audio);
        audio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                getPreferences(MODE_PRIVATE).edit().putBoolean("stable_audio", pos == 0).apply();
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        play = new Button(this); play.setText("Play NHL 98");
        play.setOnClickListener(v -> {
            try {
                // The config is rewritten from the stored preferences before every launch, so the
                // game reads the latest choices. If the write throws, the game is not started.
                DisplaySettings.write(new File(root(), "config.local.ini"),
                        getPreferences(MODE_PRIVATE).getBoolean("fill_screen", false),
                        getPreferences(MODE_PRIVATE).getBoolean("stable_audio", true));
                startActivity(new Intent(this, GameActivity.class));
            } catch (IOException error) {
                status.setText("Could not save display/audio settings: " + error.getMessage());
            }
        });
        page.addView(play);
        Button guide = new Button(this); guide.setText("Installation and controls");
        guide.setOnClickListener(v -> {
            // Reads the whole asset into memory and decodes it as UTF-8; the loop ends when read
            // returns 0 or -1.
            try (InputStream input = getAssets().open("GUIDE.txt")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) > 0) output.write(buffer, 0, read);
                TextView view = new TextView(this); view.setPadding(24, 16, 24, 16);
                view.setText(output.toString("UTF-8"));
                ScrollView scrollText = new ScrollView(this); scrollText.addView(view);
                new AlertDialog.Builder(this).setTitle("NHL 98 by retrodev").setView(scrollText)
                        .setPositiveButton("Close", null).show();
            } catch (Exception error) { status.setText("Could not open guide."); }
        });
        page.addView(guide);

        TextView savesTitle = new TextView(this);
        savesTitle.setText("Saved games and backups");
        page.addView(savesTitle);
        exportSaves = new Button(this); exportSaves.setText("Export saved games");
        exportSaves.setOnClickListener(v -> chooseSaveExport());
        page.addView(exportSaves);
        importSaves = new Button(this); importSaves.setText("Import saved games");
        importSaves.setOnClickListener(v -> {
            if (busy) return;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("*/*");
            startActivityForResult(intent, IMPORT_SAVES);
        });
        page.addView(importSaves);

        Button diagnostics = new Button(this); diagnostics.setText("Audio diagnostics");
        diagnostics.setOnClickListener(v -> {
            try {
                File file = new File(root(), "audio-diagnostics.csv");
                // Puts device details above the recorded CSV text, or shows a placeholder line
                // when no diagnostics file exists yet.
                String report = "Device: " + Build.MANUFACTURER + " " + Build.MODEL +
                        " / Android " + Build.VERSION.RELEASE + "\n" +
                        (file.exists() ? new String(Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8) : "No game session recorded yet.");
                TextView content = new TextView(this); content.setText(report); content.setTextIsSelectable(true);
                content.setPadding(20, 10, 20, 10);
                ScrollView scrollReport = new ScrollView(this); scrollReport.addView(content);
                new AlertDialog.Builder(this).setTitle("Local audio diagnostics").setView(scrollReport)
                        .setPositiveButton("Copy", (d, w) -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
                                .setPrimaryClip(ClipData.newPlainText("NHL 98 audio diagnostics", report)))
                        .setNegativeButton("Close", null).show();
            } catch (Exception error) { status.setText("Could not read diagnostics: " + error.getMessage()); }
        });
        page.addView(diagnostics);

        // refresh runs first; prepareBundledRom then sets busy and disables Play until
        // verification finishes.
        refresh();
        if (BuildConfig.BUNDLED_ROM) prepareBundledRom();
    }

    void refresh() {
        if (busy) return;
        // Readiness checks only that the file exists and is exactly 2,097,152 bytes. The hash is
        // checked at import time or by RomProvisioner.
        boolean ready = rom().isFile() && rom().length() == 2097152L;
        play.setEnabled(ready);
        status.setText(ready ? "ROM imported. Ready to play." : "No supported ROM imported yet.");
    }

    void prepareBundledRom() {
        // Setting busy stops refresh, for example from onResume, from re-enabling Play while
        // preparation runs.
        busy = true; bundledReady = false; play.setEnabled(false);
        status.setText("Preparing and verifying included ROM...");
        new Thread(() -> {
            String failure = null;
            try {
                RomProvisioner.ensure(rom(), () -> getAssets().open("roms/NHL98-USA.sfc"));
            } catch (Exception error) { failure = error.getMessage(); }
            final String message = failure;
            // busy must be cleared before refresh, because refresh returns early while busy is
            // set.
            runOnUiThread(() -> {
                busy = false;
                bundledReady = message == null;
                refresh();
                if (message != null) {
                    status.setText(message);
                    new AlertDialog.Builder(this).setTitle("ROM preparation failed")
                            .setMessage(message).setPositiveButton("Retry", (d,w)->prepareBundledRom())
                            .setNegativeButton("Close", null).show();
                }
            });
        }, "nhl98-bundled-rom").start();
    }

    /**
     * Turns save-task mode on or off. On clearing, refresh recomputes Play and the status line,
     * and a non-null message is set afterwards so it replaces the text refresh wrote.
     */
    void saveBusy(boolean value, String message) {
        busy = value; choose.setEnabled(!value); exportSaves.setEnabled(!value);
        importSaves.setEnabled(!value);
        if (value) play.setEnabled(false); else refresh();
        if (message != null) status.setText(message);
    }

    void requestSaveExport(File exportFile) {
        pendingExportFile = exportFile;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/zip");
        // Locale.ROOT keeps the timestamp digits ASCII whatever the device locale is.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date());
        // The suggested name is NHL98-saves-<stamp>.zip for current saves, or
        // NHL98-previous-saves-<stamp>.zip for a rollback file.
        intent.putExtra(Intent.EXTRA_TITLE, "NHL98-" +
                (exportFile == null ? "saves-" : "previous-saves-") + stamp + ".zip");
        startActivityForResult(intent, EXPORT_SAVES);
    }

    void chooseSaveExport() {
        if (busy) return;
        try {
            // Path stored by restoreSaveBackup after a restore, or after a failed restore that
            // left a recovery backup.
            String remembered = getPreferences(MODE_PRIVATE).getString("last_save_rollback", "");
            File rollback = remembered.isEmpty() ? null : new File(remembered);
            // A remembered rollback is offered only if it is an existing file whose canonical
            // parent is root/backups. Canonical paths resolve ".." and symbolic links before the
            // comparison.
            boolean rollbackTrusted = rollback != null && rollback.isFile() &&
                    rollback.getCanonicalFile().getParentFile().equals(
                            new File(root(), "backups").getCanonicalFile());
            if (!rollbackTrusted) {
                // With no usable rollback and no current saves there is nothing to export, so the
                // picker is not opened.
                if (SaveArchive.current(root()).isEmpty()) {
                    status.setText("No saved games found. Exit the game before exporting."); return;
                }
                requestSaveExport(null); return;
            }
            new AlertDialog.Builder(this).setTitle("Export saved games")
                    .setItems(new String[]{"Current saved games", "Previous saves before last restore"},
                            (dialog, choice) -> {
                                try {
                                    // Current saves are checked again when the user picks an
                                    // option, since the dialog may stay open for a while.
                                    if (choice == 0 && SaveArchive.current(root()).isEmpty()) {
                                        status.setText("No saved games found. Exit the game before exporting.");
                                        return;
                                    }
                                    requestSaveExport(choice == 0 ? null : rollback);
                                } catch (Exception error) { status.setText(error.getMessage()); }
                            }).show();
        } catch (Exception error) {
            status.setText("Could not prepare export: " + error.getMessage());
        }
    }

    void exportSaveDocument(Uri uri) {
        // The pending file is read and cleared on the UI thread before the worker starts, so a
        // later export request cannot see a stale value.
        File exportFile = pendingExportFile;
        pendingExportFile = null;
        saveBusy(true, "Exporting saved games...");
        new Thread(() -> {
            String message;
            // Opens the document in "w" mode. try-with-resources closes it whether the export
            // succeeds or fails.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "w")) {
                if (output == null) throw new IOException("Cannot open the selected document.");
                if (exportFile == null) {
                    int count = SaveArchive.export(root(), output);
                    message = "Exported " + count + " save files. This ZIP can survive app uninstall; keep it outside app storage.";
                } else {
                    try (InputStream input = new FileInputStream(exportFile)) {
                        // Copies the stored rollback ZIP into the chosen document through
                        // SaveArchive.copy, bounded by SaveArchive.LIMIT.
                        SaveArchive.copy(input, output, SaveArchive.LIMIT, null);
                    }
                    message = "Previous saves exported. Keep this ZIP outside app storage.";
                }
            } catch (Exception error) {
                message = "Save export failed: " + error.getMessage();
            }
            // An effectively final copy, because the lambda cannot capture message.
            String result = message;
            runOnUiThread(() -> saveBusy(false, result));
        }, "nhl98-save-export").start();
    }

    void importSaveDocument(Uri uri) {
        saveBusy(true, "Checking backup contents and integrity...");
        new Thread(() -> {
            try (InputStream input = getContentResolver().openInputStream(uri)) {
                if (input == null) throw new IOException("Cannot read the selected backup.");
                // The backup is read and checked into the cache directory before any save file
                // changes. The Prepared object must be closed on every path: Cancel, dismissal, or
                // the finally block after a restore.
                SaveArchive.Prepared prepared = SaveArchive.prepare(input, getCacheDir());
                runOnUiThread(() -> {
                    // busy is cleared before the confirmation dialog, so the buttons are enabled
                    // again while it is open.
                    saveBusy(false, null);
                    new AlertDialog.Builder(this).setTitle("Restore NHL 98 saved games?")
                            .setMessage("Restore " + prepared.count() + " verified save files? Files with matching names will be replaced. Your current saves will first be kept as a rollback ZIP; other saves remain untouched. Use Export saved games to save the rollback outside the app if needed.")
                            .setPositiveButton("Restore", (dialog, which) -> restoreSaveBackup(prepared))
                            .setNegativeButton("Cancel", (dialog, which) -> {
                                try { prepared.close(); } catch (IOException ignored) {}
                            })
                            .setOnCancelListener(dialog -> {
                                try { prepared.close(); } catch (IOException ignored) {}
                            }).show();
                });
            } catch (Exception error) {
                runOnUiThread(() -> saveBusy(false, "Backup rejected; saves were not changed: " +
                        error.getMessage()));
            }
        }, "nhl98-save-check").start();
    }

    void restoreSaveBackup(SaveArchive.Prepared prepared) {
        saveBusy(true, "Backing up current saves and restoring...");
        new Thread(() -> {
            String message;
            try {
                // Returns the rollback ZIP of the replaced saves, or null when there were no
                // previous saves.
                File rollback = SaveArchive.restore(root(), prepared);
                if (rollback != null) {
                    getPreferences(MODE_PRIVATE).edit()
                            .putString("last_save_rollback", rollback.getAbsolutePath()).apply();
                    message = "Saved games restored. Previous saves are retained; Export saved games offers the last rollback backup.";
                } else {
                    getPreferences(MODE_PRIVATE).edit().remove("last_save_rollback").apply();
                    message = "Saved games restored. There were no previous saves to back up.";
                }
            } catch (Exception error) {
                // Even when the restore fails, a recovery backup it made is remembered so that
                // export can offer it.
                if (error instanceof SaveArchive.RestoreFailure &&
                        ((SaveArchive.RestoreFailure) error).recoveryBackup != null) {
                    getPreferences(MODE_PRIVATE).edit().putString("last_save_rollback",
                            ((SaveArchive.RestoreFailure) error).recoveryBackup.getAbsolutePath()).apply();
                }
                message = "Restore failed: " + error.getMessage() +
                        ". Export saved games offers the previous-save backup when available.";
            } finally {
                // Always releases the prepared data, whether the restore succeeded or failed.
                try { prepared.close(); } catch (IOException ignored) {}
            }
            String result = message;
            runOnUiThread(() -> saveBusy(false, result));
        }, "nhl98-save-restore").start();
    }

    @Override protected void onResume() {
        super.onResume();
        // Re-evaluates ROM readiness when returning from the game or from a picker; refresh does
        // nothing while a task is busy.
        if (status != null) refresh();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == EXPORT_SAVES || requestCode == IMPORT_SAVES) {
            // An export or import picker that is cancelled or returns no URI clears any pending
            // export file.
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                if (requestCode == EXPORT_SAVES) exportSaveDocument(data.getData());
                else importSaveDocument(data.getData());
            }
            else pendingExportFile = null;
            return;
        }
        // Anything except a successful ROM pick with a URI is ignored.
        if (requestCode != PICK_ROM || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri source = data.getData();
        busy = true; choose.setEnabled(false); play.setEnabled(false);
        status.setText("Copying and verifying ROM...");
        new Thread(() -> {
            // The temporary file sits in the same directory as the final ROM, so renameTo moves it
            // within one folder. A failed import never leaves a partial file at the ROM path.
            String failure = null; File temp = new File(root(), "rom-import.tmp");
            try (InputStream input = getContentResolver().openInputStream(source);
                 OutputStream output = new FileOutputStream(temp)) {
                if (input == null) throw new IOException("Could not read the selected file.");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536]; long length = 0; int read;
                while ((read = input.read(buffer)) != -1) {
                    length += read;
                    // Stops as soon as the size passes 2,097,152 bytes instead of copying all of
                    // it. For example, a file with 512 extra bytes reaches exactly 2,097,152 after
                    // 32 full 65,536-byte reads, and the next 512-byte read makes 2,097,664, which
                    // throws.
                    if (length > 2097152L) throw new IOException("Unsupported ROM size. Select the original 2,097,152-byte USA image.");
                    output.write(buffer, 0, read); digest.update(buffer, 0, read);
                }
                // Closing here flushes the data before the rename. The second close from
                // try-with-resources does nothing further on a FileOutputStream.
                output.close();
                StringBuilder hashText = new StringBuilder();
                for (byte part : digest.digest()) {
                    // part & 0xff turns the signed byte into 0..255, so byte -1 becomes 255 and
                    // prints as "ff". Each byte gives two lowercase digits to match HASH.
                    hashText.append(String.format(Locale.ROOT, "%02x", part & 0xff));
                }
                // Files that are too short are caught here: a 1,048,576-byte file passes the loop
                // but fails the length test.
                if (length != 2097152L || !HASH.equals(hashText.toString())) {
                    throw new IOException("Unsupported ROM. Select the original, unmodified NHL 98 (USA) image. Patched, headered and other-region files are not accepted.");
                }
                if (!temp.renameTo(rom())) throw new IOException("Could not save the verified ROM.");
            } catch (Exception error) { failure = error.getMessage(); temp.delete(); }
            String message = failure;
            runOnUiThread(() -> {
                // The ROM button is re-enabled here because refresh does not touch it.
                busy = false; choose.setEnabled(true); refresh();
                if (message != null) {
                    status.setText(message);
                    new AlertDialog.Builder(this).setTitle("ROM import failed")
                            .setMessage(message).setPositiveButton("OK", null).show();
                }
            });
        }, "nhl98-rom-import").start();
    }
}
