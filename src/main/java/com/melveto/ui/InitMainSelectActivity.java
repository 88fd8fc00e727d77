/*
 * Lets the user choose which of five sections opens first, and keeps that choice in the Preference
 * object held by BookPlayer. Each row tap and the initial restore go through changeCheckBox, which
 * shows one check mark and saves the choice at once, so the choice is stored even before OK is
 * pressed. The OK button only records that the setting was confirmed and returns RESULT_OK to the
 * caller. The back key is ignored, so OK is the only way out of this screen.
 */
package com.melveto.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;

public class InitMainSelectActivity extends AppCompatActivity {

    /**
     * These values are what gets stored as the initial main page, and they are not in screen order
     * (bookshelf is 1, melveto 2), so compare against the names, not row positions.
     */
    public static final int INIT_SET_MELVETO = 2;
    public static final int INIT_SET_BOOKSHELF = 1;
    public static final int INIT_SET_WEBSTORY = 3;
    public static final int INIT_SET_WEBTOON = 4;
    public static final int INIT_SET_LIBRARY = 5;

    /**
     * Read when the activity object is built, before onCreate runs; this one Preference reference
     * is used for every read and save in the class.
     */
    private Preference pref = BookPlayer.getInstance().getPreference();

    private RelativeLayout melveto;
    private RelativeLayout bookshelf;
    private RelativeLayout webstory;
    private RelativeLayout webtoon;
    private RelativeLayout library;

    private ImageView melvetoCheckbox;
    private ImageView bookshelfCheckbox;
    private ImageView webstoryCheckbox;
    private ImageView webtoonCheckbox;
    private ImageView libraryCheckbox;

    private Button okBtn;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_select);

        bookshelf = findViewById(R.id.init_set_bookshelf);
        melveto = findViewById(R.id.init_set_melveto);
        webstory = findViewById(R.id.init_set_webstory);
        webtoon = findViewById(R.id.init_set_webtoon);
        library = findViewById(R.id.init_set_library);

        bookshelfCheckbox = findViewById(R.id.init_set_bookshelf_checkbox);
        melvetoCheckbox = findViewById(R.id.init_set_melveto_checkbox);
        webstoryCheckbox = findViewById(R.id.init_set_webstory_checkbox);
        webtoonCheckbox = findViewById(R.id.init_set_webtoon_checkbox);
        libraryCheckbox = findViewById(R.id.init_set_library_checkbox);

        // Each row container forwards its constant to changeCheckBox, so a tap both moves the
        // check mark and saves the choice immediately.
        bookshelf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCheckBox(INIT_SET_BOOKSHELF);
            }
        });

        melveto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCheckBox(INIT_SET_MELVETO);

            }
        });

        webstory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCheckBox(INIT_SET_WEBSTORY);
            }
        });

        webtoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCheckBox(INIT_SET_WEBTOON);

            }
        });

        library.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeCheckBox(INIT_SET_LIBRARY);

            }
        });


        okBtn = findViewById(R.id.init_set_okbtn);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only marks the setting as confirmed; the chosen page itself was already saved by
                // changeCheckBox on the last tap.
                pref.setCheckedMainPageSetting(true);
                pref.save();

                // The result carries no extras, so the caller learns only that the user confirmed.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Restores the stored choice, and must run after all five checkboxes are found because
        // changeCheckBox touches every one. A stored value outside 1 to 5, such as 0, hits the
        // default branch: marks stay as the layout defines them and nothing is saved.
        changeCheckBox(pref.getInitMainPage());

    }

    @Override
    protected void onResume() {
        super.onResume();

    }


    /**
     * The override never calls super, so the back key does nothing and the user has to press OK.
     */
    @Override
    public void onBackPressed() {
        return;
    }


    /**
     * Shows exactly one mark and stores the matching constant. For example, selected = 3 shows the
     * webstory mark, hides the other four and saves 3. INVISIBLE rather than GONE keeps each
     * mark's space, so rows do not shift when the choice changes.
     */
    private void changeCheckBox(int selected) {

        switch (selected) {
            case INIT_SET_BOOKSHELF:
                bookshelfCheckbox.setVisibility(View.VISIBLE);
                melvetoCheckbox.setVisibility(View.INVISIBLE);
                webstoryCheckbox.setVisibility(View.INVISIBLE);
                webtoonCheckbox.setVisibility(View.INVISIBLE);
                libraryCheckbox.setVisibility(View.INVISIBLE);

                pref.setInitMainPage(INIT_SET_BOOKSHELF);
                pref.save();
                break;
            case INIT_SET_MELVETO:
                bookshelfCheckbox.setVisibility(View.INVISIBLE);
                melvetoCheckbox.setVisibility(View.VISIBLE);
                webstoryCheckbox.setVisibility(View.INVISIBLE);
                webtoonCheckbox.setVisibility(View.INVISIBLE);
                libraryCheckbox.setVisibility(View.INVISIBLE);

                pref.setInitMainPage(INIT_SET_MELVETO);
                pref.save();
                break;
            case INIT_SET_WEBSTORY:
                bookshelfCheckbox.setVisibility(View.INVISIBLE);
                melvetoCheckbox.setVisibility(View.INVISIBLE);
                webstoryCheckbox.setVisibility(View.VISIBLE);
                webtoonCheckbox.setVisibility(View.INVISIBLE);
                libraryCheckbox.setVisibility(View.INVISIBLE);

                pref.setInitMainPage(INIT_SET_WEBSTORY);
                pref.save();
                break;
            case INIT_SET_WEBTOON:
                bookshelfCheckbox.setVisibility(View.INVISIBLE);
                melvetoCheckbox.setVisibility(View.INVISIBLE);
                webstoryCheckbox.setVisibility(View.INVISIBLE);
                webtoonCheckbox.setVisibility(View.VISIBLE);
                libraryCheckbox.setVisibility(View.INVISIBLE);

                pref.setInitMainPage(INIT_SET_WEBTOON);
                pref.save();
                break;
            case INIT_SET_LIBRARY:
                bookshelfCheckbox.setVisibility(View.INVISIBLE);
                melvetoCheckbox.setVisibility(View.INVISIBLE);
                webstoryCheckbox.setVisibility(View.INVISIBLE);
                webtoonCheckbox.setVisibility(View.INVISIBLE);
                libraryCheckbox.setVisibility(View.VISIBLE);

                pref.setInitMainPage(INIT_SET_LIBRARY);
                pref.save();
                break;
            default:
                break;

        }

    }


}
