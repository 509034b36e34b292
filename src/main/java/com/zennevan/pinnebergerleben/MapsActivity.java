/*
 * Shows a list of entries as markers on a map and, in radar mode, fetches places within a radius
 * of the user that is set on a seek bar. onCreate reads the intent extras and either takes its
 * entries from AppController or starts a radar search. getMapAsync then leads to onMapReady, which
 * stores mMap, and to onMapLoaded, which installs the listeners and calls initMap to draw the user
 * marker, the entry markers and the radius circle and to fit the camera. Entries with a map icon
 * get their marker only after MarkerIconImageDownload has put the bitmap into mImagesCache and
 * called addIconToMarkers. newsList, mMap, userLocation and radius are shared by all these steps,
 * and mMap is null until onMapReady has run.
 */
package com.zennevan.pinnebergerleben;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.zennevan.pinnebergerleben.app.AppController;
import com.zennevan.pinnebergerleben.model.News;
import com.zennevan.pinnebergerleben.util.MapDrawer;
import com.zennevan.pinnebergerleben.util.PicassoMarker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback,
        GoogleMap.OnMapLongClickListener, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener,
        GoogleMap.InfoWindowAdapter,
        GoogleMap.OnMapLoadedCallback {

    /**
     * Set from the "radar" extra. It turns on the seek bar, the server search and the radius
     * circle.
     */
    public boolean isRadar = false;
    /**
     * Base request URL. searchLocationRadar appends the query and, when a location is known, the
     * lat, lon and dist parameters.
     */
    public String urlRadar = "";
    public String query = "";
    /**
     * Taken from AppController in onCreate. A long press writes new coordinates into this same
     * Location object.
     */
    public Location userLocation;
    private LinearLayout detailLayout;
    /**
     * In radar mode each search clears and refills this list. getInfoContents also reads it by
     * index, taken from a marker's snippet.
     */
    private ArrayList<News> newsList = new ArrayList<News>();
    private GoogleApiClient client;
    ImageLoader imageLoader = AppController.getInstance().getImageLoader();
    private SeekBar seekBar;
    private TextView textViewSeekBar;
    private ProgressDialog pDialog;
    /**
     * Icon URLs that were not yet cached when addMarkerIcons ran, each kept at most once.
     */
    private ArrayList<String> mMarkerIconUrls;
    /**
     * With LruCache's default size of 1 per entry, this holds up to 50 bitmaps keyed by icon URL
     * and evicts the least recently used one first.
     */
    private LruCache<String, Bitmap> mImagesCache;
    private static final int LRU_CACHE_SIZE = 50;
    private Locale locale = Locale.GERMAN;
    public static final String TAG = MapsActivity.class.getSimpleName();
    /**
     * Search radius, shown with " m" and sent as the dist parameter. It follows the seek bar's
     * progress and starts at 500.
     */
    int radius = 500;
    Marker userMarker = null;
    PicassoMarker userPicTarget;
    /**
     * Circle currently drawn around the user; it is removed before a new one is drawn.
     */
    Polygon pRadius = null;

    private GoogleMap mMap;
    /**
     * Bounds the camera was last fitted to in initMap.
     */
    LatLngBounds bounds;

    MyLocationReceiver receiver;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        detailLayout = (LinearLayout) findViewById(R.id.detail_panel);


        mImagesCache = new LruCache<String, Bitmap>(LRU_CACHE_SIZE);
        mMarkerIconUrls = new ArrayList<String>();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        // The title is set only when the extra is present and not empty, so an empty title leaves
        // the default one.
        Bundle extras = getIntent().getExtras();
        if (extras.getString("title") != null)
            setTitle(extras.getString("title"));

        userLocation = AppController.getInstance().userLocation;
        urlRadar = extras.getString("url");
        query = extras.getString("query");
        isRadar = extras.getBoolean("radar");
        String title = extras.getString("title");
        if (title != null) {
            if (title.length() != 0) {
                setTitle(title);
            }

        }
        if (isRadar) {
            RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_seek_bar);
            layout.setVisibility(View.VISIBLE);
            seekBar = (SeekBar) findViewById(R.id.seekBarRadius);
            // This runs before the listener is attached, so setting the start value triggers no
            // redraw and no search.
            seekBar.setProgress(radius);
            locale = Locale.GERMAN;
            textViewSeekBar = (TextView) findViewById(R.id.textViewSeekBar);
            // With "###0.000" the text always has three decimals, and German symbols use a comma.
            // For example, 500 shows as "500,000 m".
            DecimalFormat formatter = new DecimalFormat("###0.000", DecimalFormatSymbols.getInstance(locale));
            textViewSeekBar.setText(formatter.format(radius) + " m");
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs on every step while dragging. It only updates the label and the circle;
                    // the request waits for onStopTrackingTouch, so one drag sends one search.
                    radius = progress;
                    DecimalFormat formatter = new DecimalFormat("###0.000", DecimalFormatSymbols.getInstance(locale));
                    textViewSeekBar.setText(formatter.format(radius) + " m");

                    MapDrawer mapDrawer = new MapDrawer(mMap);
                    if (pRadius != null && pRadius.isVisible()) {
                        pRadius.remove();
                    }
                    if (userLocation != null) {
                        pRadius = mapDrawer.drawCircle(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), radius);
                        // ARGB colour with alpha 0x55, giving a semi-transparent green fill.
                        pRadius.setFillColor(0x5500ff00);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    DecimalFormat formatter = new DecimalFormat("###0.000", DecimalFormatSymbols.getInstance(locale));
                    textViewSeekBar.setText(formatter.format(radius) + " m");
                    // With mapInit true, the response redraws the map around the new radius.
                    searchLocationRadar(query, true);

                }
            });
            // mapInit is false because mMap may not exist yet here; drawing is left to initMap,
            // called from onMapLoaded.
            searchLocationRadar(query, false);
        }

        // Outside radar mode the map shows the entries handed on in AppController. In radar mode
        // it keeps its own list, which searchLocationRadar fills.
        if (!isRadar)
            newsList = AppController.getInstance().newsList;
        if (newsList == null)
            newsList = new ArrayList<News>();

        // Connected in onStart and disconnected in onStop, around the App Indexing start and end
        // calls.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        IntentFilter filter = new IntentFilter("LOCATIONSERVICE");
        // Receives broadcasts with the action "LOCATIONSERVICE"; MyLocationReceiver only prints
        // the coordinates and leaves userLocation as it is.
        receiver = new MyLocationReceiver();
        // It is unregistered in onDestroy.
        this.registerReceiver(receiver, filter);

    }


    /**
     * Called once the map is available: centers the camera and waits for the map to finish loading.
     */

    @Override
    public void onMapReady(GoogleMap map) {
        System.out.println("ON MAP READY");
        mMap = map;
        // Fixed start view at zoom 14. initMap replaces it with the fitted bounds when there is
        // anything to show.
        LatLng center = new LatLng(53.660693, 9.795946);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14));
        // Listeners and initMap wait for the loaded callback. newLatLngBounds without a size
        // throws IllegalStateException until the map has been laid out.
        mMap.setOnMapLoadedCallback(this);
    }

    /**
     * Uses the shared main menu but shows only the map item and hides the notification and search
     * items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        MenuItem mi_map = menu.findItem(R.id.action_map);
        mi_map.setVisible(true);

        MenuItem mi_notify = menu.findItem(R.id.actionNotifications);
        mi_notify.setVisible(false);
        MenuItem mi_search = menu.findItem(R.id.action_search);
        mi_search.setVisible(false);

        Drawable mapItemDrawable = mi_map.getIcon();
        // mutate() gives this icon its own drawable state, so the green filter does not spread to
        // other uses of the same resource.
        mapItemDrawable.mutate();
        mapItemDrawable.setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN);

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        this.unregisterReceiver(this.receiver);
        super.onDestroy();
    }

    /**
     * The home button and the map item both go back. It returns true for any item, so every
     * selection is treated as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                this.onBackPressed();
                break;
            case R.id.action_map:
                this.onBackPressed();
                break;

        }

        return true;
    }

    /**
     * Returning null makes the map keep its default frame and ask getInfoContents for the inner
     * view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        System.out.println("GET INFO WINDOW>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");

        return null;
    }

    /**
     * Fills the panel below the map with the tapped entry. Only markers made in initMap or
     * addIconToMarkers carry their News as a tag; the user marker has none and is ignored.
     */
    public void showDetailPanel(final Marker marker) {

        if (marker.getTag() == null)
            return;
        final News news = (News) marker.getTag();


        TextView tvTitle = (TextView) detailLayout.findViewById(R.id.title);
        ImageView userPhoto = (ImageView) detailLayout.findViewById(R.id.thumbnail);

        // The thumbnail loads asynchronously. MarkerCallback redraws only when the marker's info
        // window is open.
        Picasso.with(detailLayout.getContext()).load(news.getThumbnailUrl())
                .into(
                        userPhoto,
                        new MarkerCallback(marker, news.getThumbnailUrl(), userPhoto, detailLayout.getContext())
                );


        tvTitle.setText(Html.fromHtml(marker.getTitle()));
        TextView content = (TextView) detailLayout.findViewById(R.id.content);
        content.setText(Html.fromHtml(news.getContent()));
        // onMapClick hides the panel again.
        detailLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the popup from the entry whose newsList index is in the marker's snippet. Markers
     * without a snippet, such as the user marker and those built in searchLocationRadar, get null,
     * so the map shows its default contents.
     */
    @Override
    public View getInfoContents(final Marker marker) {
        View v = getLayoutInflater().inflate(R.layout.popup, null);

        System.out.println("Get Info Content....");
        if (marker.getSnippet() == null)
            return null;

        final News news = newsList.get(Integer.parseInt(marker.getSnippet()));

        TextView tvTitle = (TextView) v.findViewById(R.id.title);
        ImageView userPhoto = (ImageView) v.findViewById(R.id.icon);

        // The map draws an info window once, as a still image, so a picture that arrives later
        // needs MarkerCallback to show the window again.
        Picasso.with(v.getContext()).load(news.getThumbnailUrl())
                .into(
                        userPhoto,
                        new MarkerCallback(marker, news.getThumbnailUrl(), userPhoto, v.getContext())
                );


        tvTitle.setText(Html.fromHtml(marker.getTitle()));
        TextView tvSnippet = (TextView) v.findViewById(R.id.snippet);
        tvSnippet.setText(Html.fromHtml(news.getContent()));


        return v;
    }

    /**
     * Redraws everything from scratch. clear() removes all markers and the previous circle.
     * hasPoints records whether the bounds builder has at least one point.
     */
    public void initMap() {

        mMap.clear();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoints = userLocation != null;


        if (userLocation != null) {
            LatLng myPosition = new LatLng(userLocation.getLatitude(), userLocation.getLongitude());
            builder.include(myPosition);
            MarkerOptions moptions = new MarkerOptions().position(myPosition).title(AppController.getInstance().username);
            userMarker = mMap.addMarker(moptions);
            String userPic = AppController.getInstance().userPic;
            if (userPic != null && userPic.length() != 0) {
                // PicassoMarker receives the 40×40 user picture and makes it the marker's icon. It is
                // kept in a field, as Picasso holds its target only weakly.
                userPicTarget = new PicassoMarker(userMarker);
                Picasso.with(this).load(userPic).resize(40, 40).into(userPicTarget);
            }
        }
        if (newsList != null) {
            // Orte auf Karte markieren
            for (int i = 0; i < this.newsList.size(); i++) {
                // A latitude of exactly 0.0 counts as having no position. Such an entry gets no
                // marker and does not affect the camera.
                if (newsList.get(i).getLat() != 0.0) {
                    builder.include(new LatLng(newsList.get(i).getLat(), newsList.get(i).getLon()));
                    hasPoints = true;
                    // An entry with an icon is added to the bounds at once, but its marker appears
                    // only when the download finishes. One download starts per entry, even when
                    // two entries share a URL.
                    if (newsList.get(i).getMapIcon() != null && newsList.get(i).getMapIcon().length() != 0) {
                        new MarkerIconImageDownload(newsList.get(i).getMapIcon()).execute();
                    } else {
                        Marker marker = mMap.addMarker(newsList.get(i).getmOptions());
                        // The tag lets showDetailPanel and the info-window click find the entry.
                        marker.setTag(newsList.get(i));
                    }
                }
            }
        }
        //Kontrolle ob Radar
        if (isRadar) {
            MapDrawer mapDrawer = new MapDrawer(mMap);
            if (pRadius != null && pRadius.isVisible()) {
                pRadius.remove();
            }
            if (userLocation != null) {
                // Every point of the circle goes into the bounds so that the whole radius fits.
                // With a radius of 500, the view spans at least the 1 km diameter.
                pRadius = mapDrawer.drawCircle(new LatLng(userLocation.getLatitude(), userLocation.getLongitude()), radius);
                pRadius.setFillColor(0x5500ff00);
                List<LatLng> points = pRadius.getPoints();
                for (int i = 0; i < pRadius.getPoints().size(); i++) {
                    builder.include(points.get(i));

                }
            } else
                Toast.makeText(this, "Ihre Aktuelle Position kann nicht ermittelt werden!", Toast.LENGTH_SHORT).show();

        }

        // build() throws IllegalStateException when nothing was included, so with no user
        // location and no entry with a position the camera stays where it is.
        if (hasPoints) {
            bounds = builder.build();

            // 30 is the padding in pixels around the bounds.
            mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
        }
    }

    @Override
    public void onMapLoaded() {
        System.out.println("ON MAP LOADED");


        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {

                System.out.println("Click on Marker " + marker.getTitle());

                if (marker.getTag() == null)
                    return;
                final News news = (News) marker.getTag();
                System.out.println("Selected "+news.getTitle()+"URL "+news.getUrl());

                Intent newIntent;
                // Opens the entry's article, passing its url and title, with request code 1.
                newIntent = new Intent(MapsActivity.this, artikelActivity.class);
                newIntent.putExtra("url", news.getUrl());
                newIntent.putExtra("title", news.getTitle());
                startActivityForResult(newIntent, 1);
            }
        });

        // Routes popup building to getInfoWindow and getInfoContents above.
        mMap.setInfoWindowAdapter(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMapClickListener(this);
        mMap.setOnMapLongClickListener(this);

        initMap();
    }

    /**
     * Builds the view action that onStart and onStop pass to App Indexing, so the start call and
     * the end call describe the same page.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Maps Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        System.out.println("ON MARKER CLICK ");
        showDetailPanel(marker);
        // Returning false keeps the map's default handling as well: the camera centres on the
        // marker and its info window opens.
        return false;
    }


    @Override
    public void onMapClick(LatLng latLng) {
        detailLayout.setVisibility(View.GONE);
    }

    /**
     * Moves the stored user position to the pressed point, but only when one already exists. In
     * radar mode it then searches again around that point and redraws.
     */
    @Override
    public void onMapLongClick(LatLng latLng) {
        if (userLocation != null) {
            userLocation.setLatitude(latLng.latitude);
            userLocation.setLongitude(latLng.longitude);
        }
        if (isRadar) {
            searchLocationRadar(query, true);
        }

    }

    /**
     * Adds a marker, using the cached bitmap as its icon, for each entry whose icon URL matches
     * the finished download. The markerInMap flag stops duplicates: if two entries share a URL,
     * two downloads finish, the first adds both markers and the second finds both flagged.
     */
    private void addIconToMarkers(String urlToFind) {
        for (int i = 0; i < newsList.size(); i++) {
            if (urlToFind.equals(newsList.get(i).getMapIcon())) {
                if (!newsList.get(i).isMarkerInMap()) {
                    Marker mark = mMap.addMarker(newsList.get(i).getmOptions());
                    newsList.get(i).setMarkerInMap(true);
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                            mImagesCache.get(urlToFind));
                    mark.setIcon(icon);
                    mark.setTag(newsList.get(i));

                }
            }
        }
    }

    /**
     * If the icon is cached it is put on the options; otherwise its URL is recorded once in
     * mMarkerIconUrls.
     */
    private void addMarkerIcons(String url, MarkerOptions options) {
        if (mImagesCache.get(url) != null) {
            BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(
                    mImagesCache.get(url));
            options.icon(icon);
        } else {
            if (!mMarkerIconUrls.contains(url))
                mMarkerIconUrls.add(url);
        }
    }

    /**
     * The field is set to null so that later calls do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Example: with a query q, a position of 53.66, 9.79 and a radius of 500, the request is
     * urlRadar + "q&lat=53.66&lon=9.79&dist=500". Without a location, only urlRadar plus the query
     * is sent.
     */
    private void searchLocationRadar(String location, final boolean mapInit) {
        String requestString = urlRadar + location;
        if (userLocation != null) {
            requestString += "&lat=" + userLocation.getLatitude();
            requestString += "&lon=" + userLocation.getLongitude();
            requestString += "&dist=" + radius;
        }

        System.out.println("<<<<<<<<<<<<<SEARCH LOCATION BY RADAR>>>>>>>>>>>>>>>>>>>");
        System.out.println("RequestString =" + requestString);
        pDialog = new ProgressDialog(this);

        // The old results are dropped before the request, so the list stays empty until the
        // response arrives, and stays empty after an error.
        newsList.clear();
        pDialog.setMessage("Daten werden geladen...");
        pDialog.show();
        System.out.println("QuerryString " + requestString);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(requestString,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, "RESPONSE" + response.toString());
                        hidePDialog();


                        // Parsing json
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);

                                News news = new News();
                                // The id is the index in the response array.
                                news.setId(i);
                                news.setThumbnailUrl(obj.getString("picture"));
                                if (obj.has("mapIcon")) {
                                    String mapIcon = obj.getString("mapIcon");
                                    // org.json's getString returns the text "null" for a JSON
                                    // null, so a missing, null or "null" mapIcon falls back to the
                                    // thumbnail URL. Every radar entry therefore takes the
                                    // icon-download path in initMap.
                                    if (mapIcon == null || mapIcon.compareTo("null") == 0) {
                                        news.setMapIcon(news.getThumbnailUrl());
                                    } else
                                        news.setMapIcon(mapIcon);
                                } else {
                                    news.setMapIcon(news.getThumbnailUrl());
                                }
                                news.setTitle(obj.getString("name"));
                                news.setUrl(obj.getString("url"));
                                news.setLat(obj.getDouble("lat"));
                                news.setLon(obj.getDouble("lon"));

                                String htmlText = obj.getString("strasse") + "<br/><br/>" +
                                        obj.getString("plz") + " " + obj.getString("ort") + "<br/>" +
                                        obj.getString("tel") + "<br/>" +
                                        obj.getString("descr");


                                news.setContent(htmlText);
                                // The author field holds the distance from the response, with a
                                // leading space.
                                news.setAuthor(" " + obj.getLong("dist"));

                                news.setNewsDate(null);

                                news.setmOptions(new MarkerOptions().position(new LatLng(news.getLat(), news.getLon()))
                                        .title(news.getTitle()));

                                // The entry is added only after every field has been read, so an
                                // object with a missing key is skipped whole and the loop carries
                                // on.
                                newsList.add(news);


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Only the seek-bar release and the long press redraw from here; the first
                        // search relies on onMapLoaded.
                        if (mapInit)
                            initMap();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error: Fehler aufgetreten");
                error.printStackTrace();
                hidePDialog();
            }
        });

//Add JsonRequest to the RequestQueue
        AppController.getInstance().addToRequestQueue(jsonArrayRequest);


    }

    /**
     * Picasso callback that refreshes a marker's info window once the picture has loaded.
     */
    class MarkerCallback implements Callback {
        Marker marker = null;
        ImageView userPhoto;
        String url;
        Context context;

        MarkerCallback(Marker marker, String url, ImageView userPhoto, Context context) {
            this.marker = marker;
            this.url = url;
            this.userPhoto = userPhoto;
            this.context = context;
        }

        @Override
        public void onSuccess() {
            // Hiding and showing the window makes the map render it again, this time with the
            // loaded picture. If the window is closed, nothing is done.
            if (marker != null && marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
                Picasso.with(context).load(url).into(userPhoto);
                marker.showInfoWindow();
            }
        }

        @Override
        public void onError() {
        }
    }

    public class MyLocationReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            double lat = intent.getExtras().getDouble("Latitude");
            double lon = intent.getExtras().getDouble("Longitude");

            System.out.println("LOCATION RECEIVE LAT " + lat + " LON " + lon);
        }
    }

    /**
     * Fetches a marker icon off the main thread and hands it to addIconToMarkers on the main
     * thread.
     */
    public class MarkerIconImageDownload extends AsyncTask<String, Void, Bitmap> {
        private final String mIconUrl;

        public MarkerIconImageDownload(String urlIcon) {
            mIconUrl = urlIcon;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A bitmap already cached under this URL is returned without any network access.
            Bitmap bmp = mImagesCache.get(mIconUrl);
            if (bmp != null)
                return bmp;
            try {
                InputStream in = (InputStream) new URL(mIconUrl).getContent();
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            } catch (MalformedURLException ex) {
                // not a URL, treat it as a local file path
                bmp = BitmapFactory.decodeFile(mIconUrl);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            return bmp;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // decodeStream or decodeFile can also return null without throwing, and that case is
            // logged here too.
            if (result == null) {
                Log.e(TAG, "Image at this URL could not be found " + mIconUrl);
            } else {
                // The bitmap is cached only if no other download has cached this URL in the
                // meantime. The markers are added in both cases.
                if (mImagesCache.get(mIconUrl) == null) {
                    Log.e(TAG, "Image at this URL are insert in Cache " + mIconUrl);
                    mImagesCache.put(mIconUrl, result);
                    addIconToMarkers(mIconUrl);
                } else {
                    addIconToMarkers(mIconUrl);
                }

            }
        }
    }
}
