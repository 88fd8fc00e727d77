/*
 * Shows a small dialog of five highlight choices for one saved highlight passed in the launching
 * intent, and marks the highlight's current choice with its "on" image. A tap on a different
 * choice rewrites the highlight. The new color is stored through the library manager, applied to
 * the open EPUB document, flagged for upload and sent. It is also kept as the default pen color in
 * the preferences before the dialog closes.
 */
package com.melveto.ui;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.bookplayer.ViewerEnvironment;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.mylibrary.MyLibraryManager;
import com.melveto.mylibrary.dto.DownloadDTO;
import com.melveto.mylibrary.dto.ReadInfoDTO;

import java.util.Date;

public class ScrapColorDialogActivity extends AppCompatActivity {

    /**
     * Local copies of the viewer's five highlight style codes; each tap handler and
     * setCurrentColor compare against them, and underline is handled as a fifth color value beside
     * the four fills.
     */
    private int yellow = ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW;
    private int red = ViewerEnvironment.HIGHLIGHT_COLOR_RED;
    private int green = ViewerEnvironment.HIGHLIGHT_COLOR_GREEN;
    private int blue = ViewerEnvironment.HIGHLIGHT_COLOR_BLUE;
    private int underLine = ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE;

    /**
     * Color the highlight had when the dialog opened; a tap on a choice equal to it does nothing,
     * so the dialog stays open.
     */
    private int currentColor;

    private ImageView scrapColorDialogYellow;
    private ImageView scrapColorDialogRed;
    private ImageView scrapColorDialogGreen;
    private ImageView scrapColorDialogBlue;
    private ImageView scrapColorDialogUnderLine;

    private ReadInfoDTO readInfoDTO;

    private DownloadDTO book;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scrap_color_dialog);

        book = getIntent().getParcelableExtra("book");

        // Read without a null check, so the launching code must supply readInfoDTO; book is only
        // passed on to the upload call.
        readInfoDTO = getIntent().getParcelableExtra("readInfoDTO");
        currentColor = readInfoDTO.getColor();

        scrapColorDialogYellow = findViewById(R.id.scrapColorDialogYellow);
        scrapColorDialogYellow.setOnClickListener(view -> {
            if(currentColor != yellow) {
                changeScrapColor(yellow);
            }
        });

        scrapColorDialogRed = findViewById(R.id.scrapColorDialogRed);
        scrapColorDialogRed.setOnClickListener(view -> {
            if(currentColor != red) {
                changeScrapColor(red);
            }
        });

        scrapColorDialogGreen = findViewById(R.id.scrapColorDialogGreen);
        scrapColorDialogGreen.setOnClickListener(view -> {
            if(currentColor != green) {
                changeScrapColor(green);
            }
        });

        scrapColorDialogBlue = findViewById(R.id.scrapColorDialogBlue);
        scrapColorDialogBlue.setOnClickListener(view -> {
            if(currentColor != blue) {
                changeScrapColor(blue);
            }
        });

        scrapColorDialogUnderLine = findViewById(R.id.scrapColorDialogUnderLine);
        scrapColorDialogUnderLine.setOnClickListener(view -> {
            if(currentColor != underLine) {
                changeScrapColor(underLine);
            }
        });

        // Runs only after all five views are found, since it may set the image of any one of them.
        setCurrentColor();
    }

    /**
     * Switches on the image of the matching choice only; a stored color equal to none of the five
     * leaves every image unchanged.
     */
    private void setCurrentColor() {

        if(currentColor == yellow) {
            scrapColorDialogYellow.setImageResource(R.drawable.viewer_scrap_color_1_on);
        } else if(currentColor == red) {
            scrapColorDialogRed.setImageResource(R.drawable.viewer_scrap_color_2_on);
        } else if(currentColor == green) {
            scrapColorDialogGreen.setImageResource(R.drawable.viewer_scrap_color_3_on);
        } else if(currentColor == blue) {
            scrapColorDialogBlue.setImageResource(R.drawable.viewer_scrap_color_4_on);
        } else if(currentColor == underLine) {
            scrapColorDialogUnderLine.setImageResource(R.drawable.viewer_scrap_color_5_on);
        }
    }

    /**
     * Applies the color only while an EPUB document is open; without one nothing is saved or
     * changed and no result is set, but the dialog still closes.
     */
    private void changeScrapColor(int color) {

        EpubDocument epubDocument = BookPlayer.getInstance().getEpubDocument();
        if(epubDocument != null) {

            MyLibraryManager manager = BookPlayer.getInstance().getMyLibraryManager();
            Preference preference = BookPlayer.getInstance().getPreference();

            // The mark time is refreshed so the stored highlight records when its color last
            // changed.
            readInfoDTO.setMark_time(BookPlayer.dateString(new Date()));
            readInfoDTO.setColor(color);

            manager.updateHighlighterPen(readInfoDTO);

            // modifyScrap takes a separate underline flag next to the color value: 1 for the
            // underline choice and 0 for any fill color.
            boolean isUnderLine = (color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE);
            epubDocument.modifyScrap(readInfoDTO.getContent(),
                    readInfoDTO.getMark_position(),
                    readInfoDTO.getMark_position_end(),
                    isUnderLine?1:0, color);

            // The record is marked as not uploaded and saved before the upload call, so the local
            // state shows it as pending.
            readInfoDTO.setUploaded(false);
            manager.updateReadInfoUploaded(readInfoDTO);

            BookPlayer.uploadReadInfo(book, readInfoDTO.getId());

            // The chosen color also becomes the pen color for new highlights and is saved at once.
            preference.setHighlighterPenColor(color);
            preference.save();

            // Tells the launching activity that the highlight changed; this result is set only on
            // this path.
            setResult(15);
        }

        finish();
    }
}
