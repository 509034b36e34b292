/*
 * Robolectric tests for the QR raffle screen, with a scanner app registered so the scan Intent
 * resolves. The scan helper answers the scanner's result and opens the page the screen starts. It
 * then reads that page's URL so the backend records the code, and cancels the page to send the
 * screen back to its list. Seven codes make the send button visible, and sending an e-mail address
 * locks participation, also for a newly built screen.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.zennevan.pinnebergerleben.model.News;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import stubs.backend.Idle;

/** The QR raffle, with the scanner app answering through ZXing's intent. */
public class ScanQRTest extends AppTestBase {

    @Before
    public void installScanner() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers an activity for the SCAN action in the default category so the screen can
        // start the scanner.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
    }

    static ListView list(ScanQR scan) {
        ListView list = scan.findViewById(R.id.listQR);
        // Waits until the screen has set an adapter, since its rows load in the background.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Taps the FAB, answers as the scanner app, and plays the WebView's part on the page it opens. */
    static Intent scan(ScanQR scan, String text) throws Exception {
        scan.findViewById(R.id.fab).performClick();
        Intent scanIntent = shadowOf(scan).getNextStartedActivity();
        // The FAB starts the scan Intent, which the test answers with a result carrying the
        // scanned text.
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        shadowOf(scan).receiveResult(scanIntent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", text).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        Intent page = shadowOf(scan).getNextStartedActivity();
        // A text that is no URL starts no page, and the helper returns null.
        if (page == null)
            return null;
        artikelActivity article = Robolectric.buildActivity(artikelActivity.class, page).setup().get();
        String url = shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl();
        // Reading the loaded URL does the WebView's part, so the backend sees the scanned code.
        try (InputStream in = new URL(url).openStream()) {
            in.readAllBytes();
        }
        // Dropping the adapter makes the next list call wait for the reload that closing the page
        // causes.
        list(scan).setAdapter(null);
        shadowOf(scan).receiveResult(page, Activity.RESULT_CANCELED, null);
        return page;
    }

    static ScanQR open() {
        // Tile 11 opens the QR raffle.
        return PlacesTest.openTile(startMain(null), 11, ScanQR.class);
    }

    @Test
    public void scanningSevenCodesLetsTheAppTakePart() throws Exception {
        ScanQR scan = open();
        ListView list = list(scan);
        // With no codes yet, the one row says seven are missing, and the send button is hidden.
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((News) list.getAdapter().getItem(0)).getContent().startsWith("Dir fehlen noch 7QRCodes"));
        Button send = scan.findViewById(R.id.buttonQr);
        assertEquals(View.INVISIBLE, send.getVisibility());

        Intent page = scan(scan, "Gewinnspiel\nhttp://newsportal.example:8090/qr?code=3");
        // The screen appends this app's ID to the scanned URL; text before the URL on another line
        // is ignored.
        assertEquals("http://newsportal.example:8090/qr?code=3&uniqAppID=" + app().uniqAppID, page.getStringExtra("url"));
        list = list(scan);
        assertEquals("Preis 3", ((News) list.getAdapter().getItem(0)).getTitle());
        assertTrue(((News) list.getAdapter().getItem(1)).getContent().startsWith("Dir fehlen noch 6QRCodes"));
        click(list, 0);
        assertEquals("http://newsportal.example:8090/gewinnspiel/3.html", nextIntent(scan, artikelActivity.class).getStringExtra("url"));

        // Codes 3, 4, 5, 6, 7, 8 and 1 make seven, so no missing-codes row remains and the send
        // button appears.
        for (int code : new int[]{4, 5, 6, 7, 8, 1})
            scan(scan, "http://newsportal.example:8090/qr?code=" + code);
        list = list(scan);
        assertEquals(7, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, send.getVisibility());

        send.performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText("erika@mail.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending the address disables the button once the backend has accepted it.
        waitFor(() -> !send.isEnabled());
        assertEquals("Sie spielen bereits mit!", send.getText().toString());

        ScanQR again = Robolectric.buildActivity(ScanQR.class).setup().get();
        Button sendAgain = again.findViewById(R.id.buttonQr);
        // A new screen asks the backend and shows that this app already takes part.
        waitFor(() -> !sendAgain.isEnabled());
        assertEquals("Sie spielen bereits mit!", sendAgain.getText().toString());
    }

    @Test
    public void aTextThatIsNoUrlOpensNothing() throws Exception {
        ScanQR scan = open();
        list(scan);
        assertNull(scan(scan, "Frohe Ostern"));
        Button send = scan.findViewById(R.id.buttonQr);
        Idle.settle(300);
        assertTrue(send.isEnabled());
        // Nothing changes: the button stays enabled but not visible, since no code was counted.
        assertFalse(send.getVisibility() == View.VISIBLE);
    }
}
