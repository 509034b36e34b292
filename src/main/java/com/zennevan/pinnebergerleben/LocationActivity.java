/*
 * Shows a searchable, sortable list of places fetched as JSON through Volley, or a list of dated
 * entries with start times, and lets the user open an entry, ask for a listing by mail, or see all
 * entries on a map. onCreate reads the service URL, search text and banner settings from the
 * launching intent's extras, wires up the sort spinner, radius seek bar and list, then starts one
 * of the two loaders. Both loaders clear the shared newsList, show a progress dialog and fill the
 * list in the Volley response callback before the adapter redraws. Sorting by title also builds a
 * letter side index. The map and detail screens get their entries through AppController.newsList,
 * and favourite changes come back through onActivityResult.
 */
package com.zennevan.pinnebergerleben;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zennevan.pinnebergerleben.app.AppController;
import com.zennevan.pinnebergerleben.model.News;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works on one mutable newsList that the adapter, the sort code, the side index and AppController
 * all share. Each rebuild of it happens in Volley response callbacks, which Volley delivers on the
 * main thread.
 */
public class LocationActivity extends AppCompatActivity {

	public static final String TAG = "LocationActivity";
	/**
	 * onCreate always overwrites this with the "url" extra. searchLocation appends the encoded
	 * search text straight after it, and searchLocationByFacebook appends the access token, so the
	 * value must end where a parameter value is expected.
	 */
	private String url = "http://service.example:8080/loc-service/locationReq?type=1&search=";
	private boolean isFacebook = false;
	private ListView listView;
	private SearchView searchView;
	private CustomListAdapter adapter;
	private AlertDialog alert;
	/**
	 * The adapter is built on this same instance, so loaders and sorts change it in place and then
	 * call notifyDataSetChanged instead of replacing it.
	 */
	private ArrayList<News> newsList = new ArrayList<News>();
	/**
	 * The item the user last tapped. onActivityResult writes the returned favourite flag onto it,
	 * and the mail dialog reads its title when the button is pressed.
	 */
	private News selectedItem = null;
	private boolean debug = false;
	ImageLoader imageLoader = AppController.getInstance().getImageLoader();
	private String query;

	private GoogleApiClient client;
	/**
	 * Copied from AppController once in onCreate. When it is null, searchLocation sends no
	 * coordinates, radius or app id, and the map screen gets 0,0 as the user position.
	 */
	public Location userLocation;
	public GridLayout filterLayout;
	private Locale locale=Locale.GERMAN;
	private SeekBar seekBar;
	private TextView textViewSeekBar;
	/**
	 * Seek bar progress. The label shows radius/100 km and the request sends radius*10 as dist, so
	 * progress 150 reads "1,500 km" and sends dist=1500.
	 */
	int radius=0;
	/**
	 * First list position for each leading title character. It is rebuilt by getIndexList after
	 * every title sort and read by the side index click handlers.
	 */
	public Map<String, Integer> mapIndex;
	boolean isBanner=false;
	/**
	 * Filled from intent extras. When "banner" is true, the header image loads urlBanner, and
	 * tapping it opens artikelActivity with urlBannerLink and urlBannerTitle.
	 */
	private String urlBanner="", urlBannerLink="", urlBannerTitle = "";

	/**
	 * A new dialog is created for each request. hidePDialog dismisses it and sets it to null, so a
	 * second dismiss from onDestroy does nothing.
	 */
	private ProgressDialog pDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news);
		// The seek bar row is made visible only while its views are looked up and the first label
		// is written, and it is hidden again before the rest of the setup.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_seek_bar);
		layout.setVisibility(View.VISIBLE);
		seekBar = (SeekBar)findViewById(R.id.seekBarRadius);
		seekBar.setProgress(radius);
		locale=Locale.GERMAN;
		textViewSeekBar = (TextView) findViewById(R.id.textViewSeekBar);
		float entfernung = (float)radius/100;
		// "###0.000" always prints three decimals and at least one integer digit, so progress 50
		// is shown as "0,500 km".
		DecimalFormat numberFormat = new DecimalFormat("###0.000", DecimalFormatSymbols.getInstance(locale));
		textViewSeekBar.setText(numberFormat.format(entfernung) + " km");
		layout.setVisibility(View.GONE);

		// Read once here, so a position that AppController learns later does not reach this
		// screen's requests.
		userLocation = AppController.getInstance().userLocation;

		filterLayout = (GridLayout) findViewById(R.id.gridFilter);
		// The spinner positions 0, 1 and 2 map directly to the cases in orderList: distance, title
		// ascending and title descending.
		Spinner s = (Spinner) filterLayout.findViewById(R.id.SortSpinner);

		List<String> list = new ArrayList<String>();
		list.add("Entfernung");
		list.add("Name (A-Z)");
		list.add("Name (Z-A)");
		 
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
		        android.R.layout.simple_spinner_item, list);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s.setAdapter(dataAdapter);

		s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				orderList(position);
				System.out.println(parentView.getItemAtPosition(position).toString());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});
 		// Fixes the filter grid at two columns and six rows for the views placed in it by the
 		// layout.
 		filterLayout.setColumnCount(2);  
 		filterLayout.setRowCount(6);

        debug = AppController.getInstance().debug;
        // The same builder is set up again in the list click handler, which replaces message,
        // buttons and title before each new alert is created.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Jetzt Eintag buchen!", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("message/rfc822");
                        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"info@mail.example"});
                        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Anfrage Eintag");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, "body of email");
                        try {
                            startActivity(Intent.createChooser(sendIntent, "Send mail..."));
                        } catch (android.content.ActivityNotFoundException ex) {
                            Toast.makeText(LocationActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                        }
                        dialog.dismiss();
                    }
                })

                .setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        alert = builder.create();
        alert.setMessage("Leider wurden für diesen Eintrag\nkeine Informationen hinterlegt.");


		// The launching intent must carry extras, because every value is read from this bundle
		// without a null check. Absent keys give null strings and false booleans.
		final Bundle extras = getIntent().getExtras();
		final String title = extras.getString("title");
		query = extras.getString("query");
		url = extras.getString("url");
		urlBanner = extras.getString("urlBanner");
		isBanner = extras.getBoolean("banner");
		urlBannerLink = extras.getString("urlBannerLink");
		urlBannerTitle = extras.getString("urlBannerTitle");
		isFacebook  = extras.getBoolean("facebook");

        // The banner header is touched only when the "banner" extra is true, so otherwise the
        // image view keeps whatever visibility the layout gives it.
        if (isBanner)
        {
        	ImageView imageHeader = (ImageView) findViewById(R.id.imageHeaderNews);
        	if (isBanner)
        	{
        		imageHeader.setVisibility(View.VISIBLE);
        		Picasso.with(this).load(urlBanner).into(imageHeader);
        		imageHeader.setOnClickListener(new View.OnClickListener() {

    				@Override
    				public void onClick(View v) {
    					// The banner opens the same detail screen as a list entry, but it passes
    					// only a title and a URL, with request code 1.
    					Intent myIntent = new Intent(LocationActivity.this, artikelActivity.class);
    					myIntent.putExtra("title", urlBannerTitle);
    					myIntent.putExtra("url", urlBannerLink);
    					LocationActivity.this.startActivityForResult(myIntent, 1);
    				}
        		});
        	}else
        		imageHeader.setVisibility(View.GONE);
        }
		setTitle(title);


		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_SHORT)
						.setAction("Action", null).show();
			}
		});
		// The floating button is wired with a placeholder snackbar but hidden, so it never shows
		// on this screen.
		fab.setVisibility(View.INVISIBLE);
		listView = (ListView) findViewById(R.id.list);
		// The adapter renders the shared newsList with the location row layout, so every change to
		// that list appears after notifyDataSetChanged.
		adapter = new CustomListAdapter(this, newsList, R.layout.list_row_location, true);
		listView.setAdapter(adapter);

		// ItemClick Listener /////////////////////////////////////////
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position,
					final long id) {
                view.setSelected(true);
				// Stored in the field so that the dialog button and onActivityResult, which run
				// later, can reach the tapped entry.
				selectedItem = (News) parent.getItemAtPosition(position);
				System.out.println( "Selected " + selectedItem.getTitle() + "URL " + selectedItem.getUrl());
				// Entries without a URL cannot open a detail page. Instead they get a dialog that
				// offers to write a listing request by mail, and entries from
				// searchLocationByFacebook without a ticket_uri end up here too.
				if (selectedItem.getUrl() == null || selectedItem.getUrl().length() == 0) {

                    // This rebuilds the shared builder, so its message, its buttons and the
                    // subject built from the tapped title replace the defaults set in onCreate.
                    builder.setMessage(
                            "Für diesen Eintrag liegen keine Informationen vor! Sind Sie der Eigentümer?")
                            .setCancelable(false)
                            .setPositiveButton("Jetzt Eintag buchen!",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            Intent sendIntent = new Intent(
                                                    Intent.ACTION_SEND);
                                            sendIntent
                                                    .setType("message/rfc822");
                                            sendIntent
                                                    .putExtra(
                                                            Intent.EXTRA_EMAIL,
                                                            new String[]{"info@mail.example"});
                                            sendIntent
                                                    .putExtra(
                                                            Intent.EXTRA_SUBJECT,
                                                            "Anfrage Eintag - "
                                                                    + selectedItem
                                                                    .getTitle());
                                            // The body names the tapped entry's title between a
                                            // fixed greeting and a fixed closing. Only the
                                            // recipient, subject and body are prefilled for the
                                            // mail app.
                                            String body = "Sehr geehrte Damen und Herren,\n";

                                            body += "ich interessiere mich für einen Eintrag in Ihrer App:"
                                                    + "\n\n";
                                            body += selectedItem.getTitle()
                                                    + "\n";
                                            body += "Bitte nehmen Sie mit mir Kontakt auf.\n\n";

                                            sendIntent.putExtra(
                                                    Intent.EXTRA_TEXT,
                                                    body
                                                            + "Mit freundlichen Grüßen\n"
                                                            + "\n");
                                            try {
                                                // The chooser lets the user pick any app that
                                                // handles the message/rfc822 type. If no activity
                                                // can handle it, a toast appears instead of a crash.
                                                startActivity(Intent
                                                        .createChooser(
                                                                sendIntent,
                                                                "Send mail..."));
                                            } catch (final android.content.ActivityNotFoundException ex) {
                                                Toast.makeText(
                                                        LocationActivity.this,
                                                        "There are no email clients installed.",
                                                        Toast.LENGTH_SHORT)
                                                        .show();
                                            }
                                            dialog.dismiss();
                                        }
                                    })

                            .setNegativeButton("Abbrechen",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                final DialogInterface dialog,
                                                final int id) {
                                            dialog.cancel();
                                        }
                                    });
                    // A new alert is created for every tap, so the title set next always matches
                    // the entry that was tapped.
                    alert = builder.create();
                    alert.setTitle(selectedItem.getTitle());
                    alert.show();
                } else {
					// Entries with a URL open the detail screen with their URL, database id,
					// phone, email, banner and favourite flag, plus fixed flags that show the
					// footer and the map icon.
					final Intent myIntent = new Intent(LocationActivity.this, artikelActivity.class);
					myIntent.putExtra("url", selectedItem.getUrl());
					myIntent.putExtra("title", selectedItem.getTitle());
					myIntent.putExtra("placeID", selectedItem.getDbID());
					myIntent.putExtra("tel", selectedItem.getPhone());
					myIntent.putExtra("mail", selectedItem.getEmail());
					myIntent.putExtra("banner", selectedItem.getUrlBanner());
					myIntent.putExtra("footer", true);
					myIntent.putExtra("showMapIcon", true);
					myIntent.putExtra("favorite", selectedItem.isFavorite());
					// The detail screen receives the entry itself as a one-element list through
					// AppController, with its marker flag cleared first.
					ArrayList<News> artikelList = new ArrayList<News>();
					selectedItem.setMarkerInMap(false);
					artikelList.add(selectedItem);
					AppController.getInstance().newsList = artikelList;
					
					// Request code 1. Whatever comes back is handled in onActivityResult, which
					// updates selectedItem.
					LocationActivity.this.startActivityForResult(myIntent, 1);

				}


			}
		});
        // Chooses the loader. The place search runs only with a non-null query, while the other
        // loader runs whenever the "facebook" extra is true.
        if (query != null && !isFacebook)
			searchLocation(query);
		if (isFacebook)
			searchLocationByFacebook(query);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Updates only the field and the label while dragging, so no request is sent until
				// the thumb is released.
				radius = progress;
				float entfernung = (float)radius/100;
				DecimalFormat numberFormat = new DecimalFormat("###0.000", DecimalFormatSymbols.getInstance(locale));
				textViewSeekBar.setText(numberFormat.format(entfernung) + " km");
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// When the thumb is released, the label is written one last time and the stored query
			// is searched again, which sends the new radius as dist.
			public void onStopTrackingTouch(SeekBar seekBar) {
				float entfernung = (float)radius/100;
				DecimalFormat numberFormat = new DecimalFormat("###0.000", DecimalFormatSymbols.getInstance(locale));
				textViewSeekBar.setText(numberFormat.format(entfernung) + " km");
				searchLocation(query);
			}});

		// Built here and connected in onStart, so onStart and onStop both depend on this line
		// running first.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) 	{
	     super.onActivityResult(requestCode, resultCode, data); 
	     try
	     {
	    	 // The favourite flag goes onto the last tapped item for any returning activity,
	    	 // including the map screen. A null intent or a null selectedItem raises an exception
	    	 // that the catch below only prints.
	    	 boolean isFav= data.getBooleanExtra("isFavorite", false);
	    	 System.out.println("onActivityResult " + isFav);
	    	 selectedItem.setFavorite(isFav);
	     }catch(Exception e)
	     {
	    	 System.out.println("FEHLER " + e.getMessage());
	     }
   }


	/**
	 * The null check lets both the response callbacks and onDestroy call this without tracking
	 * whether a dialog is showing.
	 */
	private void hidePDialog() {
		if (pDialog != null) {
			pDialog.dismiss();
			pDialog = null;
		}
	}

	private void searchLocation(String request) {
		// Uri.encode escapes spaces and reserved characters, so a query such as "Cafe & Bar" stays
		// inside the one search parameter.
		String urlQuery=url+Uri.encode(request);
		// Location, radius and app id are sent only when a user position is known. Without one,
		// the URL carries just the search text.
		if(userLocation!=null)
		{
			urlQuery += "&lat="+userLocation.getLatitude();
			urlQuery += "&lon="+userLocation.getLongitude();
			urlQuery += "&dist="+radius*10;
			urlQuery += "&uniqAppID="+AppController.getInstance().uniqAppID;
		}
		System.out.println("RequestString ="+ urlQuery);
        pDialog = new ProgressDialog(this);
        // The list is emptied before the request is sent, but the view redraws only after a
        // response. After an error it stays empty until the next successful load.
        newsList.clear();
		// Showing progress dialog before making http request
		pDialog.setMessage("Daten werden geladen...");
        pDialog.show();
        System.out.println("QuerryString " + urlQuery);

        JsonArrayRequest jsonReq = new JsonArrayRequest(urlQuery,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        hidePDialog();

                        // Parsing json
                        for (int i = 0; i < response.length(); i++) {
                            try {

                            	JSONObject obj = response.getJSONObject(i);
                                News news = new News();
                                // The id is the element's position in this response, not a value
                                // from the server.
                                news.setId(i);
                                news.setThumbnailUrl(obj.getString("picture"));
								// When mapIcon is missing or holds the literal text "null", the
								// thumbnail picture is used as the map icon as well.
								if (obj.has("mapIcon"))
								{
									String mapIcon = obj.getString("mapIcon");
									if (mapIcon != null && mapIcon.compareTo("null")!=0)
										news.setMapIcon(mapIcon);
									else
										news.setMapIcon(news.getThumbnailUrl());
								}else
									news.setMapIcon(news.getThumbnailUrl());
                                // Compared case-insensitively, so "TRUE" or "True" also mark a
                                // favourite, and a missing key means false.
                                if (obj.has("fav")) {
                                	String isFav = obj.getString("fav");
									boolean fav = isFav.compareToIgnoreCase("true") == 0;
									news.setFavorite(fav);
								}
								else
                                	news.setFavorite(false);

								// dbID, name, email, url, lat, lon, tel, picture, strasse, plz,
								// ort, descr, dist and banner are all required by these getters.
								news.setDbID(obj.getString("dbID"));
                                news.setTitle(obj.getString("name"));
                                
                                news.setEmail(obj.getString("email"));
                                news.setUrl(obj.getString("url"));
                                news.setLat(obj.getDouble("lat"));
                                news.setLon(obj.getDouble("lon"));
                                news.setPhone(obj.getString("tel"));
                                // The content is built as an HTML-like text: street, a blank line,
                                // postcode and town, phone, then the description, with <br/> tags
                                // as separators.
                                news.setContent(obj.getString("strasse")	+ "<br/><br/>"                                		
                                                + obj.getString("plz") + " "
                                                + obj.getString("ort") + "<br/>"
                                                + obj.getString("tel") + "<br/>"
                                                + obj.getString("descr"));
                                	news.setDistance(obj.getDouble("dist"));
                                	news.setUrlBanner(obj.getString("banner"));

                                NumberFormat numberFormat = NumberFormat.getNumberInstance(locale);
                                // dist is treated as metres and shown in km with the German number
                                // format, so 2345.6 becomes " 2,346 km". The label is stored in
                                // the author field.
                                news.setAuthor(" " + numberFormat.format(obj.getDouble("dist")/1000)+" km");
                                news.setNewsDate(null);
                                // Each entry carries its own marker options, built from its
                                // coordinates and title, for the map screen.
                                news.setmOptions(new MarkerOptions().position(new LatLng(news.getLat(), news.getLon()))
                                		.title(news.getTitle()));
                                newsList.add(news);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // sorts by distance and refreshes the list
                        orderList(0);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure, the dialog is closed and nothing else changes, so the list
                        // shown before the request stays on screen.
                        VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                        VolleyLog.d(TAG,"Error: " + error.getStackTrace().toString());
                        hidePDialog();

                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);


	}
	
	/**
	 * Sorts the shared list in place for the spinner position, then redraws. The response handler
	 * also calls it with 0, which sorts by distance whatever the spinner shows.
	 */
	private void orderList(int position)
	{
		switch (position) {
		case 0:
			Collections.sort(newsList, new Comparator<News>() {
				public int compare(News one, News other)
				{
					// Compares the distances explicitly. Entries with equal distances return 0 and
					// keep their relative order, because Collections.sort is stable.
					return one.getDistance()<other.getDistance()?-1:one.getDistance()>other.getDistance()?1:0;
				}
			});
			// Distance order has no letter index, so the side index is hidden in this case.
			LinearLayout layout = (LinearLayout) findViewById(R.id.side_index);
			layout.setVisibility(View.GONE);
			break;
		case 1:
			Collections.sort(newsList, new Comparator<News>() {
				public int compare(News one, News other)
				{
					// String.compareTo is case-sensitive and compares code units, so "Zoo" sorts
					// before "apotheke" and umlauts sort after "z".
					return one.getTitle().compareTo(other.getTitle());
				}
			});
			// The index is rebuilt after the sort because it stores list positions, which change
			// with every reordering.
			getIndexList();
			displayIndex();
			break;
		case 2:
			Collections.sort(newsList, new Comparator<News>() {
				public int compare(News one, News other)
				{
					// Swapping the arguments reverses the order. Titles that start with the same
					// letter still group together, so the index still finds the first of each.
					return other.getTitle().compareTo(one.getTitle());
				}
			});
			getIndexList();
			displayIndex();
			break;

		default:
			break;
		}
        // Runs even for an unknown position, which leaves the order unchanged but still redraws.
        adapter.notifyDataSetChanged();

		
	}
	/**
	 * Loads dated entries for the current calendar year as one JSON object whose "data" array
	 * holds the items. Unlike searchLocation, it does not sort the list afterwards, so items
	 * appear in response order.
	 */
	private void searchLocationByFacebook(String urlString)
	{
		SimpleDateFormat facDateForm = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
		SimpleDateFormat appDateForm = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		// The access token is appended directly to the url extra, followed by the since and until
		// bounds.
		String urlQuery=url+AppController.getInstance().appAccessToken;
		System.out.println("RequestString FACEBOOK="+ urlQuery);
        pDialog = new ProgressDialog(this);
        newsList.clear();
		// Showing progress dialog before making http request
		pDialog.setMessage("Daten werden geladen...");
        pDialog.show();
        System.out.println("QuerryString " + urlQuery);

        // Starts from today and moves the calendar to the first and then the last day of the same
        // year. In year Y, the request gets since=Y-01-01 and until=Y-12-31.
        Calendar yearCalendar = new GregorianCalendar(Locale.GERMANY);
        yearCalendar.setTime(new java.util.Date());

		yearCalendar.set(Calendar.DAY_OF_MONTH, 1);
		yearCalendar.set(Calendar.MONTH,0);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	    String since="";
	    String until="";
	    
	    since="&since="+dateFormat.format(yearCalendar.getTime());
		yearCalendar.set(Calendar.MONTH,11);
		yearCalendar.set(Calendar.DAY_OF_MONTH, 31);
		until="&until="	+dateFormat.format(yearCalendar.getTime());
	    urlQuery += since;
	    urlQuery += until;

	    JsonObjectRequest jsonReq = new JsonObjectRequest(Request.Method.GET,
                urlQuery, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, response.toString());
                        hidePDialog();

						// Parsing json
                        JSONArray dataArray = null;
						JSONObject facebookObject = null;
                        try {
							dataArray = response.getJSONArray("data");
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	                        // If "data" is missing, dataArray stays null and this loop throws.
	                        // That exception is not a JSONException, so it is not caught here.
	                        for (int i = 0; i < dataArray.length(); i++) {
                            try {
                            	facebookObject = dataArray.getJSONObject(i);
                                News news = new News();
                                news.setId(i);
                                String startTime="";
                                if (facebookObject.has("start_time")) {
                                	// Takes the first ten characters as the date and characters 11
                                	// to 15 as HH:mm, joined with "-" to match facDateForm. The
                                	// value is then reformatted as "dd.MM.yyyy HH:mm", or kept in
                                	// its joined form if parsing fails.
                                	startTime = facebookObject.getString("start_time").substring(0, 10)+"-"+facebookObject.getString("start_time").substring(11, 16);
        							Date date = null;
									try {
										date = facDateForm.parse(startTime);
						            	startTime = appDateForm.format(date);
									} catch (java.text.ParseException e) {
										e.printStackTrace();
										Log.e(TAG, e.getMessage());
									}
                                }
                                String place="";
                                // Coordinates come from place.location. Entries without a place
                                // get 0,0, so on the map they sit at that point.
                                if (facebookObject.has("place")) {
                                	JSONObject placeObject = facebookObject.getJSONObject("place");
                                	place = placeObject.getString("name");
                                	news.setLat(placeObject.getJSONObject("location").getDouble("latitude"));
                                	news.setLon(placeObject.getJSONObject("location").getDouble("longitude"));
                                }else
                                {
                                	news.setLat(0);
                                	news.setLon(0);
                                }
    							
                                if (facebookObject.has("name")) {
                                	// The title puts start time and place name on a first line and
                                	// the item name after <br/>. Without a name the title is
                                	// empty, and the time and place are dropped as well.
                                	news.setTitle(startTime + " "+place + "<br/>" + facebookObject.getString("name"));
                                }else
                                    news.setTitle("");
    							
                                if (facebookObject.has("ticket_uri")) {
                                	// An item without a ticket_uri gets an empty URL, so tapping
                                	// it opens the listing request dialog instead of the detail
                                	// screen.
                                	news.setUrl(facebookObject.getString("ticket_uri"));
                                }else
                                    news.setUrl("");
								if (facebookObject.has("description")) {
									news.setContent(facebookObject.getString("description"));
								}else
					                news.setContent("");

								if (facebookObject.has("picture")) {
                                	// Reads the picture URL from picture.data.url. Items without a
                                	// picture get a fixed default image.
                                	news.setThumbnailUrl(facebookObject.getJSONObject("picture").getJSONObject("data").getString("url"));
                                }else
					                news.setThumbnailUrl("http://blog.service.example/img/app/default.jpg");

								news.setmOptions(new MarkerOptions ().position(new LatLng(news.getLat(), news.getLon()))
                                		.title(news.getTitle()));
                                news.setNewsDate(null);
								// The author field, which holds the distance for places, gets a
								// fixed label here, since these items have no distance.
								news.setAuthor("CityEvents");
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
                        // Like the place search, an error only closes the dialog. The list was
                        // already cleared, so the screen stays empty.
                        VolleyLog.d(TAG, "Error: " + error.getMessage());
                        hidePDialog();

                    }
                });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonReq);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Closing the dialog before the activity goes away keeps it from staying attached to a
		// window that no longer exists.
		hidePDialog();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, including unknown ones, so no menu selection is passed on
		// to the default handling.
		switch (item.getItemId()) {
		case R.id.action_settings:
			System.out.println("Action Filter....");
			// All four deltas are zero, so the grid does not move. The visible change comes from
			// the visibility toggle that follows.
			TranslateAnimation a = new TranslateAnimation(0, 0, 0, 0);
			a.setDuration(200);
			a.setFillEnabled(true);
			a.setFillAfter(true);
			filterLayout.startAnimation(a);
			if (filterLayout.getVisibility()==View.GONE)
				filterLayout.setVisibility(View.VISIBLE);
			else 
				filterLayout.setVisibility(View.GONE);
			break;
		case R.id.action_map:

			// The map receives the current list through AppController and the screen title as an
			// extra. It is started with request code 1, so its result also goes to
			// onActivityResult.
			final Intent myIntent = new Intent(this, MapsActivity.class);
			String title = this.getTitle().toString();
			myIntent.putExtra("title", title);
			// Clears every entry's marker flag before handing them over, so the map starts with no
			// marker marked.
			for (int i=0; i<newsList.size(); i++)
			{
				newsList.get(i).setMarkerInMap(false);
			}
			// This passes the same list instance rather than a copy, so later loads or sorts on
			// this screen also change what AppController holds.
			AppController.getInstance().newsList = newsList;
			if (userLocation != null)
			{
				myIntent.putExtra("userLat", userLocation.getLatitude());
				myIntent.putExtra("userLon", userLocation.getLongitude());
			}else
			{
				// When the user position is unknown, 0,0 is sent as coordinates rather than
				// leaving the extras out.
				myIntent.putExtra("userLat", 0d);
				myIntent.putExtra("userLon", 0d);
			}
			this.startActivityForResult(myIntent, 1);
			
			
			break;

		case android.R.id.home:
			System.out.println("Action Search....");
			onBackPressed();
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// The search, notification and map items must exist in R.menu.main, because each lookup is
		// used without a null check.
		final MenuItem myActionMenuItem = menu.findItem(R.id.action_search);
		MenuItem menuItemNotification = menu.findItem(R.id.actionNotifications);
		menuItemNotification.setVisible(false);
		MenuItem menuItemMapSearch = menu.findItem(R.id.action_map);
		menuItemMapSearch.setVisible(true);

		
		searchView = (SearchView) myActionMenuItem.getActionView();
		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextSubmit(final String query) {

						System.out.println("SearchOnQueryTextSubmit: " + query);
						// Searches for the submitted text without storing it in the query field,
						// so a later seek bar release searches the original query again.
						searchLocation(query);
						if (!searchView.isIconified()) {
							searchView.setIconified(true);
						}
						myActionMenuItem.collapseActionView();
						searchView.setIconified(true);
						filterLayout.setVisibility(View.GONE);
						// Returning false leaves the submit to the SearchView's default handling
						// after the search view is collapsed and the filter grid is hidden.
						return false;
					}
					@Override
					public boolean onQueryTextChange(final String newText) {
						return false;
					}
				});

				return true;
		}

		
		/**
		 * A LinkedHashMap keeps keys in insertion order, so the keys follow the sorted list.
		 * Titles "Apotheke", "Arzt" and "Bäcker" give {A=0, B=2}.
		 */
		private void getIndexList()
		{
			mapIndex = new LinkedHashMap<String, Integer>();
			
			for (int i = 0; i < newsList.size(); i++) {
				// Only the first character is used, and it is case-sensitive, so "a" and "A"
				// become separate index entries.
				String firstChar = newsList.get(i).getTitle().substring(0, 1);
				if (mapIndex.get(firstChar) == null)
					mapIndex.put(firstChar, i);
			}
		}
			
		/**
		 * Must run after getIndexList, because it builds one letter view from each key of
		 * mapIndex.
		 */
		private void displayIndex() {
			LinearLayout indexLayout = (LinearLayout) findViewById(R.id.side_index);
			indexLayout.setVisibility(View.VISIBLE);
		
			// Clears the letters from the previous sort, so switching between A-Z and Z-A does not
			// pile up duplicates.
			indexLayout.removeAllViews();
		    TextView textView;
		    List<String> indexList = new ArrayList<String>(mapIndex.keySet());
		    for (String index : indexList) {
                textView = (TextView) getLayoutInflater().inflate(
                        R.layout.side_index_item, null);
                textView.setText(index);
                textView.setOnClickListener(new View.OnClickListener() {
 
                    public void onClick(View view) {
                        TextView selectedIndex = (TextView) view;
                        // Scrolls the list to the first entry stored for the tapped letter, so the
                        // list order must not change between building the index and tapping it.
                        listView.setSelection(mapIndex.get(selectedIndex.getText()));

                    }
                });
                indexLayout.addView(textView);
            }
		}

	/**
	 * Builds the App Indexing view action for this page.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("Location Page")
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

		// The client is connected before the view action starts, and onStop ends the action before
		// it disconnects, so each start has a matching end.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ends the same action that onStart began, using a freshly built but equal action object,
		// and only then disconnects the client.
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}
}
