/*
 * Stand-in for Android-Image-Cropper's com.theartofdev.edmodo.cropper.CropImage (image cropper, not
 * served by any registry): starts the crop screen (CropImageActivity or a subclass) with its options
 * and reads its result. Only the members the project calls, and what CropImageActivity reads.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public final class CropImage {
    /** Request code of the crop screen started by ActivityBuilder.start. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 6201;
    /** Result code of a crop that failed; CropImage.getActivityResult(data).getError() says why. */
    public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 6202;

    static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
    static final String CROP_IMAGE_EXTRA_RESULT_URI = "CROP_IMAGE_EXTRA_RESULT_URI";
    static final String CROP_IMAGE_EXTRA_RESULT_ERROR = "CROP_IMAGE_EXTRA_RESULT_ERROR";

    static final String OPTION_GUIDELINES = "guidelines";
    static final String OPTION_PADDING_RATIO = "initialCropWindowPaddingRatio";
    static final String OPTION_QUALITY = "outputCompressQuality";
    static final String OPTION_FORMAT = "outputCompressFormat";
    static final String OPTION_ASPECT_X = "aspectRatioX";
    static final String OPTION_ASPECT_Y = "aspectRatioY";

    private CropImage() {
    }

    /** A crop screen that first lets the user choose the image. */
    public static ActivityBuilder activity() {
        return new ActivityBuilder();
    }

    /** The result the crop screen returned in data, or null when there is none. */
    public static ActivityResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        Uri uri = data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT_URI);
        Exception error = (Exception) data.getSerializableExtra(CROP_IMAGE_EXTRA_RESULT_ERROR);
        return new ActivityResult(uri, error);
    }

    public static final class ActivityBuilder {
        private final Bundle options = new Bundle();

        private ActivityBuilder() {
        }

        public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
            options.putString(OPTION_GUIDELINES, guidelines.name());
            return this;
        }

        /** Space left between the image's edges and the first crop window, as a part of the image size. */
        public ActivityBuilder setInitialCropWindowPaddingRatio(float ratio) {
            options.putFloat(OPTION_PADDING_RATIO, ratio);
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            options.putInt(OPTION_QUALITY, quality);
            return this;
        }

        /** Fixes the crop window to aspectRatioX : aspectRatioY. */
        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            options.putInt(OPTION_ASPECT_X, aspectRatioX);
            options.putInt(OPTION_ASPECT_Y, aspectRatioY);
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            options.putString(OPTION_FORMAT, format.name());
            return this;
        }

        /** Starts cls (CropImageActivity or a subclass) for CROP_IMAGE_ACTIVITY_REQUEST_CODE. */
        public void start(Activity activity, Class<?> cls) {
            Intent intent = new Intent(activity, cls);
            intent.putExtra(CROP_IMAGE_EXTRA_OPTIONS, new Bundle(options));
            activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;
        private final Exception error;

        ActivityResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        /** Where the cropped image was written. */
        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }
}
