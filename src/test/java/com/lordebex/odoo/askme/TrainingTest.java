/*
 * Runs the Training activity under Robolectric against the servers Start.servers() brings up
 * before each test. With accepted credentials it must show both training marks and then start
 * MainActivity carrying the session; with a wrong password it must show a "Server Error" dialog
 * whose OK button finishes the activity and opens nothing after it.
 */
package com.lordebex.odoo.askme;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrainingTest {

    @Before
    public void servers() throws Exception {
        Start.servers();
    }

    private Activity train(String user, String password) throws Exception {
        // The session bundle from MainTest.session is the only extra Training gets here.
        return Start.start(new Intent(RuntimeEnvironment.getApplication(), Training.class).putExtra("session", MainTest.session(user, password)));
    }

    @Test
    public void trainsModulesThenReportsThenOpensMain() throws Exception {
        Activity training = train("admin", "admin");
        Activity main = Start.after(training);
        assertTrue(main instanceof MainActivity);
        assertEquals(View.VISIBLE, training.findViewById(R.id.imageViewM).getVisibility());
        assertEquals(View.VISIBLE, training.findViewById(R.id.imageViewR).getVisibility());
        assertEquals("demo", main.getIntent().getBundleExtra("session").getString("database"));
        // A password holding /, # and ? must still train, so these characters have to reach the
        // servers intact.
        assertTrue(Start.after(train("jane", "p/ss#1?")) instanceof MainActivity);
    }

    @Test
    public void failedTrainingShowsServerErrorWhoseOkCloses() throws Exception {
        Activity training = train("admin", "wrong");
        Start.waitForText(training, "Server Error");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending tasks lets the dismissal and finish() take effect
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(training.isFinishing());
        assertEquals(training, Start.next(training));
    }
}
