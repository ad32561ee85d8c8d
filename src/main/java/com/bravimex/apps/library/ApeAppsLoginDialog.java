/*
 * Shows a sign-in dialog that posts a username and password to an account server and hands the
 * returned session values to a listener. newInstance packs its inputs into the fragment arguments.
 * onCreateView reads them, wires the help links and, when stored credentials arrive, submits them
 * by itself after a short delay. submitLoginInfo checks the credentials, keeps them in pendingUN
 * and pendingPW, and starts a DataSender, whose onPostExecute reads the server's JSON back on the
 * UI thread. On success it calls the listener with those same credentials; otherwise it shows an
 * error. setOnLoginListener must be called before a response arrives, or a successful login is
 * only logged.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ApeAppsLoginDialog extends DialogFragment
{
    private Button btnApeAppsLoginSignIn;
    private EditText etUsername, etPassword;
    private ProgressBar pbLoadingProgress;
    private TextView tvErrorMessage;
    /**
     * pendingUN and pendingPW carry the credentials from submission to the response, so the
     * listener receives exactly the values that were sent.
     */
    private String pendingUN, pendingPW;
    private onLoginListener loginListener = null;

    private String apeMarketId, apiKey;
    private boolean isTv;

    public ApeAppsLoginDialog() { }

    public static ApeAppsLoginDialog newInstance(String appName, String apeMarketId, String apiKey, Boolean isTv, String pendingUN, String pendingPW)
    {
        ApeAppsLoginDialog dialog = new ApeAppsLoginDialog();

        // Only TV dialogs get the frameless device-default dialog style, and it is set here before
        // the dialog exists so that it takes effect.
        if (isTv) { dialog.setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog); }

        // The inputs go into the arguments rather than fields, so a fragment the system recreates
        // through the empty constructor still has them.
        Bundle args = new Bundle();
        args.putString("appName", appName);
        args.putString("apeMarket", apeMarketId);
        args.putString("apiKey", apiKey);
        args.putBoolean("tv", isTv);
        args.putString("preUN", pendingUN);
        args.putString("prePW", pendingPW);

        dialog.setArguments(args);
        return dialog;
    }


    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rv = inflater.inflate(R.layout.pelvivia_login, container, false);
        getDialog().setTitle("Sign In");

        Bundle args = getArguments();

        apeMarketId = args.getString("apeMarket");
        apiKey = args.getString("apiKey");

        isTv = args.getBoolean("tv");

        pendingUN = args.getString("preUN");   pendingPW = args.getString("prePW");
        // "0" in either stored value means there is no saved login and clears both; for example, a
        // stored username with password "0" turns off auto-submit.
        if (pendingUN != null && pendingUN.contentEquals("0")) { pendingUN = null; pendingPW = null; }
        if (pendingPW != null && pendingPW.contentEquals("0")) { pendingUN = null; pendingPW = null; }

        // A missing appName prints as "null" in this sentence.
        String tempDisplay = "Sign in to " + args.get("appName") + " with your Sample Studio account.";

        TextView tvSignInDetails = rv.findViewById(R.id.tvSignInDetails);
        tvSignInDetails.setText(tempDisplay);

        final Button btnCreateNewAccount = rv.findViewById(R.id.btnApeAppsLoginNewAccount);
        btnCreateNewAccount.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent accountIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.samplestudio.example/register.php"));
                startActivity(accountIntent);
            }
        });

        final Button btnApeAppsWhatsThis = rv.findViewById(R.id.btnApeAppsLoginWhatsThis);
        btnApeAppsWhatsThis.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent accountIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://accounts.samplestudio.example/about.php"));
                startActivity(accountIntent);
            }
        });

        ImageView apeAppsLogo = rv.findViewById(R.id.tvApeAppsLogoOnLogin);
        apeAppsLogo.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                Intent accountIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.samplestudio.example"));
                startActivity(accountIntent);
            }
        });


        // TV layouts hide both link buttons, since those open a browser, and instead show the
        // registration address as plain text.
        if (isTv)
        {
            TextView tvNoAccountQuestion = rv.findViewById(R.id.tbNoAccountQuestion);
            tvNoAccountQuestion.setText("No account?  Create one at\naccounts.samplestudio.example");

            btnApeAppsWhatsThis.setVisibility(View.GONE);
            btnCreateNewAccount.setVisibility(View.GONE);
        }

        btnApeAppsLoginSignIn = rv.findViewById(R.id.btnApeAppsLoginSignIn);
        btnApeAppsLoginSignIn.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        submitLoginInfo(true);
                    }
                });
            }
        });

        etUsername = rv.findViewById(R.id.etApeAppsLoginUsername);
        etPassword = rv.findViewById(R.id.etApeAppsLoginPassword);
        pbLoadingProgress = rv.findViewById(R.id.pbLoadingProgress);
        tvErrorMessage = rv.findViewById(R.id.tvErrorMessage);

        // The progress bar and error text stay hidden until a submit.
        pbLoadingProgress.setVisibility(View.GONE);
        tvErrorMessage.setVisibility(View.GONE);

        // Saved credentials are submitted automatically after 100 ms through a one-shot Timer
        // thread, so the call has to return to the UI thread. A fragment detached by then submits
        // nothing.
        if(pendingUN != null && pendingPW != null)
        {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override public void run()
                {
                    // Cancelling inside the task lets the Timer's thread end after this single
                    // run.
                    timer.cancel();
                    Activity host = getActivity();
                    if (host == null) { return; }
                    host.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            submitLoginInfo(false);
                        }
                    });
                }

            }, 100);
        }


        return rv;
    }

    private void submitLoginInfo(boolean isNewAttemp)
    {
        try
        {
            // Hiding the keyboard is best effort: any failure is printed and the submit carries
            // on.
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The sign-in button is hidden while a request runs so it cannot be pressed again; the
        // empty-input path or onPostExecute shows it again.
        pbLoadingProgress.setVisibility(View.VISIBLE);
        btnApeAppsLoginSignIn.setVisibility(View.GONE);
        tvErrorMessage.setVisibility(View.GONE);


        String tempUN = etUsername.getText().toString().trim();
        String tempPW = etPassword.getText().toString().trim();

        if(isNewAttemp || pendingUN == null || pendingPW == null) //Use typed credentials unless auto-submitting stored ones
        {
            // For example, an auto-submit (isNewAttemp false) with saved values ignores the
            // fields, while a button press always replaces the saved values with the typed ones.
            pendingUN = tempUN;
            pendingPW = tempPW;
        }

        // Because of the trim, input made only of spaces counts as empty. That path shows a toast
        // and restores the button without sending a request.
        if (pendingUN.length() == 0 || pendingPW.length() == 0)
        {
            Toast.makeText(getActivity().getApplicationContext(), "Check your username or password!", Toast.LENGTH_SHORT).show();

            pbLoadingProgress.setVisibility(View.GONE);
            btnApeAppsLoginSignIn.setVisibility(View.VISIBLE);
        }
        else
        {
            try
            {
                // Each value is the Base64 of its UTF-8 bytes; NO_WRAP keeps it on one line before
                // the form encoding.
                String userEnc = new String(Base64.encode(pendingUN.getBytes("UTF-8"), Base64.NO_WRAP));
                String passEnc = new String(Base64.encode(pendingPW.getBytes("UTF-8"), Base64.NO_WRAP));

                List<Pair> loginParams = new ArrayList<Pair>();
                loginParams.add(new Pair("am", this.apeMarketId));
                loginParams.add(new Pair("apikey", this.apiKey));
                loginParams.add(new Pair("returl", "app"));
                loginParams.add(new Pair("ak", this.apiKey));
                loginParams.add(new Pair("r", userEnc));
                loginParams.add(new Pair("x", passEnc));
                loginParams.add(new Pair("f", "3"));

                // The request runs off the UI thread, and its result comes back only through
                // onPostExecute.
                new DataSender("https://accounts.samplestudio.example/api.php").execute(loginParams);
            }
            catch(Exception e) { }
        }
    }

    //DataSender
    private class DataSender extends AsyncTask<List<Pair>, Void, String>
    {
        private String apiUrl;
        public DataSender(String apiUrlIn) { apiUrl = apiUrlIn; }
        /**
         * Returns the first line of the response, null when the body is empty, or "fail" when any
         * step throws.
         */
        @Override protected String doInBackground(List<Pair>... data)
        {
            try
            {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);

                // Only the connect step is capped, at 8 seconds; a timeout there throws and yields
                // "fail".
                conn.setConnectTimeout(8000);

                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // The body comes from ApeMarketStatLogger.getQuery applied to the single list
                // passed to execute.
                writer.write(ApeMarketStatLogger.getQuery(data[0]));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = reader.readLine();
                reader.close();
                return line;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return "fail";
        }

        @Override protected void onPostExecute(String data)
        {
            pbLoadingProgress.setVisibility(View.GONE);
            btnApeAppsLoginSignIn.setVisibility(View.VISIBLE);

            // Null (an empty reply) and "fail" (an exception) get different messages, and both
            // leave the button visible for another try.
            if(data == null) { showError("Unable to connect to the login server!  Check connection and try again."); return; }

            if(data.contentEquals("fail")) { showError("Error connecting to the login server!  Check connection and try again."); return; }

            try
            {
                // The line must be a JSON object. When success is true it needs sida and sidb, and
                // when false it needs reason. A missing key or non-JSON text throws and ends in
                // the parse-error message.
                JSONObject jsonObjectLoginResponse = new JSONObject(data);
                if(jsonObjectLoginResponse.getBoolean("success"))
                {
                    String loginResSida = jsonObjectLoginResponse.getString("sida"), loginResSidb = jsonObjectLoginResponse.getString("sidb");
                    // loginType is always null here, and the dialog is not dismissed, so closing
                    // it is up to the listener.
                    if (loginListener != null) { loginListener.onDialogOptionSelected(ApeAppsLoginDialog.this, true, loginResSida, loginResSidb, pendingUN, pendingPW, null); }
                    else { Log.d("LOGIN RES", "NO LOGIN LISTENER!!!"); }
                }
                else
                {
                    String reason = jsonObjectLoginResponse.getString("reason");
                    showError(reason);
                }

            }
            catch (Exception e)
            {
                e.printStackTrace();
                showError("Error parsing login data!  Please try again.");

            }
        }
    }

    /**
     * The error stays under the form until the next submit hides it.
     */
    private void showError(String errorMessage)
    {
        tvErrorMessage.setVisibility(View.VISIBLE);
        tvErrorMessage.setText(errorMessage);
    }

    public void setOnLoginListener(onLoginListener listener) { loginListener = listener; }
    /**
     * Receives the dialog, the success flag, the two session values and the submitted credentials.
     * This class calls it only on a successful login.
     */
    public interface onLoginListener { void onDialogOptionSelected(DialogFragment dialog, boolean success, String sida, String sidb, String username, String password, String loginType); }
}
