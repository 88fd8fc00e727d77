package com.melveto.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.digitallibrary.R;

/**
* Shows the web page of the "url" extra, such as a book's preview page. http and https links stay
* in this view; other links (intent:, the app's own scheme, market:) are handed to the app that
* opens them. Back goes back through the pages, then closes the screen.
*/
public class WebViewActivity extends AppCompatActivity {

	private WebView webview;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_web_view);

		webview = (WebView) findViewById(R.id.webView);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}

		initWebView();

		String url = getIntent().getStringExtra("url");
		if (url == null || "".equals(url)) {
			finish();
			return;
		}
		webview.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		if (webview != null && webview.canGoBack()) {
			webview.goBack();
			return;
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		if (webview != null) {
			webview.stopLoading();
			webview.destroy();
			webview = null;
		}
		super.onDestroy();
	}

	private void initWebView() {
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		// Fit the page to the screen width
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http://") || url.startsWith("https://") || "about:blank".equals(url)) {
					return false;
				}
				// Links of other schemes are opened by the app that handles them. An
				// "intent:" link that nothing handles is left alone.
				try {
					Intent intent;
					if (url.startsWith("intent:")) {
						intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
					} else {
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					}
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (progress != null) {
					progress.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (progress != null) {
					progress.setVisibility(View.INVISIBLE);
				}
			}
		});
	}
}
