/*
 * Hosts an in-app WebView that opens a server page with a stored session cookie and lets the user
 * drive it by voice while holding a mic button. Pressing the button builds a fresh
 * SpeechRecognizer, and its partial results are written into textViewNote. Releasing it calls
 * submit(), which either performs a local navigation or starts a two-step HTTP lookup through
 * volleyStringRequst; the second reply is the URL loaded into the WebView. Server address parts
 * come from the "session" bundle and credentials from intent extras. onResume/onPause create and
 * release the speech engine, recognizer and connectivity receiver, and page downloads go to the
 * system DownloadManager.
 */
package com.lordebex.suraj.askme;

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
import com.lordebex.suraj.askme.common.Util;
import com.lordebex.odoo.askme.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own RecognitionListener for the speech callbacks below and as the WebView's
 * DownloadListener.
 */
public class WebBrowser extends AppCompatActivity implements RecognitionListener, DownloadListener {
    private WebView webview;
    private String cmd = null;
    private Toolbar toolbar;
    private SpeechRecognizer speechListener = null;
    private Bundle bundle;
    private ProgressBar progress;
    private ImageButton imageButtonMic;
    private Intent recognizerIntent;
    private TextToSpeech speaker;
    private String url;
    /**
     * The three credential fields are filled from intent extras in onCreate and are later encoded
     * into the lookup URL built in volleyStringRequst.
     */
    private String cmd_user = null;
    private String cmd_password = null;
    private String cmd_database = null;
    private TextView textViewNote;
    private boolean hit = false;
    private boolean create = false;
    Snackbar snackbar;
    private boolean network = false;
    /**
     * Starts true, so a first "connected" broadcast shows nothing; setSnackbarMessage only shows a
     * snackbar when this flag flips.
     */
    private boolean internetConnected = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_browser);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imageButtonMic = (ImageButton) findViewById(R.id.imageButtonMic);
        this.textViewNote = (TextView) findViewById(R.id.textViewNote);
        if (toolbar != null) {
            toolbar.setTitle(null);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // The bundle must hold protocol, domain, port and userid, which are used here and in
        // volleyStringRequst to build server URLs.
        bundle = getIntent().getBundleExtra("session");
        // The "key" extra is required; if it is absent, get returns null and toString throws.
        url = getIntent().getExtras().get("key").toString();
        // The extras are read in order, so a missing one throws at that point and leaves it and
        // every later field null; for example, with no "password" extra, cmd_user is set while
        // password and database stay null.
        try {
            cmd_user = getIntent().getExtras().get("username").toString();
            cmd_password = getIntent().getExtras().get("password").toString();
            cmd_database = getIntent().getExtras().get("database").toString();
        } catch (Exception e) {
            Log.d("Error", e.toString());
        }

        network = Util.isConnectingToInternet(WebBrowser.this);
        webview = (WebView) findViewById(R.id.webview);
        progress = (ProgressBar) findViewById(R.id.progress);
        // MyBrowser keeps followed links inside this WebView instead of handing them to another
        // app.
        webview.setWebViewClient(new MyBrowser());
        webview.getSettings().setLoadsImagesAutomatically(true);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setDomStorageEnabled(true);
        webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webview.getSettings().setAllowFileAccess(true);
        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        // File links the page starts downloading arrive in onDownloadStart.
        webview.setDownloadListener(this);
        webview.setWebChromeClient(new WebChromeClient());
        webview.getSettings().setSupportZoom(true);// allow pinch to zooom

        // conditional setting of mobile or PC user agent depending on Android
        // version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {// KitKat

            // Both bounds of the first branch include LOLLIPOP, so SDK 19 through 21 get this
            // string, the else-if applies only above 21, and anything below 19 falls to the last
            // string.
            webview.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (Linux; Android 4.4; Nexus 5 Build/_BuildID_) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36");

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lollipop

            webview.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

        } else {
            // Android 4.1
            webview.getSettings()
                    .setUserAgentString(
                            "Mozilla/5.0 (Linux; U; Android 4.1.1; en-gb; Build/KLP) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30");

        }

        if (url.length() > 0 && !url.equals("")) {

        } else {
            url = bundle.get("protocol")
                    + "://"
                    + bundle.get("domain")
                    + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? ":"
                    + bundle.get("port")
                    : "") + "/web#home";
        }

        // With no stored session_id, string concatenation yields the cookie "session_id=null".
        SharedPreferences prefs = getSharedPreferences("session", MODE_PRIVATE);
        CookieManager cookieManager = CookieManager.getInstance();
        String sessionId = prefs.getString("session_id", null);
        // The cookie is set before loadUrl so the first request already carries it.
        cookieManager.setCookie(url, "session_id=" + sessionId);
        webview.loadUrl(url);
        Log.d("URL", "DownloadURL: " + url);
        // The storage permission is requested up front because DownloadManager downloads need it
        // on older platforms.
        CheckPermission();
        imageButtonMic.setOnTouchListener(new View.OnTouchListener() {

            // On press, any earlier recognizer is destroyed and startListener builds a new one
            // plus its intent before listening starts. On release, listening stops, non-empty text
            // is submitted and the recognizer is destroyed. Returning true consumes the press so
            // the matching ACTION_UP is delivered here.
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (speechListener != null) {
                        speechListener.destroy();
                    }
                    startListener();
                    imageButtonMic.setBackgroundResource(R.drawable.circleactive);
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
                return false;
            }
        });
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Toast.makeText(this, "Download start...", Toast.LENGTH_LONG)
                .show();
        DownloadManager.Request request = new DownloadManager.Request(
                Uri.parse(url));
        request.allowScanningByMediaScanner();
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        dm.enqueue(request);
    }

    /**
     * Must run before startListening, because it assigns both speechListener and recognizerIntent.
     */
    private void startListener() {
        speechListener = SpeechRecognizer.createSpeechRecognizer(this);
        speechListener.setRecognitionListener(this);
        recognizerIntent = new Intent(
                RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        recognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getPackageName());
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        // Partial results let onPartialResults fill textViewNote while the button is held;
        // onResults is empty, so the last partial text is what submit() reads.
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    }

    /**
     * Returns an empty string for every code, so onError logs only "FAILED ".
     */
    public String getErrorText(int errorCode) {
        return "";
    }

    /**
     * Both overloads load the target in the same view and return true; the WebResourceRequest form
     * is the one called on API 24 and later.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            view.loadUrl(request.getUrl().toString());
            return true;
        }

        public void onPageFinished(WebView view, String finishedUrl) {

            super.onPageFinished(view, url);
        }
    }

    /**
     * Walks back through the WebView history first and leaves the activity only when there is
     * none.
     */
    @Override
    public void onBackPressed() {
        if (webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    /**
     * A new TextToSpeech is created on every resume and set to UK English unless initialisation
     * reports ERROR. The receiver registered here is unregistered in onPause.
     */
    protected void onResume() {
        super.onResume();
        this.speaker = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.ERROR) {
                            speaker.setLanguage(Locale.UK);
                        }
                    }
                });
        startListener();

        registerInternetCheckReceiver();
    }

    /**
     * Releases the recognizer and speech engine. Exceptions are only printed, so
     * unregisterReceiver still runs afterwards.
     */
    protected void onPause() {
        super.onPause();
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

    @Override
    public void onBeginningOfSpeech() {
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
        progress.setIndeterminate(true);
    }

    @Override
    public void onError(int errorCode) {
        Log.d("failed", "FAILED " + getErrorText(errorCode));
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.i("Event", "onEvent");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        Log.i("Speech Result", "onPartialResults");
        // Every candidate is appended with a trailing space and the view is updated inside the
        // loop, so the final text holds all candidates; for example, ["go back", "go bag"] becomes
        // "go back go bag ".
        ArrayList<String> matches = partialResults
                .getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        String text = "";
        for (String result : matches) {
            result.replace(" ", "");
            text += result + " ";
            textViewNote.setText(text);
            textViewNote.setVisibility(View.VISIBLE);
        }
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
        // The cast truncates, e.g. 6.7 becomes 6, and ProgressBar clamps the value to 0..max.
        progress.setProgress((int) rmsdB);
    }

    /**
     * The order of checks matters. The exact "CLOSE" or "BACK" test runs first, so "back" finishes
     * the activity while "go back" reaches the second branch because it contains both words. That
     * test is substring-based, so "background goods" also navigates back. Any other text blanks
     * the page and sends the encoded phrase as step 0; the note is cleared in every case.
     */
    private void submit() {
        if (textViewNote.getText().toString().trim().toUpperCase().equals("CLOSE")
                || textViewNote.getText().toString().trim().toUpperCase().equals("BACK")) {
            finish();
        } else if (textViewNote.getText().toString().trim().toUpperCase().contains("GO") && textViewNote.getText().toString().trim().toUpperCase().contains("BACK")) {
            if (webview.canGoBack()) {
                webview.goBack();
            }
        } else {
            webview.loadUrl("about:blank");
            volleyStringRequst(" http://voice-service.example:9999/?q=" + Uri.encode(textViewNote.getText().toString().trim()), 0);
        }
        textViewNote.setText(null);
        textViewNote.setVisibility(View.GONE);
    }

    /**
     * cnt selects the step: 0 maps spoken text to a command, and 1 turns that command into a page
     * URL. A trimmed reply of "0" at either step means no match, which reloads the home page and
     * shows the invalid-command snackbar.
     */
    public void volleyStringRequst(final String requestUrl, final int cnt) {
        progress.setVisibility(View.VISIBLE);
        StringRequest stringRequest = new StringRequest(requestUrl,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        progress.setVisibility(View.INVISIBLE);
                        textViewNote.setText(null);
                        textViewNote.setVisibility(View.GONE);
                        if (cnt == 0) {
                            if (!response.trim().equals("0")) {
                                // Spaces become %20 so the command can sit in a URL path, e.g.
                                // "sales orders" becomes "sales%20orders".
                                String command = response.replace(" ", "%20");
                                // Path layout after the service prefix: base server URL, then the
                                // encoded database, user and password, the userid and the command.
                                String result = "http://voice-service.example:5000/retrieveUrl/"
                                        + bundle.get("protocol")
                                        + "://"
                                        + bundle.get("domain")
                                        + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? ":"
                                        + bundle.get("port")
                                        : "")
                                        + "/" + Uri.encode(cmd_database) + "/" + Uri.encode(cmd_user) + "/" + Uri.encode(cmd_password) + "/" + bundle.get("userid") + "/" + command.trim();
                                volleyStringRequst(result, 1);
                            } else {
                                webview.loadUrl(bundle.get("protocol") + "://" + bundle.get("domain") + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? ":" + bundle.get("port") : "") + "/web#home");
                                snackbar = Snackbar.make(findViewById(R.id.parent), "Invalid command, Please try with other commands.", Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        } else {
                            if (!response.trim().equals("0")) {
                                // The url field is kept in step with the page actually loaded.
                                url = response;
                                webview.loadUrl(response);
                                Log.d("URL", "URL:" + response);
                            } else {
                                webview.loadUrl(bundle.get("protocol") + "://" + bundle.get("domain") + ((Integer.parseInt(bundle.get("port").toString()) > 0) ? ":" + bundle.get("port") : "") + "/web#home");
                                snackbar = Snackbar.make(findViewById(R.id.parent), "Invalid command, Please try with other commands.", Snackbar.LENGTH_LONG);
                                snackbar.show();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // Shows a dialog using the error message, or error.toString() when the message is
            // null.
            public void onErrorResponse(VolleyError error) {
                progress.setVisibility(View.INVISIBLE);
                error.printStackTrace();
                try {
                    ShowMessage("Error", error.getMessage() == null ? error.toString() : error.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Each attempt may wait 60 seconds, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag "cammand" lets queued requests be found or cancelled by tag through the shared
        // queue.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(
                stringRequest, "cammand");
    }

    /**
     * The OK button only dismisses the dialog. The later setCancelable(false) overrides the
     * earlier true, so back or an outside tap cannot dismiss it.
     */
    private void ShowMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                WebBrowser.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
            }
        }).setCancelable(false).create();

        builder.show();
    }

    /**
     * Request code 101 must match the case handled in onRequestPermissionsResult.
     */
    private void CheckPermission() {
        if (ContextCompat.checkSelfPermission(WebBrowser.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(WebBrowser.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    101);
        }
    }

    /**
     * An empty result array (a cancelled request) counts as a denial. OK asks again only when the
     * platform still allows a rationale, which it no longer does once the user has refused
     * permanently.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 101:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            WebBrowser.this);
                    builder.setTitle("Permissions");
                    builder.setMessage("Download permission denied. Please grant Download permission to use reports");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                            if (ActivityCompat.shouldShowRequestPermissionRationale(WebBrowser.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                                CheckPermission();
                        }
                    }).setCancelable(false).create();
                    builder.show();
                }
        }

    }

    /**
     * Every Wi-Fi or connectivity broadcast re-checks the connection through setSnackbarMessage.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSnackbarMessage();
        }
    };

    private void registerInternetCheckReceiver() {
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        internetFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, internetFilter);
    }


    /**
     * A snackbar appears only on a state change: going offline shows an indefinite snackbar, and
     * coming back shows a long one. For example, the sequence offline, offline, online shows the
     * offline bar once, ignores the second broadcast, then shows "Internet connected".
     */
    private void setSnackbarMessage() {
        String snackbarMessage = "";
        boolean isConnected = Util.isConnectingToInternet(WebBrowser.this);
        if (isConnected) {
            snackbarMessage = "Internet connected";
        } else {
            snackbarMessage = "You are offline";
        }

        snackbar = Snackbar
                .make(findViewById(R.id.parent), snackbarMessage, Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);
        View sbView = snackbar.getView();
        // Looks up the snackbar's internal text view by its design-library id to colour the
        // message white.
        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        if (snackbarMessage.equalsIgnoreCase("You are offline")) {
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
}
