/*
 * Robolectric tests for the places list and the screens around it: search, sorting with the letter
 * index, the radius filter, events, the detail page, favourites, drawer pages and app links. Each
 * test starts the main screen, or builds a detail page straight from an Intent, and drives views
 * and menu items by hand. It then reads the resulting list rows as News items, or the Intents the
 * screens start. The static helpers at, openTile, titles and find are shared: ReportsBoardTest and
 * ScanQRTest also use openTile and at to reach their own screens.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennevan.pinnebergerleben.model.News;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.backend.Idle;

/** Search, places, events, detail page, favourites, pages, App Link. */
public class PlacesTest extends AppTestBase {

    /**
     * Builds a bare Location with only latitude and longitude set, for assignment to
     * app().userLocation before a screen reads it.
     */
    static Location at(double lat, double lon) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    /** The screen a tile of the main screen opens. */
    static <T extends Activity> T openTile(MainActivity main, int actionType, Class<T> type) {
        // Runs before the click so the screen this click opens is not confused with one started
        // earlier, such as by the main screen itself.
        clearStarted(main);
        GridView grid = main.findViewById(R.id.gridView);
        // Tiles are matched by action type rather than grid position, and the first match is
        // clicked; for example, places uses 3, events 5, the QR raffle 11 and the reports board
        // 20.
        for (int i = 0; i < grid.getCount(); i++)
            if (((GridItem) grid.getItemAtPosition(i)).getActionType() == actionType) {
                grid.performItemClick(null, i, i);
                return next(main, type);
            }
        // Reached only when no grid item carries the action type, so a missing tile fails the test
        // here and not later with a null screen.
        throw new AssertionError("no tile " + actionType);
    }

    /**
     * Reads the adapter, not the child views, so every row counts, including rows scrolled out of
     * sight, in adapter order.
     */
    static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((News) list.getAdapter().getItem(i)).getTitle());
        return titles;
    }

    static LocationActivity places(Location location) {
        // Must be set before the tile opens, because the list's distances and its distance order
        // come from this location; null gives the no-location case.
        app().userLocation = location;
        LocationActivity places = openTile(startMain(null), 3, LocationActivity.class);
        // Seven is the full set of places the backend returns, so waiting for seven means loading
        // has finished.
        waitForRows(places.findViewById(R.id.list), 7);
        return places;
    }

    @Test
    public void searchFieldAndSearchViewOpenPlacesWithTheTerm() {
        MainActivity main = startMain(null);
        clearStarted(main);
        EditText field = main.findViewById(R.id.editTextSearch);
        field.setText("Apotheke");
        // The IME search action on the main screen's field stands in for pressing the keyboard's
        // search key; the places screen it opens gets the term.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        LocationActivity found = next(main, LocationActivity.class);
        ListView list = found.findViewById(R.id.list);
        waitForRows(list, 1);
        // The search screen's title is the term behind a fixed "Suchen: " prefix.
        assertEquals("Suchen: Apotheke", found.getTitle().toString());
        assertEquals(List.of("Apotheke am Markt"), titles(list));

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Passing true submits the query, which opens a new places screen just as the field's
        // search action does.
        searchView.setQuery("Kaffee", true);
        ListView cafes = next(main, LocationActivity.class).findViewById(R.id.list);
        waitForRows(cafes, 2);
        assertEquals(List.of("eisdiele Venezia", "Café Rosengarten"), titles(cafes));

        // terms of two words or with ß reach the backend whole
        field.setText("Kaffee und");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView twoWords = next(main, LocationActivity.class).findViewById(R.id.list);
        waitForRows(twoWords, 1);
        assertEquals(List.of("Café Rosengarten"), titles(twoWords));
        searchView.setQuery("Bahnhofstraße", true);
        ListView street = next(main, LocationActivity.class).findViewById(R.id.list);
        waitForRows(street, 1);
        assertEquals(List.of("Arztpraxis Dr. Lund"), titles(street));
    }

    @Test
    public void placesAreSortedByDistanceOrByNameWithTheLetterIndex() {
        // From this point the pharmacy is nearest and the fashion store furthest, which fixes the
        // distance order below.
        LocationActivity places = places(at(53.6610, 9.7960));
        ListView list = places.findViewById(R.id.list);
        assertEquals(List.of("Apotheke am Markt", "Café Rosengarten", "Bäckerei Kruse", "Arztpraxis Dr. Lund",
                "eisdiele Venezia", "Restaurant Hafenblick", "Modehaus Sommer"), titles(list));
        // The distance is stored in the author field with a leading space, three decimals and a
        // German decimal comma, e.g. 26 m becomes " 0,026 km".
        assertEquals(" 0,026 km", ((News) list.getAdapter().getItem(0)).getAuthor());
        assertEquals(" 7,667 km", ((News) list.getAdapter().getItem(6)).getAuthor());
        // Building the row view checks that the adapter puts the same distance text into the
        // author TextView.
        View row = list.getAdapter().getView(6, null, list);
        assertEquals(" 7,667 km", ((TextView) row.findViewById(R.id.author)).getText().toString());

        Spinner sort = places.findViewById(R.id.SortSpinner);
        LinearLayout index = places.findViewById(R.id.side_index);
        // Distance order (position 0) shows no letter index; only the two name orders fill it.
        assertEquals(View.GONE, index.getVisibility());
        sort.setSelection(1);
        // The re-sort runs on the app's own threads, so the test waits before reading the list.
        Idle.settle(200);
        // compareTo keeps case: the lower-case name comes after every capital
        assertEquals(List.of("Apotheke am Markt", "Arztpraxis Dr. Lund", "Bäckerei Kruse", "Café Rosengarten",
                "Modehaus Sommer", "Restaurant Hafenblick", "eisdiele Venezia"), titles(list));
        assertEquals(List.of("A", "B", "C", "M", "R", "e"), letters(index));
        // Child 3 of A, B, C, M, R, e is "M"; the first M entry, Modehaus Sommer, sits at position
        // 4 of the ascending list, so the list selects 4.
        index.getChildAt(3).performClick();
        assertEquals(4, list.getSelectedItemPosition());

        sort.setSelection(2);
        Idle.settle(200);
        assertEquals("eisdiele Venezia", titles(list).get(0));
        assertEquals("Apotheke am Markt", titles(list).get(6));
        assertEquals(List.of("e", "R", "M", "C", "B", "A"), letters(index));
        // In descending order e, R, M, C, B take positions 0 to 4, so "A" maps to 5, Arztpraxis
        // Dr. Lund, the first A entry met from the top.
        assertEquals(Integer.valueOf(5), places.mapIndex.get("A"));

        sort.setSelection(0);
        Idle.settle(200);
        // Going back to distance order hides the index again and restores the nearest-first list.
        assertEquals(View.GONE, index.getVisibility());
        assertEquals("Apotheke am Markt", titles(list).get(0));
    }

    /**
     * Reads the index's letters in child order, so the check covers both the letters present and
     * their order.
     */
    static List<String> letters(LinearLayout index) {
        List<String> letters = new ArrayList<>();
        for (int i = 0; i < index.getChildCount(); i++)
            letters.add(((TextView) index.getChildAt(i)).getText().toString());
        return letters;
    }

    @Test
    public void filterPanelRadiusReloadAndBanner() {
        LocationActivity places = places(at(53.6610, 9.7960));
        View filter = places.findViewById(R.id.gridFilter);
        // The settings menu item toggles the filter panel: the first click shows it, the second
        // hides it.
        shadowOf(places).clickMenuItem(R.id.action_settings);
        assertEquals(View.VISIBLE, filter.getVisibility());
        shadowOf(places).clickMenuItem(R.id.action_settings);
        assertEquals(View.GONE, filter.getVisibility());

        SeekBar seekBar = places.findViewById(R.id.seekBarRadius);
        // setProgress alone only updates the label; at progress 100 the label reads "1,000 km", a
        // radius of one kilometre.
        seekBar.setProgress(100);
        assertEquals("1,000 km", ((TextView) places.findViewById(R.id.textViewSeekBar)).getText().toString());
        // Robolectric does not report touches for setProgress, so the stop-tracking callback is
        // called directly; this is what starts the reload with the new radius.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        ListView list = places.findViewById(R.id.list);
        // Within one kilometre of the location only the four nearest places remain.
        waitFor(() -> list.getAdapter().getCount() == 4);
        assertEquals(List.of("Apotheke am Markt", "Café Rosengarten", "Bäckerei Kruse", "Arztpraxis Dr. Lund"), titles(list));

        // The header image works as an ad banner and opens its page in the detail screen.
        places.findViewById(R.id.imageHeaderNews).performClick();
        Intent banner = nextIntent(places, artikelActivity.class);
        assertEquals("http://newsportal.example:8090/werbung/3.html", banner.getStringExtra("url"));
    }

    @Test
    public void withoutLocationEveryPlaceComesAtDistanceZero() {
        // With no location every distance is zero, so the list keeps the backend's order and each
        // author reads " 0 km".
        LocationActivity places = places(null);
        ListView list = places.findViewById(R.id.list);
        for (int i = 0; i < 7; i++)
            assertEquals(" 0 km", ((News) list.getAdapter().getItem(i)).getAuthor());
        News bakery = find(list, "Bäckerei Kruse");
        // For these two entries the map icon is the thumbnail URL itself, while the pharmacy
        // carries a separate marker image.
        assertEquals(bakery.getThumbnailUrl(), bakery.getMapIcon());
        News ice = find(list, "eisdiele Venezia");
        assertEquals(ice.getThumbnailUrl(), ice.getMapIcon());
        assertEquals("http://media.example/img/app/marker-1.png", find(list, "Apotheke am Markt").getMapIcon());
    }

    /**
     * Returns the first row whose title matches exactly and fails the test when none does.
     */
    static News find(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(((News) list.getAdapter().getItem(i)).getTitle()))
                return (News) list.getAdapter().getItem(i);
        throw new AssertionError("no " + title);
    }

    /**
     * Gives -1 for a title not in the list, which click would then receive as a position.
     */
    static int position(ListView list, String title) {
        return titles(list).indexOf(title);
    }

    @Test
    public void entryOpensItsDetailOrOffersTheListingMail() {
        LocationActivity places = places(null);
        ListView list = places.findViewById(R.id.list);
        int pharmacy = position(list, "Apotheke am Markt");
        // The pharmacy has a detail page, so a click opens it with its URL, place ID, phone, mail
        // and a footer flag.
        click(list, pharmacy);
        Intent detail = nextIntent(places, artikelActivity.class);
        assertEquals("http://newsportal.example:8090/orte/1.html", detail.getStringExtra("url"));
        assertEquals("p1", detail.getStringExtra("placeID"));
        assertEquals("04101 0001", detail.getStringExtra("tel"));
        assertEquals("info1@mail.example", detail.getStringExtra("mail"));
        assertTrue(detail.getBooleanExtra("footer", false));
        // Opening a detail page leaves only the clicked entry in the shared news list.
        assertEquals(1, app().newsList.size());
        assertEquals("Apotheke am Markt", app().newsList.get(0).getTitle());

        // The detail page reports a changed favourite through its result; the list marks the
        // matching entry without reloading.
        shadowOf(places).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("isFavorite", true));
        assertTrue(find(list, "Apotheke am Markt").isFavorite());

        int harbour = position(list, "Restaurant Hafenblick");
        // The harbour restaurant has no detail page, so the click shows a dialog instead.
        click(list, harbour);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(MainScreenTest.message(dialog).startsWith("Für diesen Eintrag liegen keine Informationen vor!"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle.settle(100);
        // Confirming the dialog starts a chooser; the mail Intent itself sits inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(places).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Anfrage Eintag - Restaurant Hafenblick", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Restaurant Hafenblick"));
    }

    @Test
    public void mapActionHandsTheEntriesToTheMap() {
        LocationActivity places = places(null);
        shadowOf(places).clickMenuItem(R.id.action_map);
        Intent map = nextIntent(places, MapsActivity.class);
        // The -1 default would show up if the extra were missing; without a location the map gets
        // latitude 0.
        assertEquals(0d, map.getDoubleExtra("userLat", -1), 0);
        // Opening the map puts all seven entries into the shared news list for the map screen to
        // read.
        assertEquals(7, app().newsList.size());
    }

    @Test
    public void eventsTileListsThisYearsEvents() {
        MainActivity main = startMain(null);
        // The events tile is opened only after the app holds an access token, as its request needs
        // one.
        waitFor(() -> app().appAccessToken != null);
        LocationActivity events = openTile(main, 5, LocationActivity.class);
        ListView list = events.findViewById(R.id.list);
        waitForRows(list, 1);
        // Rows can keep arriving after the first one, so the test waits further before checking
        // that no unwanted event is present.
        Idle.settle(300);
        // An event title starts with its date in dd.MM.yyyy and time, then the place and name
        // joined by "<br/>"; the expected market takes place today.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        News market = find(list, today + " 17:00 Marktplatz<br/>Weihnachtsmarkt");
        assertEquals("CityEvents", market.getAuthor());
        assertEquals(53.6608, market.getLat(), 1e-9);
        for (String title : titles(list))
            assertFalse(title, title.contains("Konzert im Park"));
        // Events without coordinates keep latitude 0 rather than being dropped from the list.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            News event = (News) list.getAdapter().getItem(i);
            if (event.getTitle().contains("Lesung"))
                assertEquals(0, event.getLat(), 0);
        }
    }

    @Test
    public void detailPageTogglesTheFavouriteThatTheFavouritesListShows() {
        MainActivity main = startMain(null);
        // The detail page is built directly from the extras the places list would pass, so it can
        // be tested without the list.
        Intent intent = new Intent(main, artikelActivity.class).putExtra("title", "Apotheke am Markt")
                .putExtra("url", "http://newsportal.example:8090/orte/1.html").putExtra("placeID", "p1")
                .putExtra("tel", "04101 0001").putExtra("mail", "info1@mail.example").putExtra("footer", true)
                .putExtra("showMapIcon", true).putExtra("favorite", false)
                .putExtra("banner", "http://media.example/img/app/ort-banner-1.png");
        artikelActivity detail = Robolectric.buildActivity(artikelActivity.class, intent).setup().get();
        WebView web = detail.findViewById(R.id.webView);
        assertEquals("http://newsportal.example:8090/orte/1.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.imageBanner).getVisibility());
        Button favorite = detail.findViewById(R.id.buttonFavorite);
        favorite.performClick();
        // The favourite button's text gains a star once the backend has confirmed the change, so
        // the test waits for it.
        waitFor(() -> favorite.getText().toString().contains("\u2605"));
        // This result Intent is what the places list reads back to mark the entry.
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("isFavorite", false));

        // The phone and mail buttons start tel: and mailto: Intents built from the extras
        // unchanged.
        detail.findViewById(R.id.buttonTel).performClick();
        assertEquals("tel:04101 0001", shadowOf(detail).getNextStartedActivity().getData().toString());
        detail.findViewById(R.id.buttonMail).performClick();
        assertEquals("mailto:info1@mail.example", shadowOf(detail).getNextStartedActivity().getData().toString());
        detail.findViewById(R.id.buttonMap).performClick();
        nextIntent(detail, MapsActivity.class);

        clearStarted(main);
        // The drawer's favourites item opens a places screen that lists only the entry just
        // marked.
        main.onNavigationItemSelected(((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_favorite));
        LocationActivity favorites = next(main, LocationActivity.class);
        ListView list = favorites.findViewById(R.id.list);
        waitForRows(list, 1);
        assertEquals(List.of("Apotheke am Markt"), titles(list));
        assertTrue(find(list, "Apotheke am Markt").isFavorite());
    }

    @Test
    public void offerPageShowsItsPdfViewer() {
        // With showPdf set, the page loads urlYumpu instead of url.
        Intent intent = new Intent().putExtra("title", "Angebot").putExtra("url", "http://newsportal.example:8090/angebote/1.pdf")
                .putExtra("showPdf", true).putExtra("urlYumpu", "http://newsportal.example:8090/yumpu/1.html");
        artikelActivity page = Robolectric.buildActivity(artikelActivity.class, intent).setup().get();
        assertEquals("http://newsportal.example:8090/yumpu/1.html", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        // Offer pages hide the footer with the contact buttons.
        assertEquals(View.GONE, page.findViewById(R.id.footer).getVisibility());
    }

    @Test
    public void drawerPagesAndAppLinkOpenInTheDetailPage() throws Exception {
        Bundle appLink = new Bundle();
        appLink.putString("target_url", "http://newsportal.example:8090/news/100.html");
        // The app-link data arrives as a Bundle extra on a VIEW Intent; its target URL should open
        // in the detail page.
        MainActivity main = startMain(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLink));
        Intent linked = null;
        // Drains every Intent the main screen started and keeps the last detail page among them,
        // so other screens started at launch do not get in the way.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(artikelActivity.class.getName()))
                linked = i;
        assertEquals("http://newsportal.example:8090/news/100.html", linked.getStringExtra("url"));
        // the Facebook app, another app, may start it
        assertTrue(main.getPackageManager().getActivityInfo(main.getComponentName(), 0).exported);

        android.view.Menu drawer = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // Both drawer items open fixed publisher pages in the detail screen; only the second is
        // checked for its title.
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_send));
        assertEquals("http://publisher.example/impress-app/", nextIntent(main, artikelActivity.class).getStringExtra("url"));
        main.onNavigationItemSelected(drawer.findItem(R.id.nav_data));
        Intent data = nextIntent(main, artikelActivity.class);
        assertEquals("Datenschutz", data.getStringExtra("title"));
        assertEquals("http://publisher.example/datenschutz-app/", data.getStringExtra("url"));
    }
}
