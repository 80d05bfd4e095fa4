/*
 * Adds communities through the add dialog and through the toolbar search against the local VK API
 * server, then checks the preview, the stored counters and the list. typeAddress signs in, stores
 * one enabled group, starts MainActivity (optionally recreated), opens the add dialog and types an
 * address. Each test then waits for the positive button to enable before clicking it. Waiting goes
 * through AppTestCase.waitFor, since lookups answer on background threads.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.fragments.SearchGroupFragment;
import ru.pelnetia.vknotification.views.GroupSearchView;

public class AddGroupTest extends AppTestCase {

    private MainActivity activity;

    /**
     * recreated exercises the dialog on an activity rebuilt by recreate. Waiting for the one
     * stored row first makes the later count of 2 mean exactly one row was added.
     */
    private AlertDialog typeAddress(String address, boolean recreated) throws Exception {
        signIn();
        storeGroup(1, "testnews", true, 5);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = (recreated ? controller.recreate() : controller).get();
        idle();
        waitFor(() -> groupList(activity).getAdapter().getCount() == 1);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.url)).setText(address);
        return dialog;
    }

    @Test
    public void addressIsPreviewedAndAddedAsTheOnlyEnabledGroup() throws Exception {
        AlertDialog dialog = typeAddress("http://vk.com/photopage", false);
        LinearLayout preview = (LinearLayout) dialog.findViewById(R.id.group_info_layout);
        // The button starts disabled and enables only once the typed address has been looked up
        // and previewed.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());

        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals("Photo Page", ((TextView) preview.findViewById(R.id.name)).getText().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wall of photopage holds 2 posts; the counters keep that total, not the one fetched.
        waitFor(() -> db.getGroup(2) != null && db.getGroup(2).posts == 2);
        CheckedGroup added = db.getGroup(2);
        assertEquals(2, added.show_posts);
        assertEquals(2, added.notify_posts);
        // In this setup, adding enables the new group, turns the stored one off and shows the
        // undobar view.
        assertTrue(added.enabled);
        assertFalse(db.getGroup(1).enabled);
        assertEquals(2, groupList(activity).getAdapter().getCount());
        assertNotNull(activity.findViewById(com.cocosw.undobar.R.id._undobar));
    }

    @Test
    public void addingWorksAfterTheActivityIsRecreated() throws Exception {
        // A bare screen name, with no vk.com prefix, is looked up as well.
        AlertDialog dialog = typeAddress("photopage", true);
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> groupList(activity).getAdapter().getCount() == 2);
        assertEquals(2, db.getGroup(2).posts);
    }

    @Test
    public void closedGroupGoesToTheClosedGroupDialog() throws Exception {
        AlertDialog dialog = typeAddress("closedclub", false);
        waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Clicking Add on a closed community stores nothing at first. It opens
        // AddClosedGroupDialog instead, whose own Add stores group 3 with closed set.
        assertNull(db.getGroup(3));

        AlertDialog closed = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app.getString(R.string.closed_group), shadowOf(closed).getMessage().toString());
        closed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(db.getGroup(3).closed);
        assertEquals(1, db.getGroups().size());
    }

    private static GroupSearchView searchView(MainActivity activity) {
        Toolbar bar = (Toolbar) activity.findViewById(R.id.action_bar);
        // The search view is the action view of the toolbar's action_search item.
        return (GroupSearchView) MenuItemCompat.getActionView(bar.getMenu().findItem(R.id.action_search));
    }

    @Test
    public void searchFillsTheDropDownAndAddsTheChosenGroup() throws Exception {
        signIn();
        MainActivity activity = startMain();
        GroupSearchView search = searchView(activity);
        AutoCompleteTextView field = (AutoCompleteTextView) search.findViewById(R.id.search_src_text);

        search.setQuery("test", false);
        // Suggestions arrive asynchronously; two matches for the query fill the drop-down adapter.
        waitFor(() -> field.getAdapter().getCount() == 2);

        // Calls the listener directly for position 0 with null views, as a tap on the first
        // suggestion would. This opens a dialog with that group's name and description.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Test News", shadowOf(dialog).getTitle().toString());
        assertEquals("News about tests.", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("testnews", db.getGroup(1).screen_name);
        // The row is stored with its screen name at once, while posts reaches 5 only after the
        // wall request answers.
        waitFor(() -> db.getGroup(1).posts == 5);
    }

    @Test
    public void searchAnsweredAfterTheAppIsLeftIsDropped() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        searchView(activity).setQuery("test", false);
        // Runs a search both in the toolbar and in SearchGroupFragment, then lets 500 ms of looper
        // time pass so both requests go out.
        activity.applyFragment(new SearchGroupFragment(), "search");
        idle();
        ((EditText) activity.findViewById(R.id.search)).setText("test");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The activity is destroyed before the answers arrive. settle then lets them land, and the
        // test passes as long as handling them doesn't throw.
        controller.pause().stop().destroy();
        settle(); // both answers find their fragments detached
    }
}
