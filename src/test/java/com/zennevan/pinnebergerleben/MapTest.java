/*
 * Tests the map screen in its two uses, the places map opened from LocationActivity and the radar
 * tile, plus the location permission request and LocationService. map gets the GoogleMap out of
 * the SupportMapFragment through reflection on its field named map. Markers are told apart by tag:
 * place markers have one, and userMarker takes the first marker without one. news builds News
 * entries with position, icons and marker options, which the tests place in app().newsList before
 * opening MapsActivity directly.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.firebase.auth.FirebaseAuth;
import com.zennevan.pinnebergerleben.model.News;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Idle;
import stubs.backend.StubBackend;

/** Map and radar, location. */
public class MapTest extends AppTestBase {

    static GoogleMap map(MapsActivity maps) throws Exception {
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        // getDeclaredField with setAccessible reads the field whatever its visibility. A renamed
        // field would throw NoSuchFieldException.
        Field field = SupportMapFragment.class.getDeclaredField("map");
        field.setAccessible(true);
        return (GoogleMap) field.get(fragment);
    }

    static List<Marker> placeMarkers(GoogleMap map) {
        List<Marker> markers = new ArrayList<>();
        // Untagged markers are left out. For example, 8 markers with one untagged give the 7 place
        // markers the first test waits for.
        for (Marker marker : map.getMarkers())
            if (marker.getTag() != null)
                markers.add(marker);
        return markers;
    }

    static News news(String title, double lat, double lon, String icon) {
        News news = new News();
        news.setTitle(title);
        news.setContent(title);
        news.setUrl("http://newsportal.example:8090/" + title + ".html");
        news.setLat(lat);
        news.setLon(lon);
        news.setMapIcon(icon);
        news.setThumbnailUrl(icon);
        // The marker options use the same latitude and longitude as the entry and take its title.
        news.setmOptions(new com.google.android.gms.maps.model.MarkerOptions().position(new LatLng(lat, lon)).title(title));
        return news;
    }

    @Test
    public void placesMapShowsMarkersPanelAndDetail() throws Exception {
        // The places list for this location offers a map action, which starts MapsActivity.
        LocationActivity places = PlacesTest.places(PlacesTest.at(53.6610, 9.7960));
        shadowOf(places).clickMenuItem(R.id.action_map);
        MapsActivity maps = next(places, MapsActivity.class);
        GoogleMap map = map(maps);
        waitFor(() -> placeMarkers(map).size() == 7);
        for (Marker marker : placeMarkers(map))
            assertNotNull(marker.getTitle(), marker.getIconBitmap());
        // The 7 tagged place markers plus one untagged marker make 8 markers in total.
        assertEquals(8, map.getMarkers().size());
        LatLngBounds bounds = map.getCameraBounds();
        // The camera bounds must include the user's position and every marker.
        assertTrue(bounds.contains(new LatLng(53.6610, 9.7960)));
        for (Marker marker : map.getMarkers())
            assertTrue(bounds.contains(marker.getPosition()));

        Marker pharmacy = placeMarkers(map).stream().filter(m -> m.getTitle().equals("Apotheke am Markt")).findFirst().get();
        // Clicking a marker opens the detail panel and shows its info window. A click elsewhere on
        // the map hides the panel, and a click on the info window opens the place's page.
        map.clickMarker(pharmacy);
        assertEquals(android.view.View.VISIBLE, maps.findViewById(R.id.detail_panel).getVisibility());
        assertEquals("Apotheke am Markt", ((TextView) maps.findViewById(R.id.detail_panel).findViewById(R.id.title)).getText().toString());
        assertTrue(pharmacy.isInfoWindowShown());
        map.clickMap(new LatLng(53.0, 9.0));
        assertEquals(android.view.View.GONE, maps.findViewById(R.id.detail_panel).getVisibility());
        map.clickInfoWindow(pharmacy);
        assertEquals("http://newsportal.example:8090/orte/1.html", nextIntent(maps, artikelActivity.class).getStringExtra("url"));
    }

    @Test
    public void radarDrawsItsCircleAndQueriesByRadius() throws Exception {
        Location location = PlacesTest.at(53.6610, 9.7960);
        // a place's detail page was opened before: Modehaus Sommer, 7.6 km away
        click(PlacesTest.places(location).findViewById(R.id.list), 6);
        // an e-mail user, who has no picture
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("radar@mail.example", "passwort");
        // A saved e-mail login makes the app sign in at start. This user has no picture, so the
        // test waits for userPic to become empty before opening the radar.
        LoginTest.saved(app()).edit().putString("email", "radar@mail.example").putString("passwd", "passwort").commit();
        MainActivity main = startMain(null);
        waitFor(() -> "".equals(app().userPic));
        MapsActivity maps = PlacesTest.openTile(main, 7, MapsActivity.class);
        GoogleMap map = map(maps);
        TextView label = maps.findViewById(R.id.textViewSeekBar);
        // The radius starts at 500 and is shown with a decimal comma and three decimals, so 1000
        // reads "1000,000 m".
        assertEquals("500,000 m", label.getText().toString());
        waitFor(() -> placeMarkers(map).size() == 2 && map.getPolygons().size() == 1);
        Polygon circle = map.getPolygons().get(0);
        for (LatLng point : circle.getPoints()) {
            // Every point of the circle must lie at distance 500 from the user, within 0.5, and
            // inside the camera bounds.
            assertEquals(500, StubBackend.distance(53.6610, 9.7960, point.latitude, point.longitude), 0.5);
            assertTrue(map.getCameraBounds().contains(point));
        }

        SeekBar seekBar = maps.findViewById(R.id.seekBarRadius);
        // Moving the seek bar redraws the circle right away, still as a single polygon. The new
        // radius is only queried on onStopTrackingTouch, which raises the result from 2 places to
        // 4.
        seekBar.setProgress(1000);
        assertEquals("1000,000 m", label.getText().toString());
        assertEquals(1, map.getPolygons().size());
        LatLng edge = map.getPolygons().get(0).getPoints().get(0);
        assertEquals(1000, StubBackend.distance(53.6610, 9.7960, edge.latitude, edge.longitude), 0.5);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> placeMarkers(map).size() == 4);

        // A long click moves the passed-in location object itself to the clicked point and queries
        // again around it, which leaves a single place.
        map.longClickMap(new LatLng(53.7000, 9.7000));
        assertEquals(53.7, location.getLatitude(), 0);
        waitFor(() -> placeMarkers(map).size() == 1 && placeMarkers(map).get(0).getTitle().equals("Modehaus Sommer"));

        // a user with a picture has it on the user marker of the first map
        app().userPic = "http://media.example/img/app/user-radar.png";
        // A new MapsActivity opened from the same main screen, now with userPic set, puts a bitmap
        // on the user marker.
        GoogleMap first = map(PlacesTest.openTile(main, 7, MapsActivity.class));
        waitFor(() -> userMarker(first) != null && userMarker(first).getIconBitmap() != null);
    }

    /**
     * Returns the first untagged marker, or null when every marker has a tag.
     */
    static Marker userMarker(GoogleMap map) {
        for (Marker marker : map.getMarkers())
            if (marker.getTag() == null)
                return marker;
        return null;
    }

    @Test
    public void boundsLeaveOutLatitudeZeroAndSharedIconsGetOneMarkerEach() throws Exception {
        ArrayList<News> entries = new ArrayList<>();
        entries.add(news("Markt", 53.66, 9.79, "http://media.example/img/app/same.png"));
        entries.add(news("Rathaus", 53.67, 9.80, "http://media.example/img/app/same.png"));
        // Of these four entries, three get a marker. The camera bounds span latitude 53.66 to
        // 53.67 and leave out the point at 0,0.
        entries.add(news("Ohne Ort", 0, 0, "http://media.example/img/app/other.png"));
        entries.add(news("Ohne Icon", 53.665, 9.795, null));
        app().newsList = entries;
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class, new Intent().putExtra("title", "Karte")).setup().get();
        GoogleMap map = map(maps);
        waitFor(() -> placeMarkers(map).size() == 3);
        // The markers are counted again after settling, so any marker added late would fail the
        // exact count.
        Idle.settle(500);
        assertEquals(3, map.getMarkers().size());
        LatLngBounds bounds = map.getCameraBounds();
        assertEquals(53.66, bounds.southwest.latitude, 1e-9);
        assertEquals(53.67, bounds.northeast.latitude, 1e-9);
        assertFalse(bounds.contains(new LatLng(0, 0)));

        // a long click without a known location moves nothing
        map.longClickMap(new LatLng(1, 1));
        assertNull(app().userLocation);

        // nothing with a position and no location: the map opens without markers
        entries = new ArrayList<>();
        // The only entry sits at 0,0 and has no icon, so nothing gets a position on the map.
        entries.add(news("Irgendwo", 0, 0, null));
        app().newsList = entries;
        MapsActivity empty = Robolectric.buildActivity(MapsActivity.class, new Intent().putExtra("title", "Karte")).setup().get();
        GoogleMap emptyMap = map(empty);
        View panel = empty.findViewById(R.id.detail_panel);
        // The panel is forced visible, then the map is clicked on every waitFor poll until the
        // panel hides, which shows the click handling works even with no markers.
        panel.setVisibility(View.VISIBLE);
        waitFor(() -> {
            emptyMap.clickMap(new LatLng(1, 1));
            return panel.getVisibility() == View.GONE;
        });
        assertTrue(emptyMap.getMarkers().isEmpty());
    }

    @Test
    public void withoutPermissionMainAsksForIt() {
        MainActivity main = startMain(null);
        boolean asked = false;
        // Drains every started intent. The permission request shows up as one with the
        // REQUEST_PERMISSIONS action, and |= keeps asked true once any intent matches.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; )
            asked |= "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction());
        assertTrue(asked);
        assertNull(app().userLocation);
    }

    @Test
    public void locationServiceKeepsTheLocationAndBroadcastsIt() {
        // Both location permissions are granted, so this start goes on to run LocationService
        // instead of asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = startMain(null);
        runStartedService(main, LocationService.class);
        LocationManager manager = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        Location fix = PlacesTest.at(53.6650, 9.8010);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        Idle.settle(100);
        assertEquals(53.6650, app().userLocation.getLatitude(), 1e-9);
        Intent broadcast = null;
        // The last broadcast with action LOCATIONSERVICE is kept. It carries the simulated fix in
        // its Latitude and Longitude extras.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if ("LOCATIONSERVICE".equals(i.getAction()))
                broadcast = i;
        assertEquals(53.6650, broadcast.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(9.8010, broadcast.getDoubleExtra("Longitude", 0), 1e-9);
    }
}
