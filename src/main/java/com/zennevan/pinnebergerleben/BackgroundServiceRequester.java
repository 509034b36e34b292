package com.zennevan.pinnebergerleben;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zennevan.pinnebergerleben.app.AppController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the backend now and then for this app's count of unread messages and broadcasts it as
 * SERVICEREQUEST with the int "counter".
 */
public class BackgroundServiceRequester extends Service {

    public static final String TAG = BackgroundServiceRequester.class.getSimpleName();
    private static final long INTERVAL = 60000;
    private final Handler handler = new Handler();
    private final Runnable requester = new Runnable() {
        @Override
        public void run() {
            requestCounter();
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(requester);
        handler.post(requester);
        return START_STICKY;
    }

    private void requestCounter() {
        String uniqAppID = AppController.getInstance().uniqAppID;
        if (uniqAppID == null)
            return;
        String url = "http://backend.example:8090/messageCount?uniqAppID=" + uniqAppID;
        JsonObjectRequest req = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int counter = response.getInt("counter");
                    AppController.getInstance().messageCounter = counter;
                    Intent intent = new Intent("SERVICEREQUEST");
                    intent.putExtra("counter", counter);
                    sendBroadcast(intent);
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

    @Override
    public void onDestroy() {
        handler.removeCallbacks(requester);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
