/*
 * Builds the app's start screen: a drawer, a search field, a weather header, a banner and a grid
 * of categories loaded from the backend, where tapping a tile opens another activity chosen by the
 * tile's action type. Nearly all setup happens in one pass through onCreate. It registers this
 * install with the backend, syncs push topics with the saved switches, starts the location and
 * background services, signs the user into Firebase, and queues the Volley requests whose
 * callbacks fill the views. A broadcast receiver and the notification badge share the count field
 * through updateHotCount. Values other screens may need, such as the install ID, user name and
 * location, are kept on the AppController singleton rather than here.
 */
package com.zennevan.pinnebergerleben;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import bolts.AppLinks;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zennevan.pinnebergerleben.app.AppController;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the drawer's item listener in onCreate, so every drawer tap arrives in
 * onNavigationItemSelected below.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Set by showSplashScreen, which creates the dialog and shows it at once.
     */
    protected Dialog splashDialog;

    /**
     * Full-window dialog that shows a remote logo and closes itself after splashTime milliseconds.
     * Being an inner class, it can only be created through an enclosing MainActivity.
     */
    public class SplashDialog extends Dialog {

        /**
         * Delay in milliseconds before the dialog cancels itself; 5000 keeps it on screen for five
         * seconds.
         */
        int splashTime = 5000;

        public SplashDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The no-title feature has to be requested before setContentView, because Android
            // rejects window feature requests once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.activity_splash);
            // Clearing the window background leaves the splash layout alone to decide what is
            // drawn behind the logo.
            getWindow().setBackgroundDrawable(null);
            ImageView imgLogo = (ImageView)findViewById(R.id.imgLogo);
            String logoUrl = "http://media.example/img/app/start2.png";
            // Picasso loads the logo asynchronously, so the dialog can appear with an empty image
            // view until the download finishes.
            Picasso.with(getContext())
                    .load(logoUrl)
                    .into(imgLogo);
            // Not cancelable, so the back key and outside touches cannot close it; the delayed
            // cancel below is the way it closes.
            setCancelable(false);

            // The Handler binds to the looper of the thread running onCreate, the main thread for
            // a dialog, so cancel runs there once splashTime has passed.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancel();
                }
            }, splashTime);


        }

    }

    // CONSTANTS
    private static final int MY_PERMISSIONS_REQUEST_READ_LOCATION = 1;
    private String FEED_URL = "http://feed.example/";
    /**
     * Prefix for weather icon images; the weather callback appends the icon code and ".png" to it.
     */
    private String openweathermapICON = "http://openweathermap.org/img/w/";
    /**
     * Badge text inside the notifications action view. It stays null until onCreateOptionsMenu
     * inflates the menu, and updateHotCount checks for that before touching it.
     */
    private TextView txtViewCount;
    /**
     * Unread message count shown in the badge. It is seeded from AppController in onCreate, can be
     * replaced by a counter launch extra, and is updated by the broadcast receiver and by badge
     * taps.
     */
    private int count = 0;
    /**
     * Facebook display name and picture URL. The Graph me request fills them, and they are handed
     * to FBLogonActivity. Both stay null until that request answers.
     */
    String username;
    String userPic;
    // Log tag
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Loading dialog shown in onCreate and dismissed by the category request's success or error
     * callback; hidePDialog nulls it so it is dismissed only once.
     */
    private ProgressDialog pDialog;
    /**
     * Receives SERVICEREQUEST broadcasts that carry a new message count. It is created and
     * registered on the application context in onCreate.
     */
    private MyRequestReceiver receiver = null;

    /**
     * Collects Facebook login results; onActivityResult has to forward to it or the login callback
     * registered in onCreate never fires.
     */
    CallbackManager callbackManager;

    /**
     * Facebook token for the current user, read only when the saved details say the user last
     * logged in through Facebook.
     */
    AccessToken accessToken = null;

    String userID;


    /**
     * Grid, its backing list and its adapter. The adapter is built over mGridData, so items added
     * to the list show up after notifyDataSetChanged.
     */
    private GridView mGridView;
    private ArrayList<GridItem> mGridData;
    private GridViewAdapter mGridAdapter;
    /**
     * Analytics handle used for the logon event and for the favoriten user property set on grid
     * taps.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * True only after the stored email and password sign-in succeeds; it is reset to false before
     * each attempt and again when the attempt fails.
     */
    boolean isLogon = false;
    /**
     * Toolbar search widget, kept as a field so its submit listener can collapse it again.
     */
    private SearchView searchView;


    /**
     * One Firebase auth instance serves every sign-in path in this class: Facebook credential,
     * email and password, anonymous fallback and account creation.
     */
    private FirebaseAuth mAuth;

    /**
     * Copies the signed-in Firebase user into AppController. It is attached in onStart and removed
     * in onStop, so it only reacts between those two calls.
     */
    private FirebaseAuth.AuthStateListener mAuthListener;

    private DatabaseReference mPostReference;

    /**
     * Grid column width in pixels, 30 percent of the screen width; for example a 1080 px wide
     * screen gives (int)(1080 * 0.30) = 324.
     */
    private int imgWidth;




    /**
     * Runs every startup step in sequence. Order matters where one step feeds another: the toolbar
     * must exist before the drawer toggle, and the grid list and adapter are created only after
     * the category request is queued.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize Firebase Auth
        mAuth = FirebaseAuth.getInstance();

        // Starts the badge from the count kept in AppController; a counter launch extra handled
        // near the end of onCreate can replace it.
        count = AppController.getInstance().messageCounter;

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    Log.d(TAG, "onAuthStateChanged:signed_in:" + user.getUid());
                    // Publishes the Firebase user through AppController; the signed-out case
                    // changes nothing there, so an earlier user object stays in place.
                    AppController.getInstance().fireBaseUser = user;
                } else {
                    // User is signed out
                    Log.d(TAG, "onAuthStateChanged:signed_out");
                }
            }
        };

        Context context = getApplicationContext();
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        // Version name and code are read from the package manager and cached in AppController; on
        // NameNotFoundException the stack trace is printed and startup carries on.
        try {
            AppController.getInstance().myVersionName= manager.getPackageInfo(packageName, 0).versionName;
            AppController.getInstance().myVersionCode= manager.getPackageInfo(packageName, 0).versionCode;
            System.out.println("VERSION" +  AppController.getInstance().myVersionName  + "CODE " + AppController.getInstance().myVersionCode);
        }catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        // reading settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
        // User details such as email, password and the Facebook flag come from the private
        // pi-leben file. The install ID and the notification switches come from the default
        // preferences.
        final SharedPreferences prefsUserDetails = getSharedPreferences("pi-leben", Context.MODE_PRIVATE);
        AppController.getInstance().userEmail = prefsUserDetails.getString("email", null);
        AppController.getInstance().uniqAppID = prefs.getString("uniqAppID", null);
        // Push token sent to the backend on both registration paths. It can be null when no token
        // has been issued yet, and string concatenation then appends the text "null".
        final String fbToken = FirebaseInstanceId.getInstance().getToken();
        // An install ID saved earlier is re-sent so the backend can match this install again.
        // Stored text equal to "null" is treated the same as having no ID and takes the else
        // branch.
        if(AppController.getInstance().uniqAppID != null &&  !AppController.getInstance().uniqAppID.equals("null")){
            System.out.println("UNIQID FOUND" + AppController.getInstance().uniqAppID );
            String urlApp = "http://backend.example:8090/registApp?type=1";
            urlApp += "&uniqAppID=" + AppController.getInstance().uniqAppID;
            urlApp += "&fbToken=" + fbToken;
            urlApp += "&user=" + AppController.getInstance().userEmail;
            System.out.println("REQUEST-APP-02" + urlApp);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlApp, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    System.out.println("RESPONSEAPPID" + response.toString());
                    try {
                        // Whatever ID the backend answers is written to preferences, replacing the
                        // stored one. A reply without uniqAppID throws JSONException, which is
                        // printed, and the stored value stays as it was.
                        String uniqAppID = response.getString("uniqAppID");
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("uniqAppID",uniqAppID);
                        editor.commit();


                    } catch (JSONException e) {
                        e.printStackTrace();

                    }


                }
            }, new Response.ErrorListener() {
                // Errors are ignored here. A failed registration changes nothing locally, and the
                // same request is sent again on the next onCreate.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);

        }else{
            // No usable ID yet, so the install registers without one and keeps the ID the backend
            // assigns.
            String urlApp = "http://backend.example:8090/registApp?type=1";
            urlApp += "&fbToken=" + fbToken;
            urlApp += "&user=" + AppController.getInstance().userEmail;
            System.out.println("REQUEST-APP" + urlApp);

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, urlApp, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    System.out.println("RESPONSEAPPID" + response.toString());
                    try {
                        String uniqAppID = response.getString("uniqAppID");
                        // The new ID also goes into AppController, so the favourites and messages
                        // URLs built later in this session carry it without a preferences read.
                        AppController.getInstance().uniqAppID = uniqAppID;
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("uniqAppID",uniqAppID);
                        // apply queues the write in the background and commit then writes the same
                        // edit synchronously; either way the new ID reaches disk.
                        editor.apply();
                        editor.commit();
                        System.out.println("NEW UNIQAPP ID " + AppController.getInstance().uniqAppID);

                    } catch (JSONException e) {
                        e.printStackTrace();

                    }


                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(jsonObjectRequest);
        }


        // reading what kind of messages
        if(prefs.getBoolean("notifications_new_message",true)){
            //MESSAGES ENABLED
            if(prefs.getBoolean("notifications_pi_up_news",true)){
                // With the master switch on, each topic follows its own preference, and each
                // defaults to true. For example, with only notifications_event turned off, news,
                // game, angebote and tierheim are subscribed and event is unsubscribed.
                FirebaseMessaging.getInstance().subscribeToTopic("news");
            }else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("news");

            }
            if(prefs.getBoolean("notifications_event",true)){
                FirebaseMessaging.getInstance().subscribeToTopic("event");
            }else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("event");

            }
            if(prefs.getBoolean("notifications_gewinn_spiele",true)){
                FirebaseMessaging.getInstance().subscribeToTopic("game");
            }else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("game");

            }
            if(prefs.getBoolean("notifications_regionale_angebote",true)){
                FirebaseMessaging.getInstance().subscribeToTopic("angebote");
            }else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("angebote");

            }
            if(prefs.getBoolean("notifications_tierheim",true)){
                FirebaseMessaging.getInstance().subscribeToTopic("tierheim");
            }else{
                FirebaseMessaging.getInstance().unsubscribeFromTopic("tierheim");

            }
        }else{
            // With notifications_new_message off, all five topics are dropped, whatever their own
            // switches say.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("event");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("game");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("angebote");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("tierheim");
        }


        if(AppController.getInstance().debug){
            // The newsdebug topic follows the debug flag on each start, so clearing the flag
            // removes the subscription on the next launch.
            FirebaseMessaging.getInstance().subscribeToTopic("newsdebug");
        }else{
            FirebaseMessaging.getInstance().unsubscribeFromTopic("newsdebug");
        }

        // facebook
        FacebookSdk.sdkInitialize(getApplicationContext());
        // An App Link target on the launching intent is only logged here; near the end of onCreate
        // it is opened as an article.
        Uri targetUrl =
                AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
        if (targetUrl != null) {
            Log.i("Activity", "App Link Target URL: " + targetUrl.toString());
        }

        // Created before the login callback is registered below, because registerCallback needs
        // it.
        callbackManager = CallbackManager.Factory.create();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Only coarse location is checked, but fine and coarse are both requested.
        // onRequestPermissionsResult starts the location service once the first entry in that
        // array, fine location, is granted.
        if (ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Here, thisActivity is the current activity


            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_READ_LOCATION);



        }else{
            try{
                System.out.println("PERMISSION vorhanden");
                // The running check avoids a second startService, which would deliver another
                // start command to a service that is already running.
                if(isMyServiceRunning(LocationService.class)){
                    System.out.println("Service are Running");
                }else{
                    startService(new Intent(this, LocationService.class));
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        // Registrieren des Empfänges
        try{
            System.out.println("START BACKGROUND SERVICE");
            // The background requester is started whether or not location permission exists;
            // exceptions from the check or the start are printed and startup continues.
            if(isMyServiceRunning(BackgroundServiceRequester.class)){
                System.out.println("BackgroundServiceRequester Service are Running");
            }else{
                System.out.println("BackgroundServiceRequester START SERVICE");
                startService(new Intent(this, BackgroundServiceRequester.class));
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // The receiver only gets broadcasts whose action is SERVICEREQUEST; in onReceive they
        // carry the new message count.
        IntentFilter intentFilter = new IntentFilter("SERVICEREQUEST");
        try{
            // Any receiver this instance already holds is unregistered before a new one is made,
            // so the instance never holds two registrations.
            if(receiver != null){
                unregisterReceiver(receiver);
                receiver = null;
            }
            receiver = new MyRequestReceiver();
            // Registered on the application context, so onBackPressed and onDestroy have to
            // unregister through that same context.
            receiver.register(getApplicationContext(),intentFilter);

        }catch (Exception e){
            // A failed registration is only printed; the badge then gets no count updates from
            // broadcasts.
            System.out.println("REGISTRATION RECEIVER " + e.getMessage());
        }
        // END BACKGROUND SERVICE



        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // The login outcomes are only printed. Login state is taken from the cached
                    // token and saved preferences further down.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // App code
                        System.out.println("SUCCESSSS");
                    }

                    @Override
                    public void onCancel() {
                        // App code
                        System.out.println("CANCEL");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // App code
                        System.out.println("ERROR");
                    }
                });


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has to be the action bar before the drawer toggle below is created with it
        // and before the options menu is inflated into it.
        setSupportActionBar(toolbar);


        ImageView searchButton;
        final EditText searchField;

        searchField = (EditText)findViewById(R.id.editTextSearch);
        searchButton = (ImageView)findViewById(R.id.imageViewSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the search icon toggles focus: a focused field loses focus, an unfocused
                // one requests it.
                if (searchField.isFocused()) {
                    searchField.clearFocus();
                }else{
                    searchField.requestFocus();
                }
            }
        });
        // Fires for any editor action, such as the keyboard's search or done key. It opens
        // LocationActivity with the search endpoint as url and the typed text as query, titled
        // "Suchen: " plus the text.
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                System.out.println("SearchFierldTextSubmit: " + v.getText());
                Intent intent = new Intent(MainActivity.this, LocationActivity.class);
                intent.putExtra("title", "Suchen: " + v.getText());
                String queryUrl = "http://backend.example:8090/search?type=1&search=";
                intent.putExtra("url", " " + queryUrl);
                intent.putExtra("query", v.getText().toString());
                startActivity(intent);
                searchField.clearFocus();
                // Returning false lets the editor also run its default handling for the action
                // after the activity is started.
                return false;
            }
        });

        // The floating button gets a Snackbar handler but is set INVISIBLE below, which hides it
        // while keeping its space in the layout.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });


        // HIDE ABUTTON
        fab.setVisibility(View.INVISIBLE);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // logon anzeige
        navigationView.getHeaderView(0);

        Menu navMenu = navigationView.getMenu();
        // Drawer logon entry; its title is replaced with the Facebook name or the email once a
        // sign-in succeeds.
        MenuItem itemlogon = navMenu.findItem(R.id.nav_logon);


        // DIMENSION GET SCREEN
        DisplayMetrics metrics = new DisplayMetrics();
        // Screen width in pixels feeds imgWidth, which sizes both the grid columns and each
        // GridItem.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        imgWidth = (int)(width * 0.30);

        // Logon prompt. Anmelden opens FBLogonActivity with the username and picture known at the
        // moment of the click, and Abbrechen only cancels.
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set dialog message
        alertDialogBuilder
                .setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Anmelden",new DialogInterface.OnClickListener() {
                    // Dismissing before starting the activity keeps the dialog from staying
                    // attached to this window while the logon screen is open.
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, close the dialog box
                        dialog.dismiss();
                        // user logon

                        Intent intent = new Intent(MainActivity.this, FBLogonActivity.class);
                        intent.putExtra("user",username);
                        intent.putExtra("urlPic",userPic);
                        startActivity(intent);


                    }
                })
                .setNegativeButton("Abbrechen",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.cancel();
                    }
                });



        // The title and message set on the built dialog replace the exit question passed to the
        // builder.
        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setTitle("Anmeldung PINNEBERGerLEBEN");
        alertDialog.setMessage("Momentan sind sie nicht angemeldet\nMelden sie sich jetzt an!");

        // getting apptoken
        final GraphRequest request = new GraphRequest(
                null,
                "oauth/access_token?client_id=YOUR_FACEBOOK_APP_ID&client_secret=YOUR_FACEBOOK_APP_SECRET&grant_type=client_credentials",
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            System.out.println("RESPONSE" + response.toString());
                            // A missing body or a missing access_token key throws inside the try
                            // and is only printed, leaving AppController.appAccessToken as it was.
                            String access_token = (String) response.getJSONObject().get("access_token");
                            AppController.getInstance().appAccessToken = access_token;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        // Sent without a user token; the callback runs once the Graph call returns and stores the
        // app access token in AppController.
        request.executeAsync();

        // The flag saved at the last login picks the path: the cached Facebook token, or the
        // stored email and password.
        boolean isFacebook =  prefsUserDetails.getBoolean("isFacebook",false);

        accessToken = null;
        if(isFacebook == true){
            // Facebook's cached token for this device. If it is null, for example after a logout,
            // the Facebook path does nothing further.
            accessToken = AccessToken.getCurrentAccessToken();
            System.out.println("User ist mit Facebook angemeldet");
            if(accessToken != null){
                AppController.getInstance().userLogon = true;
                // Signs into Firebase with the Facebook credential; on success the auth state
                // listener receives the resulting user.
                handleFacebookAccessToken(accessToken);
                AppController.getInstance().isFacebooklogin = true;

                // This line and the next read the token again through getCurrentAccessToken, the
                // same source as accessToken above.
                System.out.println(AccessToken.getCurrentAccessToken().getToken());
                AppController.getInstance().access_token = AccessToken.getCurrentAccessToken().getToken();

                // Me request for id, name, link, picture and email; in the reply the picture URL
                // sits two levels down, as picture.data.url.
                GraphRequest graphRequest = GraphRequest.newMeRequest(
                        accessToken,
                        new GraphRequest.GraphJSONObjectCallback() {


                            @Override
                            public void onCompleted(
                                    JSONObject object,
                                    GraphResponse response) {


                                // object is null when the Graph call fails, and nothing is then
                                // updated.
                                if (object == null)
                                    return;
                                // Application code
                                try {
                                    username = object.get("name").toString();
                                    JSONObject jsonPicture = (JSONObject) object.get("picture");
                                    JSONObject jsonData = (JSONObject) jsonPicture.get("data");
                                    userPic = jsonData.get("url").toString();



                                    System.out.println("Picture >> " + userPic);

                                    AppController.getInstance().username = username;
                                    AppController.getInstance().userfbID = object.get("id").toString();
                                    // optString returns an empty string when email is absent from
                                    // the reply, whereas get would throw JSONException.
                                    AppController.getInstance().userEmail = object.optString("email");
                                    AppController.getInstance().userPic = userPic;
                                    AppController.getInstance().userLogon = true;
                                    // Captured from onCreate's scope; it relabels the drawer logon
                                    // entry with the Facebook name.
                                    itemlogon.setTitle(username);
                                    try{
                                        Bundle bundle = new Bundle();
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"LOGON");
                                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,AppController.getInstance().username);
                                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, AppController.getInstance().userEmail);
                                        // Logon analytics event with the name and email just
                                        // received. Failures are printed without undoing the login
                                        // state set above.
                                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);

                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                parameters.putString("fields", "id,name,link,picture,email");
                graphRequest.setParameters(parameters);
                graphRequest.executeAsync();
            }
        }else{
            // get Firebase User

            String logon = prefsUserDetails.getString("email","");
            // Defaults are empty strings, so a missing email or password fails the length check
            // below and no sign-in is tried.
            String password = prefsUserDetails.getString("passwd","");
            isLogon = false;
            System.out.println("ANMELDENAME " + logon);
            if(logon != null && password != null && logon.length() != 0 && password.length() != 0){
                // Sign-in is asynchronous; everything after this block in onCreate runs before the
                // result is known.
                mAuth.signInWithEmailAndPassword(logon, password)
                        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                                // on failure fall back to an anonymous sign-in
                                if (!task.isSuccessful()) {
                                    Log.w(TAG, "signInWithEmail:failed", task.getException());
                                    isLogon = false;
                                    // A failed email sign-in falls back to signInAnonymously,
                                    // which creates an anonymous Firebase session; its own failure
                                    // is only logged.
                                    mAuth.signInAnonymously()
                                            .addOnCompleteListener(MainActivity.this, new OnCompleteListener<AuthResult>() {
                                                @Override
                                                public void onComplete(@NonNull Task<AuthResult> task) {
                                                    Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());

                                                    if (!task.isSuccessful()) {
                                                        Log.w(TAG, "signInAnonymously", task.getException());
                                                    }
                                                }
                                            });

                                    // Marked logged out at once, before the anonymous sign-in has
                                    // answered.
                                    AppController.getInstance().userLogon = false;
                                }else{
                                    Log.d(TAG, "User ist per Firebase angemeldet");
                                    AppController.getInstance().userLogon = true;
                                    //USER ist angemeldet
                                    itemlogon.setTitle(logon);
                                    // With email sign-in, the email doubles as the display name,
                                    // and the Facebook ID and picture are blanked.
                                    AppController.getInstance().username = logon;
                                    AppController.getInstance().userfbID = "";
                                    AppController.getInstance().userEmail = logon;
                                    AppController.getInstance().userPic = "";
                                    AppController.getInstance().userLogon = true;
                                    isLogon = true;
                                }
                            }
                        });
            }

            //Send Analytics User Logon
            try{
                // Logged right after sign-in is started, so the name and email sent are whatever
                // AppController held before the result arrives.
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID,"LOGON");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME,AppController.getInstance().username);
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, AppController.getInstance().userEmail);
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT,bundle);

            }catch (Exception e){
                e.printStackTrace();
            }

        }



        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's navigation icon to the drawer; setDrawerListener lets it
        // follow drawer slides, and syncState draws the icon for the current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // Main config supplies the header banner: image URL, title and link target. Any missing
        // key throws JSONException and skips the whole banner setup.
        String mainConfigURL = "http://backend.example:8090/mainConfig";
        JsonObjectRequest jsonObjectRequestMainConfig = new JsonObjectRequest(Request.Method.GET, mainConfigURL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println(response.toString());
                try{
                    final String title = response.getString("title");
                    String banner = response.getString("urlBanner");
                    final String urlBannerLink = response.getString("bannerLink");
                    ImageView imageViewBanner = (ImageView) findViewById(R.id.imageHeader);
                    Picasso.with(MainActivity.this)
                            .load(banner)
                            .into(imageViewBanner);

                    // A banner tap opens the configured link as an article, started for result
                    // with request code 1.
                    imageViewBanner.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(MainActivity.this, artikelActivity.class);
                            try{
                                intent.putExtra("title", title);
                                intent.putExtra("url", urlBannerLink);

                            }catch (Exception e){
                                e.printStackTrace();
                            }
                            startActivityForResult(intent,1);
                        }
                    });
                    imageViewBanner.postInvalidate();


                }catch (JSONException e) {
                    e.printStackTrace();

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequestMainConfig);

        //FILL MAIN MENU
        String urlAppKat = "http://backend.example:8090/appKat";
        // Creating volley request obj
        JsonArrayRequest jsonArrReqCat = new JsonArrayRequest(urlAppKat,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d(TAG, response.toString());
                        // The loading dialog closes on whichever arrives first for this request:
                        // the response or the error.
                        hidePDialog();

                        // Parsing json
                        if (response != null) {
                            for (int i = 0; i < response.length(); i++) {
                                // The try sits inside the loop, so an element with a missing or
                                // wrongly typed field is skipped while the rest still load.
                                try {

                                    // Each element of the appKat array becomes one GridItem, sized
                                    // with imgWidth.
                                    JSONObject obj = response.getJSONObject(i);
                                    GridItem item = new GridItem();
                                    item.setId(obj.getInt("id"));
                                    item.setTitle(obj.getString("name"));
                                    item.setImage(obj.getString("picture"));
                                    item.setActionTitel(obj.getString("actionTitel"));
                                    item.setActionType(obj.getInt("actionType"));
                                    item.setActionUrl(obj.getString("actionUrl"));
                                    item.setActionQuery(obj.getString("actionQuery"));
                                    item.setImageBanner(obj.getString("imageBanner"));
                                    item.setUrlBanner(obj.getString("urlBanner"));
                                    item.setImageWidth(imgWidth);
                                    boolean enable = false;
                                    // enable arrives as a number: 0 disables the tile, and any
                                    // other value, such as 1 or 2, enables it.
                                    if(obj.getInt("enable") != 0){
                                        enable = true;
                                    }
                                    item.setEnable(enable);
                                    System.out.println("GRID ITEM " + item.getTitle());
                                    // mGridData and mGridAdapter are assigned further down in
                                    // onCreate, so this listener depends on being called after
                                    // onCreate has returned.
                                    mGridData.add(item);

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                            }
                        }

                        // The adapter only redraws after this notification; items added to
                        // mGridData are not shown until then.
                        mGridAdapter.notifyDataSetChanged();
                        mGridView.invalidate();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                // Errors also close the loading dialog, so a failed category load leaves an empty
                // grid without a spinner.
                hidePDialog();
            }
        });


        // Timeout 2000 ms, one retry, backoff 1.0. The first attempt waits 2000 ms and the retry
        // waits 2000 + 2000 * 1.0 = 4000 ms, after which the error listener runs.
        jsonArrReqCat.setRetryPolicy(new DefaultRetryPolicy(
                2000,
                1,
                1.0f));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonArrReqCat);

        // Assigned before setAdapter below and before any click can arrive.
        mGridView = (GridView) findViewById(R.id.gridView);

        // wetter
        String urlWeather = "http://api.openweathermap.org/data/2.5/weather?q=Zennevan,de&appid=YOUR_OPENWEATHERMAP_API_KEY&units=metric";
        // Creating volley request obj
        JsonObjectRequest jsonObjectRequestWeather = new JsonObjectRequest(Request.Method.GET, urlWeather, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Current weather in metric units fills the header's temperature text and icon; a
                // reply missing weather, main, icon or temp throws and leaves both views
                // unchanged.
                System.out.println(response.toString());
                try{

                    JSONArray weather = response.getJSONArray("weather");
                    // Only the first entry of the weather array supplies the icon code.
                    JSONObject weatherData = (JSONObject)weather.get(0);
                    String icon = weatherData.getString("icon");

                    JSONObject jsonMain = response.getJSONObject("main");
                    double temp = jsonMain.getDouble("temp");
                    // The temperature is shown as the double's own text: 12.5 becomes "12.5°", and
                    // 12 becomes "12.0°".
                    String tempString = "" + temp;
                    ImageView imageView = (ImageView)findViewById(R.id.imageWeather);
                    TextView textView = (TextView)findViewById(R.id.textWeather);
                    textView.setText(tempString + "°");
                    // The icon URL is the prefix plus the code plus ".png"; for a code X that
                    // gives openweathermapICON + X + ".png".
                    Picasso.with(MainActivity.this)
                            .load(openweathermapICON + icon + ".png")
                            .into(imageView);



                }catch (JSONException e) {
                    e.printStackTrace();

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjectRequestWeather);

        // init data

        pDialog = new ProgressDialog(this);
        // Showing progress dialog before making http request
        pDialog.setMessage("Loading...");
        // Shown before any request can answer, and closed through hidePDialog by the category
        // callbacks.
        pDialog.show();

        // The adapter wraps this list, and the category callback fills it in place, so the list
        // must not be replaced once the adapter exists.
        mGridData = new ArrayList<GridItem>();
        mGridAdapter = new GridViewAdapter(this, R.layout.grid_item_layout, mGridData);
        mGridView.setAdapter(mGridAdapter);
        // Column width matches the width each GridItem was given, so tiles and columns line up.
        mGridView.setColumnWidth(imgWidth);


        // The tile's actionType picks the target activity and its extras. Disabled tiles only show
        // a notice, and types without a case, such as 12, do nothing.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Get item at position
                GridItem item = (GridItem) parent.getItemAtPosition(position);
                // A disabled tile shows an OK-only notice and opens nothing.
                if(item.getEnable() == false){
                    new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Funktion")
                        .setCancelable(false)
                        .setMessage("Die Funktion steht momentan nicht zur Verfügung!\n")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                }else{
                    Intent intent;
                    // Types 1, 4, 6, 8, 9 and 10 open NewsActivity with different flag
                    // combinations, 2 opens EventActivity, 3 and 5 open LocationActivity, 7 the
                    // map radar, 11 the QR scanner, and 20 the Firebase screen.
                    switch (item.getActionType()){
                        case 1: // Facebook PAGE FEED
                            // The analytics property is set inside an empty catch, so a failure
                            // there never blocks navigation. It records the last chosen kind under
                            // favoriten; some cases append the type number, as in "News 4" for
                            // type 4.
                            try{
                                mFirebaseAnalytics.setUserProperty("favoriten","News");
                            }catch (Exception e2){
                            }
                            intent = new Intent(MainActivity.this, NewsActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            // NewsActivity is steered by the news, presse and facebook flags; type
                            // 1 sets news and facebook.
                            intent.putExtra("news", true);
                            intent.putExtra("presse", false);
                            intent.putExtra("facebook", true);
                            startActivity(intent);
                            break;
                        case 2: // EVENT
                            try{
                                mFirebaseAnalytics.setUserProperty("favoriten","Events");
                            }catch (Exception e2){
                            }
                            intent = new Intent(MainActivity.this, EventActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            startActivity(intent);
                            break;

                        case 3:
                             try{
                                 mFirebaseAnalytics.setUserProperty("favoriten","Orte");
                                 }catch (Exception e2){
                                 }
                            intent = new Intent(MainActivity.this, LocationActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            // Location lists also get the tile's query and banner details;
                            // urlBannerLink and urlBannerTitle are both filled from getUrlBanner.
                            intent.putExtra("query",item.getActionQuery());
                            intent.putExtra("urlBanner",item.getImageBanner());
                            intent.putExtra("urlBannerLink",item.getUrlBanner());
                            intent.putExtra("urlBannerTitle",item.getUrlBanner());
                            intent.putExtra("banner",true);
                            startActivity(intent);

                            break;
                        case 4: // News Netzwerk
                             try{
                                 mFirebaseAnalytics.setUserProperty("favoriten","News " + item.getActionType());
                                 }catch (Exception e2){
                                 }
                            intent = new Intent(MainActivity.this, NewsActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            intent.putExtra("query",item.getActionQuery());
                            // Type 4 sets news without facebook and adds a header image, a banner
                            // and a fixed Author extra.
                            intent.putExtra("news", true);
                            intent.putExtra("presse", false);
                            intent.putExtra("facebook", false);
                            intent.putExtra("banner", true);
                            intent.putExtra("Author", "Zennevan");
                            intent.putExtra("urlHeader", item.getImageBanner());
                            intent.putExtra("urlBanner", item.getUrlBanner());
                            startActivity(intent);
                        break;
                        case 5: // LOKALENE ANGEBOTE
                             try{
                                 mFirebaseAnalytics.setUserProperty("favoriten","Orte " + item.getActionType());
                                 }catch (Exception e2){
                                 }
                            intent = new Intent(MainActivity.this, LocationActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            intent.putExtra("query",item.getActionQuery());
                            // Type 5 opens the location list with the facebook flag and no banner
                            // extras.
                            intent.putExtra("facebook",true);
                            startActivity(intent);
                        break;
                        case 6: // Blaulicht
                            try{
                                mFirebaseAnalytics.setUserProperty("favoriten", "Blaulicht" + item.getActionType());
                            }catch (Exception e2){
                            }
                            intent = new Intent(MainActivity.this, NewsActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            // Type 6 sets only presse among the three flags.
                            intent.putExtra("news", false);
                            intent.putExtra("presse", true);
                            intent.putExtra("facebook", false);
                            startActivity(intent);
                            break;

                        // The map radar needs a known position. Without AppController.userLocation
                        // a notice is shown, and MapsActivity is not started.
                        case 7: // lokalene angebote
                            // funktioniert nur wenn Standort vorhanden ist
                            if(AppController.getInstance().userLocation == null){
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle("Shopping Radar")
                                        .setCancelable(false)
                                        .setMessage("Wir haben keinen Zugriff auf deinen Standort\nDie Funktion steht nur zur Verfügung, wenn die Standort-Funktion freigegeben wird!")
                                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                            }else{

                                intent = new Intent(MainActivity.this, MapsActivity.class);
                                intent.putExtra("title", item.getActionTitel());
                                intent.putExtra("url", item.getActionUrl());
                                intent.putExtra("query",item.getActionQuery());
                                // radar tells MapsActivity to run in radar mode, alongside the
                                // tile's url and query.
                                intent.putExtra("radar",true);

                                startActivity(intent);
                            }


                            break;
                        case 8:
                            try{
                                mFirebaseAnalytics.setUserProperty("favoriten","News " + item.getActionType());
                            }catch (Exception e2){
                            }
                            intent = new Intent(MainActivity.this, NewsActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            intent.putExtra("query",item.getActionQuery());
                            intent.putExtra("news", false);
                            intent.putExtra("presse", false);
                            intent.putExtra("facebook", false);
                            intent.putExtra("banner", true);
                            // Type 8 differs from type 4 by the cat flag and by clearing news.
                            intent.putExtra("cat",true);
                            intent.putExtra("Author", "Zennevan");
                            intent.putExtra("urlHeader", item.getImageBanner());
                            intent.putExtra("urlBanner", item.getUrlBanner());
                            startActivity(intent);
                            break;

                        case 9: // gewinnspiele
                            try{
                                mFirebaseAnalytics.setUserProperty("favoriten","News " + item.getActionType());
                            }catch (Exception e2){
                            }
                            intent = new Intent(MainActivity.this, NewsActivity.class);
                            intent.putExtra("title", item.getActionTitel());
                            intent.putExtra("url", item.getActionUrl());
                            intent.putExtra("query",item.getActionQuery());
                            intent.putExtra("news", false);
                            intent.putExtra("presse", false);
                            intent.putExtra("facebook", false);
                            intent.putExtra("banner", true);
                            // Type 9 is like type 8 but sets offer instead of cat and passes an
                            // empty Author.
                            intent.putExtra("offer", true);
                            intent.putExtra("Author", "");
                            intent.putExtra("urlHeader", item.getImageBanner());
                            intent.putExtra("urlBanner", item.getUrlBanner());
                            startActivity(intent);

                            break;


                        case 10: // FACEBOOKPAGE ...
                             try{
                                 mFirebaseAnalytics.setUserProperty("favoriten","News");
                                 }catch (Exception e2){
                                 }
                                 intent = new Intent(MainActivity.this, NewsActivity.class);
                                 intent.putExtra("title", item.getActionTitel());
                                 intent.putExtra("url", item.getActionUrl());
                                 intent.putExtra("news", false);
                                 intent.putExtra("presse", false);
                                 intent.putExtra("facebook", false);
                                 // Type 10 turns off all three usual flags and sets facebookpage,
                                 // the same flag the notifications badge uses.
                                 intent.putExtra("facebookpage", true);
                                 startActivity(intent);
                                 break;


                        case 11: // QR SCANNER
                            // The scanner gets no extras from the tile.
                            intent = new Intent(MainActivity.this, ScanQR.class);
                            startActivity(intent);
                            break;
                        case 20: // FIREBASE LOGIN
                                 // Only the tile's action title is passed to the Firebase screen.
                                 intent = new Intent(MainActivity.this, FireBaseActivity.class);
                                 intent.putExtra("title", item.getActionTitel());
                                 startActivity(intent);
                                break;


                        default:
                        break;
                    }

                }
            }
        });

        // Opens the App Link target as an article on top of the main screen; a target whose text
        // is the word "null" is skipped.
        if(targetUrl != null && targetUrl.toString() != null && targetUrl.toString().compareTo("null") != 0){
            System.out.println("TARGET URL " + targetUrl.toString());
            Intent intent = new Intent(MainActivity.this, artikelActivity.class);
            intent.putExtra("title", "News");
            intent.putExtra("url", targetUrl.toString());
            intent.putExtra("facebook", false);
            startActivity(intent);
        }

        // Extras on the launching intent can name a link to open. USERMESSAGE opens the Firebase
        // message screen; any other link opens as an article and can bring a new badge count in
        // counter.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            System.out.println("MAIN BUNDLE NOT NULL");
            System.out.println("BUNDLE " + bundle.toString());
            String url = bundle.getString("link");
            String counterString = bundle.getString("counter");


            if(url != null && url.length() != 0){
                Intent intent;

                if(url.compareTo("USERMESSAGE") == 0){
                    intent = new Intent(this, FireBaseActivity.class);
                    intent.putExtra("title", bundle.getString("header"));
                }else{
                    if(counterString != null){
                        // counter arrives as text: "3" becomes 3, which the badge shows when the
                        // options menu is built.
                        count = Integer.parseInt(counterString);
                    }
                    intent = new Intent(this, artikelActivity.class);
                    intent.putExtra("title", bundle.getString("header"));
                    intent.putExtra("url", bundle.getString("link"));
                    intent.putExtra("facebook", true);
                }
                startActivity(intent);

            }


            // Clearing the extras stops a recreated activity, which gets the same intent back,
            // from opening the link again.
            getIntent().replaceExtras(new Bundle());
        }

    }

    /**
     * Exchanges the Facebook token for a Firebase credential and signs in with it. Success is
     * handled by the auth state listener; failure is logged and shown as a short toast.
     */
    private void handleFacebookAccessToken(AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // If sign in fails, display a message to the user. If sign in succeeds
                        // the auth state listener will be notified and logic to handle the
                        // signed in user can be handled in the listener.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            Toast.makeText(MainActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }


    /**
     * Only swaps in the new intent so later getIntent calls see it; the link handling in onCreate
     * does not run for it.
     */
    @Override
    public void onNewIntent(Intent intent){

        setIntent(intent);
        System.out.println("New Intent");
    }



    /**
     * Calls createUserWithEmailAndPassword, which registers a new Firebase account, and discards
     * the returned task without waiting for it.
     */
    private void signIn(String logon, String password) {
        Log.d(TAG, "signIn:" + logon);

        mAuth.createUserWithEmailAndPassword(logon, password);
    }

    /**
     * Turns a posts array into grid items holding the post title and the URL of its first
     * attachment. A post without an attachments array throws, which ends the loop and skips every
     * post after it.
     */
    private void parseResult(JSONObject obj){
        try {
            JSONArray posts = obj.optJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.optJSONObject(i);
                String title = post.optString("title");
                GridItem item = new GridItem();
                item.setTitle(title);
                JSONArray jsonArrayAttachments = post.getJSONArray("attachments");
                // An empty attachments array leaves the item without an image, but it is still
                // added.
                if(jsonArrayAttachments != null && jsonArrayAttachments.length() > 0){
                    JSONObject jsonData = jsonArrayAttachments.getJSONObject(0);
                    if(jsonData != null){
                        item.setImage(jsonData.getString("url"));

                    }
                }

                mGridData.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Forwards every result to the Facebook callback manager, so login results reach the callback
     * registered in onCreate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Back first closes an open drawer; only with the drawer closed does it unregister the
     * receiver and leave.
     */
    @Override
    public void onBackPressed() {
        System.out.println("onBackPressed()");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // Unregistering here makes the later call in onDestroy a no-op, because the receiver
            // tracks its own state.
            receiver.unregister(getApplicationContext());
            super.onBackPressed();
        }
    }
    /**
     * Starts the location service only when the reply is for the location request and its first
     * result, fine location, was granted; a denial just leaves the service stopped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_PERMISSIONS_REQUEST_READ_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startService(new Intent(this, LocationService.class));
    }
    /**
     * Paired with onStop, so the auth listener is attached only while the activity is started.
     */
    @Override
    public void onStart() {
        super.onStart();
        mAuth.addAuthStateListener(mAuthListener);
    }

    /**
     * Clearing uniqAppID makes the next onCreate read it from preferences again; unregister
     * returns false without error if onBackPressed already ran.
     */
    @Override
    protected void onDestroy() {
        AppController.getInstance().uniqAppID = null;
        System.out.println("ON DESTROY");
        receiver.unregister(getApplicationContext());
        super.onDestroy();


    }

    /**
     * The null check matches onStart, which adds the same listener.
     */
    @Override
    public void onStop() {
        System.out.println("ON STOP");
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
    }

    /**
     * Stores the count even when the badge view does not exist yet, so onCreateOptionsMenu can
     * show it later. Negative counts are stored but not drawn. For example, 0 hides the badge and
     * 5 shows "5"; runOnUiThread lets callers on any thread use it.
     */
    public void updateHotCount(final int new_hot_number) {
        count = new_hot_number;
        if (txtViewCount == null) return;
        if (count < 0) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count == 0)
                    txtViewCount.setVisibility(View.GONE);
                else {
                    txtViewCount.setVisibility(View.VISIBLE);
                    txtViewCount.setText(Integer.toString(count));
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);




        // The notifications item uses a custom action view; the count text lives inside it.
        View itemView = menu.findItem(R.id.actionNotifications).getActionView();
        txtViewCount = (TextView) itemView.findViewById(R.id.txtCount);



        // Shows the count gathered before the menu existed, from AppController or a counter launch
        // extra.
        updateHotCount(count);


        // Tapping the number opens the install's messages page and resets the badge to 0.
        txtViewCount.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                System.out.println("ON NOTIFICATION CLICK");
                    updateHotCount(0);
                    // ACTION
                    Intent intent = new Intent(MainActivity.this, NewsActivity.class);
                    intent.putExtra("title", "Nachrichten");
                    // The page URL carries the install ID; when none is known, string
                    // concatenation puts the text "null" there.
                    String query = "http://backend.example:8090/pageNews?uniqAppID=" + AppController.getInstance().uniqAppID;
                    intent.putExtra("url", query);
                    intent.putExtra("news", false);
                    intent.putExtra("presse", false);
                    intent.putExtra("facebook", false);
                    intent.putExtra("facebookpage", true);
                    startActivity(intent);
                }
        });
        // Tapping anywhere on the action view does the same and also clears the launcher icon
        // badge through ShortcutBadger.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("ON NOTIFICATION CLICK");
                updateHotCount(0);
                // ACTION
                Intent intent = new Intent(MainActivity.this, NewsActivity.class);
                intent.putExtra("title", "Nachrichten");
                String query = "http://backend.example:8090/pageNews?uniqAppID=" + AppController.getInstance().uniqAppID;
                intent.putExtra("url", query);
                intent.putExtra("news", false);
                intent.putExtra("presse", false);
                intent.putExtra("facebook", false);
                intent.putExtra("facebookpage", true);
                // reset icon
                ShortcutBadger.applyCount(getApplicationContext(), 0);
                // updateHotCount(0) hides the in-app badge, just as the launcher badge was cleared
                // on the line before.
                updateHotCount(0);
                startActivity(intent);
            }

        });



        final MenuItem myActionMenuItem = menu.findItem( R.id.action_search);
        searchView = (SearchView) myActionMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                System.out.println("SearchOnQueryTextSubmit: " + query);
                Intent intent = new Intent(MainActivity.this, LocationActivity.class);
                intent.putExtra("title", query);

                // Same search endpoint as the text field in onCreate, but here the title is the
                // bare query without the "Suchen: " prefix.
                String queryUrl = "http://backend.example:8090/search?type=1&search=";


                intent.putExtra("url", " " + queryUrl);
                intent.putExtra("query", query);
                startActivity(intent);
                // Iconifying and collapsing the action view closes the search bar after the result
                // screen is started.
                if( !searchView.isIconified()) {
                    searchView.setIconified(true);
                }
                myActionMenuItem.collapseActionView();
                searchView.setIconified(true);


                // Returning false leaves the SearchView's default submit handling in place as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // No live filtering; the query is only acted on when it is submitted.
                return false;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Settings is consumed here without opening anything; the drawer's config entry is
            // what opens SettingsActivity.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Only set in the logon branch; the other branches build their own local intents.
        Intent toActivity;

        if (id == R.id.nav_logon) {

            // Same target and extras as the logon dialog's Anmelden button.
            toActivity = new Intent(MainActivity.this, FBLogonActivity.class);
            toActivity.putExtra("user",username);
            toActivity.putExtra("urlPic",userPic);
            startActivity(toActivity);

        }  else if (id == R.id.nav_share) {


            // Shares the app's store listing link through the Facebook share dialog.
            ShareDialog shareDialog = new ShareDialog(MainActivity.this);
            shareDialog.show(MainActivity.this, new ShareLinkContent.Builder()
                    .setContentTitle("PINNEBERGverlinkt - Die App für Zennevan")
                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=com.zennevan.pinnebergerleben"))
                    .build());

        }  else if (id == R.id.nav_send) {

            Intent intent = new Intent(MainActivity.this, artikelActivity.class);
            intent.putExtra("title", "Impressum");
            intent.putExtra("url", "http://publisher.example/impress-app/");
            // Impressum and Datenschutz both open fixed pages in artikelActivity, started for
            // result with request code 1.
            startActivityForResult(intent,1);
        } else if (id == R.id.nav_data) {

            Intent intent = new Intent(MainActivity.this, artikelActivity.class);
            intent.putExtra("title", "Datenschutz");
            intent.putExtra("url", "http://publisher.example/datenschutz-app/");
            startActivityForResult(intent,1);

        } else if (id == R.id.nav_config) {
            // Settings is started for result too; onActivityResult only forwards results to the
            // Facebook callback manager.
            startActivityForResult(new Intent(this, SettingsActivity.class),1);
        }else if (id == R.id.nav_favorite) {

            Intent intent = new Intent(MainActivity.this, LocationActivity.class);
            intent.putExtra("title", "Meine Favoriten");

            // Location is appended when known; for example ID A1 at latitude 10.0 and longitude
            // 20.0 gives favorites?uniqAppID=A1&lat=10.0&lon=20.0.
            String query =  "http://backend.example:8090/favorites?uniqAppID=" + AppController.getInstance().uniqAppID;
            if(AppController.getInstance().userLocation != null){
                query += "&lat=" + AppController.getInstance().userLocation.getLatitude() + "&lon=" + AppController.getInstance().userLocation.getLongitude();
            }
            System.out.println("QUERY " + query);
            intent.putExtra("url", query);
            intent.putExtra("query","");
            intent.putExtra("urlBanner","");
            intent.putExtra("urlBannerLink","");
            intent.putExtra("urlBannerTitle","");
            startActivity(intent);
        }

        // Returning true marks the tapped drawer entry as selected for every item, including ones
        // with no branch.
        return true;
    }

    /**
     * Nulling the field after dismiss makes repeated calls harmless.
     */
    private void hidePDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
            pDialog = null;
        }
    }

    /**
     * Creates a fresh SplashDialog on each call and shows it; the dialog closes itself after its
     * delay.
     */
    protected void showSplashScreen() {
        splashDialog = new SplashDialog(this);
        splashDialog.show();

    }
    /**
     * Tracks its own registration, so unregister can be called from both onBackPressed and
     * onDestroy.
     */
    public class MyRequestReceiver extends BroadcastReceiver {

        /**
         * True from the first register call until unregisterInternal runs.
         */
        public boolean isRegistered;

        /**
         * Registers only when not yet registered and returns what registerReceiver returns, or
         * null when already registered. The finally block sets the flag even if registerReceiver
         * throws.
         */
        public Intent register(final Context context, final IntentFilter filter) {
            try {
                if (!isRegistered) {
                    return context.registerReceiver(this, filter);
                }
                return null;
            } finally {
                isRegistered = true;
            }
        }

        /**
         * Short-circuits: when not registered it returns false without touching the context.
         */
        public boolean unregister(final Context context) {
            return isRegistered && unregisterInternal(context);
        }

        /**
         * Unregisters and clears the flag, so a later register call will register again.
         */
        private boolean unregisterInternal(final Context context) {
            context.unregisterReceiver(this);
            isRegistered = false;
            return true;
        }

        /**
         * Bundle.getInt returns 0 when counter is absent, and updateHotCount then hides the badge.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle bundle = intent.getExtras();
            int newCounter = bundle.getInt("counter");
            updateHotCount(newCounter);
            System.out.println("NEW COUNTER RECEIVE " + newCounter);



        }
    }

    /**
     * Scans the running services, with Integer.MAX_VALUE as the limit so none is left out, and
     * matches on the fully qualified class name.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

}
