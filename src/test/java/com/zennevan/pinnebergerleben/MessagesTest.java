/*
 * Tests push messaging: which FirebaseMessaging topics MainActivity subscribes to, depending on
 * the settings switches and the debug flag; how MyFirebaseMessagingService turns a message into a
 * notification whose tap opens its link; and the unread badge in the toolbar. Topics are read back
 * after each startMain, because a changed switch only takes effect at the next start. message
 * builds the raw MESSAGING_EVENT intent that the service receives.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Set;

import stubs.backend.Idle;

/** Settings and topics, push messages, the message badge. */
public class MessagesTest extends AppTestBase {

    @Test
    public void settingsSwitchTheTopicsAtTheNextStart() {
        MainActivity main = startMain(null);
        // By default the app subscribes to five topics.
        assertEquals(Set.of("news", "event", "game", "angebote", "tierheim"), FirebaseMessaging.getInstance().getTopics());
        clearStarted(main);
        main.onNavigationItemSelected(LoginTest.drawer(main).findItem(R.id.nav_config));
        SettingsActivity settings = next(main, SettingsActivity.class);
        SwitchPreference event = (SwitchPreference) settings.findPreference("notifications_event");
        assertTrue(event.isChecked());
        // Turning one topic off changes nothing until MainActivity starts again, and then event is
        // dropped.
        event.setChecked(false);
        startMain(null);
        assertEquals(Set.of("news", "game", "angebote", "tierheim"), FirebaseMessaging.getInstance().getTopics());

        ((SwitchPreference) settings.findPreference("notifications_new_message")).setChecked(false);
        app().debug = true;
        startMain(null);
        // With notifications_new_message off and debug on, the next start leaves newsdebug as the
        // only topic.
        assertEquals(Set.of("newsdebug"), FirebaseMessaging.getInstance().getTopics());
    }

    static Intent message(boolean withNotification) {
        // from names the news topic. The gcm.notification title and body are added only when
        // withNotification is true.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "/topics/news")
                .putExtra("link", "http://newsportal.example:8090/news/101.html");
        if (withNotification)
            intent.putExtra("gcm.notification.title", "Stadtfest").putExtra("gcm.notification.body", "Am Wochenende ist Stadtfest");
        return intent;
    }

    @Test
    public void aPushMessagePostsANotificationThatOpensItsLink() throws Exception {
        // startCommand hands the intent to the created service as a started command.
        Robolectric.buildService(MyFirebaseMessagingService.class, message(true)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals("Stadtfest", shadowOf(notification).getContentTitle().toString());
        // The notification's PendingIntent targets MainActivity and carries the link. Starting
        // MainActivity with it opens the article, titled with the notification body.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://newsportal.example:8090/news/101.html", tap.getStringExtra("link"));

        MainActivity main = startMain(tap);
        Intent page = nextIntent(main, artikelActivity.class);
        assertEquals("http://newsportal.example:8090/news/101.html", page.getStringExtra("url"));
        assertEquals("Am Wochenende ist Stadtfest", page.getStringExtra("title"));
    }

    @Test
    public void aMessageWithoutNotificationPostsNothing() {
        Robolectric.buildService(MyFirebaseMessagingService.class, message(false)).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification keys, nothing is posted at all.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void badgeShowsTheUnreadCountAndOpensTheMessages() {
        MainActivity main = startMain(null);
        // Running the started BackgroundServiceRequester fetches the unread count, which is 2
        // here.
        runStartedService(main, BackgroundServiceRequester.class);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        View badge = toolbar.getMenu().findItem(R.id.actionNotifications).getActionView();
        TextView count = badge.findViewById(R.id.txtCount);
        waitFor(() -> count.getVisibility() == View.VISIBLE);
        assertEquals("2", count.getText().toString());

        clearStarted(main);
        // Clicking the badge hides the count and opens NewsActivity, titled "Nachrichten", with
        // the messages.
        badge.performClick();
        assertEquals(View.GONE, count.getVisibility());
        NewsActivity messages = next(main, NewsActivity.class);
        assertEquals("Nachrichten", messages.getTitle().toString());
        ListView list = NewsTest.list(messages, 2);
        assertEquals("Ihr Eintrag wurde freigeschaltet", NewsTest.row(list, 0).getTitle());

        // the next poll finds them read
        main.updateHotCount(5);
        assertEquals(View.VISIBLE, count.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> count.getVisibility() == View.GONE);
        assertEquals(0, app().messageCounter);
    }
}
