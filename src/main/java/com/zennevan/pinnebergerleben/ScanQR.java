/*
 * Runs a raffle screen where users collect QR codes by scanning them and, once seven are on
 * record, submit an email address for the draw. On start it queues two Volley requests against the
 * portal server, both keyed by AppController's uniqAppID: one for the codes this device has
 * scanned and one for whether the device is already registered. Scans go through the ZXing
 * IntentIntegrator. Each scanned http line opens artikelActivity with request code 9999, and
 * returning from it reloads the code list in onActivityResult. newsList, adapter and
 * buttonSendMail are shared by all the Volley callbacks, which replace the list and toggle the
 * button as responses arrive.
 */
package com.zennevan.pinnebergerleben;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zennevan.pinnebergerleben.app.AppController;
import com.zennevan.pinnebergerleben.model.News;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanQR extends AppCompatActivity {
    // Log tag
    public static final String TAG = ScanQR.class.getSimpleName();
    /**
     * Replaced rather than appended to by each list response, so entries from an earlier load
     * never mix with new ones.
     */
    private List<News> newsList = new ArrayList<News>();
    private ListView listView;
    private CustomListAdapter adapter;
    private Button buttonSendMail;
    ProgressDialog prDialog;
    /**
     * Kept so the anonymous listeners can reach the activity when inflating and building the
     * dialog, where a bare this would be the listener itself.
     */
    final Context context = this;
    /**
     * Last scanned URL opened in artikelActivity; for links to the portal's qr endpoint it has the
     * device's uniqAppID appended.
     */
    String aktivUrl=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr2);

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

        // The floating button starts a ZXing scan, and the result comes back through
        // onActivityResult.
        fab.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                IntentIntegrator scanIntegrator = new IntentIntegrator(ScanQR.this);
                scanIntegrator.initiateScan();
            }
        });

        buttonSendMail = (Button) findViewById(R.id.buttonQr);


        // Opens a dialog asking for an email address. setCancelable(false) means it closes only
        // through OK, which sends the address, or Cancel, which sends nothing.
        buttonSendMail.setOnClickListener(new View.OnClickListener()

        {
            @Override
            public void onClick(View v) {

                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.context_dialog, null);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        context);

                // set dialog layout to alertdialog builder
                alertDialogBuilder.setView(promptsView);

                final EditText userInput = (EditText) promptsView
                        .findViewById(R.id.editTextDialogUserInput);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    // Builds the qrWin request from the typed address and this
                                    // device's uniqAppID. Uri.encode percent-escapes the address
                                    // so characters such as & or + stay inside the email
                                    // parameter.
                                    public void onClick(DialogInterface dialog,int id) {
                                        // send the entered mail address to the server
                                        String url = "http://newsportal.example:8090/qrWin?email=" + Uri.encode(userInput.getText().toString()) + "&uniqAppID=" + AppController.getInstance().uniqAppID;
                                        // Creating volley request obj

                                        JsonArrayRequest qrWinReq = new JsonArrayRequest(url,
                                                new Response.Listener<JSONArray>() {
                                                    @Override
                                                    public void onResponse(JSONArray response) {

                                                        Log.d(TAG, "REGISTRIERT>>>>>>>" + response.toString() );
                                                        // Any JSON array response counts as success, and the
                                                        // button is disabled and relabelled so it cannot be
                                                        // pressed again.
                                                        buttonSendMail.setEnabled(false);
                                                        buttonSendMail.setText("Sie spielen bereits mit!");
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {

                                                // Failures are only logged, and the button stays
                                                // enabled so the user can submit again.
                                                Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace() );
                                                error.printStackTrace();
                                                VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                                                VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                                            }
                                        });
                                        AppController.getInstance().addToRequestQueue(qrWinReq);

                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();

            }
        });

        // Initial load of the codes this device has already scanned. It is queued alongside the
        // registration check, and the two responses may arrive in either order.
        listView = (ListView) findViewById(R.id.listQR);
        // load the QR codes this user has already scanned
        String url = "http://newsportal.example:8090/qrCodeByUser?uniqAppID=" + AppController.getInstance().uniqAppID;
        System.out.println("REQUEST URL >>>>>>>> " + url);
        // Creating volley request obj
        JsonArrayRequest qrCodesReq = new JsonArrayRequest(url,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Parsing json
                        Log.d(TAG, "RESPONSE>>>>>>>" + response.toString() );
                        // A fresh list for each response. An entry missing any of the four fields
                        // throws JSONException and is skipped, so the count can be lower than the
                        // array length.
                        newsList = new ArrayList<News>();

                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);
                                News news = new News();
                                news.setTitle( obj.getString("titel"));
                                news.setContent( obj.getString("description"));
                                // placeID is stored as the thumbnail URL, and link becomes the
                                // target opened on tap.
                                news.setThumbnailUrl( obj.getString("placeID"));
                                news.setUrl( obj.getString("link"));

                                // adding news to news array
                                newsList.add(news);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The submit button is revealed only when exactly seven entries were
                        // parsed. Otherwise a placeholder row is appended and the button is
                        // hidden. For example, with 5 codes the row reports 7-5 = 2 missing.
                        if (newsList.size() == 7) {
                            buttonSendMail.setVisibility(View.VISIBLE);
                        } else {
                            News item = new News();
                            item.setTitle("Scanne jetzt QrCodes");
                            item.setContent("Dir fehlen noch " + (7-newsList.size()) + "QRCodes \r\n" +
                                    "Du findest QRCodes in der aktuellen Ausgabe vom Lokalanzeiger\n" +
                                    "\r" +
                                    "Scannen Sie die QR-Codes mit Ihrem Smart- oder I-Phone und schauen Sie, wer sich dahinter verbirgt. Als User unserer App Stadtvernetzt haben Sie sogar die Chance, einen dieser tollen Preise zu gewinnen. Machen Sie sich auf die Suche! Einsendeschluss u\u0308ber die APP ist der 30.04.2019. ");
                            item.setThumbnailUrl("http://newsportal.example/img/app/kacheln/Gewinnspiele.jpg");
                            // SCAN marks the placeholder row, and the item click listener starts a
                            // scan for it instead of opening an article.
                            item.setUrl("SCAN");
                            newsList.add(item);
                            buttonSendMail.setVisibility(View.INVISIBLE);
                        }
                        // A new adapter is set on each load because newsList now refers to a
                        // different list object than the previous adapter holds.
                        adapter = new CustomListAdapter(ScanQR.this, newsList, R.layout.list_row, false);
                        listView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace() );
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(qrCodesReq);

        // Registration check. The response lists entries with a uniqAppID, and any entry matching
        // this device disables and relabels the button the same way a successful qrWin does.
        String urlIsRegist = "http://newsportal.example:8090/isRegist?uniqAppID=" + AppController.getInstance().uniqAppID;
        System.out.println("REQUEST URL >>>>>>>> " + urlIsRegist);
        // Creating volley request obj
        JsonArrayRequest isRegistReq = new JsonArrayRequest(urlIsRegist,

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        // Parsing json
                        Log.d(TAG, "RESPONSE>>>>>>>" + response.toString() );
                        newsList = new ArrayList<News>();

                        for (int i = 0; i < response.length(); i++) {
                            try {

                                JSONObject obj = response.getJSONObject(i);

                                // this device is already registered for the raffle
                                if (obj.getString("uniqAppID").equals(AppController.getInstance().uniqAppID)) {
                                    buttonSendMail.setEnabled(false);
                                    buttonSendMail.setText("Sie spielen bereits mit!");
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace() );
                error.printStackTrace();
                VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
            }
        });

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(isRegistReq);



        this.setTitle("Oster Gewinnspiel");

        // Tapping the placeholder row starts a scan, and any other row opens its link in
        // artikelActivity.
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                view.setSelected(true);
                News news = (News) parent.getItemAtPosition(position);

                System.out.println("Selected " + news.getTitle());

                // equals is called only after the null check, so a row without a URL goes to
                // artikelActivity with a null url extra instead of throwing.
                if (news.getUrl() != null && news.getUrl().equals("SCAN")){
                    IntentIntegrator scanIntegrator = new IntentIntegrator(ScanQR.this);
                    scanIntegrator.initiateScan();

                }else {
                    Intent i = new Intent(ScanQR.this, artikelActivity.class);
                    i.putExtra("title", news.getTitle());
                    i.putExtra("url", news.getUrl());
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Handles two kinds of result. Code 9999 marks a return from an article opened after a scan,
     * and it repeats onCreate's code-list request so the list reflects what the server now holds
     * for this device. The intent is then passed to IntentIntegrator to check for a scan result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 9999) {
            System.out.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>> 9999");
            String url = "http://newsportal.example:8090/qrCodeByUser?uniqAppID=" + AppController.getInstance().uniqAppID;
            System.out.println("REQUEST URL >>>>>>>> " + url);
            // Creating volley request obj
            JsonArrayRequest qrCodesReq = new JsonArrayRequest(url,

                    new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray response) {

                            // Parsing json
                            Log.d(TAG, "RESPONSE>>>>>>>" + response.toString() );
                            newsList = new ArrayList<News>();

                            for (int i = 0; i < response.length(); i++) {
                                try {

                                    JSONObject obj = response.getJSONObject(i);
                                    News news = new News();
                                    news.setTitle( obj.getString("titel"));
                                    news.setContent( obj.getString("description"));
                                    news.setThumbnailUrl( obj.getString("placeID"));
                                    news.setUrl( obj.getString("link"));

                                    // adding news to news array
                                    newsList.add(news);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Same seven-code rule and placeholder row as in onCreate.
                            if (newsList.size() == 7) {
                                buttonSendMail.setVisibility(View.VISIBLE);
                            } else {
                                News item = new News();
                                item.setTitle("Scanne jetzt QrCodes");
                                item.setContent("Dir fehlen noch " + (7-newsList.size()) + "QRCodes \r\n" +
                                        "Du findest QRCodes in der aktuellen Ausgabe vom Lokalanzeiger\n" +
                                        "\n" +
                                        "Scannen Sie die QR-Codes mit Ihrem Smart- oder I-Phone und schauen Sie, wer sich dahinter verbirgt. Als User unserer App Stadtvernetzt haben Sie sogar die Chance, einen dieser tollen Preise zu gewinnen. Machen Sie sich auf die Suche! Einsendeschluss u\u0308ber die APP ist der 30.04.2019. ");
                                item.setThumbnailUrl("http://newsportal.example/img/app/kacheln/Gewinnspiele.jpg");
                                item.setUrl("SCAN");
                                newsList.add(item);
                                buttonSendMail.setVisibility(View.INVISIBLE);
                            }
                            adapter = new CustomListAdapter(ScanQR.this, newsList, R.layout.list_row, false);
                            listView.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    Log.d(TAG, "ERROR>>>>>>" + error.getStackTrace() );
                    error.printStackTrace();
                    VolleyLog.d(TAG, "Error: Fehler aufgetreten");
                    VolleyLog.d(TAG, "Error: " + error.getStackTrace().toString());
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(qrCodesReq);
        }

        // For request codes other than the scanner's own, parseActivityResult returns null, so a
        // 9999 return goes no further.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            if (scanningResult.getContents() != null) {
                String str = scanningResult.getContents();
                // The scanned text is split into lines, and every line starting with http launches
                // artikelActivity, so a code holding two URLs opens two articles in turn.
                String[] lines = str.split("\n");
                for(String line : lines) {
                    System.out.println("RESULT" + line);
                    if (line.startsWith("http")) {
                        // Links to the portal's own qr endpoint get "&uniqAppID=" plus the device
                        // ID appended so the request identifies this device. For example, a
                        // scanned line ending in qr?code=X ends in qr?code=X&uniqAppID=<id>. Other
                        // http links are opened unchanged.
                        if (line.startsWith("http://newsportal.example:8090/qr")) {
                            aktivUrl = line + "&uniqAppID=" + AppController.getInstance().uniqAppID;
                        } else
                            aktivUrl = line;
                        System.out.println("AKTIV URL >>>>>>>> " + aktivUrl);
                        Intent i = new Intent(ScanQR.this, artikelActivity.class);
                        i.putExtra("title","Oster Gewinspiel");
                        i.putExtra("url", aktivUrl);
                        i.putExtra("facebook", false);
                        // Request code 9999 makes the return from this article trigger the list
                        // reload at the top of onActivityResult.
                        startActivityForResult(i, 9999);
                    }
                }
            }
        }

    }

}
