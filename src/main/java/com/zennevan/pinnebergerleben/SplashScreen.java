/*
 * Entry screen that either forwards straight to MainActivity or shows a logo for three seconds
 * first. When the launching intent carries a non-empty link extra, header and link are copied onto
 * the MainActivity intent and the splash finishes at once without setting a layout. Otherwise the
 * logo is loaded with Picasso, a delayed Runnable on handler starts MainActivity, and onDestroy
 * removes that pending Runnable.
 */
package com.zennevan.pinnebergerleben;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class SplashScreen extends Activity {

    /**
     * Delay in milliseconds before the main screen opens.
     */
    private static int SPLASH_TIME_OUT = 3000;
    ImageView imgView;
    String header = null;
    String url = null;
    Intent intMain;
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Intent intMain = new Intent(SplashScreen.this, MainActivity.class);
        // Using the empty-string default means a missing link extra leads to the splash branch
        // too.
        if (extras != null && extras.getString("link", "").length() != 0) {
            System.out.println("BUNDLE NOT NULL");
            header = extras.getString("header");
            url = extras.getString("link");
            System.out.println("Header" + header);
            System.out.println("Header" + url);
            if ((url != null) && (url.length() != 0)) {


                intMain.putExtra("header", header);
                intMain.putExtra("link", url);
                startActivity(intMain);
                finish();

            }
        } else {
            setContentView(R.layout.activity_splash);
            imgView = (ImageView) findViewById(R.id.imgLogo);
            Picasso.with(SplashScreen.this).load("http://blog.newsportal-info.example/img/app/start.png").into(imgView);

            handler = new Handler();
            handler.postDelayed(new Runnable() {

            /*
             * Showing splash screen with a timer.
             */

                @Override
                public void run() {
                    // This method will be executed once the timer is over
                    // Start your app main activity
                    startActivity(intMain);

                    // close this activity
                    finish();
                }
            }, SPLASH_TIME_OUT);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending delayed start so a splash closed early does not still open
        // MainActivity afterwards. handler is null in the forwarding branch, hence the check.
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
