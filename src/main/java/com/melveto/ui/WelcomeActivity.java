package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.AppEnvironment;
import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;

/**
 * Welcome page shown once on the first start (B2C). Results sent to InitActivity:
 * RESULT_OK when the user starts with the bookshelf, 7 after signing in (startup runs again, now
 * for the signed-in user), and 1 on back (the app closes). Either way forward marks the page as
 * seen, so it is not shown again.
 */
public class WelcomeActivity extends AppCompatActivity {

	/**
	 * Result that makes InitActivity run the startup tasks again.
	 */
	public static final int RESULT_RESTART = 7;

	/**
	 * Result that makes InitActivity close.
	 */
	public static final int RESULT_CLOSE = 1;

	private static final int REQUEST_LOGIN = 1;

	private Preference pref = BookPlayer.getInstance().getPreference();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		findViewById(R.id.welcome_start_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkedWelcomePage();
				setResult(RESULT_OK);
				finish();
			}
		});

		findViewById(R.id.welcome_login_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!BookPlayer.getInstance().isConnectedNetwork()) {
					Toast.makeText(WelcomeActivity.this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(WelcomeActivity.this, LoginWebViewActivity.class);
				intent.putExtra("url", AppEnvironment.LOGIN_TO_MELVETO);
				startActivityForResult(intent, REQUEST_LOGIN);
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CLOSE);
		finish();
	}

	/**
	 * The login page closes without a result; signing in is seen in the stored login id and
	 * member number. Without them the page stays.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_LOGIN) {
			if (!pref.getLoginId().isEmpty() && !pref.getMemberNum().isEmpty()) {
				checkedWelcomePage();
				setResult(RESULT_RESTART);
				finish();
			}
		}
	}

	private void checkedWelcomePage() {
		pref.setIsCheckedWelcomePage(true);
		pref.save();
	}
}
