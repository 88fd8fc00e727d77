/*
 * Entry activity with no layout of its own that checks Google Play services, routes the incoming
 * Intent to another screen, then finishes. onStart stores whether services are available on
 * BookPlayer. If they are missing but the user can fix that, and the preference still allows them,
 * a dialog asks first. Otherwise routing starts at once in selectIntent. selectIntent dispatches
 * on the data URI as parsed by IntentFilter, or on extras when there is no data.
 */
package com.melveto.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.hyoyeon.job.IntentFilter;
import com.melveto.widget.SafeAlertDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.kakao.auth.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class IntentActivity extends AppCompatActivity {
    private int result = 0;
    /**
     * Request code handed to the Play services error dialog; this class does not override
     * onActivityResult, so the result is not read here.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    public static final String SHORTCUT_MELVETO = "melveto";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        // The check sits in onStart, so it runs each time the activity becomes visible, not only
        // when it is created.
        result = googleApiAvailability.isGooglePlayServicesAvailable(IntentActivity.this);
        BookPlayer.getInstance().setGooglePlayServiceAvaliable(result == ConnectionResult.SUCCESS);

        final Preference pref = BookPlayer.getInstance().getPreference();
        // The prompt needs all three conditions. Declining turns the preference off and saves it,
        // so later starts skip the prompt and routing goes on. Accepting only shows the library's
        // error dialog and does not route in that branch.
        if (result != ConnectionResult.SUCCESS && googleApiAvailability.isUserResolvableError(result) && pref.isUseGooglePlaySerivce()) {
            new SafeAlertDialog(this)
                    .setTitle("Google Play 서비스 필요")
                    .setMessage(getString(R.string.app_name) + "은 Google Play 서비스 기능이 필요 합니다.\nGoogle Play 서비스 기능을 사용하시겠습니까?")
                    .setPositiveButton("예", (dialog, which) -> {
                        googleApiAvailability.getErrorDialog(IntentActivity.this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                    })
                    .setNegativeButton("아니요", (dialog, which) -> {
                        pref.setUseGooglePlaySerivce(false);
                        pref.save();
                        selectIntent();
                    }).show();
        } else {
            selectIntent();
        }
    }

    private void selectIntent() {
        if (getIntent() != null && getIntent().getData() != null) {

            IntentFilter intentFilter = new IntentFilter(getIntent().getData());

            // A parse result of 1 means a shortcut request and 5 opens the bookshelf with the same
            // URI. Any other value goes to InitActivity; placing default before case 5 does not
            // change which values it catches.
            switch (intentFilter.parse()) {

                case 1:
                    createShortcut(intentFilter.getShortcut());
                    break;

                default:
                    Intent intent = new Intent(IntentActivity.this, InitActivity.class);
                    intent.setData(getIntent().getData());
                    startActivity(intent);
                    break;
                case 5:
                    // Reuses the variable declared in the default branch, because a switch block
                    // is one scope; it must be assigned here since that declaration's initializer
                    // does not run on this path.
                    intent = new Intent(IntentActivity.this, BookShelfActivity.class);
                    intent.setData(getIntent().getData());
                    startActivity(intent);
                    break;
            }
        } else {
            Intent intent = new Intent(IntentActivity.this, InitActivity.class);

            // The "move" extra is URL-encoded into a query parameter of a custom-scheme URI, so
            // InitActivity gets it as data just like a link. For example, an "&" in the value
            // becomes "%26" and cannot split the query. If encoding throws, the intent has no data
            // and InitActivity opens plainly.
            if (getIntent().hasExtra("move")) {
                try {
                    intent.setData(Uri.parse("bookcubedigitallibrary://move?url=" + URLEncoder.encode(getIntent().getStringExtra("move"), "utf-8")));
                } catch (UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                }

            } else if (getIntent().hasExtra("shortcutTarget")) {
                // Replaces the InitActivity intent and forwards the four shortcut extras
                // unchanged; the target falls back to 0 if it cannot be read as an int.
                intent = new Intent(IntentActivity.this, ExtraShortcutActivity.class);
                intent.putExtra("shortcutTarget", getIntent().getIntExtra("shortcutTarget", 0));
                intent.putExtra("shortcutBookNum", getIntent().getStringExtra("shortcutBookNum"));
                intent.putExtra("shortcutSeriesNum", getIntent().getStringExtra("shortcutSeriesNum"));
                intent.putExtra("shortcutBookObject", getIntent().getStringExtra("shortcutBookObject"));
            }

            startActivity(intent);
        }

        // Reached on every path through selectIntent, so the activity does not stay on the back
        // stack after routing.
        finish();
    }

    private void createShortcut(String shortcut) {
        // Only the "melveto" shortcut is handled; any other value just finishes.
        if (SHORTCUT_MELVETO.equals(shortcut))
            addMelvetoShortcut();

        finish();
    }

    /**
     * Builds the launcher install-shortcut broadcast. The shortcut opens a web page through
     * ACTION_VIEW, with a fixed label and an app drawable as its icon. The "duplicate" flag set to
     * false asks the launcher not to add a second copy.
     */
    private void addMelvetoShortcut() {
        Intent shortcutIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ebookstore.example/mRoute.asp?site=melveto"));
        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "북큐브서점");
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), com.melveto.digitallibrary.R.drawable.melveto));
        intent.putExtra("duplicate", false);
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
    }
}
