package com.lordebex.odoo.askme;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import stub.StubServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start. Android is played by Robolectric: it launches the manifest's MAIN/LAUNCHER activity,
 * answers the microphone request as a user would, waits out the splash and prints each screen it reaches. The app's
 * servers are the stand-ins of stubs/, reached through the JVM's HTTP proxy setting.
 * Run it with: mvn -q test-compile exec:exec@start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the start types in: an ERP address and a user of stubs/erp.txt. */
    static final String ADDRESS = "erp.test:8069", DATABASE = "demo", USER = "admin", PASSWORD = "admin";

    public static void main(String[] args) throws Exception {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private static StubServer stubs;

    /** Starts the stand-in servers of stubs/ once and points this JVM's HTTP proxy at them. */
    public static synchronized void servers() throws Exception {
        if (stubs == null) {
            stubs = new StubServer();
            stubs.start(0);
        }
    }

    @Test
    public void run() throws Exception {
        servers();
        Activity splash = launch();
        print(splash);
        final Activity login = answerMicrophone(splash, true);
        print(login);
        listDatabases(login, ADDRESS);
        print(login);
        System.out.println("   databases: " + items((Spinner) login.findViewById(R.id.spinnerDatabase)));
        final Activity training = signIn(login, DATABASE, USER, PASSWORD);
        print(training);
        Activity main = after(training);
        print(main);
        waitForSpoken(main.getString(R.string.briefing));
        System.out.println("   spoken: " + spoken());
        submit(main, "yes");
        System.out.println("   spoken: " + spoken());
        submit(main, "create customer");
        Activity browser = after(main);
        print(browser);
        System.out.println("   page: " + shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Waits until the screen opens another one of the app, and starts it. */
    public static Activity after(final Activity from) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return pending(from) != null;
            }
        });
        return next(from);
    }

    /** What the text-to-speech engine was last asked to say, in order. */
    public static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    public static void waitForSpoken(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowTextToSpeech.getLastTextToSpeechInstance() != null && spoken().contains(text);
            }
        });
    }

    /** Types the text on the main screen and presses the submit button. */
    public static void submit(Activity main, String text) throws Exception {
        ((EditText) main.findViewById(R.id.txtSpeechInput)).setText(text);
        main.findViewById(R.id.buttonSubmit).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Picks the database, types user and password and presses the button; returns the screen that follows. */
    public static Activity signIn(final Activity login, String database, String user, String password) throws Exception {
        Spinner spinner = (Spinner) login.findViewById(R.id.spinnerDatabase);
        spinner.setSelection(items(spinner).indexOf(database));
        ((EditText) login.findViewById(R.id.editTextUser)).setText(user);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing() || login.findViewById(R.id.textViewError).getVisibility() == View.VISIBLE;
            }
        });
        return next(login);
    }

    /** Types the ERP address, leaves the field and waits for the database list or the cross. */
    public static void listDatabases(final Activity login, String address) throws Exception {
        final EditText url = (EditText) login.findViewById(R.id.editTextUrl);
        url.requestFocus();
        url.setText(address);
        login.findViewById(R.id.editTextUser).requestFocus();
        waitForAddressIcon(login);
    }

    /** Waits until the address field shows the check or the cross. */
    public static void waitForAddressIcon(Activity login) throws Exception {
        final EditText url = (EditText) login.findViewById(R.id.editTextUrl);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return url.getCompoundDrawables()[2] != null;
            }
        });
    }

    public static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(String.valueOf(spinner.getItemAtPosition(i)));
        }
        return items;
    }

    /** Starts the activity that the manifest names as MAIN/LAUNCHER. */
    public static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return start(intent);
    }

    /** Starts the activity an intent names, up to its first screen. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits out the splash, then grants or denies the microphone when asked; returns the screen that follows. */
    public static Activity answerMicrophone(final Activity splash, boolean grant) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(splash).getLastRequestedPermission() != null;
            }
        });
        String[] permissions = {Manifest.permission.RECORD_AUDIO};
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, permissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return next(splash);
    }

    /** The app's activity that one screen opened, started; the same screen when it opened none. */
    public static Activity next(Activity from) throws Exception {
        return pending(from) == null ? from : start(shadowOf(from).getNextStartedActivity());
    }

    /** The next activity of the app that a screen started, left in place; requests to the system are passed over. */
    private static Intent pending(Activity from) {
        Intent intent;
        while ((intent = shadowOf(from).peekNextStartedActivity()) != null && intent.getComponent() == null) {
            shadowOf(from).getNextStartedActivity();
        }
        return intent;
    }

    /** Lets time pass on the main looper, as on a device (frames, layout, timers), until the condition holds; ten seconds at the most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
    }

    /** Waits until the screen shows the text. */
    public static void waitForText(final Activity activity, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return texts(activity).contains(text);
            }
        });
    }

    /** The texts a screen shows: its views, then the dialog over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                texts.add(text.getText().toString());
            } else if (text.getHint() != null) {
                texts.add("[" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + texts(activity));
    }
}
