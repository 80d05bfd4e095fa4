/*
 * Acts on a group notification intent that carries a "group" extra. It cancels the notification
 * whose id is the group id. For the NOTIFY_CLICK action only, it also opens the group's vk.com
 * page. For any action it then marks the group as seen and saves it.
 */
package ru.pelnetia.vknotification.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Date;

import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;

public class NotifyClickReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if(bundle != null) {
				CheckedGroup group = bundle.getParcelable("group");
                NotificationManager notificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The group extra must be present, because group is dereferenced here without a
                // null check.
                notificationManager.cancel(group.id);

                if (intent.getAction().equals("ru.pelnetia.vknotification.intent.action.NOTIFY_CLICK")) {
                    Intent intentOpenUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vk.com/" + group.screen_name));
                    // NEW_TASK is needed because the activity is started from a receiver's context
                    // rather than an activity.
                    intentOpenUrl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentOpenUrl);
                }

                group.last_check = new Date().getTime();
                // show_posts becomes the baseline for unread counts: with posts 40, a later wall
                // total of 43 gives unread_posts 3.
                group.show_posts = group.posts;
                DBHelper.getInstance(context).saveGroup(group);
			}
		}
	}

}
