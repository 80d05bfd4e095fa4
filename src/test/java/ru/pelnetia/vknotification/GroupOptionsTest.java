/*
 * Drives a row's options popup: enabling a group, setting its scan time through SetScanTimeDialog
 * and removing it, checking the database after each step. pickOption opens the popup from the
 * row's group_options view and finds it through the application shadow. It then clicks the menu
 * item with the wanted id, failing the test when the popup lacks it.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupOptionsTest extends AppTestCase {

    private MainActivity activity;

    /** Opens the options popup of a row and picks an item, as the user would. */
    private void pickOption(int row, int itemId) {
        ListView list = groupList(activity);
        list.getChildAt(row).findViewById(R.id.group_options).performClick();
        idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        ListAdapter adapter = items.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((MenuItem) adapter.getItem(i)).getItemId() == itemId) {
                items.performItemClick(null, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
        fail("no option " + itemId);
    }

    @Test
    public void enableScanTimeAndRemove() throws Exception {
        signIn();
        storeGroup(1, "testnews", true, 5);
        storeGroup(2, "photopage", false, 2);
        activity = startMain();
        // The test waits for child views rather than the adapter count because pickOption needs
        // the rows laid out.
        waitFor(() -> groupList(activity).getChildCount() == 2);

        // Free version: enabling one group disables the other and shows the upgrade bar.
        pickOption(1, R.id.action_enable);
        assertTrue(db.getGroup(2).enabled);
        assertFalse(db.getGroup(1).enabled);
        assertNotNull(activity.findViewById(com.cocosw.undobar.R.id._undobar));

        pickOption(0, R.id.action_settings);
        AlertDialog scanTime = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 0 is checked because storeGroup sets scan_time -1. Tapping item 3 stores values[2],
        // which is 15.
        assertEquals(0, scanTime.getListView().getCheckedItemPosition());
        shadowOf(scanTime).clickOnItem(3);
        idle();
        assertEquals(15, db.getGroup(1).scan_time);

        pickOption(0, R.id.action_remove);
        assertNull(db.getGroup(1));
        // Removal also drops the row from the adapter.
        assertEquals(1, groupList(activity).getAdapter().getCount());
    }
}
