package com.melveto.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.melveto.bookplayer.BookPlayer;
import com.melveto.bookplayer.MelvetoURLUtil;
import com.melveto.bookplayer.Preference;
import com.melveto.digitallibrary.R;
import com.melveto.widget.WebViewControl;

import java.net.URLDecoder;
import java.net.URLEncoder;

public class ReviewActivity extends AppCompatActivity {
    private Preference pref;
    private WebViewControl webView;
    private ProgressBar progressBar;
    private String book_num;
    private String series_num;
    private String serial_num;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review);

        pref = BookPlayer.getInstance().getPreference();

        this.book_num = this.getIntent().getStringExtra("book_num");
        this.series_num = this.getIntent().getStringExtra("series_num");
        this.serial_num = this.getIntent().getStringExtra("serial_num");

        findViewById(R.id.backBtn).setOnClickListener( l -> {
            finish();
        });

        webView = (WebViewControl)findViewById(R.id.webView);
        initWebView();

        progressBar = (ProgressBar)findViewById(R.id.progressBar);


        if(this.series_num != null && !"".equals(this.series_num)) { // 시리즈 구매평 가져오기
            String url = MelvetoURLUtil.appendParameter("https://www.ebookstore.example/mRoute.asp?site=melveto&page_type=review",  "series_num", this.series_num);
            webView.loadUrl(MelvetoURLUtil.appendMemberNum(url));
        } else if( this.serial_num != null && !"".equals(this.serial_num)) { // 연재물 구매평 가져오기
            String url = MelvetoURLUtil.appendParameter("https://www.ebookstore.example/mRoute.asp?site=storycube&page_type=review",  "serial_num", this.serial_num);
            webView.loadUrl(MelvetoURLUtil.appendMemberNum(url));
        } else { // 도서 구매평 가져오기
            String url = MelvetoURLUtil.appendParameter("https://www.ebookstore.example/mRoute.asp?site=melveto&page_type=review",  "book_num", this.book_num);
            webView.loadUrl(MelvetoURLUtil.appendMemberNum(url));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == 1 && resultCode == 12 ) { // 카카오 로그인
            bookcubeloginForKakao(data);
        }
    }

    private void initWebView() {
        WebSettings set = this.webView.getSettings();
        set.setJavaScriptEnabled(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);
        set.setUseWideViewPort(true);
        set.setSupportMultipleWindows(true);
        set.setSupportZoom(true);
        set.setBuiltInZoomControls(true);

        this.webView.setWebViewClient(new MyWebViewClient());
        this.webView.addJavascriptInterface(new MelvetoApp(), "melvetoApp");
    }

    /**
     * 카카오 인증 후 서점 정보 처리
     */
    private void bookcubeloginForKakao(Intent data) {
        try {
            String kakao_id = data.getStringExtra("kakao_id"); // 카카오의 id
            String url = data.getStringExtra("url"); // 현재 로딩하고 있던 url
            if(kakao_id != null && url != null) { //카카오 id를 받았고 url도 받았다면
                url = URLDecoder.decode(url, "utf-8"); // url을 디코딩
                url = MelvetoURLUtil.appendParameter(url, "kakao_id", URLEncoder.encode( kakao_id, "utf-8")); // utf-8로 인코딩하여 넣기
                url = MelvetoURLUtil.appendParameter(url, "auth_type", "kakao");
                url = MelvetoURLUtil.appendParameter(url, "device_key", pref.getDevice_key().replaceAll("-",""));
                url = MelvetoURLUtil.appendParameter(url, "device_name", URLEncoder.encode(Build.MODEL, "utf-8")); // utf-8로 인코딩하여 넣기
                webView.loadUrl(url);

            } else { // 카카오 id를 받지 못한 경우는 화면을 닫는다.
                finish();
            }

        } catch(Exception e) {}
    }

    private final class MelvetoApp {

        private boolean scripting = false;// 스크립트로 setMelvetoSession을 사용하는 경우

        // 시스템이 로그인 되었을 때 사용자 정보를 저장하는 함수 par1 - 서점 회원 id, par2 - 서점 회원 member_num
        // 이 객체를 생성할 때 사용한 Activity를 닫고 싶다면 close_yn(par3)에 true 전달
        @JavascriptInterface
        public void setMelvetoSession( String par1, String par2, boolean close_yn) {

            if( par1 != null && !par1.equals("")) ReviewActivity.this.pref.setLoginId( par1); // 서점 회원 id
            if( par2 != null && !par2.equals("")) ReviewActivity.this.pref.setMemberNum( par2); // 서점 회원 member_num

            if( "".equals(par1) && "".equals(par2)) { // 둘다 빈값일 때는 로그아웃 처리
                ReviewActivity.this.pref.setLoginId("");
                ReviewActivity.this.pref.setMemberNum("");
            }

            ReviewActivity.this.pref.save();

            // 회원, 디바이스 정보 등록
            BookPlayer.registerMelvetoMemberDeviceInfo();

            if( close_yn) onCloseLoginPage();
        }

        // 시스템에서 로그인 정보가 있는지 체크하는 함수
        @JavascriptInterface
        public String getB2bmid() {

            String id = BookPlayer.getInstance().getPreference().getB2bmid();

            return (id == null) ? "" : id;
        }

        // 시스템에 로그인 아이디를 저장하는 함수
        @JavascriptInterface
        public void setB2bmid(String id) {

            BookPlayer.getInstance().getPreference().setB2bmid(id);
            BookPlayer.getInstance().getPreference().save();
        }


        @JavascriptInterface
        public String getSerial_num() {

            String num = BookPlayer.getInstance().getPreference().getSerial_num();

            return (num == null) ? "" : num;
        }

        // 시스템에 로그인 일련번호 저장하는 함수
        @JavascriptInterface
        public void setSerial_num(String num) {

            BookPlayer.getInstance().getPreference().setSerial_num(num);
            BookPlayer.getInstance().getPreference().save();
        }

        // 현재 단말기 고유 번호 알려주는 함수
        @JavascriptInterface
        public String getDevicekey() {

            String dk = BookPlayer.getInstance().getPreference().getDevice_key();
            return (dk == null) ? "" : dk.replaceAll("-","");
        }

        // 카카오로 로그인 사용하고자 할때 카카오에서 처리하도록 하는 함수
        @JavascriptInterface
        public void kakaoLogin(String resUrl) {

            // 카카오 로그인 후 결과는 onActivityResult로 돌아온다.
            Intent intent = new Intent(ReviewActivity.this, KakaoLoginActivity.class);
            intent.putExtra("url", resUrl);
            ReviewActivity.this.startActivityForResult(intent, 1);
        }

        // 현재 사용하고 있는 controller가 무엇인지 알려주는 함수, 현재는 digitallibrary가 return 되어야 한다.
        @JavascriptInterface
        public String getDeveloper() {

            return "digitallibrary";
        }

        // 현재 app이 설치된 os가 무엇인지 return
        @JavascriptInterface
        public String getOs() {

            return "android";
        }

        // 앱 버전 문자열을 되돌려주는 부분
        @JavascriptInterface
        public String getVersion() {

            return "2.2.23";
        }


        // 앱 버전 코드를 문자열로 되돌려 주는 부분
        @JavascriptInterface
        public String getVersionInt() {

            return "20217";
        }

        // 로그인 화면을 닫아 주는 부분으로 각각의 controller별로 구현해주어야 한다.
        public void onCloseLoginPage() {

        }
    }

    private final class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handlerUri(Uri.parse(url));
        }

        @RequiresApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handlerUri(request.getUrl());
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            ReviewActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ReviewActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }


        // 새로운 scheme에 대해서 처리할 필요가 있으면 아래에 구현한다. return true는 내부에서 처리했다는 것이고, return false는 시스템에서 처리하도록 한다(intent:// 은 return false 해야함).
        private boolean handlerUri(Uri uri){
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if(("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && !"www.ebookstore.example".equalsIgnoreCase(host) && !"www.store.example".equalsIgnoreCase(host)) {
                try {
                    ReviewActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch(Exception e) {}
                return true;
            }
            return false;
        }
    }
}
