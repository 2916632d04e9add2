/*
 * An activity that shows a web client inside a WebView and lets the user drive it with
 * push-to-talk voice commands. Intent extras supply the start URL, the login fields and a
 * "session" bundle with protocol, domain, port and userid; onCreate sets the stored session cookie
 * and loads the page. Holding the mic button starts a fresh SpeechRecognizer whose partial results
 * fill textViewNote; releasing it calls submit, which closes the screen, goes back, or sends the
 * text to a command service. That service's answer feeds a second request whose reply is the URL
 * to load. onResume and onPause must stay paired, because onResume creates the speech objects and
 * registers the connectivity receiver that onPause releases and unregisters.
 */
package com.lordebex.odoo.askme;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.lordebex.odoo.askme.common.Util;
import com.lordebex.odoo.askme.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The activity is its own recognition listener and its own download listener, so both
 * startListener and onCreate pass `this` to the recognizer and the WebView.
 */
public class WebBrowser extends AppCompatActivity implements RecognitionListener, DownloadListener {


    /**
     * A new instance is created on every onResume and is stopped and shut down on every onPause.
     */
    private TextToSpeech speaker;
    private Toolbar toolbar;
    private WebView webview;
    /**
     * This intent is rebuilt by startListener each time, and the touch handler uses it right after
     * that rebuild.
     */
    private Intent recognizerIntent;
    private ProgressBar progress;

    /**
     * A new recognizer is created on each press and in onResume; the old one is destroyed first so
     * that only one stays live.
     */
    private SpeechRecognizer speechListener = null;
    private ImageButton imageButtonMic;
    /**
     * Holds the text recognized so far; if it is non-empty when the button is released, it becomes
     * the command.
     */
    private TextView textViewNote;
    /**
     * url starts as the "key" extra and is replaced by the page URL returned from the second
     * request stage.
     */
    private String cmd = null, url = null;
    /**
     * The login fields are read from extras and are URL-encoded into the retrieval request; any
     * field that is not read stays null.
     */
    private String cmd_user = null, cmd_password = null, cmd_database = null;
    private boolean hit = false, create = false;
    /**
     * The "session" bundle supplies protocol, domain, port and userid for every server base URL
     * built here, so it must be present whenever one is built.
     */
    private Bundle bundle;
    private boolean network = false;
    Snackbar snackbar;
    /**
     * Records the last connectivity state shown, so that a snackbar appears only on a change; it
     * starts true, so broadcasts while online show nothing until the device has been offline.
     */
    private boolean internetConnected = true;
    /**
     * Registered in onResume and unregistered in onPause; each broadcast re-checks connectivity.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSnackbarMessage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imageButtonMic = (ImageButton) findViewById(R.id.imageButtonMic);
        textViewNote = (TextView) findViewById(R.id.textViewNote);

        if (toolbar != null) {
            toolbar.setTitle(null);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        bundle = getIntent().getBundleExtra("session");
        // The "key" extra is required, because calling toString on a missing value throws here,
        // outside the try block below.
        url = getIntent().getExtras().get("key").toString();
        // All three reads share one try block, so a missing username also leaves password and
        // database unread.
        try {
            cmd_user = getIntent().getExtras().get("username").toString();
            cmd_password = getIntent().getExtras().get("password").toString();
            cmd_database = getIntent().getExtras().get("database").toString();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }

        network = Util.isConnectingToInternet(this);
        webview = (WebView) findViewById(R.id.webview);
        progress = (ProgressBar) findViewById(R.id.progress);
        // MyBrowser keeps every link inside this WebView.
        webview.setWebViewClient(new MyBrowser());


        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // File downloads started by pages are handed to onDownloadStart.
        webview.setDownloadListener(this);
        webview.setWebChromeClient(new WebChromeClient());

        webview.getSettings().setSupportZoom(true);


        // The user agent depends on API level: 19 to 21 gets the first string, 22 and above the
        // second, and anything below 19 the third.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        } else {
            webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");
        }

        if (url.length() <= 0 || url.equals("")) {

            url = bundle.get("protocol") + "://" + bundle.get("domain") + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? (":" + bundle.get("port")) : "") + "/web#home";

        }

        SharedPreferences sharedPreferences = getSharedPreferences("session", MODE_PRIVATE);

        // The saved session id is set as a cookie for the URL before it loads, so the server sees
        // the existing login. If no id is stored, string concatenation produces "session_id=null".
        CookieManager.getInstance().setCookie(url, "session_id=" + sharedPreferences.getString("session_id", null));
        webview.loadUrl(url);
        Log.d("URL", "DownloadURL: " + url);
        // Write-storage permission is asked for at startup so that downloads can be saved.
        CheckPermission();

        // Press and hold: a down event starts listening and an up event stops listening and
        // submits what was heard.
        imageButtonMic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Destroys the recognizer made in onResume or by the previous press before
                    // startListener replaces it.
                    if (speechListener != null) {
                        speechListener.destroy();
                    }
                    startListener();
                    imageButtonMic.setBackgroundResource(R.drawable.circleactive);
                    // startListener must run before this line, because it creates both the
                    // recognizer and recognizerIntent.
                    speechListener.startListening(recognizerIntent);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imageButtonMic.setBackgroundResource(R.drawable.circle);
                    speechListener.stopListening();
                    if (textViewNote.getText().toString().length() > 0) {
                        submit();
                    }
                    if (speechListener != null) {
                        speechListener.destroy();
                    }

                    return true;
                }
                // Other actions, such as moves, are not consumed.
                return false;
            }
        });

    }

    @Override
    public void onDownloadStart(String url, String userAgent,
                                String contentDisposition, String mimetype,
                                long contentLength) {

        //for download file

        Toast.makeText(this, "Download start...", Toast.LENGTH_LONG).show();

        // The download URL is queued with the system DownloadManager, which shows a notification
        // that stays visible after completion.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Partial results are turned on because onPartialResults is the only callback here that writes
     * recognized text; onResults does nothing. The language preference is English and the model is
     * web search.
     */
    private void startListener() {
        speechListener = SpeechRecognizer.createSpeechRecognizer(this);
        speechListener.setRecognitionListener(this);
        recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());

        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity when there is no page
        // to go back to.
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        speaker = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The UK locale is set only when the engine initialised without error.
                if (status != TextToSpeech.ERROR) {
                    speaker.setLanguage(Locale.UK);
                }
            }
        });


        startListener();
        registerInternetCheckReceiver();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Exceptions from releasing the recognizer or the speaker are caught, so the
        // unregisterReceiver call below is still reached.
        try {
            if (speechListener != null) {
                speechListener.destroy();
                Log.d("destroy", "destroy");
            }
            if (speaker != null) {
                speaker.stop();
                speaker.shutdown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
        unregisterReceiver(broadcastReceiver);

    }

    private void registerInternetCheckReceiver() {
        // Listens for both Wi-Fi network-state changes and general connectivity changes.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);
    }


    /**
     * A snackbar is shown only when the state differs from internetConnected. For example, when
     * the device goes online to offline, the flag is true, so an indefinite "You are offline" bar
     * shows and the flag becomes false; later offline broadcasts show nothing. When the device
     * comes back online, a long-duration bar replaces it.
     */
    private void setSnackbarMessage() {
        String message;
        if (Util.isConnectingToInternet(this)) {
            message = "Internet connected";
        } else {
            message = "You are offline";
        }
        snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);

        if (message.equalsIgnoreCase("You are offline")) {
            if (internetConnected) {
                snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
                snackbar.show();
                internetConnected = false;
            }
        } else {
            if (!internetConnected) {
                snackbar.setDuration(Snackbar.LENGTH_LONG);
                internetConnected = true;
                snackbar.show();
            }
        }
    }

    @Override
    public void onBeginningOfSpeech() {
        // Switches the bar to determinate with a maximum of 10 so that onRmsChanged can show the
        // voice level.
        progress.setIndeterminate(false);
        progress.setMax(10);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.i("Buffer", "onBufferReceived: " + buffer);
    }

    @Override
    public void onEndOfSpeech() {
        Log.i("Buffer", "onEndOfSpeech");
        // Back to indeterminate while the recognizer finishes.
        progress.setIndeterminate(true);
    }

    @Override
    public void onError(int error) {
        Log.d("failed", "FAILED " + getErrorText(error));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.i("Event", "onEvent");
    }

    @Override
    public void onPartialResults(Bundle results) {
        Log.i("Speech Result", "onPartialResults");
        // Each callback rebuilds the text from scratch, joining every candidate with a trailing
        // space; for example, ["open sales"] gives "open sales ". submit trims the text later.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = "";
        for (String result : matches) {
            result.replace(" ", "");
            text += result + " ";
            textViewNote.setText(text);
            textViewNote.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The switch has only a default branch, so every code maps to an empty string and onError logs
     * "FAILED " alone.
     */
    public String getErrorText(int errorCode) {
        String message;
        switch (errorCode) {
            default:
                message = "";
                break;
        }
        return message;
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.i("Speech", "onReadyForSpeech");

    }

    @Override
    public void onResults(Bundle results) {

    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // The dB level is truncated to an int, for example 6.7 becomes 6, against the maximum of
        // 10 set in onBeginningOfSpeech.
        progress.setProgress((int) rmsdB);
    }


    private void submit() {
        // The text is trimmed and upper-cased before matching. Exactly "CLOSE" or "BACK" finishes
        // the activity. Text containing both "GO" and "BACK", such as "go back", passes this first
        // test because it is not exactly "BACK", and then navigates back.
        if (!textViewNote.getText().toString().trim().toUpperCase().equals("CLOSE") && !textViewNote.getText().toString().trim().toUpperCase().equals("BACK")) {
            if (textViewNote.getText().toString().trim().toUpperCase().contains("GO") && textViewNote.getText().toString().trim().toUpperCase().contains("BACK")) {

                if (webview.canGoBack()) {
                    webview.goBack();
                }

            } else {
                // The page is blanked while the command request is in flight.
                webview.loadUrl("about:blank");
                // Stage 0 sends the whole recognized phrase, URL-encoded, as the query.
                volleyStringRequst(" http://voice-commands.example:9999/?q=" + Uri.encode(textViewNote.getText().toString().trim()), 0);

            }
        } else {
            finish();
        }
        // Clears and hides the note on every path, so the next press starts empty.
        textViewNote.setText(null);
        textViewNote.setVisibility(View.GONE);

    }

    // cnt 0 resolves the spoken command; 1 loads the URL returned for it
    public void volleyStringRequst(String requestUrl, final int cnt) {
        // The progress bar stays visible until either listener hides it.
        progress.setVisibility(View.VISIBLE);
        final StringRequest stringRequest = new StringRequest(requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progress.setVisibility(View.INVISIBLE);

                        textViewNote.setText(null);
                        textViewNote.setVisibility(View.GONE);

                        // For stage 0, the response is a command key, and "0" means the phrase was
                        // not recognized.
                        if (cnt == 0) {
                            if (!response.trim().equals("0")) {


                                // Spaces in the key become %20 because the key is appended raw as
                                // the last path segment.
                                response = response.replace(" ", "%20");


                                // Builds the retrieval URL from the server base URL, the encoded
                                // database, user and password, the userid and the key, then issues
                                // stage 1. Stage 1 never issues another request, so the chain is
                                // at most two calls long.
                                final String result = "http://voice-commands.example:5000/retrieveUrl/" + bundle.get("protocol") + "://" + bundle.get("domain") + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? (":" + bundle.get("port")) : "") + "/" + Uri.encode(cmd_database) + "/" + Uri.encode(cmd_user) + "/" + Uri.encode(cmd_password) + "/" + bundle.get("userid") + "/" + response.trim();
                                volleyStringRequst(result, 1);
                            } else {
                                // Because submit blanked the page, an unrecognized command reloads
                                // the home page and shows a snackbar.
                                webview.loadUrl(bundle.get("protocol") + "://" + bundle.get("domain") + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? (":" + bundle.get("port")) : "") + "/web" + "#home");

                                snackbar = Snackbar.make(findViewById(R.id.parent), "Invalid command, Please try with other commands.", Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        } else {
                            // For stage 1, the response is the page URL; it is loaded and stored
                            // in url.
                            if (!response.trim().equals("0")) {
                                url = response;
                                webview.loadUrl(response);

                                Log.d("URL", "URL:" + response);
                            } else {
                                webview.loadUrl(bundle.get("protocol") + "://" + bundle.get("domain") + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? (":" + bundle.get("port")) : "") + "/web" + "#home");
                                snackbar = Snackbar.make(findViewById(R.id.parent), "Invalid command, Please try with other commands.", Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                progress.setVisibility(View.INVISIBLE);
                e.printStackTrace();

                try {
                    // Shows the error message, or the error's toString when there is no message;
                    // the catch keeps a dialog failure from escaping the callback.
                    ShowMessage("Error", e.getMessage() == null ? e.toString() : e.getMessage());
                } catch (Exception ee) {
                    ee.printStackTrace();
                }

            }
        });
        // Uses a 60-second socket timeout with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, "cammand");
    }

    private void ShowMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        // The later setCancelable(false) call overrides this one, so only OK closes the dialog,
        // and OK does nothing beyond dismissing it.
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        }).setCancelable(false).create();

        builder.show();

    }

    /**
     * Both overloads load the target in the same WebView and return true, so navigation never
     * leaves the app. The String version serves older platforms and the request version serves
     * Lollipop and later.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {

            view.loadUrl(urlString);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String finishedUrl) {
            super.onPageFinished(view, url);
        }
    }

    private void CheckPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request code 101 is the one that onRequestPermissionsResult handles.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // An empty result array means the request was cancelled and is treated the same as a
            // denial.
            case 101: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(WebBrowser.this);
                    builder.setTitle("Permissions");
                    builder.setMessage("Download permission denied. Please grant Download permission to use reports");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The permission is asked for again only when the platform still
                            // allows a rationale, which is not the case once the user has chosen
                            // never to be asked.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(WebBrowser.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                CheckPermission();
                        }
                    }).setCancelable(false).create();

                    builder.show();


                }
                return;
            }
        }
    }
}
