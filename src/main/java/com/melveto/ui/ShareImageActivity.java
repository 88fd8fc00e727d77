/*
 * Builds a shareable image of a book quotation over a chosen background, lets the user restyle it,
 * and saves it to the gallery or sends it through a share chooser. Every style control updates the
 * live text views, stores the choice in the preference object, and calls setShareImage.
 * setShareImage renders the hidden source frame into a bitmap and cross-fades it onto one of two
 * preview views. Saving and sharing run on AsyncTasks that compress the latest rendered bitmap.
 * The isPending flag is shared by all of these steps: background and ratio changes set it, the end
 * of the cross-fade clears it, and the style, save and share handlers do nothing while it is set.
 */
package com.melveto.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.mylibrary.dto.ShareDTO;
import com.melveto.widget.JustifyTextView;
import com.melveto.widget.SafeAlertDialog;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * Style choices are stored as small integer codes in the preference object: ratio 1 or 2, font 1
 * to 4, size 1 to 3, color 1 or 2, alignment 1 to 4, and a background list index.
 */
public class ShareImageActivity extends AppCompatActivity {
    private Preference pref;

    private FrameLayout previewSourceLayout;
    private ShareDTO shareDto;

    /**
     * The two views work as a double buffer: each new render goes into whichever one is hidden,
     * which then fades in over the one on screen.
     */
    private ImageView preview, previewNext;
    /**
     * Holds the most recent render of previewSource; the save and share tasks compress whatever
     * this holds when they run.
     */
    private Bitmap shareImageBitmap;
    private FrameLayout previewSource;
    private LinearLayout previewTextFrame;
    private JustifyTextView quotation;
    private TextView title;
    private TextView author;
    private ImageView logo;
    private ImageView backgroundImage;
    /**
     * Runs the delayed render posted by setShareImage; clearing its queue drops a render that is
     * still waiting when a newer one is requested.
     */
    private Handler postHandler;

    private ImageView ratioSquareImage;
    private TextView ratioSquareText;
    private ImageView ratioRectangleImage;
    private TextView ratioRectangleText;

    private TextView fontBasic;
    private TextView fontNanumGothic;
    private Typeface nanumGothic;
    private TextView fontNanumMyungjo;
    private Typeface nanumMyungjo;
    private TextView fontKopubDotum;
    private Typeface kopubDotum;

    private TextView fontSizeSmall;
    private TextView fontSizeMedium;
    private TextView fontSizeBig;

    private ImageView fontColorWhite;
    private ImageView fontColorBlack;

    private ImageView fontAlignBoth;
    private ImageView fontAlignLeft;
    private ImageView fontAlignCenter;
    private ImageView fontAlignRight;

    private RecyclerView backgroundRecyclerView;
    /**
     * Index 0 is the custom-background button icon, index 1 is the user's cropped image if one
     * loaded, and the built-in backgrounds follow; the saved position indexes this list.
     */
    private ArrayList<Drawable> backgroundList;
    /**
     * The custom background URI read from preferences; it is also passed to the adapter.
     */
    private String backgroundUri;
    private ShareImageBackgroundAdapter backgroundAdapter;

    /**
     * Set while a background or ratio change is being rendered and faded in, and cleared when the
     * fade ends. While it is true, every change method returns early and the save and done buttons
     * do nothing.
     */
    private boolean isPending;

    /**
     * Wires every control to its change method, builds the background list, and waits for layout
     * before applying the saved settings, because the ratio and max-line math reads real view
     * sizes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Phones are locked to portrait; a failure to set the orientation is ignored so the screen
        // still opens.
        if(!BookPlayer.isTablet()) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                // nothing
            }
        }

        setContentView(R.layout.activity_share_image);

        // 환경설정 파일 열기
        pref = BookPlayer.getInstance().getPreference();

        // The title, author, message and quotation all come from this extra, so the screen needs
        // it to be present.
        shareDto = getIntent().getParcelableExtra("shareDTO");

        postHandler = new Handler();

        // 뒤로가기 버튼 클릭 시 이벤트 호출
        ImageButton backButton = findViewById(R.id.share_image_back);
        backButton.setOnClickListener(view -> {
            finish();
        });

        // Clicking any of the surrounding empty areas closes the screen in the same way as the
        // back button; each one is wired only if the layout contains it.
        View topEmpty = findViewById(androidx.legacy.v4.R.id.top);
        if(topEmpty != null) {
            topEmpty.setOnClickListener(view -> {
                finish();
            });
        }

        View bottomEmpty = findViewById(androidx.legacy.v4.R.id.bottom);
        if(bottomEmpty != null) {
            bottomEmpty.setOnClickListener(view -> {
                finish();
            });
        }

        View leftEmpty = findViewById(androidx.legacy.v4.R.id.left);
        if(leftEmpty != null) {
            leftEmpty.setOnClickListener(view -> {
                finish();
            });
        }

        View rightEmpty = findViewById(androidx.legacy.v4.R.id.right);
        if(rightEmpty != null) {
            rightEmpty.setOnClickListener(view -> {
                finish();
            });
        }

        Button saveButton = findViewById(R.id.share_image_save);
        saveButton.setOnClickListener(view -> {
            // A tap during a render is ignored, so the task never compresses a bitmap that is
            // about to be replaced.
            if(!isPending) {
                new SaveImageProcess().execute();
            }
        });

        Button doneButton = findViewById(R.id.share_image_done);
        doneButton.setOnClickListener(view -> {
            if(!isPending) {
                new ShareImageProcess().execute();
            }
        });

        previewSourceLayout = findViewById(R.id.share_image_preview_source_layout);

        previewSource = findViewById(R.id.share_image_preview_source);
        preview = findViewById(R.id.share_image_preview);
        // Starting with preview GONE makes the first render go into preview, since setShareImage
        // picks its target by that view's visibility.
        preview.setVisibility(View.GONE);
        previewNext = findViewById(R.id.share_image_preview_next);
        previewTextFrame = findViewById(R.id.share_image_preview_text_frame);
        quotation = findViewById(R.id.share_image_preview_quotation);
        title = findViewById(R.id.share_image_preview_title);
        title.setText(shareDto.getTitle());
        author = findViewById(R.id.share_image_preview_author);
        author.setText(shareDto.getAuthor());
        logo = findViewById(R.id.share_image_preview_logo);
        backgroundImage = findViewById(R.id.share_image_preview_background);

        LinearLayout squareRatio = findViewById(R.id.share_image_ratio_square);
        squareRatio.setOnClickListener(view -> {
            // Each option handler calls its change method only when the stored value differs, so
            // tapping the option that is already selected does not re-render.
            if(pref.getShareImageRatio() != 1) {
                changeRatio(1);
            }
        });
        ratioSquareImage = findViewById(R.id.share_image_ratio_square_image);
        ratioSquareText = findViewById(R.id.share_image_ratio_square_text);

        LinearLayout rectangleRatio = findViewById(R.id.share_image_ratio_rectangle);
        rectangleRatio.setOnClickListener(view -> {
            if(pref.getShareImageRatio() != 2) {
                changeRatio(2);
            }
        });
        ratioRectangleImage = findViewById(R.id.share_image_ratio_rectangle_image);
        ratioRectangleText = findViewById(R.id.share_image_ratio_rectangle_text);

        fontBasic = findViewById(R.id.share_image_font_basic);
        fontBasic.setOnClickListener(view -> {
            if (pref.getShareImageFont() != 1) {
                changeFont(1, true);
            }
        });

        nanumGothic = Typeface.createFromAsset(getAssets(),"NanumGothic.png" );
        fontNanumGothic = findViewById(R.id.share_image_font_nanumGothic);
        fontNanumGothic.setTypeface(nanumGothic, Typeface.BOLD);
        fontNanumGothic.setOnClickListener(view -> {
            if (pref.getShareImageFont() != 2) {
                changeFont(2, true);
            }
        });

        nanumMyungjo = Typeface.createFromAsset(getAssets(),"NanumMyeongjo.png" );
        fontNanumMyungjo = findViewById(R.id.share_image_font_nanumMyungjo);
        fontNanumMyungjo.setTypeface(nanumMyungjo, Typeface.BOLD);
        fontNanumMyungjo.setOnClickListener(view -> {
            if (pref.getShareImageFont() != 3) {
                changeFont(3, true);
            }
        });

        kopubDotum = Typeface.createFromAsset(getAssets(),"KoPubDotumMedium.png" );
        fontKopubDotum = findViewById(R.id.share_image_font_kopubDotum);
        fontKopubDotum.setTypeface(kopubDotum, Typeface.BOLD);
        fontKopubDotum.setOnClickListener(view -> {
            if (pref.getShareImageFont() != 4) {
                changeFont(4, true);
            }
        });

        fontSizeSmall = findViewById(R.id.share_image_font_size_small);
        fontSizeSmall.setOnClickListener(view -> {
            if (pref.getShareImageFontSize() != 1) {
                changeFontSize(1, true);
            }
        });

        fontSizeMedium = findViewById(R.id.share_image_font_size_medium);
        fontSizeMedium.setOnClickListener(view -> {
            if (pref.getShareImageFontSize() != 2) {
                changeFontSize(2, true);
            }
        });

        fontSizeBig = findViewById(R.id.share_image_font_size_big);
        fontSizeBig.setOnClickListener(view -> {
            if (pref.getShareImageFontSize() != 3) {
                changeFontSize(3, true);
            }
        });

        fontColorWhite = findViewById(R.id.share_image_font_color_white);
        fontColorWhite.setOnClickListener(view -> {
            if (pref.getShareImageFontColor() != 1) {
                changeFontColor(1, true);
            }
        });

        fontColorBlack = findViewById(R.id.share_image_font_color_black);
        fontColorBlack.setOnClickListener(view -> {
            if (pref.getShareImageFontColor() != 2) {
                changeFontColor(2, true);
            }
        });

        fontAlignBoth = findViewById(R.id.share_image_font_align_both);
        fontAlignBoth.setOnClickListener(view -> {
            if (pref.getShareImageFontAlign() != 1) {
                changeFontAlign(1, true);
            }
        });

        fontAlignLeft = findViewById(R.id.share_image_font_align_left);
        fontAlignLeft.setOnClickListener(view -> {
            if (pref.getShareImageFontAlign() != 2) {
                changeFontAlign(2, true);
            }
        });

        fontAlignCenter = findViewById(R.id.share_image_font_align_center);
        fontAlignCenter.setOnClickListener(view -> {
            if (pref.getShareImageFontAlign() != 3) {
                changeFontAlign(3, true);
            }
        });

        fontAlignRight = findViewById(R.id.share_image_font_align_right);
        fontAlignRight.setOnClickListener(view -> {
            if (pref.getShareImageFontAlign() != 4) {
                changeFontAlign(4, true);
            }
        });

        // 백그라운드 선택 RecyclerView
        backgroundRecyclerView =  findViewById(R.id.share_image_background_recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        backgroundRecyclerView.setLayoutManager(layoutManager);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        backgroundRecyclerView.setLayoutManager(mLayoutManager);

        // RecyclerView Adapter 생성
        setBackgroundAdapter();

        // Make the preview area square first, then apply the saved settings
        previewSourceLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener runs after each layout pass. Until the height matches the width, it
                // sets the height to the width and asks for another layout. When they are equal,
                // it removes itself, so the saved settings are applied once on a square frame.
                if(previewSourceLayout.getHeight() == previewSourceLayout.getWidth()) {
                    previewSourceLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    loadPreference();
                } else {
                    // For example, a 1080-pixel-wide frame gets its height set to 1080, and the
                    // next layout pass meets the equality check.
                    previewSourceLayout.getLayoutParams().height = previewSourceLayout.getWidth();
                    previewSourceLayout.requestLayout();
                }
            }
        });
    }

    /**
     * The text style calls pass false, so they only update the views without saving or rendering.
     * changeRatio runs last because it always saves, sets the background, computes the quotation
     * max lines, and starts the single render.
     */
    private void loadPreference() {
        changeFont(pref.getShareImageFont(), false);
        changeFontSize(pref.getShareImageFontSize(), false);
        changeFontColor(pref.getShareImageFontColor(), false);
        changeFontAlign(pref.getShareImageFontAlign(), false);

        changeRatio(pref.getShareImageRatio());
    }

    /**
     * Writes the bitmap as a PNG to the shared pictures collection. It returns a content URI
     * string on Android 10 and later, a file path on older versions, and null on any failure. It
     * runs on a background thread through SaveImageProcess.
     */
    private synchronized String saveImage(Bitmap bitmap){
        // The name is built from the current time down to the second, in the yyyyMMddHHmmss
        // pattern.
        String fileName = "shareImage_" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREA).format(new Date()) + ".png";

        // On Android 10 and later, the image is added through MediaStore rather than by writing a
        // file path directly.
        if(BookPlayer.hasAndroid10()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            // DATE_ADDED is given in seconds and DATE_TAKEN in milliseconds, as each column
            // expects.
            values.put(MediaStore.Images.Media.DATE_ADDED, (System.currentTimeMillis()/1000));
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());

            ContentResolver contentResolver = getContentResolver();
            Uri uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            try {
                // A null URI from insert throws here, so the catch below handles it.
                OutputStream outputStream = contentResolver.openOutputStream(Objects.requireNonNull(uri));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                Objects.requireNonNull(outputStream).flush();
                Objects.requireNonNull(outputStream).close();

                return uri.toString();
            } catch (Exception e) {
                // Deletes the MediaStore row that was already inserted, so a failed write does not
                // leave an empty entry in the gallery.
                if(uri != null) {
                    contentResolver.delete(uri, null, null);
                }

                return null;
            }
        } else {
            // On older versions, the file goes into the public Pictures directory, which is
            // created if it is missing.
            final String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
            File file = new File(path);
            if (!file.exists()) {
                file.mkdir();
            }

            File saveFile = new File(file, fileName);

            try {
                FileOutputStream outputStream = new FileOutputStream(saveFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                outputStream.flush();
                outputStream.close();

                return saveFile.getAbsolutePath();
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Writes the bitmap to a fixed file in the app cache and returns a URI other apps can read, or
     * null on an IOException. Because the name is fixed, each share overwrites the previous file.
     */
    private Uri saveCacheImage(Bitmap bitmap) {
        String fileName = "shared_image.png";

        try {
            File cacheFile = new File(getCacheDir(), fileName);

            FileOutputStream fos;
            fos = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();

            // On Nougat and later, the file is exposed through FileProvider under this authority.
            // Older versions use a plain file URI.
            if(BookPlayer.hasNougat()) {
                return FileProvider.getUriForFile(this, "com.melveto.bookplayer", cacheFile);
            } else {
                return Uri.fromFile(cacheFile);
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Sends the image together with a subject (the header string plus the book title) and the
     * message text through the system chooser.
     */
    private void shareImage(Uri imageFile) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_text_header) + shareDto.getTitle());
        intent.putExtra(Intent.EXTRA_TEXT, shareDto.getMessage());
        intent.putExtra(Intent.EXTRA_STREAM, imageFile);

        // The read grant lets the receiving app open the content URI. The ClipData carries that
        // same URI so the grant covers it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newUri(getContentResolver(), "thumbnail", imageFile));

        startActivity(Intent.createChooser(intent, getString(R.string.melveto_share)));
    }

    /**
     * Rebuilds backgroundList from scratch. The custom-background icon always sits at index 0. The
     * saved custom image is added at index 1 only if its URI is non-empty and the stream opens.
     * The drawables from the resource array follow.
     */
    private void addItemsToRecyclerViewArrayList() {
        backgroundList = new ArrayList<>();

        Drawable custom = ContextCompat.getDrawable(this, R.drawable.ic_share_image_custom_background);
        backgroundList.add(custom);

        backgroundUri = pref.getShareImageBackgroundUri();
        if(!backgroundUri.equals("")) {
            InputStream is;
            try {
                is = this.getContentResolver().openInputStream(Uri.parse(backgroundUri));

                // If the custom image cannot be opened, it is left out, so the built-in
                // backgrounds start at index 1 instead.
                if(is != null) {
                    Drawable customBackground = Drawable.createFromStream(is, backgroundUri);
                    is.close();
                    backgroundList.add(customBackground);
                }
            } catch (IOException e) {
                // nothing
            }
        }

        // The TypedArray is recycled once every drawable has been read from it.
        TypedArray typedArray = getResources().obtainTypedArray(R.array.share_image_background_array);
        for(int i = 0; i < typedArray.length(); i++){
            Drawable mDrawable = typedArray.getDrawable(i);
            backgroundList.add(mDrawable);
        }
        typedArray.recycle();

        // Clamps a stale saved position to 1. For example, with the icon and three built-ins the
        // size is 4, so a saved position of 4 (left over from when a custom image existed) is
        // reset to 1.
        if(pref.getShareImagePosition() > backgroundList.size() - 1) {
            pref.setShareImagePosition(1);
            pref.save();
        }
    }

    /**
     * Rebuilds the list first, so the new adapter sees the current custom URI and item order.
     */
    private void setBackgroundAdapter() {
        addItemsToRecyclerViewArrayList();

        backgroundAdapter = new ShareImageBackgroundAdapter(pref, this, backgroundList, backgroundUri);
        backgroundRecyclerView.setAdapter(backgroundAdapter);
    }

    /**
     * Saves on a background thread and reports the result with a toast on the main thread.
     */
    private class SaveImageProcess extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return saveImage(shareImageBitmap);
        }

        @Override
        protected void onPostExecute(String s) {
            if(s == null || "".equals(s)) {
                BookPlayer.showToast(ShareImageActivity.this, getString(R.string.failed_share_image_save), Toast.LENGTH_LONG);
            } else {
                // Only the older path-based save needs a media scan to appear in the gallery; a
                // MediaStore insert already registers the image.
                if(!BookPlayer.hasAndroid10()) {
                    MediaScannerConnection.scanFile(ShareImageActivity.this, new String[]{s}, new String[]{"image/*"}, null);
                }

                BookPlayer.showToast(ShareImageActivity.this, getString(R.string.complete_share_image_save), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Writes the cache file on a background thread, then opens the share chooser, or shows a
     * failure toast if no URI was produced.
     */
    private class ShareImageProcess extends AsyncTask<Void, Void, Uri> {
        @Override
        protected Uri doInBackground(Void... voids) {
            return saveCacheImage(shareImageBitmap);
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if(uri != null) {
                shareImage(uri);
            } else {
                BookPlayer.showToast(ShareImageActivity.this, getString(R.string.failed_import_image), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Posts a render of previewSource after 50 ms, first cancelling any render still waiting, so
     * rapid changes lead to one render. The duration sets the cross-fade length: 0 swaps at once,
     * and 100 fades over 100 ms.
     */
    private synchronized void setShareImage(long duration) {
        postHandler.removeCallbacksAndMessages(null);

        postHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The bitmap takes the frame's current size, so the render has to run after
                // layout. The 50 ms delay gives the views time to redraw after a style change.
                Bitmap bitmap = Bitmap.createBitmap(previewSource.getWidth(),
                        previewSource.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                previewSource.draw(canvas);

                shareImageBitmap = bitmap;

                // The render goes into whichever preview is currently hidden, and that view then
                // fades in over the visible one.
                if(preview.getVisibility() == View.GONE) {
                    preview.setImageBitmap(shareImageBitmap);

                    crossFadeAnimation(preview, previewNext, duration);
                } else {
                    previewNext.setImageBitmap(shareImageBitmap);

                    crossFadeAnimation(previewNext, preview, duration);
                }
            }
        }, 50);
    }

    /**
     * Brings the new image to the front and fades it in over the old one. When the fade ends, the
     * old view is hidden and isPending is cleared.
     */
    private void crossFadeAnimation(View show, View hide, long duration) {
        show.bringToFront();

        AnimatorSet set = new AnimatorSet();

        // This animator keeps the alpha of the hidden-to-be view at 1 throughout. It exists to run
        // its end callback after the full duration, so the old image stays visible under the
        // fading one.
        ObjectAnimator animator = ObjectAnimator.ofFloat(hide, View.ALPHA, 1, 1);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Hiding the old view here means the next render will pick it as its target.
                hide.setVisibility(View.GONE);

                // This is the only place isPending is cleared, so a change method that sets it
                // must always reach setShareImage.
                isPending = false;
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.setInterpolator(new LinearInterpolator());

        // The new view becomes visible when the fade starts and goes from transparent to opaque.
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(show, View.ALPHA, 0, 1);
        animator2.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                show.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator2.setInterpolator(new LinearInterpolator());

        set.setDuration(duration);
        set.playTogether(animator, animator2);
        set.start();
    }

    /**
     * Limits the quotation to the lines that fit in the text frame after the bottom padding, title
     * and author. For example, frame 800, padding 20, title 60 and author 40 leave 680 pixels,
     * which at a 34-pixel line height gives 20 lines.
     */
    private void setQuotationMaxLines() {
        // Integer division discards a partial line, so the last line that is shown always fits
        // completely.
        int prev = previewTextFrame.getHeight() - quotation.getPaddingBottom() - title.getHeight() - author.getHeight();
        int maxLines = prev / quotation.getLineHeight();

        quotation.setMaxLines(maxLines);
    }

    /**
     * Opens the cropper with an aspect ratio that matches the current preview: 1:1 for square, or
     * 3:4 when ratio 2 is selected. This matches the 3:4 frame set by changeRatio.
     */
    public void openCustomBackground() {
        int x = 1;
        int y = 1;

        // Only ratio 2 changes the default 1:1 aspect.
        if(pref.getShareImageRatio() == 2) {
            x = 3;
            y = 4;
        }

        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setInitialCropWindowPaddingRatio(0)
                .setOutputCompressQuality(100)
                .setAspectRatio(x, y)
                .setOutputCompressFormat(Bitmap.CompressFormat.PNG)
                .start(this, ShareImageCropperActivity.class);
    }

    /**
     * After the user confirms, clears the stored custom URI and selects position 1. Because the
     * list is rebuilt without the custom image, that position is now the first built-in
     * background.
     */
    public void popupCustomBackgroundDelete() {
        new SafeAlertDialog(this)
                .setTitle(getString(R.string.delete_crop_image_title))
                .setMessage(getString(R.string.delete_crop_image_message))
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialogInterface, i) -> {
                    pref.setShareImageBackgroundUri("");
                    pref.save();

                    changeBackground(1, true);
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> {
                })
                .show();
    }

    /**
     * On a successful crop, selects position 1 and rebuilds the list, so the custom entry is
     * reloaded from preferences. An error result shows the cropper's error in a toast, and a
     * cancel does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                changeBackground(1, true);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                Toast.makeText(this, getString(R.string.failed_import_image) + ":" + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stores num as the background position and shows that drawable. When isAdapter is true, the
     * list and adapter are rebuilt so a new or removed custom image is picked up; otherwise the
     * adapter only refreshes.
     */
    public synchronized void changeBackground(int num, boolean isAdapter) {
        if(isPending) {
            return;
        }

        isPending = true;

        pref.setShareImagePosition(num);
        pref.save();

        // Rebuilding can change the list's contents, so it has to happen before the drawable is
        // looked up by num.
        if(isAdapter) {
            setBackgroundAdapter();
        } else {
            backgroundAdapter.notifyDataSetChanged();
        }

        backgroundImage.setImageDrawable(backgroundList.get(num));

        setShareImage(100);
    }

    /**
     * Resizes the source frame to square (1) or 3:4 (2), highlights the matching option, and saves
     * it. The background, max lines and render are then posted, so they run after the new size has
     * been laid out.
     */
    private synchronized void changeRatio(int num) {
        if(isPending) {
            return;
        }

        isPending = true;

        // Both options are reset to their unselected look first, and then only the chosen one is
        // highlighted.
        ratioSquareImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_ratio_1));
        ratioSquareText.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));
        ratioRectangleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_ratio_2));
        ratioRectangleText.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));

        switch(num) {
            case 1:
                // The square height copies the outer layout, which onCreate has already made as
                // tall as it is wide.
                previewSource.getLayoutParams().height = previewSourceLayout.getHeight();

                ratioSquareImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_ratio_1_on));
                ratioSquareText.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                break;

            case 2:
                // The division happens before the multiplication. For example, with a height of
                // 1080 the result is 360 × 4 = 1440, and with 1081 it is also 1440.
                previewSource.getLayoutParams().height = (previewSourceLayout.getHeight() / 3) * 4;

                ratioRectangleImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_ratio_2_on));
                ratioRectangleText.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                break;
        }

        previewSource.requestLayout();

        pref.setShareImageRatio(num);
        pref.save();

        // Posting lets requestLayout take effect first, so setQuotationMaxLines and the render
        // read the new heights.
        previewSource.post(new Runnable() {
            @Override
            public void run() {
                backgroundImage.setImageDrawable(backgroundList.get(pref.getShareImagePosition()));
                setQuotationMaxLines();
                setShareImage(100);
            }
        });
    }

    /**
     * Applies one of four typefaces to the quotation, title and author. Code 1 falls back to the
     * default typeface. When save is true, it stores the choice and re-renders at once;
     * loadPreference passes false and leaves the render to changeRatio.
     */
    private synchronized void changeFont(int num, boolean save) {
        if(isPending) {
            return;
        }

        // Every font option is reset to the unselected text color, and then only the chosen one is
        // highlighted.
        fontBasic.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));
        fontNanumGothic.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));
        fontNanumMyungjo.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));
        fontKopubDotum.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));

        switch(num) {
            case 1:
                fontBasic.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTypeface(null, Typeface.NORMAL);
                title.setTypeface(null, Typeface.NORMAL);
                author.setTypeface(null, Typeface.NORMAL);
                break;

            case 2:
                fontNanumGothic.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTypeface(nanumGothic);
                title.setTypeface(nanumGothic);
                author.setTypeface(nanumGothic);
                break;

            case 3:
                fontNanumMyungjo.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTypeface(nanumMyungjo);
                title.setTypeface(nanumMyungjo);
                author.setTypeface(nanumMyungjo);
                break;

            case 4:
                fontKopubDotum.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTypeface(kopubDotum);
                title.setTypeface(kopubDotum);
                author.setTypeface(kopubDotum);
                break;
        }

        if(save) {
            pref.setShareImageFont(num);
            pref.save();

            // A new typeface changes the line height, so the max lines are recalculated before the
            // render.
            setQuotationMaxLines();
            setShareImage(0);
        }
    }

    /**
     * Sets the quotation text size to 18, 22 or 24 dp for codes 1 to 3; the title and author keep
     * their size. When save is true, it stores the choice and re-renders.
     */
    private synchronized void changeFontSize(int num, boolean save) {
        if(isPending) {
            return;
        }

        fontSizeSmall.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));
        fontSizeMedium.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));
        fontSizeBig.setTextColor(ContextCompat.getColor(this, R.color.share_image_text));

        switch(num) {
            case 1:
                fontSizeSmall.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                break;

            case 2:
                fontSizeMedium.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                break;

            case 3:
                fontSizeBig.setTextColor(ContextCompat.getColor(this, R.color.share_image_text_selected));
                quotation.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                break;
        }

        // A new text size changes the line height, so the max lines are recalculated before the
        // render.
        if(save) {
            pref.setShareImageFontSize(num);
            pref.save();

            setQuotationMaxLines();
            setShareImage(0);
        }
    }

    /**
     * Sets the text colors and the matching logo drawable for the white (1) or black (2) theme.
     * Color does not change line metrics, so the max lines are not recalculated.
     */
    private synchronized void changeFontColor(int num, boolean save) {
        if(isPending) {
            return;
        }

        fontColorWhite.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_font_color_1));
        fontColorBlack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_font_color_2));

        switch(num) {
            case 1:
                fontColorWhite.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_font_color_1_on));

                quotation.setTextColor(ContextCompat.getColor(this, R.color.share_image_content_white));
                title.setTextColor(ContextCompat.getColor(this, R.color.share_image_content_white));
                author.setTextColor(ContextCompat.getColor(this, R.color.share_image_author_white));
                logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_logo_white));
                break;

            case 2:
                fontColorBlack.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_font_color_2_on));

                quotation.setTextColor(ContextCompat.getColor(this, R.color.share_image_content_black));
                title.setTextColor(ContextCompat.getColor(this, R.color.share_image_content_black));
                author.setTextColor(ContextCompat.getColor(this, R.color.share_image_author_black));
                logo.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_logo_black));
                break;
        }

        if(save) {
            pref.setShareImageFontColor(num);
            pref.save();

            setShareImage(0);
        }
    }

    /**
     * Sets the quotation text and the gravity of the quotation, title and author for alignment
     * codes 1 to 4. The quotation text is set again each time because centered alignment uses the
     * raw text while the other modes use the version with non-breaking spaces.
     */
    private synchronized void changeFontAlign(int num, boolean save) {
        if(isPending) {
            return;
        }

        fontAlignBoth.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_1));
        fontAlignLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_2));
        fontAlignCenter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_3));
        fontAlignRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_4));

        switch(num) {
            case 1:
                fontAlignBoth.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_1_on));

                // Only this mode passes true as the second setText argument, and it leaves the
                // quotation's gravity unchanged.
                quotation.setText(replaceText(true), true);
                title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                author.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;

            case 2:
                fontAlignLeft.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_2_on));

                quotation.setText(replaceText(true), false);
                quotation.setGravity(Gravity.LEFT);
                title.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                author.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                break;

            case 3:
                fontAlignCenter.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_3_on));

                // Centered text keeps its ordinary spaces, so lines can wrap at them.
                quotation.setText(replaceText(false), false);
                quotation.setGravity(Gravity.CENTER);
                title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                author.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                break;

            case 4:
                fontAlignRight.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_share_image_align_4_on));

                quotation.setText(replaceText(true), false);
                quotation.setGravity(Gravity.RIGHT);
                title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                author.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                break;
        }

        if(save) {
            pref.setShareImageFontAlign(num);
            pref.save();

            setShareImage(0);
        }
    }

    /**
     * Returns the quotation with every space replaced by a non-breaking space when both is true,
     * so the text view does not wrap at those spaces; otherwise returns it unchanged.
     */
    private String replaceText(boolean both) {
        if(both) {
            return shareDto.getQuotation().replace(" ", "\u00A0");
        } else {
            return shareDto.getQuotation();
        }
    }
}
