/*
 * Runs a Kakao login and returns the user's Kakao id to the caller. onCreate registers the session
 * callback and requests a logout. It then either reuses an implicitly opened session to fetch the
 * user, or shows the login button. Once the SDK handles the login result in onActivityResult, the
 * session callback fetches the profile. Success returns result code 12 with the id and the url
 * passed in. Failures show a dialog that closes the activity. The requested and responsed flags
 * record whether the button was shown and whether a result arrived, and they gate the back key.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.digitallibrary.R;
import com.melveto.widget.SafeAlertDialog;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.network.ErrorResult;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.callback.MeV2ResponseCallback;
import com.kakao.usermgmt.response.MeV2Response;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.OptionalBoolean;
import com.kakao.util.exception.KakaoException;

public class KakaoLoginActivity extends AppCompatActivity {

    private ProgressBar progress_bar;
    /**
     * Set once the login button is shown; responsed is set when the SDK consumes an activity
     * result.
     */
    private boolean requested;
    private boolean responsed;
    /**
     * Returned unchanged in the result; stays null if the caller passed no "url" extra.
     */
    private String successResponseUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kakaologin);

        progress_bar = findViewById(com.kakao.friends.R.id.progress_bar);

        requested = false;
        responsed = false;

        if (getIntent() != null)
            successResponseUrl = getIntent().getStringExtra("url");

        // Registered before any session call so that open and fail events reach this activity;
        // onDestroy removes it again.
        Session.getCurrentSession().addCallback(sessionCallback);
        UserManagement.getInstance().requestLogout(logoutCallback);

        // With no cached session that can be opened, the login button is shown; otherwise the
        // profile is fetched straight away.
        if (!Session.getCurrentSession().checkAndImplicitOpen())
            openKakaoLogin();
        else
            UserManagement.getInstance().me(v2ResponseCallback);
    }

    @Override
    public void onBackPressed() {
        // Back only closes while the button is shown and no result has arrived, for example
        // requested true and responsed false. Before that, or during the profile fetch, it is
        // ignored.
        if (requested && !responsed)
            finish();
    }

    private ISessionCallback sessionCallback = new ISessionCallback() {
        @Override
        public void onSessionOpened() {
            UserManagement.getInstance().me(v2ResponseCallback);
        }

        @Override
        public void onSessionOpenFailed(KakaoException exception) {
            // finish only schedules the close; the checks below still run after a cancel.
            if (exception != null) {
                if (exception.getErrorType() == KakaoException.ErrorType.CANCELED_OPERATION)
                    finish();
            }

            // A failure before the button has been shown falls back to showing it; once it has
            // been shown, the failure is reported in a closing alert.
            if (!requested)
                openKakaoLogin();
            else
                showAlert(getString(R.string.kakao_login_fail) + "\n" + exception.getMessage(), true);
        }
    };

    private MeV2ResponseCallback v2ResponseCallback = new MeV2ResponseCallback() {
        @Override
        public void onFailure(ErrorResult errorResult) {
            showAlert(getString(R.string.kakao_login_fail) + "\n" + errorResult.getErrorMessage(), true);
        }

        @Override
        public void onSessionClosed(ErrorResult errorResult) {
            showAlert(getString(R.string.kakao_login_fail) + "\n" + errorResult.getErrorMessage(), true);
        }

        @Override
        public void onSuccess(MeV2Response result) {
            // Only an explicit FALSE is rejected, so both TRUE and NONE count as signed up.
            if (result.hasSignedUp() == OptionalBoolean.FALSE)
                showAlert(getString(R.string.kakao_login_fail), true);
            else {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("kakao_id", "" + result.getId());
                resultIntent.putExtra("url", successResponseUrl);

                // Callers must check for result code 12, not RESULT_OK; the id is sent as a string
                // built by concatenation.
                setResult(12, resultIntent);
                finish();
            }
        }
    };

    private MeResponseCallback responseCallback = new MeResponseCallback() {

        @Override
        public void onFailure(ErrorResult errorResult) {
            showAlert(getString(R.string.kakao_login_fail), true);
        }

        @Override
        public void onSessionClosed(ErrorResult errorResult) {
        }

        @Override
        public void onNotSignedUp() {
            showAlert(getString(R.string.kakao_login_fail), true);
        }

        @Override
        public void onSuccess(UserProfile userProfile) {
            // An id of 0 is treated as a failed login.
            if (userProfile.getId() != 0) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("kakao_id", "" + userProfile.getId());
                resultIntent.putExtra("url", successResponseUrl);

                setResult(12, resultIntent);
                finish();
            } else
                showAlert(getString(R.string.kakao_login_fail), true);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // When the SDK consumes the result, the spinner shows while the session callback goes on,
        // and responsed blocks the back key; super is then skipped.
        if (Session.getCurrentSession().handleActivityResult(requestCode, resultCode, data)) {
            progress_bar.setVisibility(View.VISIBLE);
            responsed = true;

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the callback so that later session events no longer call into this destroyed
        // activity.
        Session.getCurrentSession().removeCallback(sessionCallback);
    }

    private LogoutResponseCallback logoutCallback = new LogoutResponseCallback() {
        @Override
        public void onCompleteLogout() {

        }
    };

    private void openKakaoLogin() {
        // The guard means the button is shown only once; later calls do nothing.
        if (!requested) {
            requested = true;
            responsed = false;

            progress_bar.setVisibility(View.GONE);
            findViewById(R.id.login_button_activity).setVisibility(View.VISIBLE);
        }
    }

    private void showAlert(final String message, final boolean close) {
        // The dialog cannot be cancelled, so only the confirm button dismisses it, and it also
        // finishes the activity when close is true.
        new SafeAlertDialog(KakaoLoginActivity.this).setMessage(message).setCancelable(false).setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog, which) -> {
            if (close)
                finish();
        }).show();
    }
}
