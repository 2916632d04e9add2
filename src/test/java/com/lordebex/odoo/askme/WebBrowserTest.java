/*
 * Drives the WebBrowser activity under Robolectric through its shadowed WebView. Before each test
 * a session id is stored and the browser is opened for a user. The tests cover the first page and
 * its cookie, spoken commands (page loads, the invalid-command notice, going back, closing),
 * tapped links and the back button, connectivity notices, a refused storage permission and
 * downloads. Page loads are awaited by polling the WebView's last loaded URL through
 * Start.waitFor, not read at once.
 */
package com.lordebex.odoo.askme;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserTest {
    /**
     * The first page the browser loads, and the page the tests expect it to return to when a
     * spoken command names no page.
     */
    private static final String HOME = "http://erp.test:8069/web#home";
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity browser;
    private ShadowWebView webview;

    @Before
    public void openBrowser() throws Exception {
        Start.servers();
        // commit() writes the id before the activity is started; the first test expects it back as
        // the session_id cookie on HOME.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit().putString("session_id", "abc123").commit();
        open("admin", "admin");
    }

    /** The browser on the home page, for the user the briefing gave. */
    private void open(String user, String password) throws Exception {
        // User, password and database go in both inside the session bundle and as separate extras;
        // the key extra is empty.
        browser = Start.start(new Intent(app, WebBrowser.class).putExtra("key", "").putExtra("session", MainTest.session(user, password))
                .putExtra("username", user).putExtra("password", password).putExtra("database", "demo"));
        // The shadow records loaded URLs and goBack calls, which the assertions read instead of a
        // rendered page.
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
                // Only an exact URL match ends the wait, so a page from an earlier step does not
                // count.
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
        // Traced through the servers: the command server finds "purchase" in the text and, with no
        // "create" or "new", answers "purchase orders", which the page lookup turns into the
        // purchase.order list URL.
        waitForPage("http://erp.test:8069/web#model=purchase.order&view_type=list");
        say("sing a song");
        // "sing a song" matches no model, so the command server answers 0 and the browser is
        // expected back on HOME with the invalid notice.
        waitForPage(HOME);
        Start.waitForText(browser, MainTest.INVALID);
        // the notice lies over the mic's word until it goes
        Start.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !Start.texts(browser).contains(MainTest.INVALID);
            }
        });
        // The shadow keeps no real history, so canGoBack is set for "go back" to find a page to
        // return to.
        webview.setCanGoBack(true);
        say("go back");
        assertEquals(1, webview.getGoBackInvocations());
        say("close");
        // Checked with no wait: the activity must already be finishing once the mic is released.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void commandsCarryReservedCharactersAndShowARefusal() throws Exception {
        // Reopening replaces browser and webview, so every later step acts on the newest activity.
        open("jane", "p/ss#1?");
        say("purchase orders");
        waitForPage("http://erp.test:8069/web#model=purchase.order&view_type=list");
        // With a wrong password the server answers 401, which Volley reports as AuthFailureError;
        // the test expects that name on screen.
        open("admin", "wrong");
        say("purchase orders");
        Start.waitForText(browser, "com.android.volley.AuthFailureError");
    }

    @Test
    public void tappedLinksOpenAndBackGoesBackBeforeClosing() {
        final String link = "http://erp.test:8069/web#model=sale.order&view_type=list";
        // Calls the WebViewClient directly with a hand-built main-frame GET carrying a user
        // gesture, the way a tapped link arrives.
        webview.getWebViewClient().shouldOverrideUrlLoading((WebView) browser.findViewById(R.id.webview), new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(link);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        });
        // The link must load in this same WebView rather than go to another app.
        assertEquals(link, webview.getLastLoadedUrl());
        webview.setCanGoBack(true);
        // While history remains, back only goes back a page; only once canGoBack is false does it
        // finish the activity.
        browser.onBackPressed();
        assertEquals(1, webview.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        webview.setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void connectivityNoticeOnEachChange() throws Exception {
        LoginTest.noticeFollowsConnectivity(browser);
    }

    @Test
    public void refusedStorageShowsTheDownloadDialog() throws Exception {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Opening the browser is expected to have asked for WRITE_EXTERNAL_STORAGE already.
        assertEquals(storage[0], shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
        browser.onRequestPermissionsResult(101, storage, new int[]{PackageManager.PERMISSION_DENIED});
        Start.waitForText(browser, "Download permission denied. Please grant Download permission to use reports");
        // refused for good: OK asks no more
        Object request = shadowOf(browser).getLastRequestedPermission();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame on the recorded request shows that pressing OK made no new permission
        // request.
        assertSame(request, shadowOf(browser).getLastRequestedPermission());
    }

    @Test
    public void downloadIsHandedToTheDownloadManager() {
        String report = "http://erp.test:8069/report/pdf/1";
        // Arguments are URL, user agent, content disposition, MIME type and length, in
        // DownloadListener's order.
        webview.getDownloadListener().onDownloadStart(report, "agent", "attachment", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        // The queued request must point at the report URL unchanged.
        assertEquals(Uri.parse(report), shadowOf(shadowOf(manager).getRequest(0)).getUri());
    }
}
