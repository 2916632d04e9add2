/*
 * Drives the splash screen through Start's helpers: launch from the manifest, then answer the
 * microphone request. A grant must finish the splash and open login. A denial keeps the splash
 * under a dialog, whose OK asks again when the system would show a rationale and otherwise closes
 * the splash. Leaving the splash early must request nothing.
 */
package com.lordebex.odoo.askme;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedMicrophoneOpensLogin() throws Exception {
        Activity splash = Start.launch();
        assertTrue(splash instanceof Splash);
        Activity login = Start.answerMicrophone(splash, true);
        assertTrue(login instanceof LoginActivity);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedMicrophoneShowsDialogWhoseOkAsksAgain() throws Exception {
        Activity splash = Start.launch();
        // answerMicrophone returns the same activity when the denial started no other screen.
        assertEquals(splash, Start.answerMicrophone(splash, false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Start.texts(splash).toString().contains("Microphone permission denied"));
        // Kept to compare identity, since a new request records a new object.
        Object firstRequest = shadowOf(splash).getLastRequestedPermission();
        // a plain denial: the system would ask the user again
        shadowOf(splash.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(firstRequest, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void microphoneDeniedForGoodOkClosesTheSplash() throws Exception {
        Activity splash = Start.launch();
        // No rationale flag is set here, so the denial counts as permanent and OK must not ask
        // again.
        Start.answerMicrophone(splash, false);
        Object firstRequest = shadowOf(splash).getLastRequestedPermission();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertSame(firstRequest, shadowOf(splash).getLastRequestedPermission());
    }

    @Test
    public void splashLeftBeforeItsWaitAsksNothing() throws Exception {
        ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).setup();
        controller.pause().stop().destroy();
        // Four seconds of real time, then the looper runs whatever became due; the destroyed
        // splash must still have requested nothing.
        Thread.sleep(4000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(controller.get()).getLastRequestedPermission());
    }
}
