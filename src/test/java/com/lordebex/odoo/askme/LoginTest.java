package com.lordebex.odoo.askme;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Activity login;

    @Before
    public void servers() throws Exception {
        Start.servers();
    }

    /** Opens the login screen, types the address, leaves the field: the icon it shows. */
    private int icon(String address) throws Exception {
        login = Start.start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        Start.listDatabases(login, address);
        EditText url = (EditText) login.findViewById(R.id.editTextUrl);
        return shadowOf(url.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void eachAddressFormListsTheDatabases() throws Exception {
        for (String address : new String[]{"erp.test", "erp.test:8069", "http://erp.test", "http://erp.test:8069"}) {
            assertEquals(address, R.drawable.ic_check, icon(address));
            assertEquals(Arrays.asList("Odoovoice", "demo", "sales"), Start.items((Spinner) login.findViewById(R.id.spinnerDatabase)));
        }
    }
}
