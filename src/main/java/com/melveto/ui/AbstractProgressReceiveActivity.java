/*
 * Base activity that shows download progress for a book file and reports errors in a dialog. The
 * ProgressReceive callbacks may arrive from any thread, so each one posts its view update to a
 * Handler created in onCreate. The expected order is notifyStart, notifyBegin, repeated progress
 * calls, then notifyEnd or notifyStop, and raiseException collects failures in exceptionList. Each
 * errorStop variant ends in a dialog that cannot be cancelled, whose confirm button finishes the
 * activity.
 */
package com.melveto.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.DeviceCountException;
import com.melveto.digitallibrary.R;
import com.melveto.widget.SafeAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public abstract class AbstractProgressReceiveActivity extends AppCompatActivity implements ProgressReceive {
	protected TextView progressMessage;
	protected RelativeLayout downloadLayout;
	protected TextView downloadText;
	protected TextView progressText;
	protected ProgressBar progressBar;
	protected TextView titleText;
	protected Button cancelBtn;
	protected View background;
	protected View viewNextLayout;

	/**
	 * Created in onCreate on the main thread, so the runnables posted to it update views on that
	 * thread.
	 */
	protected Handler postHandler;
	protected ArrayList<Throwable> exceptionList;
	
	/**
	 * The title of the current download, used as a prefix in exception messages and in the finish
	 * text.
	 */
	protected String downloadTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		postHandler = new Handler();
		exceptionList = new ArrayList<Throwable>();
		setContentView(R.layout.download_progress);

		viewNextLayout = (View)findViewById(R.id.viewNextLayout);

		background = findViewById(R.id.background);

		progressMessage = (TextView)findViewById(R.id.progressMessage);

		downloadLayout = (RelativeLayout)findViewById(R.id.downloadLayout);

		// These four views are looked up inside downloadLayout, so notifyStop hides them all by
		// hiding that layout.
		titleText = (TextView)downloadLayout.findViewById(R.id.titleText);
		downloadText = (TextView)downloadLayout.findViewById(R.id.downloadText);
		progressBar = (ProgressBar)downloadLayout.findViewById(R.id.progressBar);
		progressText = (TextView)downloadLayout.findViewById(R.id.progressText);

		progressBar.setProgress(0);
		progressText.setText("");

		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onClickedCancelBtn();
			}
		});
	}

	/**
	 * Subclasses decide what cancelling means. The base class only wires the button to this
	 * method.
	 */
	protected abstract void onClickedCancelBtn();

	/**
	 * Left empty so the back key cannot leave the screen while a download is running.
	 */
	@Override
	public void onBackPressed() {
	}

	protected void errorStop(final String msg) {
		postHandler.post(() -> checkActivityRunningAndShowDialog(getString(R.string.app_error_raise), msg));
	}

	protected void errorStop(final String title, final String msg) {
		postHandler.post(() -> checkActivityRunningAndShowDialog(title, msg));
	}

	/**
	 * 예외의 추적로그를 문자열로 만들어 대화상자로 보여준다.
	 * @param e
	 */
	protected void errorStop(final Throwable e) {
		// The stack trace is captured right away on the calling thread. Only the string conversion
		// and the dialog are deferred to the handler.
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(200);
		PrintStream printStream = new PrintStream(outputStream);
		e.printStackTrace(printStream);

		postHandler.post(() -> {
			String msg = null;
			try {
				// If the conversion fails, msg stays null and the dialog shows only its title.
				msg = outputStream.toString("utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

			checkActivityRunningAndShowDialog(getString(R.string.app_error_raise), msg);
		});
	}

	/**
	 * Because the dialog cannot be cancelled, its confirm button, which finishes the activity, is
	 * the only way to close it.
	 */
	private void checkActivityRunningAndShowDialog(final String title, final String msg) {
		SafeAlertDialog alertDialog = new SafeAlertDialog(this)
				.setTitle(title)
				.setCancelable(false)
				.setPositiveButton(
						getString(com.radaee.viewlib.R.string.confirm),
						(dialog, which) -> finish());

		if (msg != null) {
			alertDialog.setMessage(msg);
		}

		alertDialog.show();
	}
	
	@Override
	public void notifyStart() {
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				downloadLayout.setVisibility(View.VISIBLE);
				downloadText.setText(getString(R.string.download_bookfile_progress));
				titleText.setText("");
				progressBar.setMax(100);
			}
		});
	}

	@Override
	public void notifyBegin(final String downloadTitle) {
		// The lambda reads the field when it runs, not this parameter, so if notifyBegin is called
		// twice before the handler runs, both posts show the second title.
		this.downloadTitle = downloadTitle;
		postHandler.post(() -> {
			titleText.setText(AbstractProgressReceiveActivity.this.downloadTitle);
		});
	}

	@Override
	public void progress(long totalSize, long completed) {
		// Float division gives the whole percent: 512 of 2048 bytes gives 51200/2048 = 25. If
		// totalSize is 0, the result is Infinity, which casts to Integer.MAX_VALUE, or NaN, which
		// casts to 0 when completed is also 0.
		final int percentage = (int) (((completed * 100.0F))/totalSize);
		postHandler.post(() -> {
			progressBar.setProgress(percentage);
			progressText.setText(String.valueOf(percentage) + "%");
		});
	}

	@Override
	public boolean raiseException(final Throwable t) {
		// A DeviceCountException replaces every earlier entry and returns false. Any other failure
		// is wrapped with the download title in front and returns true.
		if(t instanceof DeviceCountException) {
			exceptionList.clear();
			exceptionList.add(t);
			return false;
		} else{
			exceptionList.add(new Exception(downloadTitle + " " + t.getMessage()));
			return true;
		}
	}

	@Override
	public void notifyEnd() {
		postHandler.post(() -> {
			// The null check guards the case where the post runs before onCreate has bound the
			// view.
			if (titleText != null) titleText.setText(downloadTitle + " " + getString(R.string.finish));
		});
	}

	@Override
	public void notifyStop() {
		postHandler.post(new Runnable() {

			@Override
			public void run() {
				downloadLayout.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * The runnable posts once more through errorStop, so the dialog appears after two handler
	 * turns. The title is the download-failure string.
	 */
	protected void showDownloadErrorMessage(final String msg) {
		postHandler.post(new Runnable() {
			@Override
			public void run() {
				errorStop(getString(R.string.download_fail), msg);
			}
		});
	}

}
