/*
 * Handles incoming Firebase Cloud Messaging messages and turns each one that carries a
 * notification payload into a system notification. Tapping it opens MainActivity with the extras
 * notify, header and link. The link comes from the data payload's "link" entry. A message that
 * reaches onMessageReceived without a notification payload is only logged. The PREF_ constants
 * pair notification preference keys with integer type codes.
 */
package com.zennevan.pinnebergerleben;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    static final String PREF_NOTIFICATION = "notifications_new_message";
    static final String PREF_NOTIFICATION_EVENT = "notifications_event";
    static final int PREF_NOTIFICATION_EVENT_INT = 2;
    static final String PREF_NOTIFICATION_PI_UP = "notifications_pi_up_news";
    static final int PREF_NOTIFICATION_PI_UP_INT = 1;
    static final String PREF_NOTIFICATION_GEWINN = "notifications_gewinn_spiele";
    static final int PREF_NOTIFICATION_GEWINN_INT = 4;
    static final String PREF_NOTIFICATION_ANGEBOTE = "notifications_regionale_angebote";
    static final int PREF_NOTIFICATION_ANGEBOTE_INT = 3;
    static final String PREF_NOTIFICATION_TIERHEIM = "notifications_tierheim";
    static final int PREF_NOTIFICATION_TIERHEIM_INT = 5;
    static final String PREF_NOTIFICATION_VOR_ORT = "notifications_local";
    static final int PREF_NOTIFICATION_VOR_ORT_INT = 6;
    int typeMessage = 0;
    boolean sendMessage = false;
    static Context thisContext;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Stays empty when the message has no data payload. If there is data but no "link" key,
        // data.get leaves it null.
        String link = "";
        super.onMessageReceived(remoteMessage);
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Map<String,String> data = remoteMessage.getData();
            link = data.get("link");
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG,"LINK: "+link);


        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            String title = remoteMessage.getNotification().getTitle();
            // The body becomes the notification text and the title its heading.
            sendNotification(remoteMessage.getNotification().getBody(),title,link);
        }
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, String header,String link) {

        // The "header" extra carries the body text; the title goes only into the notification
        // itself.
        Intent intent = new Intent(getBaseContext(), MainActivity.class);
        intent.putExtra("notify", true);
        intent.putExtra("header",messageBody);
        intent.putExtra("link", link);
        // If MainActivity is already in the task, the activities above it are closed and it is
        // brought forward with the new extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is a random number from 0 to 99. PendingIntents that differ only in
        // their extras count as the same one when their codes are equal, so a fresh code keeps
        // each message's link. FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) (Math.random() * 100), intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.ic_launcher))
                .setContentTitle(header)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the previous one, so only the latest
        // message is shown.
        notificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("On Create FireBaseService ......");
        // Stores the application context, not the service, in a static field, which ties its
        // lifetime to the process rather than to this service object.
        thisContext = getApplicationContext();



    }

    /**
     * Unbinds itself as soon as it connects, so any binding made with it ends right after it is
     * established.
     */
    protected ServiceConnection mServerConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d(TAG, "onServiceConnected");
            unbindService(mServerConn);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected");
        }

    };
}
