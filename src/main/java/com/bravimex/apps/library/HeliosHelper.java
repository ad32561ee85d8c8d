/*
 * All the helpers are static and keep no state. The install checks ask PackageManager for a fixed
 * package name and map NameNotFoundException to false. nagForHelios builds an AlertDialog whose
 * Yes button opens a store link chosen by storeId, and whose buttons and cancel path report
 * outcomes to an optional AnalyticsHelper. The three launch methods address activities in the
 * file-manager package by explicit ComponentName and pass options as string extras. Each starts
 * its activity for a result with one of the request codes, which the calling Activity must match
 * in onActivityResult.
 */
package com.bravimex.apps.library;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the separate file-manager package "com.bravimex.apps.filebrowser": checking it is
 * installed, prompting the user to get it, and starting its save-as and picker screens.
 */
public class HeliosHelper {
    /**
     * Request codes for the save-as screen, the folder picker and the file picker. Compare
     * requestCode with these in onActivityResult to tell which screen replied.
     */
    public static final int REQUEST_FILEBROWSER_SAVE_AS = 9411;
    public static final int REQUEST_FILEBROWSER_FOLDER = 9412;
    public static final int REQUEST_FILEBROWSER_FILE = 9413;
    public HeliosHelper() {}

    /**
     * A null context returns false instead of throwing. The PackageInfo is fetched only to see
     * whether the lookup succeeds; its contents are not used.
     */
    public static boolean isHeliosInstalled(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            @SuppressWarnings("unused") PackageInfo info = pm.getPackageInfo("com.bravimex.apps.filebrowser", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Same check as isHeliosInstalled, for a second fixed package name.
     */
    public static boolean isTypepadInstalled(Context context) {
        if (context == null) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        boolean app_installed;
        try {
            @SuppressWarnings("unused") PackageInfo info = pm.getPackageInfo("com.bravimex.apps.typepad", PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * storeId must not be null, because contentEquals is called on it. The dialog reports
     * "Presented" when shown and "Accepted" after Yes opens the link. Both "Not now." and
     * cancelling report "Rejected", so a back press counts as a rejection. A null analytics helper
     * skips all tracking.
     */
    public static void nagForHelios(final Context context, String storeId, String appName, String featureDescription, final AnalyticsHelper optionalAnalyticsHelper){

        if (optionalAnalyticsHelper != null) {
            optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Presented", false);
        }

        //Pick the Helios download link for the store this app came from
        String heliosLocation = "http://store.vendor.example/helios-file-manager.html";
        // Only "2", "3" and "7" select a store-specific URI scheme; any other id, such as "5",
        // keeps the web page default. The ids are distinct, so at most one of these ifs matches.
        if (storeId.contentEquals("2")) {
            heliosLocation = "market://details?id=com.bravimex.apps.filebrowser";
        }
        if (storeId.contentEquals("3")) {
            heliosLocation = "amzn://apps/android?p=com.bravimex.apps.filebrowser";
        }
        if (storeId.contentEquals("7")) {
            heliosLocation = "sam://details?id=com.bravimex.apps.filebrowser";
        }
        final String lockedDownHeliosLocation = heliosLocation;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Helios File Manager");
        builder.setCancelable(true);
        builder.setPositiveButton("Yes!", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(lockedDownHeliosLocation));
                context.startActivity(intent);
                if (optionalAnalyticsHelper != null) {
                    optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Accepted", false);
                }
            }
        });
        builder.setNegativeButton("Not now.", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (optionalAnalyticsHelper != null) {
                    optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Rejected", false);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (optionalAnalyticsHelper != null) {
                    optionalAnalyticsHelper.trackEvent("Helios Nag", "Download", "Rejected", false);
                }
            }
        });

        // featureDescription and appName are used as given, and appName appears twice. A null
        // value shows as "null" in the text.
        builder.setMessage("The "+featureDescription+" feature in " +
                appName +
                " requires functionality from the free Helios File Manager app.  Do you want to get Helios to upgrade the capabilities of " + appName + "?");
        AlertDialog alert11 = builder.create();
        alert11.show();
    }

    /**
     * A Uri is built only when outputFile is given: through FileProvider with the given authority,
     * or as a plain file Uri when fileProvider is null. The file-manager package gets read and
     * write access both through grantUriPermission and through the intent flags. The Uri is sent
     * both as the intent data and as EXTRA_STREAM.
     */
    public static void launchSaveAsDialog(Activity activity, String suggestedDefaultName, String theme, ArrayList<String> typefilter, File outputFile, String fileProvider) {
        Log.d("HeliosHelper", "launchSaveAsDialog");

        Uri u = null;
        if (outputFile != null) {
            if (fileProvider != null) {
                u = FileProvider.getUriForFile(activity, fileProvider, outputFile);
            } else {
                u = Uri.fromFile(outputFile);
            }
        }
        Log.d("HeliosHelper", "provider: " + fileProvider);

        Intent i = new Intent();
        i.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.SaveAsDialog" ));

        if (u != null) {
            activity.grantUriPermission("com.bravimex.apps.filebrowser", u, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.setData(u);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.putExtra(Intent.EXTRA_STREAM,u);
        }

        // A list of our own is used here so the suggested name's extension can be added without
        // changing the caller's list.
        if (typefilter == null) {
            typefilter = new ArrayList<String> ();
        } else {
            typefilter = new ArrayList<String> (typefilter);
        }

        Bundle b = new Bundle();
        if (suggestedDefaultName != null) {
            if(suggestedDefaultName.contains(".")) {
                // The name is split at its last dot. For example, "report.v2.txt" gives the name
                // "report.v2" and the type "txt". A leading dot, as in ".txt", sends no default name.
                String[] nameparts = suggestedDefaultName.split("\\.(?=[^.]*$)");
                Log.d("Web App Core", "sent name: " + suggestedDefaultName);
                Log.d("Web App Core", "nameparts length: " + nameparts.length);
                if (nameparts.length > 1) {
                    // The name's extension goes after the caller's types, so ["pdf"] with
                    // "notes.txt" gives "pdf,txt". A type already in the list is added again,
                    // giving "txt,txt".
                    typefilter.add(nameparts[1]);
                }
                if (nameparts[0].length() > 0) {
                    b.putString("default_name", nameparts[0]);
                }
            } else {
                b.putString("default_name", suggestedDefaultName);
            }
        }
        // When the list is empty, no allowed_types extra is sent at all.
        if (typefilter.size() > 0) {
            String formats = "";
            for (int k = 0; k < typefilter.size(); k++) {
                if (k > 0) {
                    formats = formats + ",";
                }
                formats = formats + typefilter.get(k);
            }
            b.putString("allowed_types", formats);
        }
        if (theme != null) {
            b.putString("theme_color", theme);
        }

        i.putExtras(b);
        activity.startActivityForResult(i, REQUEST_FILEBROWSER_SAVE_AS);
    }

    /**
     * Opens the same picker activity as launchFilePicker, but with picker_method "folder" and
     * without a type filter or return package.
     */
    public static void launchFolderPicker(Activity activity, String theme) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog" ));

        Bundle b = new Bundle();
        b.putString("picker_method","folder");
        if (theme != null) {
            b.putString("theme_color", theme);
        }

        i.putExtras(b);
        activity.startActivityForResult(i, REQUEST_FILEBROWSER_FOLDER);
    }

    public static void launchFilePicker(Activity activity, String theme, ArrayList<String> formats) {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.bravimex.apps.filebrowser", "com.bravimex.apps.filebrowser.PickerDialog" ));

        Bundle b = new Bundle();
        // Types are joined with commas, so ["jpg","png"] gives "jpg,png". Null or empty formats
        // leave allowed_types out.
        if (formats != null && formats.size() > 0) {
            String allowedTypes = "";
            for (int k = 0; k < formats.size(); k++) {
                if (k > 0) {
                    allowedTypes = allowedTypes + ",";
                }
                allowedTypes = allowedTypes + formats.get(k);
            }

            b.putString("allowed_types", allowedTypes);
        }
        b.putString("picker_method","file");

        // Only file picks send the caller's own package name as ret_package_name.
        b.putString("ret_package_name", activity.getApplicationContext().getPackageName());
        if (theme != null) {
            b.putString("theme_color", theme);
        }

        i.putExtras(b);
        activity.startActivityForResult(i, REQUEST_FILEBROWSER_FILE);
    }

    /**
     * Returns true when at least one activity matches the intent. Unlike the install checks,
     * context must not be null here.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_ALL);
        return list.size() > 0;
    }

}
