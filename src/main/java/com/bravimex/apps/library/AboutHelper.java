/*
 * Builds and shows an "About" list dialog: a row for the app and its version, a developer row,
 * then link, contact and support rows, each tagged with a short string key such as "about" or
 * "donate". Some rows are left out on TV devices, and the patron and donation rows are also left
 * out when platform is "2". The list is handed to a NativeListDialog together with the caller's
 * listener, and the dialog is shown through the activity's support fragment manager. An exception
 * from showing is caught and only printed.
 */
package com.bravimex.apps.library;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class AboutHelper {
    /**
     * avatarUrl must not be null, since its length is read; an empty string selects a fixed avatar
     * URL. darkTheme and accentColor style the dialog, while each row carries its own fixed color.
     */
    public static void showAboutMenu(FragmentActivity act, String appName, String appVersion, String desc,
                                     NativeListDialog.onDialogOptionSelectedListener listener, boolean darkTheme,
                                     String accentColor, String avatarUrl, boolean isTvDevice, String platform) {
        // The title is "About " plus the app name, e.g. "About Notes", with a "Dismiss" button.
        NativeListDialog nld = NativeListDialog.newInstance("About " + appName, "Dismiss", darkTheme, accentColor, false);

        // Rows appear in the order they are added below.
        ArrayList<NativeListItem> items = new ArrayList<NativeListItem>();

        // Both texts are built once with the app name inserted, so the descriptions name the
        // calling app.
        String developerDesc = appName + " was created and developed by Alex Morgan, doing business as Maple Works.  Operating out of eastern Kansas, Alex founded Maple Works in the summer of 2010 and has been running the business full-time since 2012.  He has published games and app for most major platforms, including Android, iOS, Windows, Mac, Linux, and the Web.";
        String patronDesc = "If you like what Maple Works is doing and would like to see more awesome entertainment like " + appName + ", consider becoming a patron with Patreon!";

        // The first row uses the launcher icon and a title such as "Notes v1.2" for appName
        // "Notes" and appVersion "1.2".
        items.add(new NativeListItem(R.mipmap.ic_launcher, appName + " v" + appVersion,
                null, desc, null, null, null, "about"));
        // This row passes an image URL where the other rows pass a drawable resource id.
        items.add(new NativeListItem(avatarUrl.length() > 0 ? avatarUrl : "https://accounts.mapleworks.example/getavatar.php?u=amorgan", "Developer",
                null, developerDesc, null, null, null, "developer"));
        // On TV devices the chat server, forum and podcast rows are skipped.
        if (!isTvDevice) {
            items.add(new NativeListItem(R.drawable.discord, "Discord Server", null,
                    "Get quick help and support by joining the Maple Works Discord server!",
                    "https://discord.gg/exampleinvite", "#7289da",
                    null, "discord"));
            items.add(new NativeListItem(R.drawable.pelvivia_128, "Support Community", null,
                    "Maple Works operates a global support forum community where you can get answers to many issues and " +
                            "questions you may have, or share your knowledge with others!  Check it out!", "https://www.mapleworks.example",
                    "#1E88E5", null, "support"));
            items.add(new NativeListItem(R.drawable.apeshow128, "The Maple Show", null,
                    "Check out The Maple Show, the official Maple Works podcast from owner and developer Alex Morgan!",
                    "https://www.mapleworks.example/viewpage.php?p=the-maple-show",
                    "#1E88E5", null, "theapeshow"));
        }
        // Both video channel rows are added on every device, TV included.
        items.add(new NativeListItem(R.drawable.youtube, "Watch Maple Works",
                null, "Keep up with the best videos on the entire internet by subscribing to the Maple Works channel on YouTube!",
                "https://www.youtube.com/user/mapleworks",
                "#F44336", null, "youtube"));
        items.add(new NativeListItem(R.drawable.hangar128, "Dev's Gaming Channel",
                null, "Subscribe to the Developer's gaming YouTube channel, featuring family friendly gaming videos from the Developer and his family!",
                "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID",
                "#F44336", null, "hangar"));
        // The two social rows carry handles rather than web links in their link argument and are
        // skipped on TV devices.
        if (!isTvDevice) {
            items.add(new NativeListItem(R.drawable.twitter, "Follow Maple Works",
                    null, "Follow Maple Works on Twitter.  You know you want to!",
                    "@mapleworks",
                    "#29B6F6", null, "apetwit"));
            items.add(new NativeListItem(R.drawable.twitter, "Follow the Developer",
                    null, "Why not also follow the Developer himself?  " +
                    "All the cool kids have Alex Morgan on their twitter.", "@amorgan",
                    "#29B6F6", null, "devtwit"));
        }
        // The contact row is always added; its link argument holds multi-line mailing text instead
        // of a link.
        items.add(new NativeListItem(R.drawable.ind_mail, "Contact", null,
                "If you want to contact the developer the old fashioned way, " +
                        "you can do that too.  Send your awesome letters to the following address.  " +
                        "If you leave a return address, you will get a reply too!",
                "Attn: Alex Morgan\nMaple Works\nPO Box 00000\nSpringfield, ST 00000\nUnited States of America",
                null, null, "contact"));
        // The patron and donation rows share the same condition, so both appear or neither:
        // platform "1" on a phone shows both, platform "2" or any TV device shows neither.
        if (!platform.contentEquals("2") && !isTvDevice) {
            items.add(new NativeListItem(R.drawable.img_patreon, "Become a Patron", null,
                    patronDesc, "https://www.patreon.com/mapleworks", "#F96854", null, "patreon"));
        }
        if (!platform.contentEquals("2") && !isTvDevice) {
            items.add(new NativeListItem(R.drawable.ind_money, "Donation", null,
                    "If you want to see more glorious low cost entertainment from Maple Works in the future, " +
                            "consider making a small donation to support future development!",
                    "https://www.mapleworks.example/donation/",
                    "#1E88E5", null, "donate"));
        }
        // The list is set before the listener and before show, so the dialog has its rows when it
        // appears.
        nld.setList(items);

        nld.setOnDialogOptionSelectedListener(listener);

        try {
            nld.show(act.getSupportFragmentManager(), "dialog");
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
