/*
 * Shows a NativeListDialog filled with NativeListItem rows and checks how the title, dismiss
 * button, rows and overflow strip are drawn, which colour the accent resolves to on each theme,
 * and what the selection listener receives. Rows are built straight from the list adapter's
 * getView; a row tap reports that item's tag and the dismiss button reports null, and in both
 * cases the dialog is no longer added afterwards.
 */
package com.bravimex.apps.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The native list dialog and its adapter. */
@RunWith(RobolectricTestRunner.class)
public class NativeListDialogTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    private final List<Object> reported = new ArrayList<>();

    private NativeListDialog show(boolean dark, String accent, ArrayList<NativeListItem> items) {
        NativeListDialog dialog = NativeListDialog.newInstance("Pick one", "Dismiss", dark, accent, false);
        dialog.setList(items);
        // Null items are recorded as the string "null" so the dismiss button's report can be
        // compared in a list.
        dialog.setOnDialogOptionSelectedListener(item -> reported.add(item == null ? "null" : item.getTag()));
        dialog.show(activity.getSupportFragmentManager(), "nld");
        // Idling commits the fragment transaction so the dialog's views exist before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void showsItemsReportsTapAndDismiss() {
        ArrayList<NativeListItemOverflow> overflow = new ArrayList<>();
        // One overflow entry whose post heading reads "100" in #4CAF50.
        overflow.add(new NativeListItemOverflow("Price", "100", "#4CAF50", null, R.drawable.ape_coin));
        ArrayList<NativeListItem> items = new ArrayList<>();
        items.add(new NativeListItem(R.drawable.ape_coin, "Coins", null, "Buy coins", "Sale", "#F44336", overflow, "coins"));
        // Icon 0 and a null description: both views end up GONE in this row.
        items.add(new NativeListItem(0, "About", "#1E88E5", null, null, null, null, "about"));

        NativeListDialog dialog = show(false, "#FFA000", items);
        View root = dialog.getView();
        assertEquals("Pick one", ((TextView) root.findViewById(R.id.nlv_title)).getText().toString());
        // A light accent on the light theme turns black.
        assertEquals(Color.BLACK, ((Button) root.findViewById(R.id.nlv_dismiss_button)).getCurrentTextColor());

        ListView list = root.findViewById(R.id.nlv_list);
        assertEquals(2, list.getAdapter().getCount());
        // A null convertView makes the adapter build a new row.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Coins", ((TextView) row.findViewById(R.id.nl_tv_title)).getText().toString());
        assertEquals("Buy coins", ((TextView) row.findViewById(R.id.nl_tv_description)).getText().toString());
        TextView status = row.findViewById(R.id.nl_tv_status);
        assertEquals("Sale", status.getText().toString());
        assertEquals(Color.parseColor("#F44336"), status.getCurrentTextColor());
        LinearLayout overflowStrip = row.findViewById(R.id.nl_ll_overflow);
        assertEquals(1, overflowStrip.getChildCount());
        TextView post = overflowStrip.getChildAt(0).findViewById(R.id.nlo_post_heading);
        assertEquals("100", post.getText().toString());
        assertEquals(Color.parseColor("#4CAF50"), post.getCurrentTextColor());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals(View.GONE, second.findViewById(R.id.nl_iv_icon).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.nl_tv_description).getVisibility());

        // Tapping position 1 reports tag "about" and dismisses.
        list.performItemClick(second, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("about"), reported);
        assertFalse(dialog.isAdded());

        NativeListDialog other = show(false, "#FFA000", items);
        // The dismiss button sends the listener null instead of an item.
        other.getView().findViewById(R.id.nlv_dismiss_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("about", "null"), reported);
        assertFalse(other.isAdded());
    }

    @Test
    public void accentAndThemeRules() {
        // Dark theme: a dark accent turns white, a light one stays; rows follow the theme colour.
        ArrayList<NativeListItem> items = new ArrayList<>();
        // The third argument is not a parsable colour, yet the row still draws with white title
        // and description on the dark theme.
        items.add(new NativeListItem(0, "Row", "not a colour", "Text", null, null, null, "row"));
        NativeListDialog dark = show(true, "#303F9F", items);
        assertEquals(Color.WHITE, ((Button) dark.getView().findViewById(R.id.nlv_dismiss_button)).getCurrentTextColor());
        ListView list = dark.getView().findViewById(R.id.nlv_list);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.nl_tv_title)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) row.findViewById(R.id.nl_tv_description)).getCurrentTextColor());
        dark.dismiss();

        // A light accent is kept as given on the dark theme.
        NativeListDialog darkLightAccent = show(true, "#FFEB3B", items);
        assertEquals(Color.parseColor("#FFEB3B"), ((Button) darkLightAccent.getView().findViewById(R.id.nlv_dismiss_button)).getCurrentTextColor());
        darkLightAccent.dismiss();

        // Light theme: no accent becomes black; a list set after showing replaces the rows.
        NativeListDialog light = show(false, null, new ArrayList<>());
        assertEquals(Color.BLACK, ((Button) light.getView().findViewById(R.id.nlv_dismiss_button)).getCurrentTextColor());
        // Setting the list after the dialog is shown replaces the adapter's rows: the count goes
        // from 0 to 1.
        light.setList(items);
        ListView lightList = light.getView().findViewById(R.id.nlv_list);
        assertEquals(1, lightList.getAdapter().getCount());
        // The click is reported even with a null view, and without idling the looper.
        lightList.performItemClick(null, 0, 0);
        assertEquals(List.of("row"), reported);
    }
}
