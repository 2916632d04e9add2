/*
 * Checks the app's XML-RPC layer and the login-screen tasks built on it, against the servers
 * started before each test. Connect and DatabaseList are called directly for their return values.
 * LoginActivity's DBList and Connecting tasks are then run to check their effect on the screen:
 * the database spinner and the address check icon, clearing a refused user, or moving on to
 * Training.
 */
package com.lordebex.odoo.askme;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordebex.odoo.askme.openerp.Connect;
import com.lordebex.odoo.askme.openerp.DatabaseList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class XmlRpcTest {

    @Before
    public void servers() throws Exception {
        Start.servers();
    }

    @Test
    public void connectingGivesUidZeroForRefusedAndMinusOneWhenUnreachable() {
        Connect connect = new Connect();
        // Three outcomes: the user's uid for accepted credentials (2 here), 0 when the ERP answers
        // false, and -1 when nothing answers.
        assertEquals(2, connect.Connecting("http", "erp.test", 8069, "sales", "admin", "s3cret"));
        assertEquals(0, connect.Connecting("http", "erp.test", 8069, "sales", "admin", "admin"));
        // The JVM's HTTP proxy leaves loopback addresses out by default, so this call bypasses the
        // server that answers the other requests and finds nothing listening on port 1.
        assertEquals(-1, connect.Connecting("http", "127.0.0.1", 1, "sales", "admin", "s3cret"));
    }

    @Test
    public void databaseListGivesNamesOrNullAndNotValid() {
        DatabaseList list = new DatabaseList();
        // The "Select Database" prompt comes first, then the names in the order the server lists
        // them.
        assertEquals(Arrays.asList("Select Database", "demo", "sales"), list.getDatabaseList("http", "erp.test", 0));
        assertTrue(list.getValid());
        // An unreachable server gives null and leaves getValid false, so callers must check for
        // null before using the list.
        assertNull(list.getDatabaseList("http", "127.0.0.1", 1));
        assertFalse(list.getValid());
    }

    private LoginActivity openLogin() throws Exception {
        return (LoginActivity) Start.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @Test
    public void databaseTaskFillsTheSpinnerAndShowsTheCheck() throws Exception {
        LoginActivity login = openLogin();
        EditText url = (EditText) login.findViewById(R.id.editTextUrl);
        // DBList is an inner class, so it is built on this activity; its three arguments are
        // scheme, host and port as strings.
        login.new DBList().execute("http", "erp.test", "8069");
        Start.waitForAddressIcon(login);
        // Index 2 of getCompoundDrawables is the right-hand drawable, which must come from
        // ic_check once databases are found.
        assertEquals(R.drawable.ic_check, shadowOf(url.getCompoundDrawables()[2]).getCreatedFromResId());
        Spinner spinner = (Spinner) login.findViewById(R.id.spinnerDatabase);
        assertEquals(Arrays.asList("Select Database", "demo", "sales"), Start.items(spinner));
    }

    @Test
    public void connectingTaskClearsRefusedCredentialsOrOpensTraining() throws Exception {
        LoginActivity login = openLogin();
        Start.listDatabases(login, "erp.test:8069");
        Spinner spinner = (Spinner) login.findViewById(R.id.spinnerDatabase);
        // Index 1 picks the first real database, because index 0 is the prompt.
        spinner.setSelection(1);
        ((EditText) login.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("wrong");
        login.new Connecting().execute();
        Start.waitForText(login, "Login failed.");
        assertEquals("", ((TextView) login.findViewById(R.id.editTextUser)).getText().toString());

        // The refused login emptied the user field, so database, user and password are all set
        // again before the second try.
        spinner.setSelection(1);
        ((EditText) login.findViewById(R.id.editTextUser)).setText("admin");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("admin");
        login.new Connecting().execute();
        // Accepted credentials must lead straight to Training.
        assertTrue(Start.after(login) instanceof Training);
    }
}
