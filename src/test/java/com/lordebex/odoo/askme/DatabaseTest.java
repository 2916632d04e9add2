/*
 * Checks the Database helper: a stored login followed by a profile update must read back through
 * getProfile, and after logout isLogin reports user id 0 until the same user logs in again.
 */
package com.lordebex.odoo.askme;

import android.os.Bundle;

import com.lordebex.odoo.askme.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Database database = new Database(RuntimeEnvironment.getApplication());

    @Test
    public void storedProfileIsReadBack() {
        database.loginUser(6, "demo", "demo", "http", "erp.test", 0, "demo");
        database.UpdateUser(6, 7, "Marc Demo", "aW1hZ2U=");
        Bundle profile = database.getProfile(6);
        assertEquals("Marc Demo", profile.getString("name"));
        assertEquals(7, profile.getInt("partnerid"));
        assertEquals("aW1hZ2U=", profile.getString("image"));
        assertEquals("demo", profile.getString("email"));
    }

    @Test
    public void logoutLeavesNoLoggedInRowAndALaterLoginCounts() {
        database.loginUser(6, "demo", "demo", "http", "erp.test", 0, "demo");
        database.userLogout(6);
        // 0 is what isLogin yields when no row is logged in.
        assertEquals(0, database.isLogin().getInt("userid"));
        // Logging in again with the same id checks that an earlier logout does not block the row.
        database.loginUser(6, "demo", "demo", "http", "erp.test", 0, "demo");
        assertEquals(6, database.isLogin().getInt("userid"));
    }
}
