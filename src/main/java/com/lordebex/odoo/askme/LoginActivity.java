/*
 * Runs the login screen: the user types a server address, the app asks a fixed HTTP gateway for
 * that server's databases and fills a spinner with them, then sends database, user and password to
 * the same gateway to get a user id and a session id. If a stored login is found at start, the
 * form is skipped and Training opens with the saved session bundle. When the address field loses
 * focus, getDB parses protocol, host and port into shared fields, and the login request built in
 * onClick reuses them, so the address must be checked before login. The activity also asks for
 * microphone permission and shows a connectivity snackbar from a receiver registered in onResume
 * and removed in onPause.
 */
package com.lordebex.odoo.askme;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lordebex.odoo.askme.adapter.dropdownAdapter;
import com.lordebex.odoo.askme.common.Font;
import com.lordebex.odoo.askme.common.Util;
import com.lordebex.odoo.askme.database.Database;
import com.lordebex.odoo.askme.openerp.Connect;
import com.lordebex.odoo.askme.openerp.DatabaseList;
import com.lordebex.odoo.askme.volley.VolleySingleton;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for three things: the login button click, focus changes on the address
 * field, and the database spinner selection.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener,View.OnFocusChangeListener, AdapterView.OnItemSelectedListener {

    private boolean internetConnected=false;
    ProgressBar progress;
    Point point;
    Bitmap bitmap;
    BitmapDrawable drawable;
    RelativeLayout parent;
    EditText editTextUrl,editTextUser,editTextPassword;
    Button button;
    Bundle bundle;
    Database database;
    Spinner list;
    Connecting connection;
    DBList dbCheck;
    Font font=null;
    Snackbar snackbar;
    String selectedDatabase=null;
    String [] url;
    /**
     * The port is kept as a string, and "0" means no port. Each URL builder appends ":"+port only
     * when Integer.parseInt(port) is above zero, so "8069" gives "host:8069" and "0" gives just
     * "host".
     */
    String domain,port =String.valueOf(0),protocol="http";
    String username,password;
    /**
     * Backs the database spinner. Index 0 always holds the "Odoovoice" placeholder, and validation
     * rejects position 0, so a real database must be picked after the gateway list is appended.
     */
    Vector<String> paramsDB =null;
    DatabaseList databaseList=new DatabaseList();
    /**
     * Created while the activity is constructed on the UI thread, so the delayed runnables that
     * hide the error text after 10000 ms run on the main thread and may touch views.
     */
    Handler handler=new Handler();
    int userid=0;
    Connect connect=new Connect();
    /**
     * Called for each connectivity broadcast while registered between onResume and onPause, and
     * redraws the online or offline snackbar.
     */
    public BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSnackbarMessage();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must come after setContentView, because setSnackbarMessage looks up R.id.parent to
        // anchor the snackbar.
        setSnackbarMessage();
        font= Font.getsInstance(LoginActivity.this);
        database=new Database(LoginActivity.this);
        // Returns the stored login as a bundle, or null when none is stored. A positive "userid"
        // in it means the user is already logged in.
        bundle=database.isLogin();

        if(bundle!=null) {
            userid = bundle.getInt("userid");
            if(userid>0)
            {
                // The whole bundle is passed as the "session" extra. finish removes the login
                // screen from the back stack.
                startActivity(new Intent(LoginActivity.this,Training.class).putExtra("session",bundle));
                finish();
            }
            else
            {
                // No valid stored user, so the microphone permission is requested now.
                // onRequestPermissionsResult only opens Training when userid is positive.
                CheckPermission();
            }
        }
        else
        {
            CheckPermission();
        }


        parent=(RelativeLayout)findViewById(R.id.parent);

        editTextUrl=(EditText)findViewById(R.id.editTextUrl);
        editTextUrl.setTypeface(font.getRegular(LoginActivity.this));
        editTextUser=(EditText)findViewById(R.id.editTextUser);
        editTextUser.setTypeface(font.getRegular(LoginActivity.this));
        editTextPassword=(EditText)findViewById(R.id.editTextPassword);
        editTextPassword.setTypeface(font.getRegular(LoginActivity.this));

        button=(Button)findViewById(R.id.button);
        button.setTypeface(font.getBold(LoginActivity.this));

        progress = (ProgressBar) findViewById(R.id.progressBar);

        list=(Spinner)findViewById(R.id.spinnerDatabase);

        button.setOnClickListener(this);
        editTextUrl.setOnFocusChangeListener(this);
        list.setOnItemSelectedListener(this);

        // The placeholder entry is installed before any server is known, so the spinner is never
        // empty and position 0 stays reserved.
        paramsDB =new Vector<String>();
        paramsDB.add("Odoovoice");
        dropdownAdapter adapter = new dropdownAdapter(LoginActivity.this, R.layout.spinner_item, paramsDB);
        list.setAdapter(adapter);

        editTextUrl.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Keeps the username field in step with the text. This also covers the trimmed text that
        // validation writes back with setText, because setText fires afterTextChanged.
        editTextUser.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                username=editable.toString();
            }
        });
        // Same for the password. The login URL reads these fields, not the EditText, so they must
        // be current before onClick builds the URL.
        editTextPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                password=editable.toString();
            }
        });


        // A touch-down on the background hides the soft keyboard and consumes the event. Other
        // actions return false so they pass through.
        parent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Stores the chosen database name. The placeholder at position 0 is stored too, which is
        // why validation checks the position and not this field.
        selectedDatabase=list.getSelectedItem().toString();
        // view can be null when the spinner's adapter is replaced, so the background is only
        // cleared when a row view exists.
        if (view != null) view.setBackgroundColor(getResources().getColor(android.R.color.transparent));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {
        switch(view.getId())
        {
            case R.id.button:
            {
                // validation is only called when a connection exists, because && short-circuits.
                // Offline taps therefore do nothing and show no form error.
                if(Util.isConnectingToInternet(LoginActivity.this) && validation()) {
                        editTextPassword.setSelection(editTextPassword.getText().toString().length());
                        String url ="http://voice-gateway.example:5000/get/sessionId/"+protocol+"://"+domain+((Integer.parseInt(port)>0)?":"+port:"")+"/"+Uri.encode(selectedDatabase)+"/"+Uri.encode(username)+"/"+Uri.encode(password);
                        Log.d("URL  :  :",protocol+"://"+domain+"/"+selectedDatabase);
                        Connect(url);
                }
                break;
            }
        }
    }
    /**
     * Returns true only when all three text fields are non-empty after trimming and a
     * non-placeholder database is selected. Both checks always run, so the error text shows for
     * either failure.
     */
    private boolean validation()
    {
        boolean isDatabase=false,isUser=false;
        // Writing the trimmed text back also updates username and password through their
        // TextWatchers.
        editTextUrl.setText(editTextUrl.getText().toString().trim());
        editTextUser.setText(editTextUser.getText().toString().trim());
        editTextPassword.setText(editTextPassword.getText().toString().trim());
        if((editTextUrl.getText().toString().length()>0) && (editTextUser.getText().toString().length()>0)
                && (editTextPassword.getText().toString().length()>0))
        {
            isDatabase=true;
        }
        else
        {
            ((TextView)findViewById(R.id.textViewError)).setText("User credentials are mandatory.");
            findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.textViewError).setVisibility(View.GONE);
                }
            },10000);
        }
        // Position 0 is the "Odoovoice" placeholder, so nothing real has been chosen yet.
        if(list.getSelectedItemPosition()==0)
        {
            ((TextView)findViewById(R.id.textViewError)).setText("User credentials are mandatory.");
            findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.textViewError).setVisibility(View.GONE);
                }
            },10000);
        }
        else
        {
            isUser=true;
        }
        return (isDatabase && isUser) ? true : false;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch(view.getId())
        {
            case R.id.editTextUrl:
            {
                if(hasFocus)
                {
                    editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_link), null, null, null);
                }
                else
                {
                    // Leaving the address field triggers parsing and the database lookup. This is
                    // the only place in the login flow where protocol, domain and port are set.
                    getDB();
                }
                break;
            }
        }
    }
    /**
     * Logs in directly through Connect.Connecting on a background thread. Its result follows the
     * same codes the gateway path uses: positive is a user id, -1 is a server failure, anything
     * else is invalid credentials.
     */
    public class Connecting extends AsyncTask<String,String,Integer>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... strings) {
            // Runs off the UI thread. port must parse as an int here, so it relies on getDB having
            // left a numeric string.
            return connect.Connecting(protocol,domain,Integer.parseInt(port),selectedDatabase,username,password);
        }

        @Override
        protected void onPostExecute(Integer uid) {
            super.onPostExecute(uid);
            progress.setVisibility(View.INVISIBLE);
            if(uid>0) {

                    // The login is stored first and then read back through isLogin, so Training
                    // gets the same bundle shape that a later app start would load.
                    database.loginUser(uid, username, password, protocol, domain, Integer.parseInt(port), selectedDatabase);
                    bundle = database.isLogin();
                    if(bundle!=null) {
                        userid = bundle.getInt("userid");
                        if(userid>0)
                        {
                            startActivity(new Intent(LoginActivity.this,Training.class).putExtra("session",bundle));
                            finish();
                        }
                    }
                    else
                    {
                        Log.d("Login Error","Login Error. Bundle values not found");
                    }
            }
            else  if(uid==-1)
            {
                ((TextView)findViewById(R.id.textViewError)).setText("Server connection failed.");
                findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.textViewError).setVisibility(View.INVISIBLE);
                    }
                },10000);
            }
            else
            {
                // The error view's current text is shown as it stands. User, password and spinner
                // are reset so the form must be filled again.
                findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
                editTextUser.setText(null);
                editTextPassword.setText(null);
                list.setSelection(0);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.textViewError).setVisibility(View.INVISIBLE);
                    }
                },10000);
            }
        }
    }
    /**
     * Fetches the database list through DatabaseList on a background thread. params are protocol,
     * host and port as strings, and doInBackground replaces paramsDB with the returned list.
     */
    public class DBList extends AsyncTask<String,String,String>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
           String protocolName= params[0].trim();
            String serverName= params[1].trim();
            // params[2] must be a numeric string, or parseInt throws inside the background task.
            int portNumber= Integer.parseInt(params[2].trim());
            Log.d("que", "messge: " + protocolName + serverName + portNumber);
            paramsDB =databaseList.getDatabaseList(protocolName,serverName, portNumber);
            Log.d("que", "dbssss: " + paramsDB);
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            progress.setVisibility(View.INVISIBLE);
            // getValid reports whether the last list fetch succeeded. It picks the check or the
            // cross icon at the end of the address field.
            if(databaseList.getValid())
            {
                editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_link), null, ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_check), null);
            }
            else
            {
                editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_link), null, ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_wrong), null);

            }
            // The list is only swapped in when the fetch returned one, so a null result leaves the
            // previous spinner contents in place.
            if(paramsDB!=null)
            {
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this, R.layout.spinner_item, paramsDB);
                list.setAdapter(adapter);
            }
        }
    }

    /**
     * Resets all server state, then parses the address text and asks the gateway for databases.
     * Any exception during the reset is swallowed so that parsing still runs.
     */
    private void getDB(){
        try {
            // Resetting to position 0 and clearing protocol, domain and port means a failed parse
            // cannot leave an earlier server's values for onClick.
            list.setSelection(0);
            protocol="http";
            domain=null;
            port=String.valueOf(0);

            // The list is emptied back to just the placeholder, and the Volley response appends to
            // it later, so the placeholder stays at index 0.
            paramsDB.removeAllElements();
            paramsDB.add("Odoovoice");
            dropdownAdapter adapter = new dropdownAdapter(LoginActivity.this, R.layout.spinner_item, paramsDB);
            Log.d("que", "dbssss: " + paramsDB);
            list.setAdapter(adapter);
        }catch (Exception ex)
        {
        }
        // Patterns.WEB_URL is matched against the lowercased text, while the split below uses the
        // original case. Text that fails the match only gets the cross icon.
        if(Patterns.WEB_URL.matcher(editTextUrl.getText().toString().toLowerCase()).matches()) {
            editTextUrl.setText(editTextUrl.getText().toString().trim());
            // The entered address is split into protocol, host and port by its colons
            url = editTextUrl.getText().toString().split(":");
            if(url.length==1)
            {
                domain = url[0];
                volleyDBListRequst("http://voice-gateway.example:5000/get/dblist/"+protocol+"://" + domain + ((Integer.parseInt(port)>0)?":"+port:""));
            }
            else if(url.length==2)
            {
                if(url[0].contains("http") || url[0].contains("https"))
                {
                    protocol=url[0];
                    domain=url[1].substring(2);
                }
                else
                {
                    domain=url[0];
                    port=url[1].split("/")[0];
                }
                volleyDBListRequst("http://voice-gateway.example:5000/get/dblist/"+protocol+"://" + domain + ((Integer.parseInt(port)>0)?":"+port:""));
            }
            else if (url.length==3)
            {
                protocol = url[0];
                domain = url[1].substring(2);
                port = url[2].split("/")[0];
                String url = "http://voice-gateway.example:5000/get/dblist/" + protocol + "://" + domain + ((Integer.parseInt(port)>0)?":"+port:"");
                System.out.println("============" + url);
                volleyDBListRequst(url);
            }
            else
            {
                // More than three colon-separated parts cannot be mapped to scheme, host and port,
                // so the address is only marked wrong.
                editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_link), null, ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_wrong), null);

            }
        }
        else { editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_link), null, ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_wrong), null); }
    }
    //volley text query request
    public void volleyDBListRequst(String url)
    {
        Log.d("que","url: " + url);
        String REQUEST_TAG = "DB";
        Log.d("REQUEST_TAG", "test: " + REQUEST_TAG);

        // The gateway is expected to reply with a JSON array of objects, each holding the database
        // name under "db". Callbacks run on the main thread, so views are updated directly.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,

                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {

                        Log.d("TAG", response.toString());

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                Log.d("que","JSON OBJECT: " +jsonObject);
                                // Names are appended after the placeholder. An entry without "db"
                                // is logged and skipped, and the rest are still added.
                                paramsDB.add(jsonObject.getString("db"));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The size includes the placeholder, so the check icon and the new adapter
                        // are applied whenever the list is non-empty.
                        if(paramsDB.size() >0)
                        {
                            Log.d("que","dbssss volley: " + paramsDB);
                            editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_link), null, ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_check), null);
                            ArrayAdapter<String> adapter = new ArrayAdapter<String>(LoginActivity.this, R.layout.spinner_item, paramsDB);
                            list.setAdapter(adapter);
                        }



                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("TAG", "Error: " + error.getMessage());
                        editTextUrl.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_link), null, ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_wrong), null);
                        Toast.makeText(LoginActivity.this, "Error: " + error.toString(), Toast.LENGTH_LONG).show();

                    }
                });

        // The first argument is the initial timeout in milliseconds. The retry count and backoff
        // multiplier are Volley's defaults.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                6000000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        Log.d("que","OUTSIDE: "+paramsDB);
            // Adding request to volley request queue
            VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonArrayRequest, REQUEST_TAG);

    }
    /**
     * Sends the login URL built in onClick to the gateway and acts on the JSON reply. On success
     * it stores the login, saves the session id and opens Training.
     */
    private void Connect(String url)
    {
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.d("RES","RES:"+response.optString("user_id"));
                // Local variables that shadow the field: 0 stays here unless the reply is
                // accepted, and 0 falls through to the invalid-credentials branch.
                int userid=0;
                String sessionid =null;
                try {
                    // Accepted only when "user_id" is not the text "false" and "session_id" is
                    // non-blank. A missing key makes getString throw, which is caught and leaves
                    // userid at 0. For example, {"user_id":"7","session_id":"abc"} gives userid 7.
                    if(!response.getString("user_id").trim().equals("false") && response.getString("session_id").trim().length()>0) {
                         userid = Integer.parseInt(response.getString("user_id"));
                         sessionid = response.getString("session_id");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Positive means logged in. A reply of "-1" reaches the connection-failure
                    // branch, and everything else is treated as wrong credentials.
                    if (userid > 0) {

                        database.loginUser(userid, username, password, protocol, domain, Integer.parseInt(port), selectedDatabase);
                        bundle = database.isLogin();
                        if (bundle!= null) {
                            LoginActivity.this.userid = bundle.getInt("userid");
                            if (LoginActivity.this.userid > 0) {
                                // The session id goes to the private "session" preferences. commit
                                // writes synchronously, so the value is stored before Training
                                // starts.
                                SharedPreferences pref = getApplicationContext().getSharedPreferences("session", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString("session_id",sessionid);
                                editor.commit();
                                startActivity(new Intent(LoginActivity.this, Training.class).putExtra("session", bundle));
                                finish();
                            }
                        } else {
                            Log.d("Login Error", "Login Error. Bundle values not found");
                        }
                    }
                    else if (userid== -1) {
                        ((TextView) findViewById(R.id.textViewError)).setText("Server connection failed.");
                        findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.textViewError).setVisibility(View.GONE);
                            }
                        }, 10000);
                    }
                    else {
                        ((TextView) findViewById(R.id.textViewError)).setText("Invalid credentials");
                        // Clearing the fields also resets username and password through their
                        // watchers, and the spinner goes back to the placeholder, so the user must
                        // choose again.
                        findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
                        editTextUser.setText(null);
                        editTextPassword.setText(null);
                        list.setSelection(0);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.textViewError).setVisibility(View.GONE);
                            }
                        }, 10000);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    // With no error message, the error view is shown with whatever text it last
                    // held. Any other error is only logged.
                    if(error.getMessage()==null)
                    {

                        findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.textViewError).setVisibility(View.INVISIBLE);
                            }
                        }, 10000);
                    }
                    else
                    {
                        Log.d("Error.Response", error.getMessage());
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Queued with the "login" tag. The response and error callbacks above run on the main
        // thread.
        VolleySingleton.getInstance(getApplicationContext()).addToRequestQueue(jsonObjectRequest, "login");
    }

    /**
     * Requests RECORD_AUDIO only when it is not yet granted. 101 is the request code that
     * onRequestPermissionsResult matches.
     */
    private void CheckPermission() {
        if(ContextCompat.checkSelfPermission(LoginActivity.this,
                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(LoginActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 101:
            {
                // The grantResults length is checked first, because an interrupted request can
                // deliver an empty array. A stored logged-in user then moves on to Training.
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userid > 0) {
                        startActivity(new Intent(LoginActivity.this, Training.class).putExtra("session", bundle));
                        finish();
                    }

                }
                else
                {
                    AlertDialog.Builder builder=new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle("Permissions");
                    builder.setMessage("Microphone permission denied. Please grant microphone permission to use voice feature");
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Asks again only when the system still allows a rationale. After the
                            // user has chosen not to be asked again, the OK button just closes the
                            // dialog.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(LoginActivity.this, Manifest.permission.RECORD_AUDIO))
                                CheckPermission();
                        }
                    }).setCancelable(false).create();
                    builder.show();
                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state at
        // once and the snackbar appears on each resume.
        registerInternetCheckReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Balanced with the registration in onResume. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        unregisterReceiver(broadcastReceiver);
    }

    private void registerInternetCheckReceiver() {
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Builds a snackbar for the current state. Online gives a long "Internet connected" note, and
     * offline gives a "You are offline" note that stays until dismissed through its empty-labelled
     * action.
     */
    private void setSnackbarMessage() {
        if(Util.isConnectingToInternet(LoginActivity.this))
        {
            internetConnected=true;
            snackbar=Snackbar.make(findViewById(R.id.parent), "Internet connected", Snackbar.LENGTH_LONG);
            snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        }
        else
        {
            internetConnected=false;
            snackbar=Snackbar.make(findViewById(R.id.parent), "You are offline", Snackbar.LENGTH_LONG).setAction("", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackbar.dismiss();
                }
            });
            snackbar.setActionTextColor(Color.RED);
        }
        // Looks up the support library's snackbar text view by its id to force white text on both
        // variants.
        TextView snackbarText=(TextView)snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);

        if (!internetConnected) {
            // Offline notes use LENGTH_INDEFINITE so they stay until the next broadcast replaces
            // them or the user taps the action.
            snackbar.setDuration(Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
            internetConnected = false;
        } else {
            snackbar.setDuration(Snackbar.LENGTH_LONG);
            internetConnected = true;
            snackbar.show();
        }
    }
}
