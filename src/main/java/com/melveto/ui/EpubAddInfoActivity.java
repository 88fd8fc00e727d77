/*
 * Lets the user choose what the e-book viewer shows in its left and right info slots, using codes
 * 1 to 4: chapter name, page info, current time or nothing. Each tap saves the choice to
 * Preference at once and moves the check mark. The two slots never show the same item unless both
 * are 4: picking an item the other slot already holds sets that other slot to 4. Closing compares
 * the saved values with those read at startup and sets result code 15 if either changed.
 */
package com.melveto.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;

public class EpubAddInfoActivity extends AppCompatActivity {
    private Preference pref;

    /**
     * Values read in loadPreference; closeActivity compares against them to detect a change.
     */
    private int oldAddInfoLeft;
    private int oldAddInfoRight;

    private ImageView chapterNameLeftCheck;
    private ImageView pageInfoLeftCheck;
    private ImageView currentTimeLeftCheck;
    private ImageView invisibleLeftCheck;

    private ImageView chapterNameRightCheck;
    private ImageView pageInfoRightCheck;
    private ImageView currentTimeRightCheck;
    private ImageView invisibleRightCheck;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_epub_add_info);

        pref = BookPlayer.getInstance().getPreference();

        /** UI 세팅 **/
        View top = findViewById(R.id.top);
        // The edge views are checked for null, so the screen still opens without them; backBtn and
        // the eight option rows are used without a check and must be in the layout.
        if (top != null) {
            top.setOnClickListener(view -> closeActivity());
        }

        View bottom = findViewById(R.id.bottom);
        if (bottom != null) {
            bottom.setOnClickListener(view -> closeActivity());
        }

        View left = findViewById(R.id.left);
        if (left != null) {
            left.setOnClickListener(view -> closeActivity());
        }

        View right = findViewById(R.id.right);
        if (right != null) {
            right.setOnClickListener(view -> closeActivity());
        }

        View backBtn = findViewById(R.id.backBtn);
        backBtn.setOnClickListener(view -> closeActivity());

        View chapterNameLeft = findViewById(R.id.chapterNameLeft);
        chapterNameLeft.setOnClickListener(view -> selectAddInfoLeft(1));

        View pageInfoLeft = findViewById(R.id.pageInfoLeft);
        pageInfoLeft.setOnClickListener(view -> selectAddInfoLeft(2));

        View currentTimeLeft = findViewById(R.id.currentTimeLeft);
        currentTimeLeft.setOnClickListener(view -> selectAddInfoLeft(3));

        View invisibleLeft = findViewById(R.id.invisibleLeft);
        invisibleLeft.setOnClickListener(view -> selectAddInfoLeft(4));

        View chapterNameRight = findViewById(R.id.chapterNameRight);
        chapterNameRight.setOnClickListener(view -> selectAddInfoRight(1));

        View pageInfoRight = findViewById(R.id.pageInfoRight);
        pageInfoRight.setOnClickListener(view -> selectAddInfoRight(2));

        View currentTimeRight = findViewById(R.id.currentTimeRight);
        currentTimeRight.setOnClickListener(view -> selectAddInfoRight(3));

        View invisibleRight = findViewById(R.id.invisibleRight);
        invisibleRight.setOnClickListener(view -> selectAddInfoRight(4));

        chapterNameLeftCheck = (ImageView) findViewById(R.id.chapterNameLeftCheck);
        pageInfoLeftCheck = (ImageView) findViewById(R.id.pageInfoLeftCheck);
        currentTimeLeftCheck = (ImageView) findViewById(R.id.currentTimeLeftCheck);
        invisibleLeftCheck = (ImageView) findViewById(R.id.invisibleLeftCheck);

        chapterNameRightCheck = (ImageView) findViewById(R.id.chapterNameRightCheck);
        pageInfoRightCheck = (ImageView) findViewById(R.id.pageInfoRightCheck);
        currentTimeRightCheck = (ImageView) findViewById(R.id.currentTimeRightCheck);
        invisibleRightCheck = (ImageView) findViewById(R.id.invisibleRightCheck);

        // Must run after the check views are looked up, since it sets their images.
        loadPreference();
    }

    @Override
    public void onBackPressed() {
        closeActivity();
        // closeActivity sets the result and exit animation before the default back handling
        // finishes the activity.
        super.onBackPressed();
    }

    private void closeActivity() {
        // Without a change no result is set, so the caller gets the default cancelled result.
        if (oldAddInfoLeft != pref.getViewerAddInfoLeft() || oldAddInfoRight != pref.getViewerAddInfoRight()) {
            setResult(15);
        }

        finish();
        // Called after finish() so that this slide-out animation replaces the default exit
        // transition.
        overridePendingTransition(0, R.anim.push_right_out);
    }

    // 1: chapter name, 2: page info, 3: current time, 4: invisible
    private void loadPreference() {
        // A stored value outside 1 to 4 matches no case and leaves every left check empty.
        oldAddInfoLeft = pref.getViewerAddInfoLeft();
        switch (oldAddInfoLeft) {
            case 1:
                chapterNameLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 2:
                pageInfoLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 3:
                currentTimeLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 4:
                invisibleLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;
        }

        oldAddInfoRight = pref.getViewerAddInfoRight();
        switch (oldAddInfoRight) {
            case 1:
                chapterNameRightCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 2:
                pageInfoRightCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 3:
                currentTimeRightCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 4:
                invisibleRightCheck.setImageResource(R.drawable.viewer_checked);
                break;
        }
    }

    /**
     * Saves first, clears all four left checks, then marks the chosen one. Example: left is 2 and
     * right is 1, and the user taps left chapter name (1); left is saved as 1, right equals 1, so
     * selectAddInfoRight(4) saves right as 4 and checks its invisible row, then the left
     * chapter-name check is set. Position 4 never calls the other side, so this recursion stops
     * after one level.
     */
    private void selectAddInfoLeft(int position) {
        saveAddInfoLeft(position);

        // Resource id 0 removes the image, so only the row checked below keeps a mark.
        chapterNameLeftCheck.setImageResource(0);
        pageInfoLeftCheck.setImageResource(0);
        currentTimeLeftCheck.setImageResource(0);
        invisibleLeftCheck.setImageResource(0);

        // Read after saving the new left value, so it reflects the right slot before any conflict
        // is resolved.
        int rightPosition = pref.getViewerAddInfoRight();
        switch (position) {
            case 1:
                if (rightPosition == 1) selectAddInfoRight(4);
                chapterNameLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 2:
                if (rightPosition == 2) selectAddInfoRight(4);
                pageInfoLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 3:
                if (rightPosition == 3) selectAddInfoRight(4);
                currentTimeLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 4:
                invisibleLeftCheck.setImageResource(R.drawable.viewer_checked);
                break;
        }
    }

    /**
     * Mirror of selectAddInfoLeft: a clash with the left slot sets the left slot to 4.
     */
    private void selectAddInfoRight(int position) {
        saveAddInfoRight(position);

        chapterNameRightCheck.setImageResource(0);
        pageInfoRightCheck.setImageResource(0);
        currentTimeRightCheck.setImageResource(0);
        invisibleRightCheck.setImageResource(0);

        int leftPosition = pref.getViewerAddInfoLeft();
        switch (position) {
            case 1:
                if (leftPosition == 1) selectAddInfoLeft(4);
                chapterNameRightCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 2:
                if (leftPosition == 2) selectAddInfoLeft(4);
                pageInfoRightCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 3:
                if (leftPosition == 3) selectAddInfoLeft(4);
                currentTimeRightCheck.setImageResource(R.drawable.viewer_checked);
                break;

            case 4:
                invisibleRightCheck.setImageResource(R.drawable.viewer_checked);
                break;
        }
    }

    /**
     * Saves at once, so the value closeActivity compares is already stored.
     */
    private void saveAddInfoLeft(int position) {
        pref.setViewerAddInfoLeft(position);
        pref.save();
    }

    private void saveAddInfoRight(int position) {
        pref.setViewerAddInfoRight(position);
        pref.save();
    }
}
