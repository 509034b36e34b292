/*
 * Tests the app's start: the splash screen handing over to MainActivity, the main screen's saved
 * device id, tile grid, weather and banner, which screen each tile opens, and how notification
 * extras are routed. Where a screen loads data in the background, the tests wait with Idle.settle
 * or waitFor before asserting. message, at the end, reads an AlertDialog's text and is shared with
 * LoginTest.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.LinkedHashMap;
import java.util.Map;

import stubs.backend.Idle;

/** Start, main screen, tile dispatch, notification tap. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void splashOpensMainAfterItsDelay() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Right after setup nothing has been started. MainActivity follows only once the splash
        // finishes after its delay.
        Idle.settle(300);
        assertNull(shadowOf(splash).peekNextStartedActivity());
        waitFor(splash::isFinishing);
        nextIntent(splash, MainActivity.class);

        // extras without a link: the splash as usual
        SplashScreen noLink = Robolectric.buildActivity(SplashScreen.class, new Intent().putExtra("header", "Hallo")).setup().get();
        assertTrue(noLink.findViewById(R.id.imgLogo) != null);
        waitFor(noLink::isFinishing);
        nextIntent(noLink, MainActivity.class);
    }

    @Test
    public void mainRegistersShowsTilesWeatherAndBanner() {
        MainActivity main = startMain(null);
        // The id is stored in the default shared preferences and must equal the value held on the
        // application object.
        String id = PreferenceManager.getDefaultSharedPreferences(main).getString("uniqAppID", null);
        assertEquals(app().uniqAppID, id);
        GridView grid = main.findViewById(R.id.gridView);
        // The grid has 13 tiles, and the tile at position 3 is titled News.
        assertEquals(13, grid.getCount());
        assertEquals("News", ((GridItem) grid.getItemAtPosition(3)).getTitle());
        TextView weather = main.findViewById(R.id.textWeather);
        waitFor(() -> weather.getText().length() > 0);
        assertEquals("7.5°", weather.getText().toString());

        // The banner is clicked only once a click listener is attached to the header image.
        waitFor(() -> main.findViewById(R.id.imageHeader).hasOnClickListeners());
        main.findViewById(R.id.imageHeader).performClick();
        Intent banner = nextIntent(main, artikelActivity.class);
        assertEquals("http://newsportal.example:8090/aktion.html", banner.getStringExtra("url"));

        // the next start re-registers the saved id and keeps it
        MainActivity again = startMain(null);
        // A second start must reuse the saved id rather than create a new one.
        Idle.settle(500);
        assertEquals(id, PreferenceManager.getDefaultSharedPreferences(again).getString("uniqAppID", null));
    }

    @Test
    public void everyTileOpensTheScreenOfItsType() {
        // A location is set, so tiles that need one open their screen instead of just showing a
        // dialog.
        app().userLocation = new Location("gps");
        MainActivity main = startMain(null);
        GridView grid = main.findViewById(R.id.gridView);
        // Keyed by the tiles' action types. Each enabled tile removes its entry, so any type left
        // at the end had no enabled tile. A type that no tile has, or that a second tile has,
        // makes remove return null.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(1, NewsActivity.class);
        screens.put(2, EventActivity.class);
        screens.put(3, LocationActivity.class);
        screens.put(4, NewsActivity.class);
        screens.put(5, LocationActivity.class);
        screens.put(6, NewsActivity.class);
        screens.put(7, MapsActivity.class);
        screens.put(8, NewsActivity.class);
        screens.put(9, NewsActivity.class);
        screens.put(10, NewsActivity.class);
        screens.put(11, ScanQR.class);
        screens.put(20, FireBaseActivity.class);
        for (int i = 0; i < grid.getCount(); i++) {
            GridItem item = (GridItem) grid.getItemAtPosition(i);
            // Disabled tiles are skipped, because clicking one only raises a dialog.
            if (!item.getEnable())
                continue;
            // With a null view, performItemClick still reaches the grid's item click listener,
            // with both position and id set to i.
            grid.performItemClick(null, i, i);
            nextIntent(main, screens.remove(item.getActionType()));
        }
        assertTrue("tiles missing for " + screens.keySet(), screens.isEmpty());
    }

    @Test
    public void disabledTileAndRadarWithoutLocationOnlyExplain() {
        MainActivity main = startMain(null);
        clearStarted(main);
        GridView grid = main.findViewById(R.id.gridView);
        // The tile at position 12 answers with the "not available" message. The one at position 6,
        // with no location set, answers with the location message. Neither starts an activity.
        grid.performItemClick(null, 12, 12);
        assertEquals("Die Funktion steht momentan nicht zur Verfügung!\n", message(ShadowDialog.getLatestDialog()));
        grid.performItemClick(null, 6, 6);
        assertTrue(message(ShadowDialog.getLatestDialog()).startsWith("Wir haben keinen Zugriff auf deinen Standort"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void notificationTapOpensItsLink() {
        Intent tap = new Intent().putExtra("header", "Neue Meldung").putExtra("link", "http://newsportal.example:8090/news/1.html");
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
        // The splash passes the tap's extras on to MainActivity, which opens the link in
        // artikelActivity with the header as its title.
        MainActivity main = startMain(nextIntent(splash, MainActivity.class));
        assertTrue(splash.isFinishing());
        Intent page = nextIntent(main, artikelActivity.class);
        assertEquals("Neue Meldung", page.getStringExtra("title"));
        assertEquals("http://newsportal.example:8090/news/1.html", page.getStringExtra("url"));

        // The link value USERMESSAGE opens FireBaseActivity, titled with the header, instead of an
        // article.
        Intent board = new Intent().putExtra("header", "Meldung").putExtra("link", "USERMESSAGE");
        MainActivity second = startMain(board);
        FireBaseActivity reports = next(second, FireBaseActivity.class);
        assertEquals("Meldung", reports.getTitle().toString());
    }

    /**
     * Casts to the support AlertDialog, so a dialog of any other type throws ClassCastException.
     */
    static String message(Dialog dialog) {
        return ((TextView) ((AlertDialog) dialog).findViewById(android.R.id.message)).getText().toString();
    }
}
