package com.zennevan.pinnebergerleben.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.location.Location;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.firebase.auth.FirebaseUser;
import com.zennevan.pinnebergerleben.model.News;

import java.util.ArrayList;

/**
 * The application: one Volley queue and image loader, and the state the screens share.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    public boolean userLogon = false;
    public boolean isFacebooklogin = false;
    public boolean debug = false;
    public String username, userEmail, userPic, userfbID, uniqAppID, appAccessToken, access_token, myVersionName;
    public int myVersionCode;
    public int messageCounter = 0;
    public Location userLocation;
    public FirebaseUser fireBaseUser;
    public ArrayList<News> newsList;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }
}
