/*
 * Stand-in for the Facebook SDK's Graph request: asks the Graph part of the stub backend at
 * http://graph.facebook.com/<path> and answers on the main thread.
 */
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final HttpMethod httpMethod;
    private final Callback callback;
    private Bundle parameters;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.parameters = parameters;
        this.httpMethod = httpMethod;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, where the SDK's executeAsync returns a GraphRequestAsyncTask, and puts
     * every parameter into the query string even for POST, where the SDK sends POST parameters in
     * the request body.
     */
    public void executeAsync() {
        Uri.Builder builder = Uri.parse("http://graph.facebook.com/" + graphPath).buildUpon();
        if (parameters != null)
            for (String key : parameters.keySet())
                builder.appendQueryParameter(key, String.valueOf(parameters.get(key)));
        if (accessToken != null)
            builder.appendQueryParameter("access_token", accessToken.getToken());
        final String url = builder.build().toString();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject object = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(httpMethod.name());
                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; in != null && (n = in.read(buffer)) > 0; )
                        body.write(buffer, 0, n);
                    if (code < 400)
                        object = new JSONObject(body.toString("UTF-8"));
                    else
                        error = "HTTP " + code + " " + body.toString("UTF-8");
                } catch (IOException | JSONException e) {
                    error = e.toString();
                }
                final GraphResponse response = new GraphResponse(object, error);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCompleted(response);
                    }
                });
            }
        }).start();
    }
}
