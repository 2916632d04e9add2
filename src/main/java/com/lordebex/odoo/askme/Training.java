/*
 * Trains a remote voice service for the current session with two chained HTTP GETs, then opens the
 * main screen. onCreate reads the "session" bundle and sends trainModuleName as step 0. A reply of
 * "1" to step 0 shows the module mark and sends trainReports as step 1. The step 1 reply, or any
 * other step 0 reply, opens MainActivity with the same bundle and finishes. Any failure hides the
 * spinners and shows a dialog whose OK closes the activity, and logged URLs pass through
 * maskPassword.
 */
package com.lordebex.odoo.askme;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordebex.odoo.askme.adapter.GIFView;
import com.lordebex.odoo.askme.volley.VolleySingleton;

public class Training extends AppCompatActivity {
    private Bundle bundle;
    int from = 0, to = 1, duration = 10000;
    int[] bgcolor = new int[]{R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6};
    ImageView imageViewR, imageViewM;
    String reqUrl = null;
    GIFView imageViewModule, imageViewReport;
    ProgressBar progressBarModule, progressBarReport;

    CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training);

        imageViewModule = (GIFView) findViewById(R.id.imageViewModule);
        imageViewReport = (GIFView) findViewById(R.id.imageViewReport);
        progressBarModule = (ProgressBar) findViewById(R.id.progressBarModule);
        progressBarReport = (ProgressBar) findViewById(R.id.progressBarReport);
        imageViewR = (ImageView) findViewById(R.id.imageViewR);
        imageViewM = (ImageView) findViewById(R.id.imageViewM);

        bundle = getIntent().getBundleExtra("session");

        String url = "http://voice-trainer.example:5000/trainModuleName/" + bundle.get("protocol")
                + "://" + bundle.get("domain")
                + (Integer.parseInt(bundle.get("port").toString()) > 0 ? ":" + bundle.get("port") : "")
                + "/" + Uri.encode(bundle.getString("database"))
                + "/" + Uri.encode(bundle.getString("username"))
                + "/" + Uri.encode(bundle.getString("password"))
                + "/" + bundle.get("userid");

        Log.d("URL", "URL:" + maskPassword(url));
        volleyStringRequst(url, 0, "trainModuleName");
    }

    // Hides the session password inside a training URL before it is logged
    private String maskPassword(String url) {
        Object password = bundle.get("password");
        if (password == null || password.toString().isEmpty()) {
            return url;
        }
        // Matches the encoded password because that is the form the URL holds. The slashes on both
        // sides mean only a whole path segment is replaced. String.replace masks every matching
        // segment, including any other segment whose text equals the password.
        return url.replace("/" + Uri.encode(password.toString()) + "/", "/****/");
    }

    /**
     * The later setCancelable(false) overrides the earlier true, so only OK dismisses this dialog.
     * Its OK handler does nothing beyond closing it.
     */
    private void ShowMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setCancelable(false).create();
        builder.show();
    }

    /**
     * cnt selects the step. 0 is module training and shows the module spinner, and 1 is report
     * training and shows the report spinner. tag names the request in the Volley queue.
     */
    public void volleyStringRequst(final String url, final int cnt, final String tag) {
        Log.d("que", "url: " + maskPassword(url));

        if (cnt == 0) {
            progressBarModule.setVisibility(View.VISIBLE);
        } else if (cnt == 1) {
            progressBarReport.setVisibility(View.VISIBLE);
        }

        StringRequest request = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply is trimmed, so "1" followed by a newline still counts as
                        // success. Only this branch starts the second request.
                        if (response.trim().equals("1") && cnt == 0) {
                            //Finish successfully
                            progressBarModule.setVisibility(View.INVISIBLE);
                            imageViewM.setVisibility(View.VISIBLE);
                            reqUrl = "http://voice-trainer.example:5000/trainReports/" + bundle.get("protocol")
                                    + "://" + bundle.get("domain")
                                    + (Integer.parseInt(bundle.get("port").toString()) > 0 ? ":" + bundle.get("port") : "")
                                    + "/" + Uri.encode(bundle.getString("database"))
                                    + "/" + Uri.encode(bundle.getString("username"))
                                    + "/" + Uri.encode(bundle.getString("password"))
                                    + "/" + bundle.get("userid");

                            volleyStringRequst(reqUrl, 1, "trainReports");
                        } else if (cnt == 1) {
                            progressBarModule.setVisibility(View.INVISIBLE);
                            progressBarReport.setVisibility(View.INVISIBLE);
                            imageViewR.setVisibility(View.VISIBLE);
                            startActivity(new Intent(Training.this, MainActivity.class).putExtra("session", bundle));
                            Training.this.finish();
                        } else {
                            progressBarModule.setVisibility(View.INVISIBLE);
                            progressBarReport.setVisibility(View.INVISIBLE);
                            imageViewM.setVisibility(View.VISIBLE);
                            imageViewR.setVisibility(View.VISIBLE);
                            startActivity(new Intent(Training.this, MainActivity.class).putExtra("session", bundle));
                            Training.this.finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                Log.d("Error On", "Error: " + e.getMessage());
                progressBarModule.setVisibility(View.INVISIBLE);
                progressBarReport.setVisibility(View.INVISIBLE);

                AlertDialog.Builder builder = new AlertDialog.Builder(Training.this);
                builder.setTitle("Server Error");
                builder.setMessage("Error occurred while training the server, please contact administrator.");
                builder.setCancelable(false);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Training.this.finish();
                            }
                        }).create();

                // The dialog is shown only while the activity is not finishing, because a
                // finishing activity cannot reliably host a new window.
                if (!Training.this.isFinishing()) {
                    builder.show();
                }

                try {
                    // A null message is logged as a timeout, together with the masked URL.
                    if (e.getMessage() == null) {
                        Log.d("Error On", "TimeOut: " + maskPassword(url));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Each attempt may wait 3 * 60 * 1000 = 180000 ms, which is three minutes, so a long
        // training call is not cut off by Volley's shorter default. The retry count and backoff
        // keep Volley's defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(3 * 60 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request, tag);
    }

    /**
     * Single-request variant: any reply opens MainActivity with the session bundle and finishes
     * this activity. Errors leave the activity open and show a message.
     */
    public void volleyStringRequst(final String url, int count) {
        Log.d("que", "url: " + url);
        StringRequest request = new StringRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        startActivity(new Intent(Training.this, MainActivity.class).putExtra("session", bundle));
                        Training.this.finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                try {
                    // Falls back to toString() when the error has no message, so the dialog always
                    // has text.
                    ShowMessage("Error", e.getMessage() == null ? e.toString() : e.getMessage());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        // Queued under the "cammand" tag with Volley's default timeout and retries, unlike the
        // three-minute policy in the other overload.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(request, "cammand");
    }

}
