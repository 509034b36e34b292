/*
 * Shows a sign-in screen where a user logs in or registers with email and password through
 * Firebase Authentication, or logs in with Facebook, and then remembers who is signed in. onCreate
 * wires every listener: the one button changes role by its label (log in, register, log out), and
 * the checkbox switches the form between login and registration. A Facebook login hands its SDK
 * token to handleFacebookAccessToken, which signs in to Firebase and then fetches the profile
 * through the Graph API; a token tracker fetches the same profile whenever the token changes. Each
 * successful login path ends in saveConfig, which writes the user to the "pi-leben" preferences
 * and to the AppController singleton, and onCreate reads that singleton to decide which widgets to
 * show.
 */
package com.zennevan.pinnebergerleben;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.zennevan.pinnebergerleben.app.AppController;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields hold the form widgets, the current user's name, email and picture URL, and the
 * Facebook tracker and callback manager; all are set in onCreate and then read and rewritten by
 * the anonymous listeners defined there.
 */
public class FBLogonActivity extends AppCompatActivity {
    LoginButton fbLoginButton;
    TextView loginText;
    ImageView imageUser;
    Dialog dialog;
    EditText eEmail;
    EditText epasswd;
    EditText rpasswd;
    CheckBox checkReg;
    /**
     * URL of the Facebook profile picture, taken from the singleton at startup or from a Graph
     * response, and loaded into imageUser with Picasso.
     */
    String userPic;
    String username_str;
    Button buttonLogon;
    String email_user;
    SharedPreferences sharedpreferences;
    EditText userName;
    /**
     * Picks the login source named in loginText and passed to saveConfig; onCreate sets it false,
     * and only the Facebook branches set it true.
     */
    Boolean isFacebook;

    /**
     * A null token resets the form to email login; a new token triggers a profile fetch. It is
     * stopped in onDestroy.
     */
    AccessTokenTracker accessTokenTracker;
    /**
     * Receives the result of the Facebook login screen; onActivityResult forwards to it, and that
     * forwarding is what makes the LoginButton callback run.
     */
    CallbackManager callbackManager;

    static final String TAG = "FBLogonActivity";

    private FirebaseAuth mAuth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fblogon);

        mAuth = FirebaseAuth.getInstance();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // One dialog is built here and reused for every message: each caller sets the message
        // first, then shows it. The exit question passed to the builder is replaced by the
        // setMessage below before the dialog is ever shown. Because it is not cancelable, the
        // positive button is the only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit?")
                .setCancelable(false)
                .setPositiveButton("Schließen", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.dismiss();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.setTitle("Status der Anmeldung");
        alert.setMessage("Ihre Anmeldung war erfolgreich!");

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setVisibility(View.GONE);

        // Private preferences file; saveConfig writes username, fbid, email, userpic, passwd and
        // isFacebook here.
        sharedpreferences = getSharedPreferences("pi-leben", Context.MODE_PRIVATE);
        ImageView logo = (ImageView)findViewById(R.id.image_logon);
        Picasso.with(FBLogonActivity.this).load("http://blog.city-portal.example/img/logo.jpg").into(logo);

        eEmail      = (EditText)findViewById(R.id.EditTextEmail);
        epasswd     = (EditText)findViewById(R.id.EditPasswort);
        rpasswd     = (EditText)findViewById(R.id.Edit2Passwort);
        userName    = (EditText)findViewById(R.id.EditTextName);
        loginText   = (TextView)findViewById(R.id.text_logon);
        checkReg    = (CheckBox)findViewById(R.id.CheckBoxRgist);
        buttonLogon = (Button)findViewById(R.id.ButtonSendLogon);
        fbLoginButton = (LoginButton)findViewById(R.id.login_button);
        imageUser     = (ImageView)findViewById(R.id.image_user);

        // The repeat-password field stays hidden until the register checkbox is ticked.
        rpasswd.setVisibility(View.GONE);
        isFacebook = false;

        Log.d(TAG, "START ACTIVITY..............................................");

        // Login state comes from the AppController singleton, not from the preferences. Facebook
        // users see only their picture and the Facebook button. Email users see only the main
        // button, relabelled as logout.
        if (AppController.getInstance().userLogon)
        {
            Log.d(TAG, "User ist angemeldet");
            username_str = AppController.getInstance().username;
            email_user = AppController.getInstance().userEmail;
            if (AppController.getInstance().isFacebooklogin)
            {
                Log.d(TAG, "User ist per Facebook angemeldet");
                userPic = AppController.getInstance().userPic;
                Log.d(TAG, "SET LOGON BUTTON GONE");
                buttonLogon.setVisibility(View.GONE);
                userName.setVisibility(View.GONE);
                epasswd.setVisibility(View.GONE);
                eEmail.setVisibility(View.GONE);
                checkReg.setVisibility(View.GONE);
                Picasso.with(FBLogonActivity.this).load(userPic).into(imageUser);
                isFacebook = true;
            }
            else
            {
                Log.d(TAG, "User ist per PINNEBERGerLeben angemeldet");
                userName.setVisibility(View.GONE);
                epasswd.setVisibility(View.GONE);
                eEmail.setVisibility(View.GONE);
                checkReg.setVisibility(View.GONE);
                fbLoginButton.setVisibility(View.GONE);
                Log.d(TAG, "SET LOGON BUTTON VISIBLE");
                buttonLogon.setVisibility(View.VISIBLE);
                buttonLogon.setText("Abmelden");
            }
            loginText.setText("Hallo " + username_str + "!\nDu bist \u00fcber "+((isFacebook)?"Facebook":"PINNEBERGerLEBEN")+" angemeldet");
        }
        else
        {
            // When nobody is logged in, name and email are prefilled from the last saved login;
            // getString falls back to an empty string, so on a first start both fields are empty.
            username_str = sharedpreferences.getString("username", "");
            email_user = sharedpreferences.getString("email", "");
            loginText.setText("Momentan sind sie nicht angemeldet");
        }
        // Runs on both branches; for a logged-in user these fields are hidden, so the values only
        // matter after a logout.
        userName.setText(username_str);
        eEmail.setText(email_user);

        buttonLogon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button acts as logout while it is labelled "Abmelden"
                if (buttonLogon.getText().toString().compareTo("Abmelden") == 0) {
                    epasswd.setVisibility(View.VISIBLE);
                    eEmail.setVisibility(View.VISIBLE);
                    fbLoginButton.setVisibility(View.VISIBLE);
                    buttonLogon.setText("Anmelden");
                    checkReg.setVisibility(View.VISIBLE);
                    // Only the password is removed from the preferences below, so the saved name
                    // and email are read back to prefill the form for the next login.
                    username_str = sharedpreferences.getString("username", "");
                    email_user = sharedpreferences.getString("email", "");
                    eEmail.setText(email_user);
                    userName.setText(username_str);

                    //----------- Logout FIREBASE AUTH --------------
                    FirebaseAuth.getInstance().signOut();
                    // Together with the Firebase sign-out above, clearing the singleton's login
                    // flag makes the next onCreate take the logged-out branch.
                    AppController.getInstance().userLogon = false;
                    AppController.getInstance().username = null;
                    AppController.getInstance().userPic = null;
                    // commit writes synchronously, so the password is gone from the file before
                    // the click handler returns.
                    sharedpreferences.edit().remove("passwd").commit();
                    loginText.setText("Momentan sind sie nicht angemeldet");

                } else {
                    // Checkbox off means login and on means registration. Both branches first
                    // check that email and password are non-empty, and they return right after
                    // showing the alert, so Firebase is never called with an empty field.
                    if (!checkReg.isChecked()) {
                        if (eEmail.getText().length() == 0) {
                            alert.setMessage("Bitte geben Sie ihre Email Adresse ein");
                            alert.show();
                            return;
                        }
                        if (epasswd.getText().length() == 0) {
                            alert.setMessage("Bitte geben Sie Ihr Passwort ein!");
                            alert.show();
                            return;
                        }
                        try {
                            // The call is asynchronous. Because the listener is bound to this
                            // activity, it runs on the main thread and is removed if the activity
                            // stops before the task finishes.
                            mAuth.signInWithEmailAndPassword(eEmail.getText().toString(), epasswd.getText().toString())
                                    .addOnCompleteListener(FBLogonActivity.this, new OnCompleteListener<AuthResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<AuthResult> task) {
                                            Log.d(TAG, "signInWithEmail:onComplete:" + task.isSuccessful());

                                            // On failure only the alert is shown and the form
                                            // stays as it is. On success the widgets are hidden
                                            // exactly as in the email branch of onCreate.
                                            if (!task.isSuccessful()) {
                                                Log.w(TAG, "signInWithEmail:failed", task.getException());
                                                alert.setMessage("Ihre Anmeldung ist fehlgeschlagen.\nBitte überprüfen Sie ihre Daten!");
                                                alert.show();
                                            }
                                            else{
                                                alert.setMessage("Ihre Anmeldung war erfolgreich!");
                                                alert.show();
                                                Log.d(TAG, "User ist per PINNEBERGerLeben angemeldet");
                                                userName.setVisibility(View.GONE);
                                                epasswd.setVisibility(View.GONE);
                                                eEmail.setVisibility(View.GONE);
                                                checkReg.setVisibility(View.GONE);
                                                fbLoginButton.setVisibility(View.GONE);
                                                Log.d(TAG, "SET LOGON BUTTON VISIBLE");
                                                buttonLogon.setVisibility(View.VISIBLE);
                                                buttonLogon.setText("Abmelden");

                                                // Stores a non-Facebook login with an empty fbid and
                                                // picture, which overwrites any earlier Facebook
                                                // values. The name comes from the name field, which
                                                // is hidden in login mode and still holds the
                                                // prefilled value.
                                                saveConfig(sharedpreferences, false, userName.getText().toString(), "", "", "", epasswd.getText().toString(), eEmail.getText().toString());
                                            }

                                        }
                                    });
                        } catch (Exception e) {
                            // Only exceptions thrown while starting the request reach this catch;
                            // sign-in failures arrive through the task instead.
                            e.printStackTrace();
                        }
                    } else {
                        if (eEmail.getText().length() == 0) {
                            alert.setMessage("Bitte geben Sie ihre Email Adresse ein");
                            alert.show();
                            return;
                        }
                        if (epasswd.getText().length() == 0) {
                            alert.setMessage("Bitte geben Sie Ihr Passwort ein!");
                            alert.show();
                            return;
                        }
                        // compareTo returns 0 only for equal strings; for example, "abc" against
                        // "abd" gives a nonzero result, so the alert is shown and registration
                        // stops.
                        if(epasswd.getText().toString().compareTo(rpasswd.getText().toString()) != 0)
                        {
                            alert.setMessage("Die eingegebenen Passworter stimmen nicht überein");
                            alert.show();
                            return;
                        }
                        try {
                          mAuth.createUserWithEmailAndPassword(eEmail.getText().toString(), epasswd.getText().toString())
                                .addOnCompleteListener(FBLogonActivity.this, new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                Log.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

                                                if (!task.isSuccessful()) {
                                                    // The task's toString is appended to the message
                                                    // shown to the user.
                                                    alert.setMessage("Ihre Registrierung ist fehlgeschlagen.\nBitte überprüfen Sie ihre Daten!\n"+task.toString());
                                                    alert.show();
                                                }
                                                else
                                                {
                                                    // On success the new account is stored as the
                                                    // current login, and saveConfig updates the
                                                    // greeting; the form widgets are left as they are.
                                                    saveConfig(sharedpreferences, false, userName.getText().toString(), "", "", "", epasswd
                                                            .getText().toString(), eEmail.getText().toString());
                                                }
                                            }
                                });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        // Switches the form between login and registration by showing or hiding the name and
        // repeat-password fields and relabelling the button.
        checkReg.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                System.out.println("CHECKBOX is "+isChecked);
                if(isChecked)
                {
                    userName.setVisibility(View.VISIBLE);
                    userName.requestFocus();
                    rpasswd.setVisibility(View.VISIBLE);
                    // The click handler treats only the label "Abmelden" as logout, so both
                    // "Registrieren" and "Anmelden" lead to the login/registration branch, which
                    // the checkbox state then splits.
                    buttonLogon.setText("Registrieren");
                }
                else
                {
                    eEmail.requestFocus();
                    userName.setVisibility(View.GONE);
                    rpasswd.setVisibility(View.GONE);
                    buttonLogon.setText("Anmelden");
                }
                // Invalidates the content view so it is redrawn with the changed visibilities.
                findViewById(R.id.content_fblogon).invalidate();
            }
        });

        accessTokenTracker = new AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                // A null token means the Facebook session ended, so the email form comes back and
                // the singleton flags are cleared.
                if (currentAccessToken == null)
                {
                    System.out.println("ACCESSTOKEN IST null");
                    eEmail.setVisibility(View.VISIBLE);
                    epasswd.setVisibility(View.VISIBLE);
                    Log.d(TAG, "SET LOGON BUTTON VISIBLE");
                    buttonLogon.setVisibility(View.VISIBLE);
                    checkReg.setVisibility(View.VISIBLE);
                    isFacebook = false;
                    AppController.getInstance().isFacebooklogin= false;
                    AppController.getInstance().userLogon = false;
                    getWindow().getDecorView().findViewById(R.id.content_fblogon).invalidate();

                }
                else
                {
                    System.out.println("ACCESSTOKEN IST OK");
                    // Uses the new token to request the user's own profile; the callback parses it
                    // the same way as the one in handleFacebookAccessToken.
                    GraphRequest graphRequest = GraphRequest.newMeRequest(currentAccessToken, new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                            if (jsonObject == null) {
                                Toast.makeText(FBLogonActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            try {
                                isFacebook = true;
                                username_str = jsonObject.get("name").toString();
                                // The picture URL is nested in the response, as in
                                // {"picture":{"data":{"url":"…"}}}, so two casts are needed to
                                // reach it.
                                JSONObject jsonPicture = (JSONObject)jsonObject.get("picture");
                                JSONObject jsonData = (JSONObject)jsonPicture.get("data");
                                userPic = jsonData.get("url").toString();
                                System.out.println("Picture >> " + userPic);
                                imageUser = (ImageView)findViewById(R.id.image_user);
                                Picasso.with(FBLogonActivity.this).load(userPic).into(imageUser);
                                findViewById(R.id.content_fblogon).invalidate();

                                // fbid gets the Facebook id and the password is stored empty;
                                // optString yields an empty string when the profile has no email.
                                saveConfig(sharedpreferences,isFacebook,username_str,jsonObject.get("id").toString(),"",userPic , "", jsonObject.optString("email"));

                            } catch (JSONException e) {
                                // A missing name, picture or id throws JSONException. The stack
                                // trace is printed and saveConfig is skipped, so no login is
                                // recorded.
                                e.printStackTrace();
                            }
                        }
                    });

                    Bundle parameters = new Bundle();
                    // The fields parameter requests the picture and email that the callback reads.
                    parameters.putString("fields", "id,name,link,picture,email");
                    graphRequest.setParameters(parameters);
                    graphRequest.executeAsync();
                }
            }
        };

        callbackManager = CallbackManager.Factory.create();

        // This is the same view as fbLoginButton; registering on it ties the login result to
        // callbackManager.
        LoginButton loginButton = (LoginButton)findViewById(R.id.login_button);

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult) {

                AccessToken token = loginResult.getAccessToken();
                // A successful Facebook login is passed on to Firebase; the profile is stored only
                // after Firebase accepts the token.
                handleFacebookAccessToken(token);
            }

            @Override
            public void onCancel() {
                // Cancel and error only print to standard output; the form stays unchanged.
                System.out.println("CCCCCCCCCCCCCCCCCCCCCCCCCCCCCC");
            }

            @Override
            public void onError(FacebookException e) {
                System.out.println("EEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEEE");

            }
        });

        // Shows the up arrow in the toolbar set as action bar above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Exchanges a Facebook access token for a Firebase credential and signs in with it. Only after
     * Firebase accepts the credential does it request the Graph profile, and that profile
     * callback, the same as the tracker's, stores name, id, picture URL and email through
     * saveConfig. A failed Firebase sign-in shows a toast and stores nothing. The token is final
     * because the inner listener uses it for the Graph request.
     */
    private void handleFacebookAccessToken(final AccessToken token) {
        Log.d(TAG, "handleFacebookAccessToken:" + token);

        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "signInWithCredential:onComplete:" + task.isSuccessful());

                        // On failure a toast is shown, and neither the preferences nor the
                        // singleton are touched.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "signInWithCredential", task.getException());
                            Toast.makeText(FBLogonActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            // The profile is requested with the same token that Firebase just
                            // accepted.
                            GraphRequest graphRequest = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                                @Override
                                public void onCompleted(JSONObject jsonObject, GraphResponse graphResponse) {
                                    if (jsonObject == null) {
                                        Toast.makeText(FBLogonActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    try {
                                        isFacebook = true;
                                        username_str = jsonObject.get("name").toString();
                                        JSONObject jsonPicture = (JSONObject)jsonObject.get("picture");
                                        JSONObject jsonData = (JSONObject)jsonPicture.get("data");
                                        userPic = jsonData.get("url").toString();
                                        System.out.println("Picture >> " + userPic);
                                        imageUser = (ImageView)findViewById(R.id.image_user);
                                        Picasso.with(FBLogonActivity.this).load(userPic).into(imageUser);
                                        findViewById(R.id.content_fblogon).invalidate();

                                        // This has the same effect as the tracker's callback: a
                                        // Facebook login is stored with an empty password, and the
                                        // email is empty if none was returned.
                                        saveConfig(sharedpreferences,isFacebook,username_str,jsonObject.get("id").toString(),"",userPic , "", jsonObject.optString("email"));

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
                    }
                });
    }
    /**
     * These lifecycle overrides only delegate to the superclass.
     */
    @Override
    public void onStart()
    {
        super.onStart();

    }
    @Override
    public void onStop()
    {
        super.onStop();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    protected void onDestroy()
    {
        // The tracker is stopped before the activity is torn down, so token changes no longer
        // reach this activity's views.
        accessTokenTracker.stopTracking();
        super.onDestroy();
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards every activity result to the Facebook callback manager, which passes the login
        // result to the LoginButton callback registered in onCreate.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Records the current login in two places: the preferences, for prefilling the form after a
     * restart, and the AppController singleton, which onCreate reads and whose userLogon flag
     * marks the user as logged in. It also writes the greeting. For an email login, fbid and
     * userpic are stored as empty strings.
     */
    private void saveConfig(SharedPreferences sharedpreferences, boolean isFacebook, String username, String userid, String useraccess, String image, String aPasswd, String aEmail)
    {
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("username", username);
        editor.putString("fbid", userid);
        editor.putString("email", aEmail);
        editor.putString("userpic", image);
        editor.putString("passwd", aPasswd);
        editor.putBoolean("isFacebook", isFacebook);

        AppController.getInstance().userEmail = aEmail;
        AppController.getInstance().username = username;
        AppController.getInstance().userfbID = userid;
        AppController.getInstance().userLogon = true;
        AppController.getInstance().userPic = image;
        AppController.getInstance().isFacebooklogin = isFacebook;

        // This is the same greeting format as in onCreate, built here from the saved name and
        // source.
        loginText.setText("Hallo " + username + "!\nDu bist \u00fcber "+((isFacebook)?"Facebook":"PINNEBERGerLEBEN")+" angemeldet");

        // Nothing reaches the file until this commit, so the singleton and the greeting are
        // already updated before the preferences are written, synchronously on the calling thread.
        editor.commit();
    }
}
