/*
 * Tests the login screen, reached through the navigation drawer, with Robolectric: e-mail login
 * and registration, Facebook login, saved logins replayed at start, and the share item. signedOut
 * runs before every test, so each test begins with no Facebook access token and no FirebaseAuth
 * user. MapTest and MessagesTest also call the static helpers logon, drawer and saved, so changing
 * their signatures affects those tests too. facebookToken gets a Facebook token with an HTTP
 * request to graph.facebook.com and reads the reply as JSON.
 */
package com.zennevan.pinnebergerleben;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.backend.Idle;

/** Login and registration, auto login, share. */
public class LoginTest extends AppTestBase {

    @Before
    public void signedOut() {
        // Both kinds of login are cleared, so every test starts from the signed-out state that its
        // first assertions expect.
        AccessToken.setCurrentAccessToken(null);
        FirebaseAuth.getInstance().signOut();
    }

    static FBLogonActivity logon(MainActivity main) {
        // The started-activity record is cleared first, so the activity that next looks for is the
        // one this drawer selection starts.
        clearStarted(main);
        main.onNavigationItemSelected(drawer(main).findItem(R.id.nav_logon));
        return next(main, FBLogonActivity.class);
    }

    static Menu drawer(MainActivity main) {
        // The drawer menu belongs to the NavigationView with id nav_view. Tests read the nav_logon
        // item's title to see the login state, which is "Anmelden" when signed out.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * Fills both fields, presses send, lets background work settle, and returns the message of the
     * latest dialog. getLatestDialog returns the newest dialog, so a send that raises no new
     * dialog would return an older message.
     */
    static String send(FBLogonActivity logon, String email, String password) {
        ((EditText) logon.findViewById(R.id.EditTextEmail)).setText(email);
        ((EditText) logon.findViewById(R.id.EditPasswort)).setText(password);
        logon.findViewById(R.id.ButtonSendLogon).performClick();
        Idle.settle(200);
        return MainScreenTest.message(ShadowDialog.getLatestDialog());
    }

    /**
     * Also reads buttons, because Button is a TextView subclass. This is how the send button's
     * label is checked.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This is the private "pi-leben" preferences file where the tests expect the saved login.
     * Tests read it after a login and write to it before startMain to seed a login.
     */
    static SharedPreferences saved(Context context) {
        return context.getSharedPreferences("pi-leben", Context.MODE_PRIVATE);
    }

    /** The Facebook app's part: a user token issued by the Graph part of the stub backend. */
    static String facebookToken(String user) throws Exception {
        // try-with-resources closes the stream. The whole body is read as UTF-8 and parsed, and
        // getString throws JSONException if the reply has no access_token field.
        try (InputStream in = new URL("http://graph.facebook.com/login?user=" + user).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("access_token");
        }
    }

    @Test
    public void registrationLoginAndLogout() {
        FBLogonActivity logon = logon(startMain(null));
        assertEquals("Momentan sind sie nicht angemeldet", text(logon, R.id.text_logon));
        // Each of these three sends triggers one failure: a missing e-mail, a missing password,
        // and an account that is not registered yet.
        assertEquals("Bitte geben Sie ihre Email Adresse ein", send(logon, "", "geheim"));
        assertEquals("Bitte geben Sie Ihr Passwort ein!", send(logon, "max@mail.example", ""));
        assertEquals("Ihre Anmeldung ist fehlgeschlagen.\nBitte überprüfen Sie ihre Daten!", send(logon, "max@mail.example", "geheim"));

        ((CheckBox) logon.findViewById(R.id.CheckBoxRgist)).setChecked(true);
        // Ticking the registration box shows the name and repeat-password fields and changes the
        // send button's label.
        assertEquals(View.VISIBLE, logon.findViewById(R.id.EditTextName).getVisibility());
        assertEquals(View.VISIBLE, logon.findViewById(R.id.Edit2Passwort).getVisibility());
        assertEquals("Registrieren", text(logon, R.id.ButtonSendLogon));
        ((EditText) logon.findViewById(R.id.Edit2Passwort)).setText("anders");
        // A repeat password that does not match gets its own message. The later send, with both
        // fields equal and a name filled in, registers the account.
        assertEquals("Die eingegebenen Passworter stimmen nicht überein", send(logon, "max@mail.example", "geheim"));
        ((EditText) logon.findViewById(R.id.Edit2Passwort)).setText("geheim");
        ((EditText) logon.findViewById(R.id.EditTextName)).setText("Max");
        // The return value is ignored here. Success is checked from the greeting and from the
        // saved preferences, which also hold the password.
        send(logon, "max@mail.example", "geheim");
        assertEquals("Hallo Max!\nDu bist über PINNEBERGerLEBEN angemeldet", text(logon, R.id.text_logon));
        assertEquals("Max", saved(logon).getString("username", null));
        assertEquals("geheim", saved(logon).getString("passwd", null));

        ((CheckBox) logon.findViewById(R.id.CheckBoxRgist)).setChecked(false);
        // With the box unticked, the same account goes through a plain login: the wrong password
        // fails, and the right one succeeds and turns the send button into a logout button.
        assertEquals("Ihre Anmeldung ist fehlgeschlagen.\nBitte überprüfen Sie ihre Daten!", send(logon, "max@mail.example", "falsch"));
        assertEquals("Ihre Anmeldung war erfolgreich!", send(logon, "max@mail.example", "geheim"));
        Button button = logon.findViewById(R.id.ButtonSendLogon);
        assertEquals("Abmelden", button.getText().toString());
        assertEquals("Hallo Max!\nDu bist über PINNEBERGerLEBEN angemeldet", text(logon, R.id.text_logon));
        assertEquals("Max", saved(logon).getString("username", null));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // Logging out keeps the name field filled but clears the Firebase user, the greeting and
        // the app's username.
        button.performClick();
        assertEquals("Anmelden", button.getText().toString());
        assertEquals(View.VISIBLE, logon.findViewById(R.id.EditTextEmail).getVisibility());
        assertEquals("Max", text(logon, R.id.EditTextName));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Momentan sind sie nicht angemeldet", text(logon, R.id.text_logon));
        assertNull(app().username);

        // A fresh MainActivity must not bring back the ended session: both the logon button and
        // the drawer item read "Anmelden" again.
        MainActivity main = startMain(null);
        Idle.settle(300);
        assertEquals("Anmelden", text(logon(main), R.id.ButtonSendLogon));
        assertTrue(!app().userLogon);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Anmelden", drawer(main).findItem(R.id.nav_logon).getTitle().toString());
    }

    @Test
    public void facebookLoginGreetsWithTheProfile() throws Exception {
        FBLogonActivity logon = logon(startMain(null));
        // The Facebook button starts the LoginManager login activity. Answering it with
        // RESULT_CANCELED leaves the screen signed out.
        logon.findViewById(R.id.login_button).performClick();
        Intent login = shadowOf(logon).getNextStartedActivity();
        assertEquals(LoginManager.ACTION_LOGIN, login.getAction());
        shadowOf(logon).receiveResult(login, Activity.RESULT_CANCELED, null);
        Idle.settle(300);
        assertEquals("Momentan sind sie nicht angemeldet", text(logon, R.id.text_logon));

        logon.findViewById(R.id.login_button).performClick();
        login = shadowOf(logon).getNextStartedActivity();
        // A RESULT_OK reply with a token from facebookToken completes the login. The greeting only
        // appears later, which is why the test waits for it.
        shadowOf(logon).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", facebookToken("1001")));
        waitFor(() -> text(logon, R.id.text_logon).startsWith("Hallo Erika"));
        assertEquals("Hallo Erika Muster!\nDu bist über Facebook angemeldet", text(logon, R.id.text_logon));
        assertTrue(saved(logon).getBoolean("isFacebook", false));
        assertEquals("Erika Muster", saved(logon).getString("username", null));
        assertEquals("erika@mail.example", app().userEmail);
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());

        // a profile without an e-mail address logs in all the same (after logging out)
        logon.findViewById(R.id.login_button).performClick();
        // The previous click logs the Facebook user out, and this second click starts a new login.
        logon.findViewById(R.id.login_button).performClick();
        login = shadowOf(logon).getNextStartedActivity();
        shadowOf(logon).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", facebookToken("1002")));
        waitFor(() -> text(logon, R.id.text_logon).startsWith("Hallo Jonas"));
        assertEquals("Jonas Wind", saved(logon).getString("username", null));
        // A profile without an e-mail address leaves userEmail as an empty string, not null.
        assertEquals("", app().userEmail);

        // a token the Graph API refuses fails with a message
        logon.findViewById(R.id.login_button).performClick();
        logon.findViewById(R.id.login_button).performClick();
        login = shadowOf(logon).getNextStartedActivity();
        // The Graph API refuses this token. The failure shows as a toast, and the saved username
        // keeps the previous login.
        shadowOf(logon).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("access_token", "abgelaufen"));
        waitFor(() -> "Authentication failed.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Jonas Wind", saved(logon).getString("username", null));
    }

    @Test
    public void savedLoginSignsInAtStart() {
        // The account is created and then signed out, so the only way back in at start is the
        // e-mail and password written to preferences.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("lena@mail.example", "passwort");
        FirebaseAuth.getInstance().signOut();
        saved(app()).edit().putString("email", "lena@mail.example").putString("passwd", "passwort").commit();
        MainActivity main = startMain(null);
        // After a saved e-mail login, the drawer's logon item shows the e-mail address instead of
        // "Anmelden".
        waitFor(() -> "lena@mail.example".equals(drawer(main).findItem(R.id.nav_logon).getTitle().toString()));
        assertTrue(app().userLogon);
        waitFor(() -> app().fireBaseUser != null);
        // The two users are compared by uid, so fireBaseUser must be the same user that
        // FirebaseAuth signed in.
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), app().fireBaseUser.getUid());
    }

    @Test
    public void aFailedSavedLoginFallsBackToAnonymous() {
        // No account exists for these credentials, so the saved login fails. The app still gets a
        // Firebase user, while userLogon stays false and the drawer offers "Anmelden".
        saved(app()).edit().putString("email", "niemand@mail.example").putString("passwd", "x").commit();
        MainActivity main = startMain(null);
        waitFor(() -> app().fireBaseUser != null);
        assertTrue(!app().userLogon);
        assertEquals("Anmelden", drawer(main).findItem(R.id.nav_logon).getTitle().toString());
    }

    @Test
    public void savedFacebookLoginFetchesTheProfileAtStart() throws Exception {
        // a profile without an e-mail address
        AccessToken.setCurrentAccessToken(new AccessToken(facebookToken("1002")));
        // Only the isFacebook flag is saved. The profile shown at start (drawer title, Facebook id
        // and picture) comes from the token already set on AccessToken.
        saved(app()).edit().putBoolean("isFacebook", true).commit();
        MainActivity main = startMain(null);
        waitFor(() -> "Jonas Wind".equals(drawer(main).findItem(R.id.nav_logon).getTitle().toString()));
        assertEquals("1002", app().userfbID);
        assertEquals("http://media.example/img/app/jonas.png", app().userPic);
        assertTrue(app().isFacebooklogin);
    }

    @Test
    public void shareHandsOnTheStoreLink() {
        MainActivity main = startMain(null);
        clearStarted(main);
        // Share starts a chooser. Its EXTRA_INTENT is an ACTION_SEND intent that carries the store
        // link as text.
        main.onNavigationItemSelected(drawer(main).findItem(R.id.nav_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.zennevan.pinnebergerleben", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
