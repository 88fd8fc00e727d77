/*
 * Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImageActivity (image
 * cropper, not served by any registry): the crop screen CropImage.ActivityBuilder.start opens (the
 * class given there extends it). It lets the user choose an image (ACTION_GET_CONTENT), shows it in
 * a CropImageView with the builder's options, and on OK writes the cropped part in the builder's
 * format and quality to the cache folder; the result goes back through setResult(Uri, Exception).
 */
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows the crop view above a right-aligned Cancel and OK pair, where the library's screen has a
 * toolbar menu that also rotates and flips the image. When no source image is saved, it asks the
 * system for one, loads it sampled down, and on OK writes the crop to the cache folder.
 */
public class CropImageActivity extends AppCompatActivity {
    private static final int PICK_IMAGE_REQUEST_CODE = 6200;
    private static final String STATE_SOURCE_URI = "CROP_IMAGE_SOURCE_URI";
    /** Longest side a chosen image is loaded with. */
    private static final int MAX_IMAGE_SIDE = 2048;

    private CropImageView cropImageView;
    private Uri sourceUri;
    private Bitmap.CompressFormat outputFormat = Bitmap.CompressFormat.JPEG;
    private int outputQuality = 90;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cropImageView = new CropImageView(this);
        Bundle options = getIntent().getBundleExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
        if (options != null) {
            String guidelines = options.getString(CropImage.OPTION_GUIDELINES);
            if (guidelines != null) {
                cropImageView.setGuidelines(CropImageView.Guidelines.valueOf(guidelines));
            }
            if (options.containsKey(CropImage.OPTION_PADDING_RATIO)) {
                cropImageView.setInitialCropWindowPaddingRatio(options.getFloat(CropImage.OPTION_PADDING_RATIO));
            }
            cropImageView.setAspectRatio(options.getInt(CropImage.OPTION_ASPECT_X), options.getInt(CropImage.OPTION_ASPECT_Y));
            String format = options.getString(CropImage.OPTION_FORMAT);
            if (format != null) {
                outputFormat = Bitmap.CompressFormat.valueOf(format);
            }
            outputQuality = options.getInt(CropImage.OPTION_QUALITY, outputQuality);
        }

        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> setResultCancel());
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> cropImage());

        LinearLayout buttons = new LinearLayout(this);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.addView(cancel);
        buttons.addView(ok);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);

        if (savedInstanceState != null) {
            sourceUri = savedInstanceState.getParcelable(STATE_SOURCE_URI);
        }
        if (sourceUri != null) {
            loadImage(sourceUri);
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            // Only a content picker is started here, where the library's screen offers a chooser
            // that also lists camera apps.
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_SOURCE_URI, sourceUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE_REQUEST_CODE) {
            if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                sourceUri = data.getData();
                loadImage(sourceUri);
            } else {
                setResultCancel();
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        setResultCancel();
    }

    private void loadImage(Uri uri) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > MAX_IMAGE_SIDE) {
                decode.inSampleSize *= 2;
            }
            Bitmap bitmap;
            // The image is decoded as stored, so any EXIF rotation is ignored, unlike the library,
            // which turns the image upright.
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, decode);
            }
            if (bitmap == null) {
                throw new IOException("cannot decode image " + uri);
            }
            cropImageView.setImageBitmap(bitmap);
        } catch (IOException | RuntimeException e) {
            setResult(null, e);
        }
    }

    /** Writes the part inside the crop window and returns its location. */
    protected void cropImage() {
        Bitmap cropped = cropImageView.getCroppedImage();
        if (cropped == null) {
            return;
        }
        String ext = outputFormat == Bitmap.CompressFormat.PNG ? ".png" : outputFormat == Bitmap.CompressFormat.JPEG ? ".jpg" : ".webp";
        // The name is fixed, so each crop overwrites the one before it, where the library makes a
        // new temporary file for each result.
        File out = new File(getCacheDir(), "cropped" + ext);
        try (OutputStream os = new FileOutputStream(out)) {
            if (!cropped.compress(outputFormat, outputQuality, os)) {
                throw new IOException("cannot write " + out);
            }
        } catch (IOException e) {
            setResult(null, e);
            return;
        }
        setResult(Uri.fromFile(out), null);
    }

    /**
     * Ends the screen with the cropped image's location (RESULT_OK) or, when error is set, with
     * CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE; CropImage.getActivityResult reads both.
     */
    protected void setResult(Uri uri, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_URI, uri);
        data.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT_ERROR, error);
        setResult(error == null ? RESULT_OK : CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, data);
        finish();
    }

    protected void setResultCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
