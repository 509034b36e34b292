/*
 * Tests the list screens of NewsActivity for several tiles, the events page in a WebView, and the
 * app access token the Facebook tile needs. Every list is read through list, which waits for the
 * expected row count and then settles, and row casts one adapter item to News. Most screens are
 * opened from tiles of a started MainActivity through PlacesTest.openTile. Others are built
 * directly from an intent with title, news, facebook and url extras.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zennevan.pinnebergerleben.model.News;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.backend.Idle;

/** News screens, events page, app token. */
public class NewsTest extends AppTestBase {

    static ListView list(NewsActivity news, int rows) {
        ListView list = news.findViewById(R.id.list);
        waitForRows(list, rows);
        // The extra settle after the expected rows appear lets late rows arrive, so the exact
        // counts checked afterwards would catch surplus rows.
        Idle.settle(300);
        return list;
    }

    static News row(ListView list, int i) {
        return (News) list.getAdapter().getItem(i);
    }

    static MainActivity mainWithToken() {
        MainActivity main = startMain(null);
        // The token is set some time after start, so tests that need it wait for it here.
        waitFor(() -> app().appAccessToken != null);
        return main;
    }

    @Test
    public void appTokenFeedsTheFacebookTile() {
        MainActivity main = mainWithToken();
        assertTrue(app().appAccessToken.startsWith("app-"));
        // Tile 1 merges posts that need the app token with ordinary posts, three rows in all.
        ListView list = list(PlacesTest.openTile(main, 1, NewsActivity.class), 3);
        assertEquals(3, list.getAdapter().getCount());
        List<String> titles = PlacesTest.titles(list);
        assertTrue(titles.toString(), titles.contains("Heute im Rathaus"));
        assertTrue(titles.contains("Facebook: Wochenmarkt"));
        News today = row(list, titles.indexOf("Heute im Rathaus"));
        // The entry's time is 10:15 on the current day, so the expected value is built from
        // today's date.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + " 10:15",
                new SimpleDateFormat("dd.MM.yyyy HH:mm").format(today.getNewsDate()));
    }

    @Test
    public void aRefusedTokenLeavesOnlyTheNewsPosts() {
        startMain(null);
        // An unknown token replaces the fetched one. Only the two posts from the url remain.
        app().appAccessToken = "app-unknown";
        Intent intent = new Intent().putExtra("title", "Facebook News").putExtra("news", true).putExtra("facebook", true)
                .putExtra("url", "http://newsportal.example:8090/api/get_category_posts/?slug=facebook");
        ListView list = list(Robolectric.buildActivity(NewsActivity.class, intent).setup().get(), 2);
        // Settling again before the exact comparison means any late Facebook entries would make it
        // fail.
        Idle.settle(500);
        assertEquals(List.of("Facebook: Rathaus geöffnet", "Facebook: Wochenmarkt"), PlacesTest.titles(list));
    }

    @Test
    public void newsTileListsThePortalsPosts() {
        ListView list = list(PlacesTest.openTile(startMain(null), 4, NewsActivity.class), 4);
        assertEquals(4, list.getAdapter().getCount());
        News first = row(list, 0);
        assertEquals("Neuer Spielplatz eröffnet", first.getTitle());
        assertEquals("Zennevan", first.getAuthor());
        assertEquals("http://media.example/img/app/news-0.png", first.getThumbnailUrl());
        // The second post's thumbnail is the blog logo URL, not a per-post image.
        assertEquals("http://blog.newsapp.example/img/app/logo.jpg", row(list, 1).getThumbnailUrl());
    }

    @Test
    public void noPostsShowTheEmptyEntry() {
        Intent intent = new Intent().putExtra("title", "Tierheim").putExtra("news", true)
                .putExtra("url", "http://newsportal.example:8090/api/get_category_posts/?slug=leer");
        // A category with no posts still yields one row, the placeholder entry.
        ListView list = list(Robolectric.buildActivity(NewsActivity.class, intent).setup().get(), 1);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Keine Einträge vorhanden...", row(list, 0).getTitle());
    }

    @Test
    public void blaulichtCutsLongBodies() {
        ListView list = list(PlacesTest.openTile(startMain(null), 6, NewsActivity.class), 2);
        String body = row(list, 0).getContent();
        // The long body is cut to 1023 characters including the closing "...", while the short
        // body is kept unchanged.
        assertEquals(1023, body.length());
        assertTrue(body.endsWith("..."));
        assertEquals("Am Bahnhof wurde ein Fahrrad gestohlen.", row(list, 1).getContent());
        assertEquals("http://media.example/img/app/polizei.png", row(list, 1).getThumbnailUrl());
    }

    @Test
    public void pageTileListsThePagesPosts() {
        ListView list = list(PlacesTest.openTile(startMain(null), 10, NewsActivity.class), 2);
        assertEquals("Willkommen auf unserer Seite", row(list, 0).getTitle());
        assertEquals("Stadt Zennevan", row(list, 0).getAuthor());
    }

    @Test
    public void offersOpenTheirPdfViewer() {
        NewsActivity offers = PlacesTest.openTile(startMain(null), 9, NewsActivity.class);
        ListView list = list(offers, 2);
        assertEquals("Winterangebote", row(list, 0).getTitle());
        click(list, 0);
        Intent page = nextIntent(offers, artikelActivity.class);
        // Offers open artikelActivity with showPdf set and the viewer address in urlYumpu.
        assertTrue(page.getBooleanExtra("showPdf", false));
        assertEquals("http://newsportal.example:8090/yumpu/1.html", page.getStringExtra("urlYumpu"));
    }

    @Test
    public void categoriesDrillDownAndBackUp() {
        NewsActivity cats = PlacesTest.openTile(startMain(null), 8, NewsActivity.class);
        ListView list = list(cats, 3);
        assertEquals(List.of("Essen", "Gesundheit", "Mode"), PlacesTest.titles(list));
        // The header image opens its advertising page in artikelActivity.
        cats.findViewById(R.id.imageHeaderNews).performClick();
        assertEquals("http://newsportal.example:8090/werbung/8.html", nextIntent(cats, artikelActivity.class).getStringExtra("url"));

        // Clicking a category reloads the same list in place with its subcategories and retitles
        // the screen. Clicking one of those starts LocationActivity with the matching places.
        click(list, 1);
        waitFor(() -> PlacesTest.titles(list).equals(List.of("Apotheken", "Ärzte")));
        assertEquals("Gesundheit", cats.getTitle().toString());
        click(list, 0);
        LocationActivity pharmacies = next(cats, LocationActivity.class);
        ListView found = pharmacies.findViewById(R.id.list);
        waitForRows(found, 1);
        assertEquals(List.of("Apotheke am Markt"), PlacesTest.titles(found));

        // The first back press returns to the top categories and the title "Branchen". Only the
        // second one finishes the activity.
        cats.onBackPressed();
        waitFor(() -> PlacesTest.titles(list).equals(List.of("Essen", "Gesundheit", "Mode")));
        assertEquals("Branchen", cats.getTitle().toString());
        cats.onBackPressed();
        assertTrue(cats.isFinishing());
    }

    @Test
    public void eventsTileShowsTheEventsPage() {
        EventActivity events = PlacesTest.openTile(startMain(null), 2, EventActivity.class);
        assertEquals("Veranstaltungen", events.getTitle().toString());
        // The events tile loads its page URL into the WebView rather than showing a list.
        assertEquals("http://newsportal.example:8090/veranstaltungen.html",
                shadowOf((WebView) events.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
