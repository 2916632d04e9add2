/*
 * Tests the login screen against the servers that Start.servers brings up behind the proxy
 * setting. Each test gets a fresh login activity; the helpers fake connectivity through the
 * ConnectivityManager shadow, or type an address and read back the icon it produces. The cases
 * are: a stored login skips straight to training, all address forms list the same databases,
 * failures show the cross, sign-in stores login and session, and refused or offline sign-in stays
 * put. MainTest reuses setOnline and noticeFollowsConnectivity.
 */
package com.lordebex.odoo.askme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordebex.odoo.askme.adapter.dropdownAdapter;
import com.lordebex.odoo.askme.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private Activity login;

    @Before
    public void openLogin() throws Exception {
        // Only the first call in the JVM starts the servers, so every test may call it.
        Start.servers();
        login = Start.start(new Intent(app, LoginActivity.class));
    }

    /** Mobile and wifi both up or both down, then the system's connectivity broadcast. */
    static void setOnline(boolean online) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both types get the same state; the broadcast afterwards makes registered receivers
        // re-read it.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                    online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Offline then online again: the screen tells each change. */
    static void noticeFollowsConnectivity(Activity screen) throws Exception {
        setOnline(false);
        Start.waitForText(screen, "You are offline");
        setOnline(true);
        Start.waitForText(screen, "Internet connected");
    }

    /** Types the address on a new login screen and leaves the field: the icon it shows. */
    private int icon(String address) throws Exception {
        // A fresh screen per call, so icons and lists from an earlier address cannot carry over.
        login = Start.start(new Intent(app, LoginActivity.class));
        Start.listDatabases(login, address);
        EditText url = (EditText) login.findViewById(R.id.editTextUrl);
        // Index 2 of the compound drawables is the right-hand one; its resource id tells the check
        // from the cross.
        return shadowOf(url.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) login.findViewById(id)).getText().toString();
    }

    @Test
    public void storedLoginGoesStraightToTraining() throws Exception {
        // A stored row is enough: no address is typed, and next follows the intent started during
        // setup.
        new Database(app).loginUser(2, "admin", "admin", "http", "erp.test", 8069, "demo");
        Activity next = Start.next(Start.start(new Intent(app, LoginActivity.class)));
        assertTrue(next instanceof Training);
        Bundle session = next.getIntent().getBundleExtra("session");
        assertEquals(2, session.getInt("userid"));
        assertEquals("demo", session.getString("database"));
    }

    @Test
    public void eachAddressFormListsTheDatabases() throws Exception {
        // A bare host, host with port, scheme, trailing slash and path must all reach the same
        // server and list the same three entries.
        for (String address : new String[]{"erp.test", "erp.test:8069", "http://erp.test", "http://erp.test:8069",
                "erp.test:8069/", "http://erp.test:8069/web"}) {
            assertEquals(address, R.drawable.ic_check, icon(address));
            assertEquals(Arrays.asList("Odoovoice", "demo", "sales"), Start.items((Spinner) login.findViewById(R.id.spinnerDatabase)));
        }
    }

    @Test
    public void noAddressOrServerErrorShowsTheCross() throws Exception {
        // Input that is not an address and a port with nothing listening must both give the cross;
        // the error toast is checked after the second.
        assertEquals(R.drawable.ic_wrong, icon("not an address"));
        assertEquals(R.drawable.ic_wrong, icon("127.0.0.1:1"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error: "));
        // After the failure only the fixed first entry is left in the list.
        assertEquals(Arrays.asList("Odoovoice"), Start.items((Spinner) login.findViewById(R.id.spinnerDatabase)));
    }

    @Test
    public void signInStoresTheLoginAndSessionThenTrains() throws Exception {
        Start.listDatabases(login, "http://erp.test:8069");
        Activity next = Start.signIn(login, "sales", "admin", "s3cret");
        assertTrue(next instanceof Training);
        Bundle stored = new Database(app).isLogin();
        assertEquals(2, stored.getInt("userid"));
        assertEquals("sales", stored.getString("database"));
        // The port comes back as a string although loginUser takes an int.
        assertEquals("8069", stored.getString("port"));
        // The session id must land in the session preferences with 32 characters; the empty
        // default makes a missing id fail.
        assertEquals(32, app.getSharedPreferences("session", Context.MODE_PRIVATE).getString("session_id", "").length());
    }

    @Test
    public void credentialsWithReservedCharactersSignIn() throws Exception {
        Start.listDatabases(login, "erp.test:8069");
        // Slash, hash and question mark in the password must reach the server intact for sign-in
        // to succeed.
        assertTrue(Start.signIn(login, "demo", "jane", "p/ss#1?") instanceof Training);
    }

    @Test
    public void eachDatabaseListKeepsItsOwnItems() {
        // Two adapters built in a row: the first must still hold one item, so items must not be
        // shared between instances.
        dropdownAdapter first = new dropdownAdapter(login, R.layout.spinner_item, new Vector<>(Arrays.asList("Odoovoice")));
        new dropdownAdapter(login, R.layout.spinner_item, new Vector<>(Arrays.asList("Odoovoice", "demo", "sales")));
        assertEquals(1, first.getCount());
    }

    @Test
    public void refusedCredentialsClearTheFields() throws Exception {
        Start.listDatabases(login, "erp.test:8069");
        // signIn returns the same activity when the error text shows instead of the screen
        // finishing.
        assertEquals(login, Start.signIn(login, "demo", "admin", "wrong"));
        assertEquals("Invalid credentials", text(R.id.textViewError));
        // Concatenation checks that both fields are empty in one assertion.
        assertEquals("", text(R.id.editTextUser) + text(R.id.editTextPassword));
        // 0 means no stored login was written.
        assertEquals(0, new Database(app).isLogin().getInt("userid"));
    }

    @Test
    public void offlineSignInSendsNothing() throws Exception {
        Start.listDatabases(login, "erp.test:8069");
        setOnline(false);
        ((EditText) login.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("admin");
        login.findViewById(R.id.button).performClick();
        // Real time passes for any background work before the looper drains. Then neither a new
        // screen nor the error text may appear, which shows nothing was answered.
        Thread.sleep(500);
        shadowOf(login.getMainLooper()).idle();
        assertFalse(login.isFinishing());
        assertEquals(View.INVISIBLE, login.findViewById(R.id.textViewError).getVisibility());
        // next returning the same activity means no screen was started.
        assertEquals(login, Start.next(login));
    }

    @Test
    public void connectivityNoticeOnStartAndOnEachBroadcast() throws Exception {
        // The notice is also shown once on start, before any broadcast.
        Start.waitForText(login, "Internet connected");
        setOnline(false);
        Start.waitForText(login, "You are offline");
        // wifi up on a device with no mobile radio
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null mobile info must not keep wifi alone from counting as online.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Start.waitForText(login, "Internet connected");
    }
}
