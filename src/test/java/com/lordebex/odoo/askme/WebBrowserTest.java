package com.lordebex.odoo.askme;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    private static final String HOME = "http://erp.test:8069/web#home";
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity browser;
    private ShadowWebView webview;

    @Before
    public void openBrowser() throws Exception {
        Start.servers();
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session_id", "abc123").commit();
        browser = Start.start(new Intent(app, WebBrowser.class).putExtra("key", "").putExtra("session", MainTest.session("admin"))
                .putExtra("username", "admin").putExtra("password", "admin").putExtra("database", "demo"));
        webview = shadowOf((WebView) browser.findViewById(R.id.webview));
    }

    /** Holds the mic, the recognizer hears the words, lets go. */
    private void say(String words) {
        MainTest.touchMic(browser, MotionEvent.ACTION_DOWN);
        MainTest.hear(words);
        MainTest.touchMic(browser, MotionEvent.ACTION_UP);
    }

    private void waitForPage(final String url) throws Exception {
        Start.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return url.equals(webview.getLastLoadedUrl());
            }
        });
    }

    @Test
    public void opensTheHomePageWithTheSessionCookie() {
        assertEquals(HOME, webview.getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(HOME).contains("session_id=abc123"));
    }

    @Test
    public void spokenCommandsLoadTheirPageOrHomeAndGoBackOrClose() throws Exception {
        say("purchase orders");
        waitForPage("http://erp.test:8069/web#model=purchase.order&view_type=list");
        say("sing a song");
        waitForPage(HOME);
        Start.waitForText(browser, MainTest.INVALID);
        // the notice lies over the mic's word until it goes
        Start.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Start.texts(browser).contains(MainTest.INVALID);
            }
        });
        webview.setCanGoBack(true);
        say("go back");
        assertEquals(1, webview.getGoBackInvocations());
        say("close");
        assertTrue(browser.isFinishing());
    }

    @Test
    public void connectivityNoticeOnEachChange() throws Exception {
        LoginTest.noticeFollowsConnectivity(browser);
    }

    @Test
    public void refusedStorageShowsTheDownloadDialog() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertEquals(storage[0], shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        browser.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_DENIED});
        Start.waitForText(browser, "Download permission denied. Please grant Download permission to use reports");
    }

    @Test
    public void downloadIsHandedToTheDownloadManager() {
        webview.getDownloadListener().onDownloadStart("http://erp.test:8069/report/pdf/1", "agent", "attachment", "application/pdf", 10);
        assertEquals(1, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
