/*
 * Tests the main screen opened with a stored session, checking what text-to-speech says and what
 * the note and later screens show. Before each test the static Database instance is dropped, a
 * login is stored and the activity is started with that session bundle. Helpers record the note,
 * advance main-looper time, touch the mic button and feed partial speech results. For error cases,
 * answering moves the proxy port to a single-answer server. The cases are the briefing dialogue,
 * timed reminders, commands that open a page, speech input and logout.
 */
package com.lordebex.odoo.askme;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.lordebex.odoo.askme.database.Database;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private static final String FIRST_ITEM = "You are signed in to database demo on erp.test.";
    static final String INVALID = "Invalid command, Please try with other commands.";
    private Activity main;

    /** The session bundle the app keeps for a stored login of the user to demo on http://erp.test:8069. */
    static Bundle session(String user, String password) {
        Database database = new Database(RuntimeEnvironment.getApplication());
        database.loginUser(2, user, password, "http", "erp.test", 8069, "demo");
        // Returns what isLogin reads back, so the bundle has the stored shape rather than one
        // built here.
        return database.isLogin();
    }

    @Before
    public void openMain() throws Exception {
        // Database keeps one instance per process; each test has an app of its own
        Field instance = Database.class.getDeclaredField("database");
        instance.setAccessible(true);
        // A null target sets the static field; null drops the instance that a previous test left
        // behind.
        instance.set(null, null);
        Start.servers();
        main = Start.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("session", session("admin", "admin")));
    }

    /** In place of the stand-ins, a server that answers every request with the status and body. */
    private static HttpServer answering(final int status, final String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(status, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        // Port 0 picks a free port. Changing the proxy port routes the app's requests here, so
        // callers must restore the old value, as the test below does in its finally block.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    private String string(int id) {
        return main.getString(id);
    }

    private String field() {
        return ((EditText) main.findViewById(R.id.txtSpeechInput)).getText().toString();
    }

    /** Every text the note shows from now on. */
    private List<String> notes() {
        final List<String> notes = new ArrayList<>();
        ((TextView) main.findViewById(R.id.textViewNote)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    notes.add(s.toString());
                }
            }
        });
        return notes;
    }

    private void idle(int seconds) {
        // idleFor advances the looper clock without real waiting, which keeps the 21 and 26 second
        // reminder checks quick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A finger on the mic button's word: the screen hands the touch on, as on a device. */
    static void touchMic(Activity activity, int action) {
        View mic = activity.findViewById(R.id.imageButtonMic);
        int[] at = new int[2];
        mic.getLocationInWindow(at);
        // Sent through the decor view so the screen's own touch dispatch runs; the point is
        // centred horizontally and 85% of the way down the button.
        activity.getWindow().getDecorView().dispatchTouchEvent(
                MotionEvent.obtain(0, 0, action, at[0] + mic.getWidth() / 2f, at[1] + mic.getHeight() * 0.85f, 0));
    }

    /** The latest speech recognizer hears the words. */
    static void hear(String... words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        // Delivered as partial results to the most recently created recognizer.
        shadowOf(org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnPartialResults(results);
    }

    @Test
    public void briefingGreetsAsksAndOnYesSpeaksEachItemAsANote() throws Exception {
        Start.waitForSpoken(string(R.string.briefing));
        // The first utterance ends with the user's display name as the server returns it.
        assertTrue(Start.spoken().get(0).endsWith("Mitchell Admin"));
        List<String> notes = notes();
        Start.submit(main, "yes");
        Start.waitForSpoken(FIRST_ITEM);
        idle(1);
        // Five utterances, indexes 2 to 6 (the end of subList is exclusive), must match the notes
        // one for one and in order. The second of idling lets the last note land.
        assertEquals(Start.spoken().subList(2, 7), notes);
    }

    @Test
    public void noGetsThanksAndOtherWordsGetSorry() throws Exception {
        Start.waitForSpoken(string(R.string.briefing));
        // While the question is open, anything but yes or no gets the sorry line.
        Start.submit(main, "maybe");
        Start.waitForSpoken(string(R.string.sorry));
        Start.submit(main, "no");
        Start.waitForSpoken(string(R.string.thankyou));
        // Declining must skip the items, so the first item is never spoken.
        assertFalse(Start.spoken().contains(FIRST_ITEM));
    }

    @Test
    public void silenceBringsTheTimedReminders() throws Exception {
        Start.waitForSpoken(string(R.string.briefing));
        // After 21 silent seconds both the repeat and the do-briefing prompts are due. Each
        // further 26 seconds brings the next step, ending with the force-stop line and thanks.
        idle(21);
        assertTrue(Start.spoken().containsAll(Arrays.asList(string(R.string.repeat_briefing), string(R.string.do_briefing))));
        idle(26);
        assertTrue(Start.spoken().contains(string(R.string.briefing_suggestion)));
        idle(26);
        assertTrue(Start.spoken().containsAll(Arrays.asList(string(R.string.briefing_force_stop), string(R.string.thankyou))));
    }

    @Test
    public void connectivityNoticeOnEachChange() throws Exception {
        LoginTest.noticeFollowsConnectivity(main);
    }

    @Test
    public void badBriefingReplyShowsInvalidResponse() throws Exception {
        // A wrong password makes the briefing reply unusable, which the screen must report as an
        // invalid response.
        main = Start.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("session", session("admin", "wrong")));
        Start.waitForText(main, "Invalid response from server. Please contact administrator");
    }

    @Test
    public void emptyBriefingAndFailedCommandAreShown() throws Exception {
        // Remembered so the finally block can point requests back at the shared servers.
        String stubs = System.getProperty("http.proxyPort");
        // An empty JSON array is a 200 reply that the briefing must still reject.
        HttpServer server = answering(200, "[]");
        try {
            main = Start.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("session", session("admin", "admin")));
            Start.waitForText(main, "Invalid response from server. Please contact administrator");
            server.stop(0);
            // A 500 makes Volley report a ServerError, whose class name the screen must show.
            server = answering(500, "error");
            // no question is pending, so the word is a command
            Start.submit(main, "no");
            Start.waitForText(main, "com.android.volley.ServerError");
        } finally {
            server.stop(0);
            System.setProperty("http.proxyPort", stubs);
        }
    }

    @Test
    public void credentialsWithReservedCharactersBriefAndCommand() throws Exception {
        main = Start.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("session", session("jane", "p/ss#1?")));
        Start.waitForSpoken(string(R.string.briefing));
        // Reserved characters in the password must survive both the briefing and the command
        // requests.
        assertTrue(Start.spoken().get(0).endsWith("Jane Doe"));
        Start.submit(main, "no");
        Start.submit(main, "create customer");
        // The page opened is the partner form view on the stored host and port.
        assertEquals("http://erp.test:8069/web#model=res.partner&view_type=form", Start.after(main).getIntent().getStringExtra("key"));
    }

    @Test
    public void commandsOpenTheirPageOrSayInvalidAndTheBriefingWordRepeats() throws Exception {
        Start.waitForSpoken(string(R.string.briefing));
        Start.submit(main, "no");
        // A command that contains the briefing word runs the briefing again.
        Start.submit(main, "briefing please");
        Start.waitForSpoken(FIRST_ITEM);
        Start.submit(main, "sing a song");
        // An unknown command must be both shown and spoken.
        Start.waitForText(main, INVALID);
        Start.waitForSpoken(INVALID);
        Start.submit(main, "create customer");
        Activity browser = Start.after(main);
        assertTrue(browser instanceof WebBrowser);
        assertEquals("http://erp.test:8069/web#model=res.partner&view_type=form", browser.getIntent().getStringExtra("key"));
    }

    @Test
    public void speechFillsTheFieldClearsAndSendsOnReleaseWhenChecked() throws Exception {
        Start.waitForSpoken(string(R.string.briefing));
        Start.submit(main, "no");
        touchMic(main, MotionEvent.ACTION_DOWN);
        hear("sale orders");
        // Heard words are appended with a trailing space, and the word clear empties the field.
        assertEquals("sale orders ", field());
        hear("clear");
        assertEquals("", field());
        ((CheckBox) main.findViewById(R.id.checkBox)).setChecked(true);
        // With the box checked, the submit button is gone and releasing the mic sends the field.
        assertEquals(View.GONE, main.findViewById(R.id.buttonSubmit).getVisibility());
        hear("sale orders");
        touchMic(main, MotionEvent.ACTION_UP);
        assertEquals("http://erp.test:8069/web#model=sale.order&view_type=list", Start.after(main).getIntent().getStringExtra("key"));
    }

    @Test
    public void spokenCloseAndLogoutAct() throws Exception {
        touchMic(main, MotionEvent.ACTION_DOWN);
        hear("log out");
        Start.waitForText(main, "Do you want to logout?");
        hear("close");
        // Saying close finishes the screen even while the logout question is showing.
        assertTrue(main.isFinishing());
    }

    @Test
    public void webIsEnabledByTheBriefingAndLogoutLeavesNoLogin() throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // Runs only tasks already due, without moving time; the web item must still be disabled at
        // that point.
        idle(0);
        assertFalse(toolbar.getMenu().findItem(R.id.action_web).isEnabled());
        Start.waitForSpoken(string(R.string.briefing));
        assertTrue(toolbar.getMenu().findItem(R.id.action_web).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.action_web, 0);
        Activity browser = Start.after(main);
        // Opened from the menu, the browser gets an empty key and the session's user name.
        assertEquals("", browser.getIntent().getStringExtra("key"));
        assertEquals("admin", browser.getIntent().getStringExtra("username"));

        toolbar.getMenu().performIdentifierAction(R.id.action_logout, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming logout must start the login screen and clear the stored login.
        idle(0);
        assertTrue(Start.after(main) instanceof LoginActivity);
        assertEquals(0, new Database(RuntimeEnvironment.getApplication()).isLogin().getInt("userid"));
    }
}
