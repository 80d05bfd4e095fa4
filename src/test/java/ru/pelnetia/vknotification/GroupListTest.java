/*
 * Checks MainActivity's group list: rows for stored groups with the details the server returns, an
 * error panel with a retry button when fetching fails, and what tapping a row does. Each test
 * stores groups, starts MainActivity and waits for the adapter count, since rows appear only after
 * the server answers.
 */
package ru.pelnetia.vknotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import vkapi.server.VkApiServer;

public class GroupListTest extends AppTestCase {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storedGroupsShowWithTheirData() throws Exception {
        signIn();
        storeGroup(1, "testnews", true, 5);
        storeGroup(2, "photopage", false, 2);
        storeGroup(3, "closedclub", true, 1);
        MainActivity activity = startMain();
        ListView list = groupList(activity);
        waitFor(() -> list.getAdapter().getCount() == 3);

        View news = list.getAdapter().getView(0, null, list);
        assertEquals("Test News", text(news, R.id.name));
        assertEquals("http://vk.com/testnews", text(news, R.id.url));
        assertEquals("Group", text(news, R.id.type));
        assertEquals("Members: 1500", text(news, R.id.members_count));
        assertEquals(View.VISIBLE, news.findViewById(R.id.member).getVisibility());
        // An enabled group's name has no strikethrough. The disabled photopage checked next has
        // one, and its member view is gone.
        assertEquals(0, ((TextView) news.findViewById(R.id.name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        View page = list.getAdapter().getView(1, null, list);
        assertEquals("Public page", text(page, R.id.type));
        assertEquals(View.GONE, page.findViewById(R.id.member).getVisibility());
        assertNotEquals(0, ((TextView) page.findViewById(R.id.name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG);

        View closed = list.getAdapter().getView(2, null, list);
        // A closed group gets a left drawable on its type text, and its row is disabled for
        // clicks.
        assertNotNull(((TextView) closed.findViewById(R.id.type)).getCompoundDrawables()[0]);
        assertFalse(list.getAdapter().isEnabled(2));
        assertTrue(db.getGroup(3).closed);
    }

    @Test
    public void failedRequestsShowTheErrorAndRetryFetchesAgain() throws Exception {
        signIn();
        storeGroup(1, "testnews", true, 5);
        // With the server stopped before start, the first fetch fails and the error panel shows a
        // non-empty message.
        server.stop();
        MainActivity activity = startMain();
        View error = activity.findViewById(R.id.error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(((TextView) activity.findViewById(R.id.error_message)).getText().toString().isEmpty());

        // The new server reads the same data file with no files directory, and its URL is
        // published again.
        server = new VkApiServer(data, null);
        System.setProperty("vk.api.url", server.getApiUrl());
        // An id the server doesn't know makes the retry fail with its group_ids error, which shows
        // that retry re-reads the stored groups.
        storeGroup(9, "nosuchgroup", true, 0);
        activity.findViewById(R.id.error_button).performClick();
        waitFor(() -> ((TextView) activity.findViewById(R.id.error_message)).getText().toString().contains("group_ids is invalid"));

        db.removeGroup("nosuchgroup");
        activity.findViewById(R.id.error_button).performClick();
        // Progress shows right after the click, before the answer. Once the list fills, the error
        // panel is hidden.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        waitFor(() -> groupList(activity).getAdapter().getCount() == 1);
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void tappingARowOpensTheGroupAndMarksItSeen() throws Exception {
        signIn();
        CheckedGroup stored = storeGroup(1, "testnews", true, 5);
        // Setting show_posts to 2, below posts 5, gives the tap something to mark seen; after the
        // tap it becomes 5.
        stored.show_posts = 2;
        db.saveGroup(stored);
        MainActivity activity = startMain();
        ListView list = groupList(activity);
        waitFor(() -> list.getAdapter().getCount() == 1);

        list.performItemClick(null, 0, 1);

        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://vk.com/testnews", opened.getDataString());
        assertEquals(5, db.getGroup(1).show_posts);
        assertTrue(db.getGroup(1).last_check > 0);
    }
}
