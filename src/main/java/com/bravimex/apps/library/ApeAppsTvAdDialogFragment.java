/*
 * Shows a full-screen dialog that promotes another app, filled in from a server response.
 * newInstance stores the app id and platform code as arguments. onCreateView posts them
 * form-encoded to the ad endpoint on a background task and wires the two buttons. When the JSON
 * reply arrives, the description and feature image are shown and the download link is chosen by
 * platform code, which the download button later opens.
 */
package com.bravimex.apps.library;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApeAppsTvAdDialogFragment extends DialogFragment {

    private View rootView;
    private String downloadLink = "";
    /**
     * Replaced in onCreateView by the platform argument. Together with downloadLink it is read
     * when the server reply is handled.
     */
    private String platform = "1";

    public ApeAppsTvAdDialogFragment() {

    }

    /**
     * The dialog must be created here rather than with the bare constructor, because onCreateView
     * reads both arguments from the bundle.
     */
    public static ApeAppsTvAdDialogFragment newInstance(String appId, String platformCode) {
        ApeAppsTvAdDialogFragment frag = new ApeAppsTvAdDialogFragment();
        frag.setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen);
        Bundle args = new Bundle();
        args.putString("appId", appId);
        args.putString("platform", platformCode);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.tv_ad_fragment, container, false);
        Bundle bundle = this.getArguments();
        List<Pair> params = new ArrayList<Pair>();
        params.add(new Pair("a", bundle.getString("appId")));
        params.add(new Pair("p", bundle.getString("platform")));
        this.platform = bundle.getString("platform");
        // The request starts as soon as the view is created; until the reply is handled,
        // downloadLink stays empty.
        DataSender dataSender = new DataSender("https://market.ape-apps.com/app_resources/tv_ad_native.php");
        dataSender.execute(params);

        Button downloadButton = this.rootView.findViewById(R.id.button_tv_ad_download);

        // Any failure to start the view intent, including one for an empty link, is caught and
        // logged, and the dialog is dismissed in every case.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Log.d("TVADHELPER", "DO DOWNLOAD");
                    Log.d("TVADHELPER", downloadLink);
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadLink));
                    getContext().startActivity(i);
                }
                catch (Exception exp) {
                    exp.printStackTrace();
                }
                dismiss();
            }
        });

        Button dismissButton = this.rootView.findViewById(R.id.button_tv_ad_dismiss);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return this.rootView;
    }

    /**
     * Form-encodes the pairs in list order with UTF-8 escaping, for example [("a","12"),("p","2")]
     * gives "a=12&p=2". Both parts of each pair must be Strings or the cast fails.
     */
    private String getQuery(List<Pair> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        for (Pair pair : params) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode((String) pair.first, "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode((String) pair.second, "UTF-8"));
        }
        return result.toString();
    }

    /**
     * Posts the encoded parameters to apiUrl and reads one response line in the background. Any
     * exception gives a null result for onPostExecute.
     */
    private class DataSender extends AsyncTask<List<Pair>, Void, String> {
        private String apiUrl;

        public DataSender(String apiUrl) {
            this.apiUrl = apiUrl;
        }

        @SafeVarargs
        @Override
        protected final String doInBackground(List<Pair>... params) {
            try {
                URL url = new URL(apiUrl);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("POST");
                con.setDoInput(true);
                con.setDoOutput(true);


                OutputStream paramsOS = con.getOutputStream();
                BufferedWriter paramsWriter = new BufferedWriter(new OutputStreamWriter(paramsOS, "UTF-8"));
                // Only the first list passed to execute is sent.
                paramsWriter.write(getQuery(params[0]));
                paramsWriter.flush();
                paramsWriter.close();
                paramsOS.close();

                con.connect();

                BufferedReader serverAnswer = new BufferedReader((new InputStreamReader(con.getInputStream())));
                String outputString = serverAnswer.readLine();
                serverAnswer.close();

                return outputString;
            } catch (Exception exp) {
                exp.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Any parse error or missing key, including a null or non-array reply, is caught
                // below and dismisses the dialog.
                JSONArray jsonArray = new JSONArray(result);

                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject rec = jsonArray.getJSONObject(i);
                    String appId = rec.getString("appid");
                    // These values are unused, but getString still throws if a key is absent, so
                    // each record must carry them.
                    rec.getString("app_name");
                    String description = rec.getString("description");
                    rec.getString("icon");
                    rec.getString("apk_file");
                    String gPlayId = rec.getString("androidmarket");
                    String amazonId = rec.getString("amazon_market");
                    String feature = rec.getString("feature");

                    // From Android N on, the legacy flag mode is passed. Older versions use the
                    // one-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        ((TextView) rootView.findViewById(R.id.tv_tv_ad_description)).setText(Html.fromHtml(description, Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        ((TextView) rootView.findViewById(R.id.tv_tv_ad_description)).setText(Html.fromHtml(description));
                    }
                    String imagePath = "https://market.ape-apps.com/features/" + feature;
                    ImageView dialImage = rootView.findViewById(R.id.iv_tv_ad_icon);
                    ImageLoader.getInstance().displayImage(imagePath, dialImage);
                    // The platform-1 download page is the default. Platform 2 or 3 switches to
                    // that store's scheme with the record's id, and each record overwrites the one
                    // before, so the last record in the array decides what is shown and the link.
                    downloadLink = "https://market.ape-apps.com/download.php?app=" + appId + "&plat=1";
                    if (platform.contentEquals("2")) {
                        downloadLink = "market://details?id=" + gPlayId;
                    }
                    if (platform.contentEquals("3")) {
                        downloadLink = "amzn://apps/android?p=" + amazonId;
                    }
                }
            } catch (Exception exp) {
                exp.printStackTrace();
                dismiss();
            }
        }
    }
}
