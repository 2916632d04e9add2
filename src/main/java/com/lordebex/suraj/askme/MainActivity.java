/*
 * Runs a voice assistant screen that speaks a server-supplied briefing, asks the user whether to
 * hear it, and turns spoken or typed commands into pages opened in WebBrowser. onCreate wires the
 * views and, two seconds later, volleyJsonArrayRequest fetches the briefing; its response fills
 * greeting, stack and the cmd_* credentials, sets que to "YES/NO" and speaks the greeting through
 * Say. Speech recognition writes into returnedText through onPartialResults, and submit either
 * answers the pending yes/no question or sends the text to volleyStringRequst, which resolves it
 * in two requests and opens the result. TimerTick re-prompts up to three times while que stays
 * "YES/NO". que, stack, timercount, queueIndex and noteflag are shared across these paths, and the
 * speaker and speechListener engines are rebuilt in onResume and released in onPause.
 */
package com.lordebex.suraj.askme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.lordebex.suraj.askme.common.Font;
import com.lordebex.suraj.askme.common.Util;
import com.lordebex.suraj.askme.database.Database;
import com.lordebex.odoo.askme.volley.VolleySingleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements RecognitionListener, TextToSpeech.OnUtteranceCompletedListener {

    private String LOG_TAG = "VoiceActivity";
    /**
     * Rebuilt in onResume and shut down in onPause; since onResume follows onCreate, the engine
     * built in onCreate is replaced before any speech is posted.
     */
    private TextToSpeech speaker;
    /**
     * Replaced by startListener on every mic press and destroyed on release, so each press gets a
     * fresh recognizer.
     */
    private SpeechRecognizer speechListener = null;
    private Intent recognizerIntent;
    private Toolbar toolbar;
    private ProgressBar progressBar;
    private Database database;
    private Font font = null;
    private EditText returnedText;
    private TextView textNote, textViewNote;
    private RelativeLayout parent;
    private Button buttonSubmit, imageButtonStop;
    private ImageButton imageButtonMic;
    private CheckBox checkBox;
    /**
     * Every utterance is spoken under this one id, so the progress callbacks fire once per queued
     * phrase and cannot tell the phrases apart.
     */
    private String UTTER_ID = "UniqueId";
    private Bundle bundle;
    /**
     * First "data" value of the briefing response; stays null until that response is parsed, and
     * its commas become spaces before it is spoken.
     */
    private String greeting = null;
    /**
     * Briefing sentences joined with ",\n\n"; submit also overwrites it with the sorry text, and
     * nothing here clears it between responses.
     */
    private String etText = null;
    /**
     * "YES/NO" while the briefing offer is awaiting an answer, "" otherwise; it decides how submit
     * reads the input and whether expiring timers re-prompt.
     */
    private String que = "";
    /**
     * Briefing sentences followed by two fixed tips; say(stack) reads them in order.
     */
    private ArrayList<String> stack;
    private HashMap<String, String> ttsOptions;
    private String[] strarr;
    /**
     * Position in the list given to say(), advanced by each onStart so the note shows the phrase
     * being spoken.
     */
    private int queueIndex = 0;
    /**
     * Number of reminder timers that have expired; reset in onResume and after the third expiry.
     */
    private int timercount = 0;
    /**
     * The cmd_* values come from the briefing response, feed the command lookup path and are
     * handed to WebBrowser; the web menu item is enabled only when user, password and database are
     * all non-null.
     */
    private int cmd_userid = 0;
    private String cmd_domain = null;
    private String cmd_user = null;
    private String cmd_password = null;
    private String cmd_database = null;
    /**
     * Captured in onPrepareOptionsMenu so the briefing response can enable or dim the web action.
     */
    private MenuItem item;
    /**
     * Last connectivity state shown; starting at true means an online start shows no snackbar and
     * an offline start shows one.
     */
    private boolean internetConnected = true;
    Snackbar snackbar;
    String say = null;
    /**
     * 0 means the next utterance start shows the text passed to Say; any later start shows the
     * appended prompt and arms the reminder timer.
     */
    int noteflag = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets UK English only when initialisation did not report ERROR; otherwise the engine
        // keeps its default language.
        speaker = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    speaker.setLanguage(Locale.UK);
                }
            }
        });

        setContentView(R.layout.activity_main1);


        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false); //disable title
        }

        // With internetConnected still true, a snackbar appears here only when the device starts
        // offline.
        setSnackbarMessage();

        database = Database.getsInstance(this);
        // Session bundle carrying protocol, domain, port, database, username, password and userid;
        // it builds the briefing request, is forwarded to WebBrowser and identifies the user on
        // logout.
        bundle = getIntent().getBundleExtra("session");

        font = Font.getsInstance(this);

        parent = (RelativeLayout) findViewById(R.id.parent);
        returnedText = (EditText) findViewById(R.id.txtSpeechInput);
        returnedText.setTypeface(font.getRegular(this));
        textViewNote = (TextView) findViewById(R.id.textViewNote);
        textViewNote.setTypeface(font.getRegular(this));
        textNote = (TextView) findViewById(R.id.textNote);
        textNote.setTypeface(font.getRegular(this));
        buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
        // Posted so it runs after layout, when the text field has a measured height for the submit
        // button to copy.
        returnedText.post(new Runnable() {
            @Override
            public void run() {
                buttonSubmit.setHeight(returnedText.getHeight());
            }
        });
        // Applied after the regular typeface above, so textNote ends up bold.
        textNote.setTypeface(font.getBold(this));
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        checkBox.setTypeface(font.getRegular(this));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        imageButtonMic = (ImageButton) findViewById(R.id.imageButtonMic);
        imageButtonStop = (Button) findViewById(R.id.imageButtonStop);

        // stack must exist before any briefing response or submit touches it.
        stack = new ArrayList<>();
        startListener();

        // When checked, releasing the mic submits automatically, so the manual submit button is
        // hidden.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                                    if (isChecked) {
                                                        buttonSubmit.setVisibility(View.GONE);
                                                    } else {
                                                        buttonSubmit.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
        );

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trims in place first, so whitespace-only input is cleared and nothing is
                // submitted.
                returnedText.setText(returnedText.getText().toString().trim());
                if (returnedText.getText().toString().length() > 0) {
                    submit();
                }
            }
        });

        // Lets the stop button be dragged vertically: DOWN stores the gap between the view top and
        // the finger, MOVE places the view at finger plus gap; e.g. view y=300, finger rawY=500
        // gives dY=-200, and moving the finger to 650 puts the view at 450. Other actions return
        // false, so they are not consumed.
        imageButtonStop.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dY = v.getY() - event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        v.animate()
                                .y(event.getRawY() + dY)
                                .setDuration(0)
                                .start();
                        break;
                    default:
                        return false;
                }
                return true;
            }
        });

        // Push-to-talk: DOWN replaces the recognizer and starts listening, UP stops it, trims
        // whatever onPartialResults has written, auto-submits when the checkbox is checked, then
        // destroys the recognizer.
        imageButtonMic.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Destroying first keeps only one recognizer alive, since startListener always
                    // builds a new one.
                    try {
                        if (speechListener != null)
                            speechListener.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    startListener();
                    imageButtonMic.setBackgroundResource((R.drawable.circleactive));
                    returnedText.setHint("Listening...");
                    // recognizerIntent is rebuilt by startListener just above, so it is never null
                    // here.
                    speechListener.startListening(recognizerIntent);
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    imageButtonMic.setBackgroundResource((R.drawable.circle));
                    returnedText.setHint("Say something...");
                    speechListener.stopListening();
                    returnedText.setText(returnedText.getText().toString().trim());
                    if (checkBox.isChecked()) {
                        if (returnedText.getText().toString().length() > 0) {
                            submit();
                        }
                    }

                    try {
                        if (speechListener != null)
                            speechListener.destroy();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return true;
                }
                return false;
            }
        });

        // Any touch on the background hides the soft keyboard.
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });

        // Fetches the briefing two seconds after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String url = "http://assistant.example:5000/briefing/"
                        + bundle.get("protocol") + "://"
                        + bundle.get("domain") + (Integer.parseInt(bundle.get("port").toString()) > 0 ? ":" + bundle.get("port") : "") + "/"
                        + Uri.encode(bundle.getString("database")) + "/"
                        + Uri.encode(bundle.getString("username")) + "/"
                        + Uri.encode(bundle.getString("password"));
                volleyJsonArrayRequest(url);
            }
        }, 2000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait and landscape both set the same layout resource.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.activity_main);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.activity_main);
        }
    }

    float dX;
    /**
     * Vertical offset between the stop button and the finger, recorded on DOWN and reused on each
     * MOVE.
     */
    float dY;

    /**
     * Single reminder timer; TimerTick cancels the old one before creating another.
     */
    CountDownTimer countDownTimer;

    /**
     * Speaks one phrase, flushing anything queued, and while the yes/no question is pending
     * appends a 750 ms pause and the briefing prompt. Empty input is replaced by the sorry text.
     * Its progress listener shows the phrase on the note, disables the mic during speech, and on
     * the second utterance start arms the 20 s reminder.
     */
    private void Say(final String words) {

        say = words;
        returnedText.setText(null);
        if (say.length() == 0 || say == null)
            say = getResources().getString(R.string.sorry);
        noteflag = 0;

        // Older platforms take the utterance id through this params map instead of the fourth
        // speak argument.
        final HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTER_ID);

        // Posting with zero delay runs the speech after this method returns, so the progress
        // listener registered below is already in place when the first callback fires.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    speaker.speak(say, TextToSpeech.QUEUE_FLUSH, null, UTTER_ID);
                } else {
                    speaker.speak(say, TextToSpeech.QUEUE_FLUSH, map);
                }

                Log.d("que", "que: " + que);
                // Switching say to the prompt here is what makes the second onStart show the
                // prompt rather than the greeting.
                if (que.equals("YES/NO") && (words.length() != 0 || words != null)) {
                    say = getResources().getString(R.string.briefing);
                    // This silence has no utterance id, so it triggers no progress callbacks.
                    speaker.playSilence(750, TextToSpeech.QUEUE_ADD, null);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        speaker.speak(say, TextToSpeech.QUEUE_ADD, null, UTTER_ID);
                    } else {
                        speaker.speak(say, TextToSpeech.QUEUE_ADD, map);
                    }

                }
            }
        }, 0);

        // Replaces whatever listener say() installed; callbacks arrive off the UI thread, hence
        // runOnUiThread.
        speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

                if (utteranceId.equals(UTTER_ID)) {
                    Log.d("textToSpeech", "First briefing");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // While speech plays the mic is disabled and recognition is stopped,
                            // so nothing is recorded over playback.
                            imageButtonMic.setBackgroundResource((R.drawable.circle));
                            imageButtonMic.setEnabled(false);
                            imageButtonMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_24dp));
                            speechListener.stopListening();
                            returnedText.setText(null);
                            // Because both utterances share UTTER_ID, onStart runs twice: first
                            // the original words are shown, then the prompt appears and the 20 s
                            // reminder starts.
                            if (noteflag == 0) {
                                textViewNote.setText(words);
                                noteflag++;
                            } else {
                                textViewNote.setText(say);
                                TimerTick(20000, 1, true);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDone(String utteranceId) {
                // Fires after each utterance, so the mic is briefly re-enabled between greeting
                // and prompt until the next onStart disables it.
                if (utteranceId.equals(UTTER_ID)) {
                    Log.d("textToSpeech", "completed");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageButtonMic.setEnabled(true);
                            imageButtonMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_24dp));
                            textViewNote.setText(null);
                        }
                    });
                }
            }

            @Override
            public void onError(String utteranceId) {
                // Error leaves the UI as a normal finish does, so the mic is never left disabled.
                if (utteranceId.equals(UTTER_ID)) {
                    Log.d("textToSpeech", "completed");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageButtonMic.setEnabled(true);
                            imageButtonMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_24dp));
                            textViewNote.setText(null);
                        }
                    });
                }

            }

        });
    }

    /**
     * Speaks each element in order: the first flushes the engine queue, later ones are appended,
     * and each is followed by 750 ms of silence. For three items A, B, C, onStart fires for A, B,
     * C and the note shows queue[0], queue[1], queue[2] in turn. Elements are spoken via
     * toString(), and the listener it installs replaces the one from Say, so no reminder timer is
     * armed from here.
     */
    private void say(final ArrayList queue) {

        returnedText.setText(null);
        final HashMap<String, String> map = new HashMap<>();
        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTER_ID);

        // Reset so the note for the first utterance start shows element 0.
        queueIndex = 0;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < queue.size(); i++) {
                    if (i == 0) {
                        // the first message flushes the queue, the rest are appended
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            speaker.speak(queue.get(i).toString(), TextToSpeech.QUEUE_FLUSH, null, UTTER_ID);
                        } else {
                            speaker.speak(queue.get(i).toString(), TextToSpeech.QUEUE_FLUSH, map);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            speaker.speak(queue.get(i).toString(), TextToSpeech.QUEUE_ADD, null, UTTER_ID);
                        } else {
                            speaker.speak(queue.get(i).toString(), TextToSpeech.QUEUE_ADD, map);
                        }
                    }
                    // Queued after every element, including the first, so phrases are always
                    // separated by a pause.
                    speaker.playSilence(750, TextToSpeech.QUEUE_ADD, null);

                }
            }
        }, 0);

        // Replaces Say's listener, so noteflag has no effect while this list plays.
        speaker.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                if (utteranceId.equals(UTTER_ID)) {
                    Log.d("textToSpeech", "completed");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Any exception from the index lookup or view updates is printed and
                            // the remaining updates in this run are skipped.
                            try {
                                imageButtonMic.setBackgroundResource((R.drawable.circle));
                                imageButtonMic.setEnabled(false);
                                imageButtonMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_off_24dp));
                                speechListener.stopListening();
                                returnedText.setText(null);
                                textViewNote.setText(queue.get(queueIndex).toString());
                                Log.d("note", "Note " + queueIndex + ": " + queue.get(queueIndex).toString());
                                queueIndex++;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            @Override
            public void onDone(String utteranceId) {
                if (utteranceId.equals(UTTER_ID)) {
                    Log.d("textToSpeech", "completed");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageButtonMic.setEnabled(true);
                            imageButtonMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_24dp));
                            textViewNote.setText(null);
                        }
                    });
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (utteranceId.equals(UTTER_ID)) {
                    Log.d("textToSpeech", "completed");

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageButtonMic.setEnabled(true);
                            imageButtonMic.setImageDrawable(getResources().getDrawable(R.drawable.ic_mic_white_24dp));
                            textViewNote.setText(null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Cancels any running reminder and, if start is true, arms a new one; onTick is empty, so only
     * the total duration matters. TimerTick(0, 0, false) therefore just cancels. Each expiry bumps
     * timercount and, while que is still "YES/NO", re-asks: 20 s after the prompt, then 25 s, then
     * 25 s more, after which it gives up.
     */
    private void TimerTick(int millisInFuture, int countDownInterval, boolean start) {

        if (countDownTimer != null)
            countDownTimer.cancel();

        if (start) {
            countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {

                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {

                    timercount++;

                    if (que.equals("YES/NO")) {
                        ArrayList list = new ArrayList();
                        list.clear();
                        // First expiry: repeats the offer and re-arms for 25 s before speaking.
                        if (timercount == 1) {

                            list.add(getResources().getString(R.string.repeat_briefing));
                            list.add(getResources().getString(R.string.do_briefing));

                            greeting.split(",");

                            TimerTick(25000, 1, true);
                            say(list);

                        } else if (timercount == 2) {
                            greeting.split(",");

                            list.add(getResources().getString(R.string.repeat_briefing));
                            list.add(getResources().getString(R.string.do_briefing));
                            list.add(getResources().getString(R.string.briefing_suggestion));

                            TimerTick(25000, 1, true);
                            say(list);

                        } else {
                            list.add(getResources().getString(R.string.briefing_force_stop));
                            list.add(getResources().getString(R.string.thankyou));

                            say(list);

                            que = "";
                            timercount = 0;
                        }
                    }
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Routes the current input text. While que is "YES/NO" it answers the briefing offer;
     * otherwise the text is either a briefing request or a command for the parser service.
     */
    private void submit() {
        Log.d("que", "que: " + que);
        if (que.equals("YES/NO")) {
            // Plain substring tests on the uppercased text, checked YES/OK before NO; e.g. "not
            // okay" contains OK and is treated as yes.
            if (returnedText.getText().toString().toUpperCase().contains("YES") || returnedText.getText().toString().toUpperCase().contains("OK")) {

                que = "";
                TimerTick(0, 0, false);
                // Clearing que and cancelling the timer before reading stack stops any further
                // re-prompts.
                say(stack);
            } else if (returnedText.getText().toString().toUpperCase().contains("NO")) {

                greeting.split(",");
                que = "";
                TimerTick(0, 0, false);
                Say(getResources().getString(R.string.thankyou));
            } else {
                etText = getResources().getString(R.string.sorry);
                // que stays "YES/NO", so Say appends the prompt again and its second utterance
                // start re-arms the 20 s reminder.
                Say(etText);
            }
            returnedText.setText(null);
        } else {
            // The combined test reduces to whether the text contains the briefing word: without it
            // the text is sent to the parser with cnt 0, with it the stored briefing is replayed.
            if (!(returnedText.getText().toString().trim().toLowerCase().contains(getString(R.string.lisa_word).toLowerCase()) && returnedText.getText().toString().trim().toLowerCase().contains(getString(R.string.briefing_word).toLowerCase())) && !returnedText.getText().toString().trim().toLowerCase().contains(getString(R.string.briefing_word).toLowerCase())) {
                volleyStringRequst(" http://assistant.example:9999/?q=" + Uri.encode(returnedText.getText().toString().trim()), 0);
            } else {
                say(stack);
            }

        }
    }

    /**
     * Must run before startListening, since the mic handler uses both the recognizer and the
     * intent built here. Partial results are requested because onPartialResults is what fills the
     * text field; onResults only logs.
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

    /**
     * Legacy completion callback; it only logs and posts an empty runnable.
     */
    @Override
    public void onUtteranceCompleted(String utteranceId) {
        if (utteranceId.equals(UTTER_ID)) {
            Log.d("textToSpeech", "completed");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * The later setCancelable(false) overrides the earlier true, so only the OK button closes the
     * dialog; show() builds the dialog again, separately from the create() result that is
     * discarded.
     */
    private void ShowMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setCancelable(false).create();
        builder.show();
    }

    /**
     * Expects a JSON array whose element 0 carries "data" as the greeting and whose later elements
     * are single-key objects told apart by their first key name. For example [{"data":"Good
     * morning, team"},{"data":"3 orders pending"},{"user_id":"7"}] gives greeting "Good morning,
     * team", stack ["3 orders pending", tip, tip] and cmd_userid 7, and speaks "Good morning
     * team". A parse failure ends the loop, but the second block still adds the tips and asks the
     * question.
     */
    public void volleyJsonArrayRequest(String url) {
        progressBar.setVisibility(View.VISIBLE);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        progressBar.setVisibility(View.INVISIBLE);

                        try {
                            Log.d("TAG", "-----------------------------------------------------------");
                            // Cleared so a repeated response does not duplicate sentences; etText
                            // is not cleared.
                            stack.clear();

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);

                                if (i == 0) {
                                    greeting = jsonObject.get("data").toString();
                                    Log.d("JSON", jsonObject.get("data").toString());
                                } else {
                                    // Only the first key name is examined, so other keys in the
                                    // same object are ignored.
                                    if (jsonObject.names().get(0).equals("data")) {
                                        if (etText == null) {
                                            etText = jsonObject.get("data").toString();
                                            stack.add(jsonObject.get("data").toString());
                                            Log.d("JSON", jsonObject.get("data").toString());
                                        } else {
                                            etText = etText + ",\n\n" + jsonObject.get("data").toString();
                                            stack.add(jsonObject.get("data").toString());
                                            Log.d("JSON", jsonObject.get("data").toString());
                                        }
                                    } else if (jsonObject.names().get(0).equals("user_id")) {
                                        // A non-numeric user_id throws NumberFormatException,
                                        // which the general catch below handles by abandoning the
                                        // remaining elements.
                                        cmd_userid = Integer.parseInt(jsonObject.get("user_id").toString());
                                        Log.d("JSON", jsonObject.get("user_id").toString());
                                    } else if (jsonObject.names().get(0).equals("ip")) {
                                        cmd_domain = jsonObject.get("ip").toString();
                                        Log.d("JSON", jsonObject.get("ip").toString());
                                    } else if (jsonObject.names().get(0).equals("database")) {
                                        cmd_database = jsonObject.get("database").toString();
                                        Log.d("JSON", jsonObject.get("database").toString());
                                    } else if (jsonObject.names().get(0).equals("username")) {
                                        cmd_user = jsonObject.get("username").toString();
                                        Log.d("JSON", jsonObject.get("username").toString());
                                    } else if (jsonObject.names().get(0).equals("password")) {
                                        cmd_password = jsonObject.get("password").toString();
                                    }

                                    // Re-checked after every element, so the web action turns on
                                    // as soon as the last of the three credentials arrives.
                                    if ((cmd_user != null && cmd_password != null && cmd_database != null)) {
                                        item.setEnabled(true);
                                        item.getIcon().setAlpha(255);
                                    } else {
                                        item.setEnabled(false);
                                        item.getIcon().setAlpha(130);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            // Guarantees at least one briefing sentence before the two tips.
                            if (stack.size() == 0) {
                                stack.add("No data found for briefing");
                            }
                            stack.add("Do you know, you can create new sale orders, purchase orders and customers using voice commands.");
                            stack.add("Try the command, \"Create customer\" ");
                            // Throws if no greeting was parsed, which ends in the error dialog
                            // instead of speech.
                            String confirmationMessage = greeting.replace(",", " ");
                            // Must be set before Say so the prompt is appended and the reminder
                            // cycle starts.
                            que = "YES/NO";

                            Say(confirmationMessage);

                        } catch (Exception e) {
                            e.printStackTrace();
                            ShowMessage("Error", "Invalid response from server. Please contact administrator");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.INVISIBLE);
                        try {
                            ShowMessage("Error", "Invalid response from server. Please contact administrator");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        // 60 s timeout with Volley's default retry count and backoff.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonArrayRequest, "volleyJsonArrayRequest");
    }

    /**
     * Requires the whole lowercased string to match Patterns.WEB_URL, since matches() rejects
     * partial matches.
     */
    private boolean isValidUrl(String url) {
        Pattern p = Patterns.WEB_URL;
        Matcher m = p.matcher(url.toLowerCase());
        if (m.matches())
            return true;
        else
            return false;

    }

    /**
     * Two-stage command resolution selected by cnt. With 0 the raw text goes to the parser; a
     * reply of "0" means unrecognised, anything else has its spaces turned into %20 and becomes
     * the last path segment of a lookup request sent with cnt 1. With 1 a non-"0" reply is passed
     * as "key" to WebBrowser; e.g. a parser reply "create customer" becomes the segment
     * "create%20customer".
     */
    public void volleyStringRequst(String requestUrl, final int cnt) {

        progressBar.setVisibility(View.VISIBLE);

        StringRequest stringRequest = new StringRequest(requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        progressBar.setVisibility(View.INVISIBLE);
                        returnedText.setText(null);

                        if (cnt == 0) {
                            if (!response.trim().equals("0")) {
                                String command = response.replace(" ", "%20");
                                // Path order is domain, encoded database, user and password,
                                // numeric user id, then the command.
                                String myurl = "http://assistant.example:5000/retrieveUrl/" + cmd_domain + "/" + Uri.encode(cmd_database) + "/" + Uri.encode(cmd_user) + "/" + Uri.encode(cmd_password) + "/" + cmd_userid + "/" + command.trim();
                                volleyStringRequst(myurl, 1);
                            } else {
                                snackbar = Snackbar.make(findViewById(R.id.parent), "Invalid command, Please try with other commands.", Snackbar.LENGTH_LONG);
                                snackbar.show();

                                final HashMap<String, String> map = new HashMap<>();
                                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTER_ID);

                                // Spoken 400 ms later with QUEUE_FLUSH, cutting off any current
                                // speech; because it uses UTTER_ID, whichever progress listener
                                // Say or say last installed reacts to it too.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            speaker.speak("Invalid command, Please try with other commands.", TextToSpeech.QUEUE_FLUSH, null, UTTER_ID);
                                        } else {
                                            speaker.speak("Invalid command, Please try with other commands.", TextToSpeech.QUEUE_FLUSH, map);
                                        }
                                    }
                                }, 400);
                            }
                        } else {
                            if (!response.trim().equals("0")) {
                                startActivity(new Intent(MainActivity.this, WebBrowser.class)
                                                .putExtra("key", response)
                                                .putExtra("session", bundle)
                                                .putExtra("username", cmd_user)
                                                .putExtra("password", cmd_password)
                                                .putExtra("database", cmd_database)
                                );
                            } else {
                                snackbar = Snackbar.make(findViewById(R.id.parent), "Invalid command, Please try with other commands.", Snackbar.LENGTH_LONG);
                                snackbar.show();

                                final HashMap<String, String> map = new HashMap<>();
                                map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, UTTER_ID);

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            speaker.speak("Invalid command, Please try with other commands.", TextToSpeech.QUEUE_FLUSH, null, UTTER_ID);
                                        } else {
                                            speaker.speak("Invalid command, Please try with other commands.", TextToSpeech.QUEUE_FLUSH, map);
                                        }
                                    }
                                }, 400);
                            }
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.INVISIBLE);
                        error.printStackTrace();
                        try {
                            // Falls back to toString() when the error carries no message, so the
                            // dialog never shows null.
                            ShowMessage("Error", error.getMessage() == null ? error.toString() : error.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(stringRequest, "cammand");
    }

    /**
     * Yes logs the session user out in the local database, opens LoginActivity and finishes this
     * screen; No only closes the dialog. Bundle.getInt yields 0 when "userid" is absent.
     */
    public void logout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to logout?");
        builder.setCancelable(true);

        builder.setPositiveButton(
                "Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        database.userLogout(bundle.getInt("userid"));
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));
                        finish();
                    }
                });

        builder.setNegativeButton(
                "No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Switches the bar to determinate with a 0–10 range, so onRmsChanged can show input loudness.
     */
    @Override
    public void onBeginningOfSpeech() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(10);
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
        Log.i(LOG_TAG, "onBufferReceived: " + buffer);
    }

    @Override
    public void onEndOfSpeech() {
        Log.i(LOG_TAG, "onEndOfSpeech");
        // Back to an indeterminate spinner once the speaker stops talking.
        progressBar.setIndeterminate(true);
        textNote.setText("");
    }

    /**
     * getErrorText maps every code to an empty string, so any recognizer error just clears
     * textNote.
     */
    @Override
    public void onError(int errorCode) {

        String errorMessage = getErrorText(errorCode);
        Log.d(LOG_TAG, "FAILED " + errorMessage);
        textNote.setText(errorMessage);
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
        Log.i(LOG_TAG, "onEvent");
    }

    /**
     * Rebuilds the text from scratch on each partial result. Each candidate is compared with its
     * spaces removed and case ignored, so "log out" matches LOGOUT and opens the logout dialog,
     * while CLEAR empties the field and CLOSE finishes the activity. Any other candidates are
     * joined with trailing spaces and shown.
     */
    @Override
    public void onPartialResults(Bundle results) {
        Log.i(LOG_TAG, "onPartialResults");
        final ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        String str = "";

        for (String result : matches) {

            String value = result.replace(" ", "");
            if (value.toUpperCase().equals("CLEAR")) {
                returnedText.setText(null);
            } else if (value.toUpperCase().equals("CLOSE")) {
                finish();
            } else if (value.toUpperCase().equals("LOGOUT")) {
                logout();
            } else {
                str += result + " ";
                returnedText.setText(str);
            }
        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
        Log.i(LOG_TAG, "onReadyForSpeech");
    }

    /**
     * Final results are ignored; the text field already holds the last partial results.
     */
    @Override
    public void onResults(Bundle results) {
        Log.i(LOG_TAG, "onResults");
    }

    /**
     * The cast truncates toward zero, e.g. 6.8 dB shows as 6, and ProgressBar clamps values
     * outside 0–10.
     */
    @Override
    public void onRmsChanged(float rmsdB) {
        Log.i(LOG_TAG, "onRmsChanged: " + rmsdB);
        progressBar.setProgress((int) rmsdB);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Stores the web item for the briefing response to update, and applies the same rule: enabled
     * at full alpha when user, password and database are set, otherwise disabled at alpha 130.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        item = menu.findItem(R.id.action_web);
        if ((cmd_user != null && cmd_password != null && cmd_database != null)) {
            item.setEnabled(true);
            item.getIcon().setAlpha(255);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(130);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_logout) {
            logout();
            return true;
        } else if (id == R.id.action_web) {
            // Opens the browser with an empty key, passing the session and the credentials from
            // the briefing.
            startActivity(new Intent(MainActivity.this, WebBrowser.class)
                            .putExtra("key", "")
                            .putExtra("session", bundle)
                            .putExtra("username", cmd_user)
                            .putExtra("password", cmd_password)
                            .putExtra("database", cmd_database)
            );
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets the reminder count and replaces both speech engines with fresh ones, because onPause
     * released them. Registering the connectivity receiver here pairs with the unregister in
     * onPause; unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    @Override
    public void onResume() {
        super.onResume();

        timercount = 0;
        if (speaker != null) {
            speaker.shutdown();
        }
        if (speechListener != null) {
            speechListener.destroy();
        }
        speaker = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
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
     * Releases the recognizer and TTS engine before the activity leaves the foreground; the
     * receiver registered in onResume is removed last.
     */
    @Override
    protected void onPause() {
        try {
            if (speechListener != null) {
                speechListener.destroy();
                Log.d(LOG_TAG, "destroy");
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
    public void onStop() {
        super.onStop();
    }

    /**
     * Listens for connectivity changes so the snackbar can follow the network state.
     */
    private void registerInternetCheckReceiver() {
        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, internetFilter);
    }

    /**
     * Re-evaluates connectivity on every change broadcast.
     */
    public BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSnackbarMessage();
        }
    };

    /**
     * Builds a snackbar for the current state but shows it only when the state differs from
     * internetConnected. Starting online shows nothing; going offline shows "You are offline"
     * until dismissed or replaced; coming back shows "Internet connected" for the long duration.
     */
    private void setSnackbarMessage() {
        String message;
        if (Util.isConnectingToInternet(this)) {
            message = "Internet connected";

            snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        } else {
            message = "You are offline";

            snackbar = Snackbar.make(findViewById(R.id.parent), message, Snackbar.LENGTH_LONG)
                    .setAction("", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                        }
                    });
            snackbar.setActionTextColor(Color.RED);
        }

        View sbView = snackbar.getView();
        // The snackbar's built-in text view, recoloured white in both states.
        TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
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

    /**
     * Every branch, including the default, yields an empty string.
     */
    public String getErrorText(int errorCode) {
        String message;
        switch (errorCode) {
            case SpeechRecognizer.ERROR_AUDIO:
                message = "";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                message = "";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                message = "";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                message = "";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                message = "";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                message = "";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                message = "";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                message = "";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                message = "";
                break;
            default:
                message = "";
                break;
        }
        return message;
    }
}
