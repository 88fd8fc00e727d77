package com.melveto.ui;

import android.net.Uri;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.theartofdev.edmodo.cropper.CropImageActivity;

/**
 * Crops the user's own background for a shared quotation. The cropped image becomes the custom
 * background that ShareImageActivity reads from the preference when this screen returns OK.
 */
public class ShareImageCropperActivity extends CropImageActivity {
    @Override
    protected void setResult(Uri uri, Exception error) {
        if (error == null && uri != null) {
            Preference pref = BookPlayer.getInstance().getPreference();
            pref.setShareImageBackgroundUri(uri.toString());
            pref.save();
        }
        super.setResult(uri, error);
    }
}
