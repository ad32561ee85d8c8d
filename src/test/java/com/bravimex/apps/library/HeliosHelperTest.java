/*
 * Drives HeliosHelper's static helpers against a Robolectric activity: package checks through the
 * shadow package manager, the install nag whose positive button opens a store link chosen by store
 * id, and the save-as, folder and file picker launches. Each picker call starts an activity for a
 * result; next() pops it and checks the request code and the component in the file-browser package
 * before the test reads the intent's data and extras.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The file-manager helper. */
@RunWith(RobolectricTestRunner.class)
public class HeliosHelperTest {

    /**
     * As a field initialiser this runs for each test instance, so each test gets a fresh activity
     * and an empty queue of started activities.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Pops the next start-for-result, so calls must match launches one for one and in the same
     * order.
     */
    private ShadowActivity.IntentForResult next(int requestCode, String component) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, started.requestCode);
        assertEquals("com.bravimex.apps.filebrowser/com.bravimex.apps.filebrowser." + component,
                started.intent.getComponent().flattenToString());
        return started;
    }

    private Intent nag(String storeId, int button) {
        // Shows the nag for store id, app name "Notes" and action "export", clicks the given
        // button, drains the looper, then returns what was started, or null when the button starts
        // nothing.
        HeliosHelper.nagForHelios(activity, storeId, "Notes", "export", null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void installedChecksAndNag() {
        // Installing only the file-browser package turns the Helios check true and leaves the
        // Typepad one false, and a null context gives false.
        assertFalse(HeliosHelper.isHeliosInstalled(activity));
        assertFalse(HeliosHelper.isTypepadInstalled(activity));
        PackageInfo helios = new PackageInfo();
        helios.packageName = "com.bravimex.apps.filebrowser";
        shadowOf(activity.getPackageManager()).installPackage(helios);
        assertTrue(HeliosHelper.isHeliosInstalled(activity));
        assertFalse(HeliosHelper.isTypepadInstalled(activity));
        assertFalse(HeliosHelper.isHeliosInstalled(null));

        // Store "2" opens the market details page of the file browser; the negative button starts
        // no activity.
        Intent get = nag("2", DialogInterface.BUTTON_POSITIVE);
        assertEquals(Intent.ACTION_VIEW, get.getAction());
        assertEquals("market://details?id=com.bravimex.apps.filebrowser", get.getDataString());
        assertNull(nag("2", DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void nagLinkFollowsStore() {
        // Each store id picks its own link form, and store "1" opens a web page instead of a
        // package link.
        assertEquals("amzn://apps/android?p=com.bravimex.apps.filebrowser", nag("3", DialogInterface.BUTTON_POSITIVE).getDataString());
        assertEquals("sam://details?id=com.bravimex.apps.filebrowser", nag("7", DialogInterface.BUTTON_POSITIVE).getDataString());
        assertEquals("http://store.vendor.example/helios-file-manager.html", nag("1", DialogInterface.BUTTON_POSITIVE).getDataString());
    }

    @Test
    public void pickerIntentsCarryTheirExtras() {
        // "notes.txt" splits at the dot into default_name "notes" and allowed_types "txt". The
        // file's URI goes out as both data and EXTRA_STREAM, and the mask checks the read and
        // write grants without ruling out other flags.
        File out = new File(activity.getCacheDir(), "notes.txt");
        HeliosHelper.launchSaveAsDialog(activity, "notes.txt", "#2196F3", null, out, null);
        Intent saveAs = next(HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS, "SaveAsDialog").intent;
        Bundle extras = saveAs.getExtras();
        assertEquals("notes", extras.getString("default_name"));
        assertEquals("txt", extras.getString("allowed_types"));
        assertEquals("#2196F3", extras.getString("theme_color"));
        assertEquals(Uri.fromFile(out), saveAs.getData());
        assertEquals(Uri.fromFile(out), extras.getParcelable(Intent.EXTRA_STREAM));
        int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        assertEquals(grants, saveAs.getFlags() & grants);

        // A null colour leaves theme_color out entirely rather than sending an empty value.
        HeliosHelper.launchFolderPicker(activity, null);
        Bundle folder = next(HeliosHelper.REQUEST_FILEBROWSER_FOLDER, "PickerDialog").intent.getExtras();
        assertEquals("folder", folder.getString("picker_method"));
        assertFalse(folder.containsKey("theme_color"));

        ArrayList<String> formats = new ArrayList<>(List.of("txt", "md"));
        // Formats are joined with commas in list order, and the calling package is sent under
        // ret_package_name.
        HeliosHelper.launchFilePicker(activity, "#000000", formats);
        Bundle file = next(HeliosHelper.REQUEST_FILEBROWSER_FILE, "PickerDialog").intent.getExtras();
        assertEquals("file", file.getString("picker_method"));
        assertEquals("txt,md", file.getString("allowed_types"));
        assertEquals(activity.getPackageName(), file.getString("ret_package_name"));
        assertEquals("#000000", file.getString("theme_color"));
    }

    @Test
    public void saveAsNameAndTypeBranches() {
        // A filter passed in keeps its types, and the name's type joins them.
        HeliosHelper.launchSaveAsDialog(activity, "notes.txt", null, new ArrayList<>(List.of("md")), null, null);
        // The passed filter's "md" comes first and the name's "txt" is appended after it; with no
        // file there is no data URI.
        Intent withFilter = next(HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS, "SaveAsDialog").intent;
        assertEquals("md,txt", withFilter.getStringExtra("allowed_types"));
        assertNull(withFilter.getData());

        // No dot: the whole name is the default and no type is sent.
        HeliosHelper.launchSaveAsDialog(activity, "notes", null, null, null, null);
        Intent plain = next(HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS, "SaveAsDialog").intent;
        assertEquals("notes", plain.getStringExtra("default_name"));
        assertFalse(plain.hasExtra("allowed_types"));

        // Only a type: no default name.
        HeliosHelper.launchSaveAsDialog(activity, ".txt", null, null, null, null);
        // ".txt" has an empty name part before the dot, so default_name is omitted while the type
        // is still sent.
        Intent typeOnly = next(HeliosHelper.REQUEST_FILEBROWSER_SAVE_AS, "SaveAsDialog").intent;
        assertFalse(typeOnly.hasExtra("default_name"));
        assertEquals("txt", typeOnly.getStringExtra("allowed_types"));
    }
}
