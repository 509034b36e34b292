/*
 * Shows a scrollable list of entries from one of several sources, chosen by boolean extras on the
 * launching Intent. Every source fills the one shared newsList from Volley JSON requests, and each
 * response refreshes the single CustomListAdapter. onCreate reads the extras, picks the row
 * layout, sets up the header banner and item clicks, shows a progress dialog, then queues one
 * request per enabled flag. Responses come back later on the main thread and append to newsList,
 * so sources enabled together end up mixed in one list. In category mode, prepareCatData swaps the
 * list for the children of katID, and catList with catIndex form a stack that onBackPressed walks
 * back up.
 */
package com.zennevan.pinnebergerleben;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zennevan.pinnebergerleben.app.AppController;
import com.zennevan.pinnebergerleben.model.News;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsActivity extends AppCompatActivity {
    /**
     * Log tag shared by every Log and VolleyLog call in this activity.
     */
    public static final String TAG = NewsActivity.class.getSimpleName();
    /**
     * Only one adapter is ever attached to listView, and every request callback calls
     * notifyDataSetChanged on it after changing newsList.
     */
    private CustomListAdapter adapter;
    private ListView listView;
    /**
     * Set to null by hidePDialog once dismissed, which is how later calls know there is nothing
     * left to dismiss.
     */
    private ProgressDialog pDialog;
    /**
     * Endpoint from the "url" extra; the news, offer and page requests use it as is, while
     * prepareCatData appends katID to it.
     */
    String url;
    String title;
    private ImageView imageHeader;
    private GridLayout filterLayout;
    public final String urlRequestFacebook = "http://newsapp.example:8080/pi-service/json?type=3";
    /**
     * These initial values do not matter, because onCreate overwrites every flag from the extras,
     * and Bundle.getBoolean gives false for a missing key.
     */
    boolean isFacebookCall = true;
    boolean isFacebookPage = false;
    boolean isPresseportal = false;
    boolean isBanner = false;
    boolean isNews = true;
    boolean isOffer = false;
    boolean isCat = false;


    /**
     * Read from AppController in onCreate; the isFacebookCall request is only queued when this is
     * non-null.
     */
    String accessToken=null;

    /**
     * When the "Author" extra is given, it replaces the author name built from each news post.
     */
    String author=null;
    /**
     * Id of the category level currently shown; prepareCatData appends it to url, and 0 on a
     * tapped item marks a leaf that opens LocationActivity instead.
     */
    int  katID=1;
    /**
     * The backing list for the adapter, shared by every request callback and cleared only by
     * prepareCatData.
     */
    private List<News> newsList = new ArrayList<News>();
    /**
     * Index into catList of the parent of the level shown; -1 means the root level is shown, so
     * back leaves the activity.
     */
    private int catIndex = -1;
    /**
     * Stack of category entries, seeded in onCreate with a synthetic root entry (nextGroup "1",
     * title, url and banners from the extras); each descent pushes the tapped item and each back
     * pops one.
     */
    private List<News> catList = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything below runs once per creation, so every request is issued again if the
        // activity is recreated, for example after rotation.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        // Requires the launching Intent to carry extras; all settings below come from this Bundle.
        Bundle data = getIntent().getExtras();

        url = data.getString("url");
        title = data.getString("title");
        author = data.getString("Author");
        String urlHeader = data.getString("urlHeader");
        final String urlBanner= data.getString("urlBanner");

        // The flags are independent, so several requests can be queued together and their results
        // all land in the same list.
        isFacebookCall = data.getBoolean("facebook");
        isFacebookPage = data.getBoolean("facebookpage");
        isPresseportal = data.getBoolean("presse");
        isBanner = data.getBoolean("banner");
        isNews = data.getBoolean("news");
        isOffer = data.getBoolean("offer");
        isCat = data.getBoolean("cat");





        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // The floating button keeps a template listener but is hidden straight away, so it never
        // shows.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        fab.setVisibility(View.GONE);

        // The filter grid is hidden here and nothing else in this activity shows it again.
        filterLayout = (GridLayout)findViewById(R.id.gridFilter);
        filterLayout.setVisibility(View.GONE);


        listView = (ListView)findViewById(R.id.list);
        // The root entry stores the start values so that onBackPressed can restore the first
        // level's title, banner and katID (1) when catList.get(0) is read.
        if (isCat) {
            News initCat = new News();
            initCat.setNextGroup(""+katID);
            initCat.setTitle(title);
            initCat.setUrlSearch(url);
            initCat.setUrlBanner(urlHeader);
            initCat.setUrlBannerLink(urlBanner);
            catList.add(initCat);

            // The layout chosen here is replaced below when isNews or isFacebookPage is set, so
            // list_row_news wins over both list_row_cat and list_row.
            adapter = new CustomListAdapter(this, newsList, R.layout.list_row_cat,false);
        }
        else
            adapter = new CustomListAdapter(this, newsList, R.layout.list_row, false);

        if (isNews || isFacebookPage)
            adapter = new CustomListAdapter(this, newsList,R.layout.list_row_news, false);

        // The adapter holds newsList itself, which is why later callbacks only mutate the list and
        // then notify the adapter.
        listView.setAdapter(adapter);

        //Set new Title
        setTitle(title);

        imageHeader = (ImageView) findViewById(R.id.imageHeaderNews);
        // The header shows only when a non-empty urlHeader is given and the banner flag is set;
        // otherwise it is hidden, though category taps still load banners into it.
        if (((urlHeader != null) && (urlHeader.length() != 0)) && isBanner) {
            imageHeader.setVisibility(View.VISIBLE);
            Picasso.with(this).load(urlHeader).into(imageHeader);
            // Offer screens show the banner image with no click action; the others open
            // artikelActivity with the urlBanner extra as its URL.
            if (!isOffer) {
                imageHeader.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NewsActivity.this, artikelActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("url", urlBanner);
                        intent.putExtra("footer", false);
                        startActivityForResult(intent, 1);
                    }
                });
            }
        }
        else
            imageHeader.setVisibility(View.GONE);

        // Read once at creation, so a token set on AppController later is not used by this screen.
        accessToken = AppController.getInstance().appAccessToken;



        // One listener serves every mode; isCat decides between walking the category tree and
        // opening an entry.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long l) {

                // Keeps the tapped row marked as selected so the row layout can draw its selected
                // state.
                view.setSelected(true);
                final News item = (News) parent.getItemAtPosition(pos);
                System.out.println("Selected " + item.getTitle());

                if (isCat) {
                    // nextGroup must hold a decimal integer, since parseInt throws
                    // NumberFormatException on anything else and that exception is not caught
                    // here.
                    katID = Integer.parseInt(item.getNextGroup());
                    // A nextGroup of 0 means the tapped category has no children, so the screen
                    // opens a location search with the item's search URL and banners instead of
                    // going one level deeper.
                    if (katID == 0) {
                        Intent intent = new Intent(NewsActivity.this, LocationActivity.class);
                        intent.putExtra("title", item.getTitle());
                        intent.putExtra("url", item.getUrlSearch());
                        intent.putExtra("query", "");
                        intent.putExtra("banner", true);
                        intent.putExtra("footer", true);
                        intent.putExtra("urlBanner", item.getUrlBanner());
                        intent.putExtra("urlBannerLink", item.getUrlBannerLink());
                        intent.putExtra("urlBannerTitle",item.getUrlBannerTitle());
                        startActivity(intent);
                    } else {
                        // Descending: the title, header image and header click target all switch
                        // to the tapped category before its children are loaded.
                        setTitle(item.getTitle());

                       Picasso.with(NewsActivity.this).load(item.getUrlBanner()).into(imageHeader);
                        // A new listener replaces the previous one, so the header always opens the
                        // banner link of the category whose level is shown.
                        imageHeader.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(NewsActivity.this, artikelActivity.class);
                                intent.putExtra("title", item.getUrlBannerTitle());
                                intent.putExtra("url", item.getUrlBannerLink());
                                startActivityForResult(intent, 1);
                            }
                        });

                        // prepareCatData reads katID, so it has to run after katID is updated;
                        // pushing the item and raising catIndex afterwards does not affect the
                        // request. Example: from root (catList [root], catIndex -1), tapping
                        // nextGroup 5 loads url+"5", giving catList [root, item5] and catIndex 0.
                        prepareCatData();
                        catList.add(item);
                        catIndex++;
                    }

                }
                else {

                    // Entries without a URL cannot be opened, so the tap is ignored.
                    if (item.getUrl() == null)
                        return;

                    Intent intent = new Intent(NewsActivity.this, artikelActivity.class);
                    intent.putExtra("title", "News aus Zennevan");
                    intent.putExtra("url", item.getUrl());
                    // Offer entries also ask artikelActivity to show a PDF and pass urlYumpu,
                    // which is null when the offer JSON had no such key.
                    if (isOffer) {
                        intent.putExtra("showPdf", true);
                        intent.putExtra("urlYumpu", item.getUrlYumpu());
                    }
                    startActivityForResult(intent, 1);


                }
            }
        });


        // The dialog is shown before any request is queued, and hidePDialog dismisses it in the
        // news response, in any error listener, or at once in the else branch below when isNews is
        // false.
        pDialog = new ProgressDialog(this);
        // Showing progress dialog before making http request
        pDialog.setMessage("Daten werden ...");

        pDialog.show();


        // Category mode loads level katID (1 at start) from url+katID.
        if (isCat)
            prepareCatData();

        // Press stories are fetched with a POST that has no body, and every story gets the office
        // logo as its thumbnail.
        if (isPresseportal) {
            // Creating volley request obj
            // the api key is left out of the log
            Log.d(TAG,"REQUEST URL_PRESSE_POLIZEI_SE "+ "http://api.presseportal.de/api/article/publicservice/office/19027");
            JsonObjectRequest presseReq = new JsonObjectRequest(Request.Method.POST,
                    "http://api.presseportal.de/api/article/publicservice/office/19027?api_key=YOUR_API_KEY&format=json",null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());

                            JSONArray story = null;
                            JSONObject content = null;
                            JSONObject office = null;

                            String picture = null;

                            // If any of these keys is missing, story stays null and the loop below
                            // adds nothing, yet the adapter is still notified.
                            try {
                                content = response.getJSONObject("content");
                                office = response.getJSONObject("office");
                                picture = office.getString("logo");
                                story = content.getJSONArray("story");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }



                            // Parsing json
                            for (int i = 0; story != null && i < story.length(); i++) {
                                try {
                                    // A JSONException for one story skips only that story, because
                                    // the try is inside the loop.
                                    JSONObject obj = story.getJSONObject(i);
                                    News news = new News();
                                    news.setId(obj.getInt("id"));
                                    news.setUrl(obj.getString("url"));
                                    news.setTitle(obj.getString("title"));
                                    String body = obj.getString("body");
                                    // Long bodies are cut to their first 1020 characters plus
                                    // "...", so a 3000-character body is stored as 1023
                                    // characters; bodies of 1024 or fewer are kept whole.
                                    if (body.length() > 1024)
                                        body = body.substring(0, 1020) + "...";
                                   news.setContent(body);

                                    // picture is the same office logo for every story in this
                                    // response, and it stays null if reading the logo failed.
                                    news.setThumbnailUrl(picture);

                                    news.setAuthor("");

                                    news.setNewsDate(null);

                                    // adding news to the list
                                    newsList.add(news);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    // Only the error path hides the dialog here; a successful press response
                    // leaves the dialog to the other branches.
                    hidePDialog();

                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(presseReq);
        }



        // Creating volley request obj
        System.out.println("--------------FACEBOOK CALL-------------------");
        System.out.println("accessToken"+(accessToken != null));
        System.out.println("isFacebookCall"+isFacebookCall);
        System.out.println("--------------FACEBOOK CALL-------------------");

        // Runs only when a token is present and the flag is set; without a token nothing is
        // requested and no error is shown.
        if ((accessToken != null) && isFacebookCall) {
            String urlRequest;
            // A German-locale calendar treats Monday as the first day of the week, so the two
            // DAY_OF_WEEK changes below stay inside the current Monday-to-Sunday week.
            GregorianCalendar cal = new GregorianCalendar(Locale.GERMANY);
            cal.setTime(new Date());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

            String sinceDay, untilDay;

            // For example, on a Wednesday, since becomes the Monday two days earlier and until the
            // Sunday four days later, both as yyyy-MM-dd.
            cal.set(Calendar.DAY_OF_WEEK,Calendar.MONDAY);
             sinceDay = sdf.format(cal.getTime());

            cal.set(Calendar.DAY_OF_WEEK,Calendar.SUNDAY);
            untilDay = sdf.format(cal.getTime());


            String urlDates = urlRequestFacebook+"&since="+sinceDay+"&until="+untilDay;

            // The token is added only to the URL actually sent, which is kept apart from urlDates.
            urlRequest = urlDates+"&access_token="+accessToken;

            // the access token is left out of the log
            System.out.println("REQUEST FACEBOOK "+urlDates);
            JsonArrayRequest req = new JsonArrayRequest(urlRequest,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d(TAG, response.toString());

                            // Parsing json
                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    JSONObject obj = response.getJSONObject(i);

                                    News news = new News();
                                    // For this source, description is used as the title and
                                    // message as the body; the page request below maps them the
                                    // other way round.
                                    news.setTitle(obj.getString("description"));
                                    news.setContent(obj.getString("message"));
                                    String time = (String) obj.get("created_time");
                                    // created_time is parsed with this pattern; if parsing fails
                                    // the entry is still added, only without a date.
                                    SimpleDateFormat newFormat = new SimpleDateFormat("dd.MM.yyy HH:mm");

                                    Date newsDate;
                                    try {
                                        newsDate = newFormat.parse(time);
                                        news.setNewsDate(newsDate);
                                    } catch (ParseException e) {
                                        news.setNewsDate(null);
                                        e.printStackTrace();
                                    }

                                    // full_picture and link are read with getString, so an entry
                                    // without either key throws and is skipped by the outer catch.
                                    news.setThumbnailUrl(obj.getString("full_picture"));
                                    news.setUrl(obj.getString("link"));
                                    news.setAuthor("");
                                    // adding news to the list
                                    newsList.add(news);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Like the other error listeners, this one only logs and hides the dialog;
                    // newsList and the screen keep whatever they already hold.
                    Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace());
                    error.printStackTrace();
                    VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                    VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                    hidePDialog();
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        }


        System.out.println("--------------FACEBOOK Page-------------------");
        System.out.println("isFacebookPage"+isFacebookPage);
        System.out.println("--------------FACEBOOK Page-------------------");

        // Page posts come from the url extra as given, with no date range or token added.
        if (isFacebookPage) {

            System.out.println("REQUEST FACEBOOK PAGE"+url);
            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d(TAG, response.toString());

                            // Parsing json
                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    JSONObject obj = response.getJSONObject(i);

                                    News news = new News();
                                    // Here message becomes the title and description the content,
                                    // and the author is taken from each post, so a post without an
                                    // "author" key is skipped.
                                    news.setTitle(obj.getString("message"));
                                    news.setContent(obj.getString("description"));
                                    String time = (String) obj.get("created_time");
                                    SimpleDateFormat newFormat = new SimpleDateFormat("dd.MM.yyy HH:mm");

                                    Date newsDate;
                                    try {
                                        newsDate = newFormat.parse(time);
                                        news.setNewsDate(newsDate);
                                    } catch (ParseException e) {
                                        news.setNewsDate(null);
                                        e.printStackTrace();
                                    }

                                    news.setThumbnailUrl(obj.getString("full_picture"));
                                    news.setUrl(obj.getString("link"));
                                    news.setAuthor(obj.getString("author"));
                                    // adding news to the list
                                    newsList.add(news);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace());
                    error.printStackTrace();
                    VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                    VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                    hidePDialog();
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        }



        // Offer documents also come from the url extra and carry a document URL, an image and an
        // optional urlYumpu.
        if (isOffer) {
            Log.d(TAG,"URL Request"+url);
            JsonArrayRequest req = new JsonArrayRequest(url,
                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {
                            Log.d(TAG, response.toString());

                            // Parsing json
                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    JSONObject obj = response.getJSONObject(i);

                                    News news = new News();
                                    news.setTitle(obj.getString("titel"));
                                    news.setContent(obj.getString("content"));
                                    // A cast, not getString, so createDate must be a JSON string;
                                    // any other type throws ClassCastException, which the
                                    // JSONException handler does not catch.
                                    String time = (String)obj.get("createDate");
                                    // Keeps only the leading yyyy-MM-dd part, dropping any time
                                    // that follows; the string needs at least 10 characters.
                                    time = time.substring(0,10);
                                    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");

                                    Date newsDate;
                                    try {
                                        newsDate = newFormat.parse(time);
                                        news.setNewsDate(newsDate);
                                    } catch (ParseException e) {
                                        news.setNewsDate(null);
                                        e.printStackTrace();
                                    }
                                    news.setThumbnailUrl(obj.getString("urlImage"));
                                    news.setUrl(obj.getString("urlDokument"));
                                    // urlYumpu is optional and stored as null when absent, which
                                    // the item click then passes on unchanged.
                                    if (obj.has("urlYumpu")) {
                                        news.setUrlYumpu(obj.getString("urlYumpu"));
                                    }
                                    else news.setUrlYumpu(null);
                                    Log.d(TAG, "URL Dokument"
                                            + news.getUrl());

                                    news.setAuthor("");
                                    // adding news to the list
                                    newsList.add(news);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace());
                    error.printStackTrace();
                    VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                    VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                    hidePDialog();
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(req);
        }

        // The blog-style news request is the only success path that hides the progress dialog, and
        // it does so as soon as any response arrives.
        if (isNews) {

            // Creating volley request obj
            JsonObjectRequest newsReq = new JsonObjectRequest(Request.Method.POST, url, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d(TAG, response.toString());
                            hidePDialog();

                            JSONArray posts = null;

                            try {
                                // A response without a posts array leaves posts null, so nothing
                                // is added and only the empty-list placeholder below can appear.
                                posts = response.getJSONArray("posts");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Parsing json
                            for (int i = 0; posts != null && i < posts.length(); i++) {
                                try {

                                    JSONObject obj = posts.getJSONObject(i);
                                    News news = new News();
                                    news.setId(obj.getInt("id"));
                                    news.setTitle(obj.getString("title_plain"));
                                    news.setUrl(obj.getString("url"));
                                    news.setContent(obj.getString("excerpt"));

                                    // Posts with no attachments get the fixed logo image;
                                    // otherwise the thumbnail is the full-size image URL of the
                                    // first attachment.
                                    JSONArray attachments = obj.getJSONArray("attachments");
                                    if ((attachments == null) || (attachments.length() == 0)) {
                                        news.setThumbnailUrl("http://blog.newsapp.example/img/app/logo.jpg");
                                    }
                                    else {
                                        if (attachments.getJSONObject(0) != null)
                                            news.setThumbnailUrl(attachments.getJSONObject(0)
                                                    .getJSONObject("images").getJSONObject("full").getString("url"));
                                        else
                                            news.setThumbnailUrl("http://blog.newsapp.example/img/app/logo.jpg");
                                    }

                                    // When a post has tags, the first tag's title replaces the
                                    // post URL set above, and that value is what a tap sends to
                                    // artikelActivity.
                                    JSONArray tags = obj.getJSONArray("tags");
                                    if ((tags != null) && (tags.length() != 0)) {
                                        news.setUrl(tags.getJSONObject(0).getString("title"));
                                    }

                                    // The author object is read even when the author extra
                                    // overrides it, so a post without it is skipped.
                                    JSONObject auth = obj.getJSONObject("author");
                                    if (author != null)
                                        news.setAuthor(author);
                                    else
                                        news.setAuthor(auth.getString("first_name") + " " + auth.getString("last_name"));
                                    Log.d(TAG,"AUTHOR "+news.getAuthor());

                                    // Only the first 10 characters of date are parsed as
                                    // yyyy-MM-dd; a parse failure keeps the post but leaves its
                                    // date null.
                                    String time = obj.getString("date");
                                    time = time.substring(0,10);
                                    SimpleDateFormat newFormat = new SimpleDateFormat("yyyy-MM-dd");

                                    Date newsDate;
                                    try {
                                        newsDate = newFormat.parse(time);
                                        news.setNewsDate(newsDate);
                                    } catch (ParseException e) {
                                        news.setNewsDate(null);
                                        e.printStackTrace();
                                    }
                                    // adding news to the list
                                    newsList.add(news);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }


                            }
                            // This checks the shared list, so the placeholder appears only if no
                            // source has added entries by the time this response is handled; it
                            // has no URL set and so cannot be opened.
                            if (newsList.size() == 0) {
                                System.out.println("NEWSLIST ist NULL");
                                News news = new News();
                                news.setTitle("Keine Einträge vorhanden...");
                                news.setContent("Keine Einträge vorhanden...");
                                news.setThumbnailUrl("http://blog.newsapp.example/img/app/logo.jpg");
                                newsList.add(news);
                            }

                                // notifying list adapter about data changes
                            // so that it renders the list view with updated data
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d(TAG, "Error: " + error.getMessage());
                    hidePDialog();

                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(newsReq);
        }
        else
            hidePDialog();


        // Runs right after the requests are queued and before any response, so the list first
        // shows whatever newsList holds at that moment.
        adapter.notifyDataSetChanged();

    }



    /**
     * Can be called any number of times: the first call dismisses the dialog and clears the field,
     * and later calls see null and do nothing.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Replaces the list with the child categories of katID; the caller must set katID first, since
     * the URL is built from it here.
     */
    private void prepareCatData() {
        // The id is appended as decimal text, for example url plus "5" when katID is 5.
        String urlRequest = url+""+katID;
        Log.d(TAG, "URL Request" + urlRequest);
        // The list is cleared before the request is sent, so the old level's rows go away once the
        // adapter is next notified, and they stay gone if the request fails.
        newsList.clear();
        JsonArrayRequest req = new JsonArrayRequest(urlRequest,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());

                        // Parsing json
                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);

                                News news = new News();
                                news.setTitle(obj.getString("name"));
                                news.setContent(obj.getString("content"));
                                news.setUrlSearch(obj.getString("urlSearch"));
                                news.setUrlBanner(obj.getString("urlBanner"));
                                // nextGroup is kept as text and later parsed with parseInt when
                                // the row is tapped or restored on back.
                                news.setNextGroup(obj.getString("nextGroup"));
                                news.setUrlBannerLink(obj.getString("urlBannerLink"));
                                // Every one of these keys is required; a category missing any of
                                // them throws and is left out of the level.
                                news.setUrlBannerTitle(obj.getString("bannerTitle"));
                                newsList.add(news);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }

                        // notifying list adapter about data changes
                        // so that it renders the list view with updated data
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace());
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                // Hides the dialog if it is still showing; the list stays empty because it was
                // already cleared.
                hidePDialog();
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still open so it does not outlive the activity window.
        hidePDialog();
        super.onDestroy();
    }

    /**
     * In category mode, back climbs one level at a time until the root is reached, and only then
     * does the default back action close the activity.
     */
    @Override
    public void onBackPressed() {
        // catIndex is -1 at the root level and in every non-category mode, since only category
        // taps raise it.
        if (catIndex == -1) {
            System.out.println("Zurück ohne Banner");
            super.onBackPressed();
        }
        else
        {
            // The entry at catIndex is the parent of the level shown, so its nextGroup, banner and
            // title describe the level to return to. Example: with catList [root, item5] and
            // catIndex 0, this is root, so katID goes back to 1.
            final News last = catList.get(catIndex);
            katID = Integer.parseInt(last.getNextGroup());

            Picasso.with(this).load(last.getUrlBanner()).into(imageHeader);
            // The header click is rebound to the parent's banner link, just as a category tap does
            // when descending.
            imageHeader.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(NewsActivity.this, artikelActivity.class);
                    intent.putExtra("title", last.getUrlBannerTitle());
                    intent.putExtra("url", last.getUrlBannerLink());
                    startActivityForResult(intent, 1);
                }
            });
            System.out.println("KATID " + katID + " " + last.getTitle());
            setTitle(last.getTitle());
            // Pops the entry for the level being left; the parent stays in the list as the stack's
            // new top.
            catList.remove(catList.size()-1);
            // Reloads the parent level with the restored katID; lowering catIndex afterwards, from
            // 0 to -1 in the example, makes the next back leave the activity.
            prepareCatData();
            catIndex--;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar up arrow goes through onBackPressed, so it climbs category levels exactly as
        // the back key does.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every menu item, including ones that are not handled here.
        return true;
    }
}
