/*
 * Runs one end-to-end sharing flow. It imports an EPUB and opens it in the viewer, then selects a
 * quotation and shares it twice through the selection dialog: once as text and once as an image.
 * On the image screen it picks a bundled background, crops a picture of its own, shares the result
 * and saves it. The helpers are used in that order, and each reads what the previous step started.
 * The BookPlayer singleton's preference holds the chosen background position, which is checked
 * after each choice.
 */
package com.melveto.ui;

import static com.melveto.ui.EpubScrapSupport.C1;
import static com.melveto.ui.EpubScrapSupport.offsetOf;
import static com.melveto.ui.EpubScrapSupport.select;
import static com.melveto.ui.ReaderTestSupport.importFolder;
import static com.melveto.ui.ReaderTestSupport.importThroughFileList;
import static com.melveto.ui.ReaderTestSupport.openFromShelf;
import static com.melveto.ui.ReaderTestSupport.png;
import static com.melveto.ui.ReaderTestSupport.settle;
import static com.melveto.ui.ReaderTestSupport.shelf;
import static com.melveto.ui.ReaderTestSupport.writeEpub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.ShareDTO;
import com.theartofdev.edmodo.cropper.CropImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/** A selected quotation shared as text and as an image (background, own cropped background, file shared by the FileProvider). */
@RunWith(RobolectricTestRunner.class)
public class EpubShareTest {
    /**
     * Must match text in C1 exactly, because offsetOf looks up its position and its length sets
     * the end of the selection.
     */
    private static final String QUOTATION = "Paragraph 0 of plain words";

    /** Selects the quotation, taps the selection menu's share button and picks a way in the dialog. */
    private static Intent share(Epub30ViewerActivity viewer, int way) throws InterruptedException {
        // The selection runs from the found offset to offset plus length. For this 26-character
        // quotation starting at offset n, that is n to n + 26.
        long at = offsetOf(C1, QUOTATION);
        select(viewer, C1, at, at + QUOTATION.length());
        // The share button sits inside the scrap_menu1 selection menu, which select has just
        // brought up.
        viewer.findViewById(R.id.scrap_menu1).findViewById(R.id.shareBtn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView ways = dialog.getListView();
        // The dialog offers exactly two ways. This test uses 0 for the image and 1 for text.
        assertEquals(2, ways.getAdapter().getCount());
        shadowOf(ways).performItemClick(way);
        // Lets posted work finish so that the activity started by the chosen way is recorded
        // before it is read.
        settle();
        // getNextStartedActivity takes the intent off the queue, so each call of share returns
        // only the activity that share started.
        return shadowOf(viewer).getNextStartedActivity();
    }

    /**
     * Measures and lays out the list by hand at 2000 by 200 so its view holders exist. Without
     * this, findViewHolderForAdapterPosition has no holder to return. It must be called again
     * after the adapter changes.
     */
    private static RecyclerView backgrounds(ShareImageActivity screen) {
        RecyclerView list = screen.findViewById(R.id.share_image_background_recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 2000, 200);
        return list;
    }

    /**
     * Depth-first search for the first Button whose label equals text. Returns null if none
     * matches. The test uses it to find the cropper's OK button by its label.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void quotationIsSharedAsTextAndAsAnImageOnABackgroundOrAnOwnCroppedPicture() throws Exception {
        importThroughFileList(writeEpub(importFolder(), "sample.epub", "Sample Book"));
        Epub30ViewerActivity viewer = openFromShelf(shelf(), "Sample Book").get();

        // Way 1 starts a chooser that wraps a plain-text send.
        Intent chooser = share(viewer, 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, text.getAction());
        assertEquals("text/plain", text.getType());
        String shared = text.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is the quotation, a blank line, then the author with the book title in
        // brackets.
        assertTrue(shared, shared.startsWith(QUOTATION + "\n\nA Writer [Sample Book]\n"));
        assertTrue(text.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("Sample Book"));

        // Way 0 starts ShareImageActivity and passes the quotation in a ShareDTO.
        Intent image = share(viewer, 0);
        assertEquals(ShareImageActivity.class.getName(), image.getComponent().getClassName());
        ShareDTO dto = image.getParcelableExtra("shareDTO");
        assertEquals(QUOTATION, dto.getQuotation());
        // visible() attaches the window so the preview gets a real size; the sent bitmap is later
        // compared with that size.
        ShareImageActivity screen = Robolectric.buildActivity(ShareImageActivity.class, image).setup().visible().get();
        settle();
        // the preview sets the quotation with no-break spaces
        assertEquals(QUOTATION, ((TextView) screen.findViewById(R.id.share_image_preview_quotation)).getText().toString().replace('\u00a0', ' ').trim());

        // another bundled background
        RecyclerView list = backgrounds(screen);
        // Counted before cropping so the added picture can be detected later.
        int bundled = list.getAdapter().getItemCount();
        // Tapping the tile at position 2 stores 2 as the share image position.
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.share_image_background_image).performClick();
        settle();
        assertEquals(2, BookPlayer.getInstance().getPreference().getShareImagePosition());

        // an own picture through the cropper: the first tile opens it, it asks for a picture
        File picture = new File(screen.getCacheDir(), "picked.png");
        // A 60 by 40 picture is not square, so a square crop proves the cropper applies its own
        // ratio.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png(60, 40));
        }
        // The tile at position 0 opens the cropper instead of choosing a background.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share_image_background_image).performClick();
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareImageCropperActivity.class.getName(), crop.getComponent().getClassName());
        // On setup the cropper immediately asks for a picture with ACTION_GET_CONTENT.
        Activity cropper = Robolectric.buildActivity(ShareImageCropperActivity.class, crop).setup().get();
        Intent pick = shadowOf(cropper).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Answers the picker as if the user had chosen the file written above.
        shadowOf(cropper).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // OK finishes the cropper and sets a result carrying the cropped file's Uri.
        button(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok)).performClick();
        assertTrue(cropper.isFinishing());
        Intent cropped = shadowOf(cropper).getResultIntent();
        Uri croppedUri = CropImage.getActivityResult(cropped).getUri();
        Bitmap croppedImage = BitmapFactory.decodeFile(croppedUri.getPath());
        assertEquals("the crop keeps the preview's square ratio", croppedImage.getWidth(), croppedImage.getHeight());
        // Forwards the cropper's result to the share screen under the request intent it started.
        shadowOf(screen).receiveResult(crop, shadowOf(cropper).getResultCode(), cropped);
        settle();
        // The list is laid out again so holders for the grown adapter exist.
        list = backgrounds(screen);
        assertEquals("the cropped picture joins the list", bundled + 1, list.getAdapter().getItemCount());
        // The cropped picture lands at position 1, becomes the selected background, and shows the
        // custom-image icon.
        assertEquals(1, BookPlayer.getInstance().getPreference().getShareImagePosition());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.share_image_background_custom_image_icon).getVisibility());

        // done: the picture is written to the cache and shared through the FileProvider
        screen.findViewById(R.id.share_image_done).performClick();
        settle();
        // Done starts a chooser wrapping an image send.
        Intent sendChooser = shadowOf(screen).getNextStartedActivity();
        Intent send = sendChooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream Uri comes from the app's FileProvider authority, and the flag below grants
        // read access to the receiving app.
        assertEquals("com.melveto.bookplayer", stream.getAuthority());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        View preview = screen.findViewById(R.id.share_image_preview_source);
        // Reads the shared file back through the content resolver. The image must have the preview
        // source view's exact width and height.
        try (InputStream in = screen.getContentResolver().openInputStream(stream)) {
            Bitmap sent = BitmapFactory.decodeStream(in);
            assertNotNull(sent);
            assertEquals(preview.getWidth(), sent.getWidth());
            assertEquals(preview.getHeight(), sent.getHeight());
        }

        // save: the picture goes into the device's pictures (MediaStore, Android 10 and later)
        screen.findViewById(R.id.share_image_save).performClick();
        // Saving reports success with a toast.
        settle();
        assertEquals(screen.getString(R.string.complete_share_image_save), ShadowToast.getTextOfLatestToast());
    }
}
