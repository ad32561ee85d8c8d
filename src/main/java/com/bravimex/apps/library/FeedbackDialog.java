/*
 * Shows a feedback form as a DialogFragment and posts the typed text to a remote endpoint.
 * newInstance stores the store id, platform, account and TV flag in the arguments Bundle and picks
 * a dark or light dialog theme. onCreateView reads those values back, wires the two buttons and
 * colours the views to match the theme. Submit calls engageSubmit, which gathers the text, app
 * version and device model into key/value pairs and hands them to the DataSender AsyncTask. Its
 * onPostExecute runs on the main thread and either re-enables Submit after a failure or thanks the
 * user and closes the dialog.
 */
package com.bravimex.apps.library;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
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

public class FeedbackDialog extends DialogFragment{

    private boolean isTv;
    private String apeMarketId;
    private String apeAppsAccount;
    private String platform;
    private Button btnCancel;
    private TextView tvInfo;
    private Button btnSubmit;
    private EditText feedbackContent;
    private String device;

    /**
     * Values travel in the arguments Bundle rather than in fields, so they are still there when
     * the framework recreates the fragment through the empty constructor. isTv is a Boolean that
     * is unboxed in the if below, so it must not be null.
     */
    public static FeedbackDialog newInstance(String apeMarketId, String platform, String apeAccount, Boolean isTv) {
        FeedbackDialog frag = new FeedbackDialog();

        if (isTv) {
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Dialog);
        } else {
            frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_Light_Dialog);
        }

        Bundle args = new Bundle();
        args.putString("platform", platform);
        args.putString("apeMarket", apeMarketId);
        args.putBoolean("tv", isTv);
        args.putString("ape", apeAccount);
        frag.setArguments(args);
        return frag;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor and then
     * restores the arguments that newInstance set.
     */
    public FeedbackDialog() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feedback_dialog, container, false);
        getDialog().setTitle("Send Feedback");

        // This expects the fragment to have been built by newInstance. Without arguments, args is
        // null and the reads below throw. A missing or blank account is sent as "Unknown".
        Bundle args = getArguments();
        apeMarketId = args.getString("apeMarket");
        platform = args.getString("platform");
        isTv = args.getBoolean("tv");
        apeAppsAccount = args.getString("ape");
        if (apeAppsAccount == null || apeAppsAccount.trim().length() == 0) {apeAppsAccount = "Unknown";}
        device = android.os.Build.MODEL;

        btnCancel = view.findViewById(R.id.btnFeedbackCancel);
        tvInfo = view.findViewById(R.id.tvFeedbackInfo);
        btnSubmit = view.findViewById(R.id.btnFeedbackSubmit);
        feedbackContent = view.findViewById(R.id.etFeedbackContent);
        TextView tvTitle = view.findViewById(R.id.tvFeedbackTitle);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                engageSubmit();
            }
        });

        ScrollView sv = view.findViewById(R.id.feedbackBackgroundHolder);

        // Colours are set in code to match the theme chosen in newInstance: light text on a dark
        // background for TV, and dark text on white otherwise.
        if (isTv) {
            sv.setBackgroundColor(Color.parseColor("#222222"));
            tvInfo.setTextColor(Color.parseColor("#ffffff"));
            feedbackContent.setTextColor(Color.parseColor("#ffffff"));
            tvTitle.setTextColor(Color.parseColor("#ffffff"));
        } else {
            sv.setBackgroundColor(Color.parseColor("#ffffff"));
            tvInfo.setTextColor(Color.parseColor("#000000"));
            feedbackContent.setTextColor(Color.parseColor("#000000"));
            tvTitle.setTextColor(Color.parseColor("#000000"));
        }

        return view;
    }

    /**
     * This runs after onCreateView has returned, so a listener can call setFeedbackInfoText from
     * onDialogCreated once tvInfo exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (dialogCreated != null) {
            dialogCreated.onDialogCreated();
        }
    }

    public interface onDialogCreatedListener {
        public void onDialogCreated();
    }

    private onDialogCreatedListener dialogCreated = null;

    public void setOnDialogCreatedListener(onDialogCreatedListener eventListener) {
        dialogCreated = eventListener;
    }

    /**
     * Null or blank text is ignored. So is any call made before the view exists, because tvInfo is
     * still null then; call it from the onDialogCreated callback instead.
     */
    public void setFeedbackInfoText(String feedbackInfoText) {
        if (feedbackInfoText != null && feedbackInfoText.trim().length() != 0) {
            if (tvInfo != null) {
                tvInfo.setText(feedbackInfoText);
            }
        }

    }

    private void engageSubmit() {
        // Falls back to "0" when the package lookup fails, so the request always carries a
        // version.
        String versionName = "0";
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (Exception e) { e.printStackTrace(); }

        String feedbackchars = feedbackContent.getText().toString();
        // Blank or whitespace-only text sends nothing and leaves Submit enabled. Non-blank text is
        // sent untrimmed.
        if (feedbackchars.trim().length() > 0) {

            try {
                // Keys a, p, c, v, d and ape carry the store id, platform, feedback text, version,
                // device model and account, in that order.
                List<Pair> params = new ArrayList<Pair>();
                params.add(new Pair<String, String>("a", apeMarketId));
                params.add(new Pair<String, String>("p", platform));
                params.add(new Pair<String, String>("c", feedbackchars));
                params.add(new Pair<String, String>("v", versionName));
                params.add(new Pair<String, String>("d", device));
                params.add(new Pair<String, String>("ape", apeAppsAccount));

                // Submit stays disabled while the request is out, so repeated taps send it once.
                new DataSender("https://store.vendor.example/app_resources/feedback.php").execute(params);
                btnSubmit.setEnabled(false);
            } catch (Exception e) {e.printStackTrace();}
        }
    }

    private class DataSender extends AsyncTask<List<Pair>, Void, String> {
        private String apiUrl;

        public DataSender(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        /**
         * Runs off the main thread. It writes the pairs from the first argument as the POST body
         * in UTF-8 and returns only the first line of the reply. Any exception becomes "fail",
         * including the IOException that getInputStream throws for a 4xx or 5xx status.
         */
        @Override
        protected String doInBackground(List<Pair>... data) {
            String returnMessage = "";
            try {
                URL url = new URL(apiUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setConnectTimeout(8000);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(ApeMarketStatLogger.getQuery(data[0]));
                writer.flush();
                writer.close();
                os.close();

                conn.connect();

                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
                // readLine returns null for an empty body. Null is not "fail", so onPostExecute
                // treats it as a success.
                String response = reader.readLine();
                reader.close();
                returnMessage = response;
            } catch (Exception e) {
                e.printStackTrace();
                returnMessage = "fail";
            }
            return returnMessage;
        }

        @Override
        protected void onPostExecute(String s) {
            // A dialog closed before the reply has nothing left to show. On "fail" it stays open with
            // the text, so the user can submit again.
            if (!isAdded()) return;
            if ("fail".equals(s)) {
                Toast.makeText(getContext(), "Your feedback could not be sent. Please try again.", Toast.LENGTH_LONG).show();
                btnSubmit.setEnabled(true);
                return;
            }
            // Any reply other than "fail", whatever its text, counts as success.
            Toast.makeText(FeedbackDialog.this.getContext(), "Thank you for your feedback!", Toast.LENGTH_LONG).show();
            dismiss();
        }
    }


}
