/*
 * Shows the access-permission terms page in a web view, with a back button that finishes the
 * activity and a loading spinner that is hidden once the page has loaded.
 */
package com.melveto.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.digitallibrary.R;
import com.melveto.widget.WebViewControl;

/**
 * 접근권한약관 웹페이지보기액티비티
 */
public class AccessTermsActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_access_terms);

		RelativeLayout back = (RelativeLayout)findViewById(R.id.access_terms_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		showWebViewAccessTerms();
	}

	/**
	 * webview url 보기
	 */
	private void showWebViewAccessTerms() {
		// Only the fixed terms page is loaded. The spinner stays visible until the first
		// onPageFinished.
		WebViewControl webViewAccessTerms = (WebViewControl) findViewById(R.id.webViewAppSetting);
		final ProgressBar loadingGif = (ProgressBar) findViewById(R.id.progressBarAppSetting);


		// Fixing the text zoom at 100 keeps the page text at its own size regardless of the system
		// font scale.
		webViewAccessTerms.getSettings().setTextZoom(100);
		webViewAccessTerms.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingGif != null)
					loadingGif.setVisibility(View.INVISIBLE);
				super.onPageFinished(view, url);
			}
		});
		// The address is fixed in code, so changing which terms page is shown means editing this
		// line.
		webViewAccessTerms.loadUrl("https://www.terms-host.example/book/app/notice_view.asp?num=24007");
	}
}
