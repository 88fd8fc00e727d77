/*
 * Hosts a login web page in a WebView and bridges it to the app's stored preferences. onCreate
 * loads the page named by the "url" intent extra, after initWebView has attached the "melvetoApp"
 * JavaScript bridge, a focus-on-touch listener, dialog-based alert and confirm handlers, and a
 * client that sends links on other hosts to an outside app. Through the bridge the page reads and
 * writes the serial number, reads the device key, stores the login id and member number, and can
 * ask to close. A Kakao login runs in KakaoLoginActivity. Its result returns through
 * onActivityResult, which reloads the return URL with the kakao_id attached.
 */
package com.melveto.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.widget.SafeAlertDialog;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class LoginWebViewActivity extends AppCompatActivity {

    private WebView webview;
	private ProgressBar progress;
	/**
	 * Cached once in onCreate; setMelvetoSession writes the login id and member number through it.
	 */
	private Preference pref;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_web_view);

		webview = (WebView) findViewById(R.id.webView);
		progress = (ProgressBar) findViewById(R.id.progressBar1);
		pref = BookPlayer.getInstance().getPreference();
		// The bar starts hidden; onPageStarted shows it and onPageFinished hides it again.
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}

		// Must run before loadUrl so the bridge and both clients are in place for the first page.
		initWebView();

		// 웹뷰 컨트롤 하기 위한 activity 넘어 올 시.
		String url = getIntent().getStringExtra("url");
		// Without the extra nothing loads; MyWebViewClient reads this same extra again to learn
		// the home host.
		if (url != null) {
			webview.loadUrl(url);
		}
    }

	/**
	 * Does not call super and ignores the WebView's history, so Back always closes the screen
	 * rather than stepping back a page.
	 */
	@Override
	public void onBackPressed() {
		// 관련된 뷰를 지워줌.
		if (webview != null) {
			webview = null;
		}

		if (progress != null){
			progress = null;
		}
		finish();
	}





	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 is the one kakaoLogin passes to startActivityForResult; only result code
		// 12 leads to the reload, and any other result is ignored.
		if(requestCode == 1 && resultCode == 12) {
			// Kakao 로그인 결과를 URL에 붙여 다시 로드
			bookcubeloginForKakao(data);
		}
	}

	private void initWebView() {
		// Show the web view
		webview.setVisibility(View.VISIBLE);

		// Draw the scroll bars inside the content, overlaid
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Add JavaScript Interface
		webview.addJavascriptInterface(new MelvetoApp(), "melvetoApp");

		webview.requestFocus(View.FOCUS_DOWN);
		// Touches on an unfocused WebView give it focus so form fields in the page can take
		// keyboard input; returning false leaves the touch itself to the WebView as usual.
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
		WebSettings webSettings = webview.getSettings();
		// Enable javascript
		webSettings.setJavaScriptEnabled(true);
		// Enable window.open popup
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		// Load web view into a larger canvas and shrink it
		webSettings.setUseWideViewPort(true);
		// Enable multiple windows
		webSettings.setSupportMultipleWindows(true);
		// Set zoom control
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		// Control the behavior when pressed 'links'
		// inside the web view
		webview.setWebViewClient(new MyWebViewClient());

		setWebChromeClient();
	}

	private void setWebChromeClient(){
		webview.setWebChromeClient(new WebChromeClient(){
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				// Null, the text "null" and the exact string "[error]\n\n" get no dialog; cancel()
				// still releases the script waiting on alert().
				if (message != null && !"null".equals(message) && !"[error]\n\n".equals(message)){
					// Not cancelable, so the OK button is the only way out, which guarantees
					// result.confirm() runs and the blocked alert() call returns.
					new SafeAlertDialog(view.getContext())
							.setTitle("내용")
							.setMessage(message)
							.setPositiveButton(android.R.string.ok,
									// DialogInterface.OnClickListener
									(dialog, which) -> result.confirm()).setCancelable(false)
							.create().show();
				} else {
					result.cancel();
				}
				// Returning true tells the WebView the alert was handled here, so it shows no
				// dialog of its own.
				return true;
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				// OK answers confirm() with true and Cancel with false; with back-cancel disabled,
				// one of the two always fires.
				new SafeAlertDialog(view.getContext())
						.setTitle("확인")
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								// DialogInterface.OnClickListener
								(dialog, which) -> result.confirm())
						.setNegativeButton(android.R.string.cancel,
								// DialogInterface.OnClickListener
								(dialog, which) -> result.cancel())
						.setCancelable(false)
						.create().show();
				return true;
			}

			// Called when the page runs window.close(); the activity ends with it.
			@Override
			public void onCloseWindow(WebView window) {
				// finish/close activity
                finish();
			}
		});
	}


    private final class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // about:blank is left to the WebView to load.
            if("about:blank".equals(url)) {
                return false;
            }
            else if (url.startsWith("http://") || url.startsWith("https://")) {
                // A page of another host opens in the browser, out of reach of the bridge.
                Uri uri = Uri.parse(url);
                // The home host is read from the launch URL on every call and compared ignoring
                // case: launched on host H, a link to H in any letter case stays here, while a
                // link to any other host opens in an outside app through ACTION_VIEW.
                String home = Uri.parse(getIntent().getStringExtra("url")).getHost();
                if (home != null && !home.equalsIgnoreCase(uri.getHost())) {
                    try {
                        // If no app can handle the URL the exception is swallowed, and true is
                        // still returned so the WebView does not load it either.
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {}
                    return true;
                }
                view.loadUrl(url);

                return false;
            }
            else if(url.startsWith("intent://")) {
                return url_scheme_intent(url);
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
			if (progress != null){
				progress.setVisibility(View.VISIBLE);
			}
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
			if (progress != null){
				progress.setVisibility(View.INVISIBLE);
			}

        }
    }



	/**
	 * Reads kakao_id and url from KakaoLoginActivity's result; if either is missing the screen
	 * simply closes. Otherwise the return URL is URL-decoded, kakao_id is URL-encoded before being
	 * appended (a space becomes "+"), and auth_type=kakao is appended after it. Any exception,
	 * including one from a null data Intent, is swallowed and the page stays as it was.
	 */
	private void bookcubeloginForKakao(Intent data) {
		try {
			String kakao_id = data.getStringExtra("kakao_id");
			String returnUrl = data.getStringExtra("url");
			if(kakao_id == null || returnUrl == null) {
				finish();
			}
			else {
				String url = MelvetoURLUtil.appendParameter(URLDecoder.decode(returnUrl, "utf-8"), "kakao_id", URLEncoder.encode(kakao_id, "utf-8"));
				url = MelvetoURLUtil.appendParameter(url, "auth_type", "kakao");

				// 카카오톡 회원 로그인 시 kakao_id 데이터 추가된 url 재정의
				webview.loadUrl(url);
			}
		}catch(Exception ex) {}
	}

	/**
	 * 인식할 수 없는 Intent는
	 * 설치 되지 않은 스키마를 의미
	 */
	private boolean url_scheme_intent(String uri) {
		try {
			Intent intent = Intent.parseUri(uri, Intent.URI_INTENT_SCHEME); // URI 정의에 따라 인텐트 객체를 생성합니다.
			Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getDataString()));

			startActivity(newIntent);
			return true;
		}
		catch (Throwable t) {
			System.out.println("인식할 수 없는 Intent(\"" + uri + "\") 입니다. ");
		}
		return true;
	}




    // Javascript Interface class
    private final class MelvetoApp {

        private boolean scripting = false;

        private MelvetoApp() {
        }


        @JavascriptInterface
        public String getSerial_num(){
			String tmp = BookPlayer.getInstance().getPreference().getSerial_num();
			// A null serial becomes "" so the script always gets a string.
			if(tmp == null) {
				return "";
			}
            return tmp;
        }

		/**
		 * 시리얼 번호 SetTing
		 * @param serial
		 */
		@JavascriptInterface
        public  void setSerial_num(String serial){
			BookPlayer.getInstance().getPreference().setSerial_num(serial);
			// Saved at once so the value persists even if the screen closes right after.
			BookPlayer.getInstance().getPreference().save();
        }

        @JavascriptInterface
        public String getDevicekey(){
            String tmp = BookPlayer.getInstance().getPreference().getDevice_key();

			if(tmp!=null) {
				// Strips every hyphen, for example "ab-12-cd" becomes "ab12cd"; a null key gives
				// "".
				return tmp.replaceAll("-", "");
			}
			return "";
        }


		/**
		 * melveto login session 처리 및 디바이스 저장 목록을 갱신하도록
		 * @param loginId
		 * @param member
		 * @param closeYN
		 */
		@JavascriptInterface
		public void setMelvetoSession(String loginId, String member, boolean closeYN) {

			// Null or empty arguments keep the stored values; save() and device registration run
			// in every case.
			if (loginId != null && !loginId.equals("")){
				pref.setLoginId(loginId);
			}

			if (member != null && !member.equals("")) {
				pref.setMemberNum(member);
			}

			pref.save();

			BookPlayer.registerMelvetoMemberDeviceInfo();

			if (closeYN) {
				onCloseLoginPage();
			}
		}

        public void onCloseLoginPage() {
			// 관련된 뷰를 지워줌.
			if (webview != null) {
				webview = null;
			}

			if (progress != null){
				progress = null;
			}
			finish();
        }

		@JavascriptInterface
		public void kakaoLogin(String redirectUrl){

			// The page's redirect URL travels to KakaoLoginActivity and comes back in the result,
			// where bookcubeloginForKakao uses it as the return URL.
			Intent intent = new Intent(LoginWebViewActivity.this, KakaoLoginActivity.class);
			intent.putExtra("url", redirectUrl);
			startActivityForResult(intent, 1);
		}


		/* developer 구분을 위한 값 */
		@JavascriptInterface
		public String getDeveloper() {
			// These getters return fixed strings for the page to identify the app and platform;
			// none of them reads stored state or package information.
			return "digitallibrary";
		}

		/* os 구분 위한 값 */
		@JavascriptInterface
		public String getOs() {
			return "android";
		}

		/* versionName 값 */
		@JavascriptInterface
		public String getVersion() {
			return "2.2.23";
		}

		/* versionCode 값*/
		@JavascriptInterface
		public String getVersionInt() {
			return "20217";
		}
	}

}
