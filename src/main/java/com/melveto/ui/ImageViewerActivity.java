/*
 * Shows one image from the open EPUB document full screen, fitted and centred at first, with pinch
 * zoom, one-finger drag panning and a tap that closes the viewer. onCreate loads the image and
 * calls initImage to build the starting matrix. The touch listener feeds every event to the
 * ScaleGestureDetector and to a small state machine kept in touchState. zoom and drag both post
 * their changes onto the same shared matrix, so each gesture builds on the previous view.
 */
package com.melveto.ui;

import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.digitallibrary.R;
import com.melveto.epubreader.EpubDocument;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public class ImageViewerActivity extends AppCompatActivity{

	/**
	 * RELEASE when idle, CLICK after a down, DRAG after a move past 20 pixels, ZOOM while a pinch
	 * is in progress.
	 */
	private int touchState = RELEASE;
	private float zoomScale = 1.0f;
	private int focusX;
	private int focusY;
	
	private float firstScale = 1.0f;

	private static final int RELEASE = 0;
	private static final int CLICK = 1;
	private static final int ZOOM = 2;
	private static final int DRAG = 3;

	private int pointX;
	private int pointY;

	private Handler postHandler;
	private EpubDocument epubDocument;
	private String imageName;
	private ImageView imageView1;
	private Matrix matrix;
	private ScaleGestureDetector scaleDetector;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);

		epubDocument = BookPlayer.getInstance().getEpubDocument();
		// Without an open document there is no image to fetch, so the viewer closes at once.
		if (epubDocument == null) {
			finish();
			return;
		}
		postHandler = new Handler();
		imageName = getIntent().getStringExtra("imageName");

		findViewById(R.id.backBtn).setOnClickListener(v -> finish());
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return ImageViewerActivity.this.onTouchEvent(v, event);
			}
		});

		scaleDetector = new ScaleGestureDetector(this, new ScaleListener());

		matrix = new Matrix();
		try {
			InputStream image = epubDocument.getImage(imageName);
			BitmapDrawable bd = new BitmapDrawable(getResources(), image);
			initImage(bd);
			imageView1.setImageDrawable(bd);
		} catch (Exception e) {
			errorStop(e);
		}
	}

	private void initImage(BitmapDrawable bd) {

		// get display width and height
		Display display = getWindowManager().getDefaultDisplay();
		int windowWidth = display.getWidth();
		int windowHeight = display.getHeight();

		imageView1.measure(
				MeasureSpec.makeMeasureSpec(windowWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(windowHeight, MeasureSpec.EXACTLY));
		
		// view width and height
		int viewWidth = imageView1.getMeasuredWidth();
		int viewHeight = imageView1.getMeasuredHeight();

		// image width and height
		int imgWidth = bd.getIntrinsicWidth();
		int imgHeight = bd.getIntrinsicHeight();

		// scale rate
		firstScale = Math.max(1, Math.min((float)viewWidth/imgWidth, (float)viewHeight/imgHeight));
		zoomScale = firstScale;
		// set view parameter with view width and height
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewWidth, viewHeight);
		imageView1.setLayoutParams(params);

		// scale & translate image as center 
		int dx = (int)(viewWidth - imgWidth * firstScale) / 2;
		int dy = (int)(viewHeight - imgHeight * firstScale) / 2;
		dx = dx < 0 ? 0 : dx;
		dy = dy < 0 ? 0 : dy;

		matrix.setScale(firstScale, firstScale, 0, 0);
		matrix.postTranslate(dx, dy);
		imageView1.setImageMatrix(matrix);
	}

	/**
	 * Closes the opened book, captures the stack trace as text and shows it in a non-cancelable
	 * dialog whose button finishes the activity.
	 */
	private void errorStop(final Throwable t) {
		BookPlayer.getInstance().closeOpenedBook();
		final ByteArrayOutputStream bout = new ByteArrayOutputStream(200);
		t.printStackTrace(new PrintStream(bout));
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				SafeAlertDialog dialog = new SafeAlertDialog(ImageViewerActivity.this);
				dialog.setTitle(getString(R.string.app_error_raise));
				try {
					dialog.setMessage(bout.toString("utf-8"));
				} catch (UnsupportedEncodingException e) {
				}
				dialog.setCancelable(false);
				dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm), (dialog1, which) -> ImageViewerActivity.this.finish());
				dialog.show();
			}
		});
	}

	private boolean onTouchEvent(View v, MotionEvent event) {
		int ex;
		int ey;

		// The detector sees every event first, so a pinch can switch touchState to ZOOM before the
		// switch below runs.
		scaleDetector.onTouchEvent(event);
		ex = (int) event.getX();
		ey = (int) event.getY();

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				switch (touchState) {
					case RELEASE:
					case CLICK:
						touchState = CLICK;
						break;
					default:
						return true;
				}
				pointX = ex;
				pointY = ey;
				// Returning true on a down keeps this view receiving the rest of the gesture.
				return true;
			case MotionEvent.ACTION_MOVE:
				switch (touchState) {
					case CLICK:
						if (Math.abs(pointX - ex) > 20 || Math.abs(pointY - ey) > 20)
							touchState = DRAG;
						break;
					case DRAG:
						drag(DRAG, ex, ey);
					default:
						break;
				}
				break;
			case MotionEvent.ACTION_UP:
				switch (touchState) {
					case CLICK:
						pointX = 0;
						pointY = 0;
						// A down followed by an up with no move past 20 pixels counts as a tap and
						// closes the viewer.
						finish();
						break;
					case DRAG:
						drag(RELEASE, ex, ey);
						break;
					default:
						break;
				}
				touchState = RELEASE;
				break;
		}
		
		return false;
	}

	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// getScaleFactor is the change since the previous scale event, clamped to 0.5..10.
			// postScale in zoom therefore accumulates it onto the matrix around the focus point
			// captured when the pinch began.
			zoomScale = Math.max(0.5f, Math.min(detector.getScaleFactor(), 10));
			zoom(touchState, focusX, focusY, zoomScale);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchState = ZOOM;

			firstScale = zoomScale;

			focusX = (int) detector.getFocusX();
			focusY = (int) detector.getFocusY();
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			touchState = RELEASE;
		}
	}
	
	private void zoom(final int state, final int x, final int y, final float scale) {
		matrix.postScale(scale, scale, x, y);
		imageView1.setImageMatrix(matrix);
	}
	
	private void drag(final int state, int x, int y) {
		// Pans by the distance moved since the last event, then makes the current point the new
		// reference; with RELEASE only the reference is updated.
		final int dx = pointX - x;
		final int dy = pointY - y;
		pointX = x;
		pointY = y;

		switch (state) {
			case DRAG:
				if (dx != 0 || dy != 0) { // skip when the pointer has not moved
					// move image
					matrix.postTranslate(-dx, -dy);
					imageView1.setImageMatrix(matrix);
				}
				break;
		}
	}
}
