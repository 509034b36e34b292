/* Stand-in for the Facebook SDK's login button: logs in through LoginManager, or out. */
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText(AccessToken.getCurrentAccessToken() == null ? "Mit Facebook anmelden" : "Abmelden");
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs out at once, where the SDK's button asks for confirmation first by default.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                    setText("Mit Facebook anmelden");
                    return;
                }
                Context c = getContext();
                while (!(c instanceof Activity) && c instanceof ContextWrapper)
                    c = ((ContextWrapper) c).getBaseContext();
                LoginManager.getInstance().logIn((Activity) c);
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        LoginManager.getInstance().registerCallback(callbackManager, callback);
    }
}
