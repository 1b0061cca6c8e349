/*
 * Drives the backup screen of MainActivity under Robolectric and checks the bytes moved between
 * the app's database file and a document the user picks. Each button starts an activity for a
 * result, and press answers that request with one fixed content Uri. Before pressing, a test calls
 * written or chosen to register the shadow content resolver's output or input stream for that Uri,
 * so the activity has somewhere to write to or something to read from. The tests compare the
 * written bytes with the database file MyJournal, and they check the toasts shown and the list
 * titles after a restore or export.
 */
package com.cytedor;

import static com.cytedor.Launcher.click;
import static com.cytedor.Launcher.drawer;
import static com.cytedor.Launcher.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Seeds and inspects rows directly on the application context; rows inserted here show up in
     * the activity's list after launch, so both reach the same database.
     */
    private final JournalDatabaseHelper db = new JournalDatabaseHelper(RuntimeEnvironment.getApplication());
    private final Uri document = Uri.parse("content://documents/chosen");

    /** Presses a button of the backup screen and answers its document intent with the chosen document. */
    private Intent press(MainActivity activity, int button) {
        click(activity.findViewById(button));
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        // The request must be taken from the shadow before its result can be delivered. Idling the
        // main looper then lets the activity finish handling that result and post its toast before
        // the caller asserts.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        ShadowLooper.idleMainLooper();
        return request;
    }

    /**
     * Registers a fresh in-memory sink for the document Uri and returns it. Call it before press
     * so the activity's write lands here. Registering again for the same Uri gives the next export
     * its own buffer.
     */
    private ByteArrayOutputStream written() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(document, out);
        return out;
    }

    /**
     * Makes the document Uri read back the given bytes, so a restore takes them as the chosen
     * file.
     */
    private void chosen(byte[] file) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(document, new ByteArrayInputStream(file));
    }

    @Test
    public void backupCopiesTheDatabaseAndRestoreBringsItBack() throws Exception {
        db.insertEntry("2024/01/01", 1, "Kept", "", "", 0);
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_backuprestore);
        ByteArrayOutputStream backup = written();
        Intent request = press(activity, R.id.btnBackup);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("Database backup completed.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("MyJournal").toPath()), backup.toByteArray());

        // After markDeleted, the next insert reuses row 1 (DatabaseTest asserts this), so Later
        // takes Kept's place. Only the restore can make Kept visible again.
        db.markDeleted(1);
        db.insertEntry("2024/01/02", 1, "Later", "", "", 0);
        chosen(backup.toByteArray());
        press(activity, R.id.btnRestore);
        assertEquals("Database restore completed.", ShadowToast.getTextOfLatestToast());
        drawer(activity, R.id.nav_main);
        assertEquals(Arrays.asList("Kept"), titles(activity));
    }

    @Test
    public void backupToAFileUriWritesTheFileAndSaysSo() throws Exception {
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_backuprestore);
        File file = File.createTempFile("backup", ".db");
        click(activity.findViewById(R.id.btnBackup));
        // The request is answered with a file Uri instead of the registered document, so the
        // activity writes to a real temp file rather than to a shadow stream.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper();
        assertEquals("Database backup completed.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(activity.getDatabasePath("MyJournal").toPath()), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void restoreRefusesAFileThatIsNotSqlite() throws Exception {
        db.insertEntry("2024/01/01", 1, "Kept", "", "", 0);
        // Read before launch, so the assertion below shows that a refused restore leaves the
        // database file unchanged byte for byte.
        byte[] before = Files.readAllBytes(RuntimeEnvironment.getApplication().getDatabasePath("MyJournal").toPath());
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_backuprestore);
        chosen("just some text".getBytes(StandardCharsets.UTF_8));
        press(activity, R.id.btnRestore);

        assertEquals("Invalid database file.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, Files.readAllBytes(activity.getDatabasePath("MyJournal").toPath()));
        assertEquals("Kept", db.getEntry(1).title);
    }

    @Test
    public void exportWritesEveryEntryNewestFirstAsTextAndCsv() {
        db.insertEntry("2024/01/01", 1, "A", "a1", "", 0);
        db.insertEntry("2024/01/02", 1, "B", "say \"hi\"", "", 0);
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_backuprestore);

        ByteArrayOutputStream txt = written();
        press(activity, R.id.btnExportTxt);
        // Text export puts the date, title and content each on its own line, separates entries
        // with a blank line and lists them newest first. The two rows give seven lines with no
        // trailing newline.
        assertEquals("2024/01/02\nB\nsay \"hi\"\n\n2024/01/01\nA\na1", txt.toString());
        ByteArrayOutputStream csv = written();
        press(activity, R.id.btnExportCsv);
        // CSV wraps every field in quotes and doubles any embedded quote, so say "hi" becomes "say
        // ""hi""". Each row goes on its own line with no final newline, and only the date, title
        // and content are written.
        assertEquals("\"2024/01/02\",\"B\",\"say \"\"hi\"\"\"\n\"2024/01/01\",\"A\",\"a1\"", csv.toString());
        assertEquals("Database export completed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportWithNoEntriesWritesNothing() {
        MainActivity activity = Launcher.start().get();
        drawer(activity, R.id.nav_backuprestore);
        ByteArrayOutputStream txt = written();
        press(activity, R.id.btnExportTxt);
        // With no rows the output stays at zero bytes, yet the same success toast is shown.
        assertEquals(0, txt.size());
        assertEquals("Database export completed.", ShadowToast.getTextOfLatestToast());
    }
}
