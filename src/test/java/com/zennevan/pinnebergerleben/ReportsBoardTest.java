/*
 * Robolectric tests for the reports board, run against in-process database and storage backends
 * that play the service's part. Reports are stored under a node named after today's date, which
 * each test first empties, so every board starts with no rows. The helpers open the new-report
 * dialog from the FAB, fill its text, press a button and let the background work settle. The
 * board's rows are then read back as FireBaseMessage items from the list adapter. The tests cover
 * writing, editing and deleting one's own reports, ignoring other apps' reports, and uploading a
 * picture from the gallery or the camera.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.zennevan.pinnebergerleben.model.FireBaseMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import stubs.backend.Idle;
import stubs.backend.StubBackend;

/** The reports board on the database and storage stand-ins. */
public class ReportsBoardTest extends AppTestBase {

    /**
     * Today's date as dd-MM-yyyy, the same key the board reads, so tests write to and clear the
     * node the board shows.
     */
    static final String TODAY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

    @Before
    public void emptyToday() {
        // Clears today's node before each test so reports left by an earlier test do not appear as
        // extra rows.
        FirebaseDatabase.getInstance().getReference(TODAY).removeValue();
    }

    static ListView list(FireBaseActivity board) {
        return board.findViewById(R.id.list_alert);
    }

    static FireBaseMessage row(FireBaseActivity board, int i) {
        return (FireBaseMessage) list(board).getAdapter().getItem(i);
    }

    static int rows(FireBaseActivity board) {
        // The adapter is null until the board's first load, which counts as zero rows.
        return list(board).getAdapter() == null ? 0 : list(board).getAdapter().getCount();
    }

    static AlertDialog newReport(FireBaseActivity board, String text) {
        // The FAB opens the new-report dialog, which the helper fetches as the latest dialog
        // shown.
        board.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editContent)).setText(text);
        return dialog;
    }

    static void press(AlertDialog dialog, int button) {
        // Waits 100 ms after the click so the write and the list update it starts can run.
        dialog.getButton(button).performClick();
        Idle.settle(100);
    }

    @Test
    public void reportsAreWrittenNewestFirstAndOwnOnesEdited() throws Exception {
        // The position set here is stored with the report and drives its static map picture.
        app().userLocation = PlacesTest.at(53.66, 9.79);
        // Tile 20 opens the reports board with the title "Ich melde".
        FireBaseActivity board = PlacesTest.openTile(startMain(null), 20, FireBaseActivity.class);
        assertEquals("Ich melde", board.getTitle().toString());
        press(newReport(board, "Ampel defekt"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(board) == 1);
        FireBaseMessage first = row(board, 0);
        assertEquals("Ampel defekt", first.getContent());
        assertEquals("Anonym", first.getAuthor());
        // A report carries this app's ID, which marks it as one's own and editable later.
        assertEquals(app().uniqAppID, first.getAppID());
        assertEquals(53.66, first.getLat(), 0);
        assertTrue(first.isShowMap());
        // The map picture URL is built from the stored position, e.g. center=53.66,9.79.
        assertTrue(first.getMappicture().startsWith("https://maps.googleapis.com/maps/api/staticmap?center=53.66,9.79&"));
        assertNotNull(first.getKey());

        // Keeps the two reports' creation times apart, as the list is expected newest first.
        Thread.sleep(5);
        app().userLocation = null;
        // With no position the report is stored without a map: showMap false, an empty picture URL
        // and latitude 0.
        press(newReport(board, "Baum umgestürzt"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(board) == 2);
        assertEquals("Baum umgestürzt", row(board, 0).getContent());
        assertFalse(row(board, 0).isShowMap());
        assertEquals("", row(board, 0).getMappicture());
        assertEquals(0, row(board, 0).getLat(), 0);

        // Row 1 is the older report, the first one written.
        click(list(board), 1);
        AlertDialog edit = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.editContent)).setText("Ampel wieder in Ordnung");
        // The neutral button saves the edited text over the stored report.
        press(edit, DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> "Ampel wieder in Ordnung".equals(row(board, 1).getContent()));

        click(list(board), 0);
        // The positive button of the row's dialog deletes that report, leaving only the edited
        // one.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(board) == 1);
        assertEquals("Ampel wieder in Ordnung", row(board, 0).getContent());
    }

    @Test
    public void othersReportsDoNotOpen() {
        Map<String, Object> other = new HashMap<>();
        FireBaseMessage message = new FireBaseMessage();
        message.setAppID("another-app");
        message.setContent("Fremde Meldung");
        message.setAuthor("Jemand");
        message.setCreateDate(new Date());
        // The report is written straight into the database under today's node with another app ID,
        // before the board opens.
        other.put("/" + TODAY + "/-other", message.toMap());
        FirebaseDatabase.getInstance().getReference().updateChildren(other);
        startMain(null);
        ActivityController<FireBaseActivity> controller = org.robolectric.Robolectric.buildActivity(FireBaseActivity.class,
                new Intent().putExtra("title", "Meldungen")).setup();
        FireBaseActivity board = controller.get();
        waitFor(() -> rows(board) == 1);
        Dialog before = ShadowDialog.getLatestDialog();
        click(list(board), 0);
        // No new dialog appears, because only one's own reports open on click.
        assertSame(before, ShadowDialog.getLatestDialog());

        // a closed board hears no more
        controller.pause().stop().destroy();
        other.put("/" + TODAY + "/-other2", message.toMap());
        FirebaseDatabase.getInstance().getReference().updateChildren(other);
        Idle.settle(300);
        assertEquals(1, rows(board));
    }

    @Test
    public void aPictureIsUploadedAndItsUrlKeptOrDeletedOnCancel() throws Exception {
        FireBaseActivity board = PlacesTest.openTile(startMain(null), 20, FireBaseActivity.class);
        // A real PNG file on disk that the gallery result points to.
        File picture = File.createTempFile("bild", ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(StubBackend.png("/bild.png"));
        }

        AlertDialog dialog = newReport(board, "Mit Bild");
        String url = pickPicture(board, dialog, picture);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(board) == 1);
        // The report keeps the URL of the uploaded picture, and that URL can be read back.
        assertEquals(url, row(board, 0).getUserpicUrl());
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }

        AlertDialog cancelled = newReport(board, "Doch nicht");
        String gone = pickPicture(board, cancelled, picture);
        press(cancelled, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the dialog deletes the upload; HttpURLConnection raises FileNotFoundException
        // for a missing file, so only that ends the wait, while any other error keeps waiting.
        waitFor(() -> {
            try (InputStream in = new URL(gone).openStream()) {
                return false;
            } catch (FileNotFoundException e) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(1, rows(board));

        // a row without a picture hides it; a row with one shows it again in that recycled view
        press(newReport(board, "Ohne Bild"), DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(board) == 2);
        ListAdapter adapter = list(board).getAdapter();
        // Row 0 is the newest, which has no picture, so its picture view is hidden.
        View recycled = adapter.getView(0, null, list(board));
        assertEquals(View.GONE, recycled.findViewById(R.id.imgmap).getVisibility());
        // Passing the same view back for row 1, which has a picture, checks that a recycled view
        // shows it again.
        adapter.getView(1, recycled, list(board));
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.imgmap).getVisibility());
    }

    @Test
    public void theCameraPictureGoesThroughTheFileProvider() throws Exception {
        // Registers an app for the capture action so the board finds a camera to start.
        android.content.pm.ResolveInfo camera = new android.content.pm.ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), camera);
        FireBaseActivity board = PlacesTest.openTile(startMain(null), 20, FireBaseActivity.class);
        // the camera's answer reaches a board that did not start it (recreated meanwhile)
        board.onActivityResult(board.PICK_IMAGE_REQUEST_CAMERA, Activity.RESULT_OK, null);
        AlertDialog dialog = newReport(board, "Foto");
        dialog.findViewById(R.id.chooseImgCam).performClick();
        // a cancelled picture uploads nothing
        shadowOf(board).receiveResult(shadowOf(board).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // After a cancelled capture nothing is uploaded, so the picture name stays null.
        Idle.settle(500);
        assertNull(board.listItem.getUserpicName());
        dialog.findViewById(R.id.chooseImgCam).performClick();
        Intent capture = shadowOf(board).getNextStartedActivity();
        Uri output = capture.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The output URI goes through the app's FileProvider, ending in the temp file's name under
        // pictures/.
        assertEquals("content://com.zennevan.pinnebergerleben/pictures/" + new File(board.mCurrentPhotoPath).getName(), output.toString());
        // Plays the camera's part by writing the photo into the file the board gave it.
        try (FileOutputStream out = new FileOutputStream(board.mCurrentPhotoPath)) {
            out.write(StubBackend.png("/foto.png"));
        }
        // The camera result carries no data; the board reads the file at mCurrentPhotoPath.
        shadowOf(board).receiveResult(capture, Activity.RESULT_OK, null);
        waitFor(() -> board.listItem.getUserpicUrl() != null);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> rows(board) == 1);
        // The written report keeps the URL of the photo uploaded on capture.
        assertEquals(board.listItem.getUserpicUrl(), row(board, 0).getUserpicUrl());
    }

    /** "Bild wählen", answered by the gallery with the picture; returns the uploaded picture's URL. */
    static String pickPicture(FireBaseActivity board, AlertDialog dialog, File picture) throws Exception {
        // Picking a picture starts a chooser, which the test answers directly with a file URI.
        dialog.findViewById(R.id.chooseImg).performClick();
        Intent chooser = shadowOf(board).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(board).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The upload runs in the background; the dialog's item gets its URL only when it finishes.
        waitFor(() -> board.listItem.getUserpicUrl() != null);
        return board.listItem.getUserpicUrl();
    }
}
