/*
 * Stand-in for the Kakao SDK's com.kakao.usermgmt.LoginButton (sign-in SDK, not served by any
 * registry): the "log in with Kakao" button of KakaoLoginActivity's layout (login_button_activity).
 * A tap asks the current Session to open; this stand-in signs nobody in, so the session reports
 * that it could not open (see Session.open).
 */
package com.kakao.usermgmt;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.widget.Button;

import com.kakao.auth.AuthType;
import com.kakao.auth.Session;

public class LoginButton extends Button {
    public LoginButton(Context context) {
        this(context, null);
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> Session.getCurrentSession().open(AuthType.KAKAO_LOGIN_ALL, activity(getContext())));
    }

    private static Activity activity(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity))
            context = ((ContextWrapper) context).getBaseContext();
        return context instanceof Activity ? (Activity) context : null;
    }
}
