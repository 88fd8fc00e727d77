package com.melveto.ui;

import static com.melveto.ui.ShelfSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.melveto.StandIn;
import com.melveto.bookplayer.AppEnvironment;
import com.melveto.digitallibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/**
 * Log in from the settings through the login page (the sign-in stand-in: the run calls the
 * page's JavaScript bridge melvetoApp as the page would), the Kakao sign-in that signs nobody in,
 * the device and review pages with the member number, log out.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void emptyServer() {
        StandIn.clear();
    }

    /** Calls a method of the page's bridge object on a thread of its own, as the WebView's bridge thread does. */
    static Object page(WebView view, String method, Object... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("melvetoApp");
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object[] result = new Object[1];
                Exception[] failure = new Exception[1];
                Thread thread = new Thread(() -> {
                    try {
                        result[0] = m.invoke(bridge, args);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }, "JavaBridge");
                thread.start();
                thread.join();
                if (failure[0] != null)
                    throw failure[0];
                settle();
                return result[0];
            }
        throw new AssertionError("the bridge has no " + method);
    }

    @Test
    public void logInFromSettingsStoresTheMemberRegistersTheDeviceAndLogOutClearsIt() throws Exception {
        BookShelfActivity shelf = launch();
        ActivityController<AppSettingActivity> screen = settingsFrom(shelf);
        AppSettingActivity settings = screen.get();
        assertEquals("로그인이 필요합니다.", text(settings, R.id.appset_login_title));

        settings.findViewById(R.id.appset_login).performClick();
        IntentForResult started = startedForResult(settings);
        screen.pause();
        ActivityController<LoginWebViewActivity> loginScreen = Robolectric.buildActivity(LoginWebViewActivity.class, started.intent).setup();
        LoginWebViewActivity login = loginScreen.get();
        WebView view = login.findViewById(R.id.webView);
        assertEquals(AppEnvironment.LOGIN_TO_MELVETO, shadowOf(view).getLastLoadedUrl());
        String deviceKey = stored().getDevice_key().replaceAll("-", "");
        assertEquals(deviceKey, page(view, "getDevicekey"));
        // A link to another site opens in the browser, out of the bridge's reach; the store's pages stay.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://elsewhere.example/page"));
        assertEquals("https://elsewhere.example/page", startedForResult(login).intent.getDataString());
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://www.store.example/join.asp"));
        assertEquals("https://www.store.example/join.asp", shadowOf(view).getLastLoadedUrl());

        // The page's Kakao button: the Kakao stand-in signs nobody in; the screen shows the
        // failure and closes without a result, and the login page stays.
        page(view, "kakaoLogin", "https%3A%2F%2Fwww.store.example%2Flogin%2Fkakao.asp");
        IntentForResult kakaoStarted = startedForResult(login);
        KakaoLoginActivity kakao = Robolectric.buildActivity(KakaoLoginActivity.class, kakaoStarted.intent).setup().get();
        settle();
        kakao.findViewById(R.id.login_button_activity).performClick();
        settle();
        AlertDialog failed = alert();
        assertEquals(kakao.getString(R.string.kakao_login_fail) + "\nnobody is signed in", message(failed));
        press(failed, DialogInterface.BUTTON_POSITIVE);
        assertTrue(kakao.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(kakao).getResultCode());
        shadowOf(login).receiveResult(kakaoStarted.intent, shadowOf(kakao).getResultCode(), shadowOf(kakao).getResultIntent());
        assertFalse(login.isFinishing());
        assertEquals("", stored().getMemberNum());

        // The page signs the reader in and closes itself.
        page(view, "setMelvetoSession", "reader01", "M100", true);
        assertTrue(login.isFinishing());
        assertEquals("reader01", stored().getLoginId());
        assertEquals("M100", stored().getMemberNum());
        StandIn.awaitDevices("www.ebookservice.example/xml/device_member_input.asp", "member_num=M100", "device_key=" + deviceKey);
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        screen.resume();
        assertEquals("reader01", text(settings, R.id.appset_login_title));
        assertEquals("로그아웃", text(settings, R.id.appset_login_logout));

        settings.findViewById(R.id.mydeviceMngBtn).performClick();
        MyDeviceManageActivity devices = follow(settings, MyDeviceManageActivity.class);
        assertEquals("https://www.ebookstore.example/mRoute.asp?page_type=device&member_num=M100&device_key=" + deviceKey,
                shadowOf((WebView) devices.findViewById(R.id.webView)).getLastLoadedUrl());
        WebView devicePage = devices.findViewById(R.id.webView);
        assertTrue(shadowOf(devicePage).getWebViewClient().shouldOverrideUrlLoading(devicePage, "https://elsewhere.example/"));
        assertEquals("https://elsewhere.example/", startedForResult(devices).intent.getDataString());

        // The review page, as the reader's menu opens it for a book.
        Intent review = new Intent(shelf, ReviewActivity.class).putExtra("book_num", "201900001")
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ReviewActivity reviews = Robolectric.buildActivity(ReviewActivity.class, review).setup().get();
        assertEquals("https://www.ebookstore.example/mRoute.asp?site=melveto&page_type=review&book_num=201900001&member_num=M100",
                shadowOf((WebView) reviews.findViewById(R.id.webView)).getLastLoadedUrl());

        // Log out: the member is gone, the device page asks to log in first.
        settings.findViewById(R.id.appset_login).performClick();
        assertEquals("", stored().getMemberNum());
        assertEquals("", stored().getLoginId());
        assertEquals("로그인이 필요합니다.", text(settings, R.id.appset_login_title));
        assertEquals("로그인", text(settings, R.id.appset_login_logout));
        settings.findViewById(R.id.mydeviceMngBtn).performClick();
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals(settings.getString(R.string.set_login_content1), ShadowToast.getTextOfLatestToast());
    }
}
