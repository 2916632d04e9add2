/*
 * Trains the server for a logged-in session in two chained steps: a trainModuleName request, then,
 * only if it answers "1", a trainReports request, after which MainActivity opens with the same
 * session bundle. Both request URLs embed the session's protocol, domain, optional port, database,
 * username, password and user id as path segments. A progress bar and a check image per step show
 * which step is running or done. A request error shows a dialog whose OK button closes the
 * activity. The two-argument overload sends a single request and opens MainActivity on any
 * response.
 */
package com.lordebex.suraj.askme;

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
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordebex.odoo.askme.adapter.GIFView;
import com.lordebex.odoo.askme.volley.VolleySingleton;

public class Training extends AppCompatActivity {

    GIFView imageViewModule, imageViewReport;
    ProgressBar progressBarModule, progressBarReport;
    ImageView imageViewR, imageViewM;

    int from = 0;
    int to = 1;
    int duration = 10000;
    CountDownTimer countDownTimer;
    int[] bgcolor = {R.color.color1, R.color.color2, R.color.color3, R.color.color4, R.color.color5, R.color.color6};
    private Bundle bundle;
    /**
     * Holds the trainReports URL, built only after the module step returns "1".
     */
    String reqUrl = null;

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
        // The "session" bundle must be present, since every URL segment below is read from it.
        bundle = getIntent().getBundleExtra("session");
        String url = "http://askme-server.example:5000/"
                + "trainModuleName/"
                + bundle.get("protocol") + "://"
                + bundle.get("domain")
                + (Integer.parseInt(bundle.get("port").toString()) > 0 ? (":" + bundle.get("port")) : "")
                + "/" + Uri.encode(bundle.getString("database"))
                + "/" + Uri.encode(bundle.getString("username"))
                + "/" + Uri.encode(bundle.getString("password"))
                + "/" + bundle.get("userid");
        Log.d("URL","URL: trainModuleName");
        // cnt 0 marks the module step; its response decides whether the reports step follows.
        volleyStringRequst(url, 0, "trainModuleName");
    }

    /**
     * Informational dialog whose OK button only dismisses it; the later setCancelable(false) call
     * is the one that takes effect.
     */
    private void ShowMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);

        builder.setPositiveButton(
                "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        builder.setCancelable(false)
                .create();

        builder.show();
    }

    /**
     * cnt selects the step (0 module, 1 reports) and tag names the request in the queue and in
     * logs.
     */
    public void volleyStringRequst(String url, final int cnt, final String tag) {
        // The URL carries the user's credentials, so only the tag is logged
        Log.d("que", "request: " + tag);
        if (cnt == 0)
            progressBarModule.setVisibility(View.VISIBLE);
        else if (cnt == 1)
            progressBarReport.setVisibility(View.VISIBLE);
        StringRequest strReq = new StringRequest(url, new Response.Listener<String>() {
            public void onResponse(String response)
            {
                // The response is trimmed so a trailing newline still matches "1"; any other
                // step-0 answer falls to the last branch and goes straight to MainActivity.
                if (response.trim().equals("1") && cnt == 0) {
                    progressBarModule.setVisibility(View.INVISIBLE);
                    imageViewM.setVisibility(View.VISIBLE);
                    reqUrl = "http://askme-server.example:5000/" + "trainReports/"
                            + bundle.get("protocol") + "://"
                            + bundle.get("domain")
                            + (Integer.parseInt(bundle.get("port").toString()) > 0 ? (":" + bundle.get("port")) : "")
                            + "/" + Uri.encode(bundle.getString("database"))
                            + "/" + Uri.encode(bundle.getString("username"))
                            + "/" + Uri.encode(bundle.getString("password"))
                            + "/" + bundle.get("userid");
                    // Recursing with cnt 1 starts the second step using the same listeners and
                    // timeout setup.
                    volleyStringRequst(reqUrl, 1, "trainReports");
                }
                else if (cnt == 1) {
                    progressBarModule.setVisibility(View.INVISIBLE);
                    progressBarReport.setVisibility(View.INVISIBLE);
                    imageViewR.setVisibility(View.VISIBLE);
                    startActivity(new Intent(Training.this, MainActivity.class).putExtra("session", bundle));
                    finish();
                }else{
                    progressBarModule.setVisibility(View.INVISIBLE);
                    progressBarReport.setVisibility(View.INVISIBLE);
                    imageViewM.setVisibility(View.VISIBLE);
                    imageViewR.setVisibility(View.VISIBLE);
                    startActivity(new Intent(Training.this, MainActivity.class).putExtra("session", bundle));
                    finish();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("Error On", "Error: " + error.getMessage());
                progressBarModule.setVisibility(View.INVISIBLE);
                progressBarReport.setVisibility(View.INVISIBLE);
                AlertDialog.Builder builder = new AlertDialog.Builder(Training.this);
                builder.setTitle("Server Error");
                builder.setMessage("Error occurred while training the server, please contact administrator.");
                builder.setCancelable(false);

                builder.setPositiveButton(
                        "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                        });


                builder.setCancelable(false)
                        .create();
                // The dialog is skipped when the activity is already closing, so it is not
                // attached to a window that is going away.
                if(!isFinishing()) {
                    builder.show();
                }
                try {
                    String message = error.getMessage();
                    // A null error message is logged as a timeout for this step's tag.
                    if (message == null)
                        Log.d("Error On", "TimeOut: " + tag);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // 180000 ms gives each attempt three minutes, with Volley's default retry count and
        // backoff multiplier.
        int socketTimeout = 180000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        strReq.setRetryPolicy(policy);
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, tag);
    }

    /**
     * Single-request variant with no progress UI; errors stay on this screen and only show a
     * message.
     */
    public void volleyStringRequst(String url, final int cnt)
    {
        Log.d("que", "url: " + url);
        StringRequest strReq = new StringRequest(url, new Response.Listener<String>() {
            public void onResponse(String response)
            {
                startActivity(new Intent(Training.this, MainActivity.class).putExtra("session", bundle));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                error.printStackTrace();
                try {
                    // Falls back to toString() so the dialog never shows a null message.
                    String message = error.getMessage() == null ? error.toString() : error.getMessage();
                    ShowMessage("Error", message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Every request from this overload is queued under the same fixed tag.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(strReq, "cammand");
    }
}
