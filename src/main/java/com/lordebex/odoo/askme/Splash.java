/*
 * Shows the splash layout, waits about three and a half seconds on a background thread, then
 * returns to the UI thread to make sure the RECORD_AUDIO permission is held before opening the
 * login screen. CheckPermission either calls go() directly or asks the system. The system's answer
 * arrives in onRequestPermissionsResult under request code 101. A grant leads to go(), and a
 * denial leads to a blocking dialog that either asks again or closes the activity. onDestroy
 * interrupts the waiting thread so that a closed splash does not start the permission step.
 */
package com.lordebex.odoo.askme;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lordebex.odoo.askme.common.Font;

public class Splash extends AppCompatActivity {

    public static final int STARTUP_DELAY = 300;
    public static final int ANIM_ITEM_DURATION = 1000;
    public static final int ITEM_DELAY = 300;

    Thread splashTread;
    TextToSpeech speaker;
    String UTTER_ID = "App";
    private boolean animationStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        Font.getsInstance(this);

        // Counts up in 100 ms sleeps until 3500 ms have passed, so an interrupt is noticed within
        // one sleep. The permission check is posted to the UI thread because requesting
        // permissions needs the activity.
        splashTread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while (waited < 3500) {
                        sleep(100);
                        waited = waited + 100;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CheckPermission();
                        }
                    });
                } catch (InterruptedException e) {
                    // do nothing
                } finally {
                }
            }
        };
        splashTread.start();
    }

    @Override
    protected void onDestroy() {
        // If the thread is still sleeping, this throws InterruptedException inside it. The
        // exception is swallowed, so CheckPermission is never posted.
        splashTread.interrupt();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // 101 is the request code passed by CheckPermission. An empty results array means the
            // request was interrupted, and it is handled the same as a denial.
            case 101: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Permissions");
                    builder.setMessage("Microphone permission denied. Please grant microphone permission to use voice feature");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When a rationale may still be shown, the user has not
                                    // blocked further prompts, so the request is repeated.
                                    // Otherwise asking again would do nothing, so the activity
                                    // closes without going on.
                                    if (ActivityCompat.shouldShowRequestPermissionRationale(Splash.this, Manifest.permission.RECORD_AUDIO)) {
                                        CheckPermission();
                                    } else {
                                        finish();
                                    }
                                }
                            }).setCancelable(false).create();

                    builder.show();
                } else {
                    go();
                }
                return;
            }
        }
    }

    private void CheckPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    101);
        } else {
            go();
        }
    }

    private void go() {
        Intent intent;
        intent = new Intent(Splash.this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so pressing Back on the login screen
        // does not return here.
        finish();
    }
}
