package com.zennevan.pinnebergerleben;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.squareup.picasso.Picasso;
import com.zennevan.pinnebergerleben.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one page (an article, a place, a PDF viewer page) in a WebView under its title. With the
 * footer it offers call, mail, map and the favourite of the place, which it returns as "isFavorite".
 */
public class artikelActivity extends AppCompatActivity {

    public static final String TAG = artikelActivity.class.getSimpleName();
    private Button buttonFavorite;
    private boolean favorite = false;
    private String placeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artikel);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        if (title != null)
            setTitle(Html.fromHtml(title));

        String url = extras.getString("url");
        if (extras.getBoolean("showPdf") && extras.getString("urlYumpu") != null)
            url = extras.getString("urlYumpu");

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (url != null)
            webView.loadUrl(url);

        String banner = extras.getString("banner");
        if (banner != null && banner.length() != 0 && banner.compareTo("null") != 0) {
            ImageView imageBanner = (ImageView) findViewById(R.id.imageBanner);
            imageBanner.setVisibility(View.VISIBLE);
            Picasso.with(this).load(banner).into(imageBanner);
        }

        if (extras.getBoolean("footer")) {
            LinearLayout footer = (LinearLayout) findViewById(R.id.footer);
            footer.setVisibility(View.VISIBLE);
            final String tel = extras.getString("tel");
            final String mail = extras.getString("mail");
            placeID = extras.getString("placeID");
            favorite = extras.getBoolean("favorite");

            findViewById(R.id.buttonTel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel)));
                }
            });
            findViewById(R.id.buttonMail).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mail)));
                }
            });
            View buttonMap = findViewById(R.id.buttonMap);
            buttonMap.setVisibility(extras.getBoolean("showMapIcon") ? View.VISIBLE : View.GONE);
            buttonMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // the entry to show is the one-element AppController.newsList
                    Intent intent = new Intent(artikelActivity.this, MapsActivity.class);
                    intent.putExtra("title", getTitle().toString());
                    startActivity(intent);
                }
            });
            buttonFavorite = (Button) findViewById(R.id.buttonFavorite);
            buttonFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFavorite(!favorite);
                }
            });
            showFavorite();
        }
    }

    private void sendFavorite(final boolean newFavorite) {
        String url = "http://backend.example:8090/favorite?uniqAppID=" + AppController.getInstance().uniqAppID
                + "&placeID=" + Uri.encode(placeID) + "&fav=" + newFavorite;
        JsonObjectRequest req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    favorite = response.getBoolean("fav");
                    showFavorite();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
            }
        });
        AppController.getInstance().addToRequestQueue(req);
    }

    private void showFavorite() {
        buttonFavorite.setText(favorite ? "Favorit \u2605" : "Favorit \u2606");
        Intent result = new Intent();
        result.putExtra("isFavorite", favorite);
        setResult(RESULT_OK, result);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
