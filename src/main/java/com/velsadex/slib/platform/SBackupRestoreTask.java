/*
 * Runs a backup or a restore as a chain of asynchronous steps, each of which calls the next step
 * method when it succeeds. Backup picks a destination document, dumps SDataController.major() into
 * sdb.txt and mDc into udb.txt as Base64 lines, packs the image and backup directories with
 * SSecureTar into the chosen document, then deletes the text files. Restore picks a tar document,
 * asks for the backup code, extracts the archive into the local directory, replays both text files
 * into the same two controllers, then deletes the text files. Step counters, the chosen URIs,
 * mBackupCode and the shared prompt window live on the single instance from major(), and the doing
 * flags make onBackPressed swallow back presses while a run is busy.
 */
package com.velsadex.slib.platform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Base64;
import android.widget.Toast;

import com.velsadex.slib.R;
import com.velsadex.slib.account.SUsrAcc;
import com.velsadex.slib.account.ExceptionText;
import com.velsadex.slib.activity.SActivityBase;
import com.velsadex.slib.activity.tab.STabsActivityBase;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.core.SDataTask;
import com.velsadex.slib.dialog.SBackupRestoreDlg;
import com.velsadex.slib.dialog.SInputCodeDlg;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.info.SConfigsBase;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SSecureTar;
import com.velsadex.slib.utils.SText;
import com.velsadex.slib.widget.SPromptWindow;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Step counters, URIs and mBackupCode are fields, so starting backup or restore resets the ones
 * that run uses, and the two runs share mBackupCode and mPromptWindow.
 */
public final class SBackupRestoreTask {
    private static final String TAG = "SBackupRestoreTask";
    private static final boolean DEBUG = false;
    /**
     * Passed to the code input dialog in inputBackupCode as the expected code length.
     */
    private static final int BACKUP_CODE_LENGTH = 16;

    /**
     * Failure codes handed to OnFailCallback; showErrMsg shows no prompt for the SAF selection
     * codes and ERR_BACKUP_CODE_CANCELLED, and a failure prompt for the rest.
     */
    public static final String ERR_SAF_NO_URI = "ERR_SAF_NO_URI";
    public static final String ERR_SAF_SELECTION_FAILED = "ERR_SAF_SELECTION_FAILED";
    public static final String ERR_SAF_SELECTION_CANCELLED = "ERR_SAF_SELECTION_CANCELLED";
    public static final String ERR_NO_FILES_TO_BACKUP = "ERR_NO_FILES_TO_BACKUP";
    public static final String ERR_BACKUP_FAILED = "ERR_BACKUP_FAILED";
    public static final String ERR_RESTORE_FAILED = "ERR_RESTORE_FAILED";
    public static final String ERR_RESTORE_EXTRACT_FAILED = "ERR_RESTORE_EXTRACT_FAILED";
    public static final String ERR_GEN_BACKUP_TXT_FAILED = "ERR_GEN_BACKUP_TXT_FAILED";
    public static final String ERR_HANDLE_BACKUP_TXT_FAILED = "ERR_HANDLE_BACKUP_TXT_FAILED";
    public static final String ERR_BACKUP_CODE_CANCELLED = "ERR_BACKUP_CODE_CANCELLED";

    /**
     * Receives mBackupCode, which is the value SSecureTar.create returned during the tar step.
     */
    public interface OnBackupDoneCallback {
        void onDone(String backupCode);
    }

    public interface OnRestoreDoneCallback {
        void onDone();
    }

    /**
     * Receives an error string such as the ERR_ codes above; no later step runs after it fires.
     */
    public interface OnFailCallback {
        void onFail(String code);
    }

    /**
     * A null or empty err means the text file was written; anything else stops the backup.
     */
    public interface GenBackupTxtCallback {
        void onDone(String err);
    }

    /**
     * A null or empty err means the text file was replayed; anything else stops the restore.
     */
    public interface HandleBackupTxtCallback {
        void onDone(String err);
    }

    public interface CleanUpCallback {
        void onDone();
    }

    /**
     * Created on the first call to major() and reused after that.
     */
    private static SBackupRestoreTask sInstance = null;

    private SPromptWindow mPromptWindow;
    /**
     * Zero before a run; backupNextStep increments it before dispatching, so 1 selects the URI, 2
     * writes text files, 3 builds the tar and 4 or more cleans up.
     */
    private int mBackupStep;
    /**
     * True from step 2 until cleanup has finished, and while it is set onBackPressed consumes the
     * back press.
     */
    private boolean mDoingBackup;
    private boolean mDoingRestore;
    /**
     * Zero before a run; 1 picks the file, 2 asks for the code, 3 extracts, 4 replays data and 5
     * or more cleans up.
     */
    private int mRestoreStep;
    /**
     * Set only when the create-document picker returns a URI; performBackup writes to it and
     * deletes it if tar creation fails.
     */
    private Uri mBackupFileUri;
    /**
     * Set from the open-document picker result, possibly null, and read by extractRestoreFile.
     */
    private Uri mRestoreFileUri;
    /**
     * For backup it holds the code returned by SSecureTar.create; for restore it holds the code
     * the user typed, which extract uses.
     */
    private String mBackupCode;
    /**
     * Controller for udb.txt; it must be set with setDc before either run reaches the udb step,
     * since a null controller makes genBackupTxt and handleBackupTxt return without calling back.
     */
    private SDCBase mDc;
    private RestoreDataHandler mRestoreDataHandler;

    private SBackupRestoreTask() {
    }

    /**
     * Each step method calls back into this one on success, so one backup() call walks all steps:
     * 0 becomes 1 for the picker, 2 after a URI is chosen, 3 after both text files and 4 after the
     * tar, where cleanup runs and onDone gets mBackupCode.
     */
    private void backupNextStep(final SActivityBase activity, final OnBackupDoneCallback onDone, final OnFailCallback onFail) {
        mBackupStep++;
        switch (mBackupStep) {
            case 1:
                // Kept false while the document picker is showing.
                mDoingBackup = false;
                selBackupDestUri(activity, onDone, onFail);
                break;
            case 2:
                mDoingBackup = true;
                generateBackupTxtFiles(activity, onDone, onFail);
                break;
            case 3:
                mDoingBackup = true;
                performBackup(activity, onDone, onFail);
                break;
            default:
                mDoingBackup = true;
                // Text files are deleted before success is reported, and mDoingBackup is cleared
                // only once that deletion finishes.
                cleanUpBackups(activity, () -> {
                    mDoingBackup = false;
                    if (onDone != null) onDone.onDone(mBackupCode);
                });
        }
    }

    /**
     * Deletes sdb.txt and udb.txt from the backup directory on the SDataTask worker; onDone runs
     * whatever the deletes returned, and failure paths pass null.
     */
    private void cleanUpBackups(final SActivityBase activity, final CleanUpCallback onDone) {
        startSubTask(activity, activity.getString(R.string.slib_clearing_temp_file), () -> {
            File file = new File(SFileManager.getLocalBackupDirPath(activity), "sdb.txt");
            if (file.exists()) {
                boolean result = file.delete();
                log("delete temp sdb result: " + result);
            }
            file = new File(SFileManager.getLocalBackupDirPath(activity), "udb.txt");
            if (file.exists()) {
                boolean result = file.delete();
                log("delete temp udb result: " + result);
            }
            // The done callback ignores t and o, so the result value is irrelevant here.
            return null;
        }, (t, o) -> {
            if (onDone != null) onDone.onDone();
        });
    }

    /**
     * Reuses the shared prompt window; only a close reported with which 1 sets the stored last
     * backup code to an empty string.
     */
    private void confirmClearBackupCode(final SActivityBase activity) {
        if (activity == null) return;

        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(activity);
        mPromptWindow.setupButtons(activity.getString(R.string.slib_ok), 1,
                activity.getString(R.string.slib_cancel), 0);
        mPromptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                SConfigsBase.setLastBackupCode("");
            }
        });
        mPromptWindow.open(0, activity.getString(R.string.slib_clear_backup_title),
                activity.getString(R.string.slib_clear_backup_question));
    }

    /**
     * Opens the chosen restore document, and if opening throws or yields null reports
     * ERR_RESTORE_FAILED at once; otherwise extraction runs on a worker and a null or empty
     * SSecureTar.getLastErr() moves on to step 4.
     */
    private void extractRestoreFile(final SActivityBase activity, final OnRestoreDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        final String destDirPath = SFileManager.getLocalDirPath(activity);
        InputStream inputStream = null;
        try {
            inputStream = activity.getContentResolver().openInputStream(mRestoreFileUri);
        } catch (Exception e) {
            log(ExceptionText.format(e, new StringBuilder("Exception: ")));
        }

        if (inputStream == null) {
            if (onFail != null) onFail.onFail(ERR_RESTORE_FAILED);
            return;
        }

        // The lambda needs an effectively final variable, and inputStream is reassigned above.
        final InputStream inputStream0 = inputStream;
        startSubTask(activity, activity.getString(R.string.slib_extracting_tar_file), () -> {
            SSecureTar.extract(activity, destDirPath, inputStream0, mBackupCode);
            return SSecureTar.getLastErr();
        }, (t, o) -> {
            // Only a completed work (t 0) returning a String is read as an error message; a null
            // or empty message counts as success.
            String err = t == 0 && o instanceof String ? (String) o : null;
            if (err == null || err.isEmpty()) {
                log("SecureTar extract succeeded.");
                restoreNextStep(activity, onDone, onFail);
            } else {
                log("SecureTar extract failed: " + err);
                if (onFail != null) onFail.onFail(ERR_RESTORE_EXTRACT_FAILED);
            }
        });
    }

    /**
     * Lets dc.backup run the writer with a query object; each table gets a blank line, then every
     * row from getBackupPacket as one Base64 NO_WRAP line, paged by row offset. If packets of
     * 1000, 1000 and 500 rows arrive and then an empty one, start goes 0, 1000, 2000, 2500 and the
     * loop stops. handleBackupTxt takes the first decoded line of each section as the table name.
     */
    private void genBackupTxt(final SActivityBase activity, final SDCBase dc, final String dbUsage,
                              final String fileName, final GenBackupTxtCallback onDone) {
        // Invalid arguments return without calling onDone, so the step chain stops silently.
        if (activity == null || dc == null || fileName == null || fileName.isEmpty()) return;

        dc.backup(activity, dbUsage, sdbQuery -> {
            BufferedWriter writer = null;
            try {
                File file = new File(SFileManager.getLocalBackupDirPath(activity), fileName);
                // The file is opened without append, so any earlier sdb.txt or udb.txt is
                // overwritten.
                FileOutputStream fos = new FileOutputStream(file);
                writer = new BufferedWriter(new OutputStreamWriter(fos));
                String[] tables = dc.tableNames();
                if (tables != null) {
                    for (String table : tables) {
                        writer.newLine();
                        int start = 0;
                        List<String> content;
                        while (true) {
                            content = dc.getBackupPacket(activity, sdbQuery, table, start);
                            if (content != null && !content.isEmpty()) {
                                for (String s : content) {
                                    // Encodes with the platform default charset, matching the new
                                    // String(decode) in handleBackupTxt.
                                    writer.write(Base64.encodeToString(s.getBytes(), Base64.NO_WRAP));
                                    writer.newLine();
                                }
                                start += content.size();
                            } else {
                                break;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                log("Exception: " + e.getMessage());
                // An empty string marks failure; the done callback turns it into
                // ERR_GEN_BACKUP_TXT_FAILED.
                return "";
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                    }
                }
            }
            return null;
        }, (t, o) -> {
            String err;
            // A completed work with a non-String result is success; otherwise o is taken as the
            // error, defaulting to ERR_GEN_BACKUP_TXT_FAILED when null or empty.
            if (t == 0 && !(o instanceof String)) {
                err = null;
            } else {
                err = (String) o;
                if (err == null || err.isEmpty()) err = ERR_GEN_BACKUP_TXT_FAILED;
            }
            if (onDone != null) onDone.onDone(err);
        });
    }

    /**
     * Writes sdb.txt from SDataController.major() first and udb.txt from mDc only after that
     * succeeds, then advances to step 3; the first error goes straight to onFail.
     */
    private void generateBackupTxtFiles(final SActivityBase activity, final OnBackupDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        String dbUsage = activity.getString(R.string.slib_doing_backup_sdb);
        genBackupTxt(activity, SDataController.major(), dbUsage, "sdb.txt", err -> {
            if (err != null && !err.isEmpty()) {
                if (onFail != null) onFail.onFail(err);
                return;
            }

            String dbUsage1 = activity.getString(R.string.slib_doing_backup_udb);
            genBackupTxt(activity, mDc, dbUsage1, "udb.txt", err1 -> {
                if (err1 != null && !err1.isEmpty()) {
                    if (onFail != null) onFail.onFail(err1);
                    return;
                }

                backupNextStep(activity, onDone, onFail);
            });
        });
    }

    /**
     * Replays a text file written by genBackupTxt through dc.restore. A blank line closes the
     * current section, the first decoded line of a section names the table, and later lines are
     * rows buffered up to 1000 before restorePacket. A section of 2300 rows gives restorePacket
     * calls of 1000, 1000 and 300 and then restoreDone.
     */
    private void handleBackupTxt(final SActivityBase activity, final SDCBase dc, final String dbUsage,
                                 final String fileName, final HandleBackupTxtCallback onDone) {
        if (activity == null || dc == null || fileName == null || fileName.isEmpty()) return;

        dc.restore(activity, dbUsage, sdbQuery -> {
            try {
                File file = new File(SFileManager.getLocalBackupDirPath(activity), fileName);
                // A missing file fails the step with ERR_HANDLE_BACKUP_TXT_FAILED rather than
                // skipping it.
                if (!file.exists()) return "";

                FileInputStream fis = new FileInputStream(file);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                String line;
                String table = null;
                List<String> content = new ArrayList<>();
                while ((line = reader.readLine()) != null) {
                    // genBackupTxt writes a blank line before each table, so the first blank line,
                    // seen while table is still null, does nothing.
                    if (line.isEmpty()) {
                        // Pending rows are flushed, and every table, even one with no rows or a
                        // row count that is an exact multiple of 1000, is closed here with
                        // restoreDone.
                        if (table != null && !table.isEmpty()) {
                            if (!content.isEmpty()) dc.restorePacket(sdbQuery, table, content);
                            dc.restoreDone(activity, sdbQuery, table);
                            content.clear();
                            table = null;
                        }
                    } else {
                        String deBase64;
                        try {
                            // Base64.decode throws IllegalArgumentException on malformed input;
                            // such a line is skipped, as is one that decodes to an empty string.
                            byte[] decode = Base64.decode(line, Base64.NO_WRAP);
                            deBase64 = new String(decode);
                        } catch (Exception e) {
                            log("Exception: " + e.getMessage());
                            deBase64 = null;
                        }
                        if (deBase64 != null && !deBase64.isEmpty()) {
                            if (table == null || table.isEmpty()) {
                                table = deBase64;
                                // An invalidApp result aborts the whole file, and tables already
                                // replayed before this one stay restored.
                                if (dc.invalidApp(activity, table)) return "";
                                // The table is opened with a null packet before any of its rows
                                // are sent.
                                dc.restorePacket(sdbQuery, table, null);
                            } else {
                                content.add(deBase64);
                                // Caps the buffer at 1000 rows per restorePacket call.
                                if (content.size() >= 1000) {
                                    dc.restorePacket(sdbQuery, table, content);
                                    content.clear();
                                }
                            }
                        }
                    }
                }

                // Closes the last section when the file ends without a trailing blank line.
                if (table != null && !table.isEmpty()) {
                    if (!content.isEmpty()) dc.restorePacket(sdbQuery, table, content);
                    dc.restoreDone(activity, sdbQuery, table);
                }
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                return "";
            }
            return null;
        }, (t, o) -> {
            String err;
            if (t == 0 && !(o instanceof String)) {
                err = null;
            } else {
                err = (String) o;
                if (err == null || err.isEmpty()) err = ERR_HANDLE_BACKUP_TXT_FAILED;
            }
            if (onDone != null) onDone.onDone(err);
        });
    }

    /**
     * An empty or cancelled entry fails with ERR_BACKUP_CODE_CANCELLED; otherwise the code is kept
     * in mBackupCode for extraction and step 3 starts.
     */
    private void inputBackupCode(final SActivityBase activity, final OnRestoreDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        SInputCodeDlg.showDialog(activity, activity.getString(R.string.slib_input_backup_code),
                activity.getString(R.string.slib_backup_code_hint), BACKUP_CODE_LENGTH, code -> {
                    if (code == null || code.isEmpty()) {
                        if (onFail != null) onFail.onFail(ERR_BACKUP_CODE_CANCELLED);
                        return;
                    }

                    mBackupCode = code;
                    restoreNextStep(activity, onDone, onFail);
                });
    }

    /**
     * Lazily creates the single instance; every caller shares its step and prompt state.
     */
    public static SBackupRestoreTask major() {
        if (sInstance == null)
            sInstance = new SBackupRestoreTask();
        return sInstance;
    }

    private void migratePics(final SActivityBase activity) {
    }

    /**
     * Archives the image directory and the backup directory, keeping only those that exist; with
     * neither, or with no writable stream for mBackupFileUri, it fails at once and cleans up. Tar
     * creation runs on a worker, and on failure the created document is deleted and the text files
     * removed.
     */
    private void performBackup(final SActivityBase activity, final OnBackupDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        String err = null;
        final List<File> fileList = new ArrayList<>();
        String path = SFileManager.getLocalImageDirPath(activity);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) fileList.add(file);
        }
        path = SFileManager.getLocalBackupDirPath(activity);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) fileList.add(file);
        }
        if (fileList.isEmpty()) {
            err = ERR_NO_FILES_TO_BACKUP;
        } else {
            OutputStream outputStream = null;
            try {
                if (mBackupFileUri != null) {
                    outputStream = activity.getContentResolver().openOutputStream(mBackupFileUri);
                }
            } catch (Exception e) {
                log(ExceptionText.format(e, new StringBuilder("Exception: ")));
            }

            if (outputStream == null) {
                err = ERR_BACKUP_FAILED;
            } else {
                final OutputStream outputStream0 = outputStream;
                startSubTask(activity, activity.getString(R.string.slib_creating_tar_file), () -> {
                    // Assigned on the worker and read later when the final step hands it to
                    // onDone.
                    mBackupCode = SSecureTar.create(activity, outputStream0, fileList);
                    return SSecureTar.getLastErr();
                }, (t, o) -> {
                    String err1 = t == 0 && o instanceof String ? (String) o : null;
                    if (err1 == null || err1.isEmpty()) {
                        backupNextStep(activity, onDone, onFail);
                    } else {
                        log("SecureTar create failed: " + err1);
                        if (onFail != null) onFail.onFail(ERR_BACKUP_FAILED);

                        try {
                            if (mBackupFileUri != null) {
                                // Removes the document the create-document picker made, so a
                                // failed archive does not stay at the chosen location.
                                DocumentsContract.deleteDocument(activity.getContentResolver(), mBackupFileUri);
                            }
                        } catch (Exception e) {
                            log(ExceptionText.format(e, new StringBuilder("Exception: ")));
                        }
                        cleanUpBackups(activity, null);
                    }
                });
            }
        }

        // Only the synchronous failures set err; failures of the worker are handled in its done
        // callback.
        if (err != null && !err.isEmpty()) {
            if (onFail != null) onFail.onFail(err);
            cleanUpBackups(activity, null);
        }
    }

    /**
     * Replays sdb.txt into SDataController.major(), then saves the current SUsrAcc, and only in
     * that save's callback replays udb.txt into mDc before moving to cleanup.
     */
    private void performRestore(final SActivityBase activity, final OnRestoreDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        String dbUsage = activity.getString(R.string.slib_doing_restore_sdb);
        handleBackupTxt(activity, SDataController.major(), dbUsage, "sdb.txt", err -> {
            if (err != null && !err.isEmpty()) {
                if (onFail != null) onFail.onFail(err);
                return;
            }

            SUsrAcc.current().save(() -> {
                String dbUsage1 = activity.getString(R.string.slib_doing_restore_udb);
                handleBackupTxt(activity, mDc, dbUsage1, "udb.txt", err1 -> {
                    if (err1 != null && !err1.isEmpty()) {
                        if (onFail != null) onFail.onFail(err1);
                        return;
                    }

                    restoreNextStep(activity, onDone, onFail);
                });
            });
        });
    }

    /**
     * Same chaining as backupNextStep: restore() sets 0, so 1 opens the picker, 2 asks for the
     * code, 3 extracts, 4 replays and 5 cleans up and calls onDone.
     */
    private void restoreNextStep(final SActivityBase activity, final OnRestoreDoneCallback onDone, final OnFailCallback onFail) {
        mRestoreStep++;
        switch (mRestoreStep) {
            case 1:
                // The flag stays false during the picker and code dialog, so back presses are not
                // swallowed there.
                mDoingRestore = false;
                selRestoreFile(activity, onDone, onFail);
                break;
            case 2:
                mDoingRestore = false;
                inputBackupCode(activity, onDone, onFail);
                break;
            case 3:
                mDoingRestore = true;
                extractRestoreFile(activity, onDone, onFail);
                break;
            case 4:
                mDoingRestore = true;
                performRestore(activity, onDone, onFail);
                break;
            default:
                mDoingRestore = true;
                cleanUpBackups(activity, () -> {
                    mDoingRestore = false;
                    if (onDone != null) onDone.onDone();
                });
        }
    }

    /**
     * Suggests a name made of the short app name, ".backup.", STimestamp's time suffix and ".tar".
     * RESULT_OK with a URI stores it and advances; OK without one gives ERR_SAF_NO_URI, cancel
     * gives ERR_SAF_SELECTION_CANCELLED and any other code ERR_SAF_SELECTION_FAILED.
     */
    private void selBackupDestUri(final SActivityBase activity, final OnBackupDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        String fileName = SAppInfo.getShortName(activity) + ".backup." + STimestamp.getTimeSuffix() + ".tar";
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-tar");
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        activity.startActivityForResult(intent, (resultCode, data) -> {
            String err = null;
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data != null ? data.getData() : null;
                if (uri == null) {
                    mBackupFileUri = null;
                    err = ERR_SAF_NO_URI;
                } else {
                    mBackupFileUri = uri;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                err = ERR_SAF_SELECTION_CANCELLED;
            } else {
                err = ERR_SAF_SELECTION_FAILED;
            }
            if (err != null && !err.isEmpty()) {
                if (onFail != null) onFail.onFail(err);
                return;
            }
            backupNextStep(activity, onDone, onFail);
        });
    }

    /**
     * Same result handling as selBackupDestUri, except mRestoreFileUri is stored even when the
     * returned URI is null.
     */
    private void selRestoreFile(final SActivityBase activity, final OnRestoreDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/x-tar");
        activity.startActivityForResult(intent, (resultCode, data) -> {
            String err = null;
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data != null ? data.getData() : null;
                mRestoreFileUri = uri;
                if (uri == null) err = ERR_SAF_NO_URI;
            } else if (resultCode == Activity.RESULT_CANCELED) {
                err = ERR_SAF_SELECTION_CANCELLED;
            } else {
                err = ERR_SAF_SELECTION_FAILED;
            }
            if (err != null && !err.isEmpty()) {
                if (onFail != null) onFail.onFail(err);
                return;
            }
            restoreNextStep(activity, onDone, onFail);
        });
    }

    /**
     * Shows the last stored backup code in the title. In clear mode a close with which 1 asks to
     * confirm clearing; a close with which 2 copies the stored code to the clipboard and shows a
     * toast.
     */
    private void showBackupCode(final SActivityBase activity, boolean isClearMode) {
        if (activity == null) return;

        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(activity);

        String btn1 = isClearMode ? activity.getString(R.string.slib_clear) : activity.getString(R.string.slib_ok);
        mPromptWindow.setupButtons(btn1, 1,
                activity.getString(R.string.slib_copy), 0);
        mPromptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                if (isClearMode) {
                    confirmClearBackupCode(activity);
                }
            } else if (which == 2) {
                SText.setClipboard(activity, SConfigsBase.getLastBackupCode());
                Toast.makeText(activity, activity.getString(R.string.slib_backup_code_copied), Toast.LENGTH_SHORT).show();
            }
        });
        String msg = isClearMode ? activity.getString(R.string.slib_backup_code_msg) : activity.getString(R.string.slib_backup_done);
        String title = activity.getString(R.string.slib_backup_code) + " " + SConfigsBase.getLastBackupCode();
        mPromptWindow.open(0, title, msg);
    }

    /**
     * A close with which 1 starts a backup; on success the code is stored as the last backup code
     * and then shown, and failures go to showErrMsg.
     */
    private void showBackupInfo(final SActivityBase activity) {
        if (activity == null) return;

        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(activity);
        mPromptWindow.setupButtons(activity.getString(R.string.slib_continue), 0,
                "", 0);
        mPromptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                backup(activity, backupCode -> {
                    SConfigsBase.setLastBackupCode(backupCode);
                    showBackupCode(activity, false);
                }, err -> showErrMsg(activity, err));
            }
        });
        mPromptWindow.open(0, activity.getString(R.string.slib_backup), activity.getString(R.string.slib_backup_info));
    }

    /**
     * Clears both doing flags before anything else, even when activity is null. Selection and
     * code-cancel errors, plus any unknown string, return without a prompt; the rest open a
     * one-button prompt, with extract failures using the backup-code error title and note.
     */
    private void showErrMsg(final SActivityBase activity, final String err) {
        mDoingBackup = false;
        mDoingRestore = false;

        if (activity == null) return;

        String title;
        String msg;
        switch (err) {
            case ERR_SAF_NO_URI:
                return;
            case ERR_SAF_SELECTION_FAILED:
                return;
            case ERR_SAF_SELECTION_CANCELLED:
                return;
            case ERR_BACKUP_CODE_CANCELLED:
                return;
            case ERR_HANDLE_BACKUP_TXT_FAILED:
                title = activity.getString(R.string.slib_restore_failed);
                msg = "";
                break;
            case ERR_GEN_BACKUP_TXT_FAILED:
                title = activity.getString(R.string.slib_backup_failed);
                msg = "";
                break;
            case ERR_RESTORE_FAILED:
                title = activity.getString(R.string.slib_restore_failed);
                msg = "";
                break;
            case ERR_BACKUP_FAILED:
                title = activity.getString(R.string.slib_backup_failed);
                msg = "";
                break;
            case ERR_NO_FILES_TO_BACKUP:
                title = activity.getString(R.string.slib_backup_failed);
                msg = "";
                break;
            case ERR_RESTORE_EXTRACT_FAILED:
                title = activity.getString(R.string.slib_backup_code_error);
                msg = activity.getString(R.string.slib_backup_code_error_note);
                break;
            default:
                return;
        }
        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(activity);
        mPromptWindow.setupButtons(activity.getString(R.string.slib_ok), 0,
                "", 0);
        mPromptWindow.setOnWindowClosed(which -> {
        });
        mPromptWindow.open(0, title, msg);
    }

    /**
     * Any close of this prompt returns a tabbed activity to its home tab and finishes any other
     * activity.
     */
    private void showRestoreDone(final SActivityBase activity) {
        if (activity == null) return;

        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(activity);
        mPromptWindow.setupButtons(activity.getString(R.string.slib_ok), 0,
                "", 0);
        mPromptWindow.setOnWindowClosed(which -> {
            if (activity instanceof STabsActivityBase) {
                ((STabsActivityBase) activity).backToHome();
            } else {
                activity.finish();
            }
        });
        mPromptWindow.open(0, activity.getString(R.string.slib_restore_done), null);
    }

    /**
     * A close with which 1 starts a restore that ends in showRestoreDone or showErrMsg.
     */
    private void showRestoreInfo(final SActivityBase activity) {
        if (activity == null) return;

        if (mPromptWindow == null)
            mPromptWindow = new SPromptWindow(activity);
        mPromptWindow.setupButtons(activity.getString(R.string.slib_continue), 0,
                "", 0);
        mPromptWindow.setOnWindowClosed(which -> {
            if (which == 1) {
                restore(activity, () -> showRestoreDone(activity), err -> showErrMsg(activity, err));
            }
        });
        mPromptWindow.open(0, activity.getString(R.string.slib_restore), activity.getString(R.string.slib_restore_info));
    }

    /**
     * Runs onWork through the shared SDataTask with msg shown; callers read t 0 as the work having
     * completed and o as its return value.
     */
    private void startSubTask(final SActivityBase activity, final String msg, final SDataTask.WorkCallback onWork, final SDataTask.DoneCallback onDone) {
        SDataTask.share().show(msg).work(onWork).done(onDone).start(activity);
    }

    /**
     * Resets the step, URI and code, then starts step 1; a null activity returns without calling
     * either callback.
     */
    public void backup(final SActivityBase activity, final OnBackupDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        mBackupStep = 0;
        mBackupFileUri = null;
        mBackupCode = "";
        backupNextStep(activity, onDone, onFail);
    }

    /**
     * Returns true when the back press is consumed: always while a run is busy, otherwise only to
     * close an open prompt.
     */
    public boolean onBackPressed() {
        if (mDoingBackup || mDoingRestore)
            return true;

        if (mPromptWindow != null && mPromptWindow.isShowing()) {
            mPromptWindow.close();
            return true;
        }

        return false;
    }

    /**
     * Binds a fresh prompt window to the new activity, replacing any earlier one.
     */
    public void onCreate(SActivityBase activity) {
        if (activity == null) return;

        mPromptWindow = new SPromptWindow(activity);
    }

    /**
     * Closes and drops the window so a later prompt creates a new one instead of using this
     * activity's.
     */
    public void onDestroy(SActivityBase activity) {
        if (activity == null) return;

        if (mPromptWindow != null) {
            mPromptWindow.close();
            mPromptWindow = null;
        }
    }

    /**
     * The red dot shows when there is no manager or the manager asks for it, and it is marked as
     * shown before the dialog opens. Choice 0 opens backup info, 1 restore info, 2 in clear mode
     * migratePics; any other choice, such as 2 outside clear mode, shows the code in clear mode.
     */
    public void openBackupDialog(final SActivityBase activity, final SRedDotManager rdManager, boolean isClearMode) {
        if (activity == null) return;

        boolean isRdVisible = rdManager == null || rdManager.needBackupRestoreRdShown();
        if (rdManager != null) rdManager.setBackupRestoreRdShown();
        mDoingBackup = false;
        mDoingRestore = false;
        SBackupRestoreDlg.showDialog(activity, isRdVisible, isClearMode, which -> {
            if (which == 0) {
                showBackupInfo(activity);
            } else if (which == 1) {
                showRestoreInfo(activity);
            } else if (isClearMode && which == 2) {
                migratePics(activity);
            } else {
                showBackupCode(activity, true);
            }
        });
    }

    /**
     * Resets the step, URI and code, then starts step 1; a null activity returns without
     * callbacks.
     */
    public void restore(final SActivityBase activity, final OnRestoreDoneCallback onDone, final OnFailCallback onFail) {
        if (activity == null) return;

        mRestoreStep = 0;
        mRestoreFileUri = null;
        mBackupCode = "";
        restoreNextStep(activity, onDone, onFail);
    }

    public void setDc(SDCBase dc) {
        mDc = dc;
    }

    /**
     * The body is empty, so every log message is discarded.
     */
    private static void log(String msg) {
    }

    public interface RestoreDataHandler {
        void handlePacket(String tableName, List<String> contents);
    }

}
