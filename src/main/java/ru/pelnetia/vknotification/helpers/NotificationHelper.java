/*
 * Turns a group's newest post into a system notification. showNotify(group) picks the style from
 * the post: a first photo attachment or video preview is downloaded for a big-picture style, and
 * other posts get big text. For a repost with no attachments it switches to the first copied post
 * and starts over. The group icon then comes from the ImageLoader cache or is downloaded, and the
 * final overload builds and posts the notification. Downloads finish through VK HTTP callbacks, so
 * the chain is asynchronous. Each group's notification and pending intents are identified by
 * group.id.
 */
package ru.pelnetia.vknotification.helpers;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.vk.sdk.api.httpClient.VKHttpClient;
import com.vk.sdk.api.httpClient.VKHttpOperation;
import com.vk.sdk.api.model.VKApiPhoto;
import com.vk.sdk.api.model.VKApiVideo;
import com.vk.sdk.api.model.VKAttachments;

import org.apache.http.client.methods.HttpGet;

import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.classes.CheckedGroup;

public class NotificationHelper {
	
	/**
	 * Screen width in pixels, used to choose which image variant of an attachment to download.
	 */
	private final int mWidthDisplay;
    private static NotificationHelper instance;
	private final NotificationManager mNotificationManager;
	private Context mContext;
	private float mDensity;

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) instance = new NotificationHelper(context);
        return instance;
    }

	/**
	 * Private so the class is reached only through getInstance; the first caller's context is kept
	 * for every later notification.
	 */
	private NotificationHelper(Context context) {
		mContext = context;
		mDensity = mContext.getResources().getDisplayMetrics().density;
		mWidthDisplay = mContext.getResources().getDisplayMetrics().widthPixels;
		mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void showNotify(CheckedGroup group) {
		NotificationCompat.Style style;
		
		// A group without a last post produces no notification.
		if (group.last_post != null) {
			if (group.last_post.attachments != null && group.last_post.attachments.size() > 0) {
				VKAttachments.VKApiAttachment attach = group.last_post.attachments.get(0);
				
				if (attach instanceof VKApiPhoto) {
					VKApiPhoto image = (VKApiPhoto) attach;
					// Asks for the photo variant suited to the screen width; the notification is
					// shown only after that download completes.
					showNotifyAfterLoadPhoto(group, image.src.findImageForWidth(mWidthDisplay));
				} else if (attach instanceof VKApiVideo) {
					VKApiVideo video = (VKApiVideo) attach;
					
					// A video contributes its preview image, not the video itself.
					showNotifyAfterLoadPhoto(group, video.photo.findImageForWidth(mWidthDisplay));
				} else {
					// Attachment types other than photo and video fall back to text only, with the
					// unread count as summary.
					style = new NotificationCompat.BigTextStyle().bigText(group.last_post.text).setSummaryText(mContext.getString(R.string.new_message_notification_title_template, group.unread_posts));
					showNotify(group, style);
				}
			} else if (group.last_post.post_type.equals("copy") && group.last_post.copy_history != null && group.last_post.copy_history.getList().size() > 0) {
				group.last_post = group.last_post.copy_history.get(0);
				showNotify(group);
			} else {
				style = new NotificationCompat.BigTextStyle().bigText(group.last_post.text).setSummaryText(mContext.getString(R.string.new_message_notification_title_template, group.unread_posts));
				showNotify(group, style);
			}
		}
	}
	
	/**
	 * Load photo from server async and then show notification
	 * @param group
	 * @param url
	 */
	private void showNotifyAfterLoadPhoto(final CheckedGroup group, String url) {
		// The download is queued on the VK client, and the style is built in the completion
		// callback.
		VKHttpOperation imageOperation = new VKHttpOperation(new HttpGet(url));
        imageOperation.setHttpOperationListener(new VKHttpOperation.VKHTTPOperationCompleteListener() {
            @Override
            public void onComplete(VKHttpOperation operation, byte[] response) {
                Bitmap image = BitmapFactory.decodeByteArray(response, 0, response.length);
				// Scaled up by density, so 400x300 at density 2 becomes 800x600. Undecodable bytes
				// give no picture.
				if (image != null) image = Bitmap.createScaledBitmap(image, (int) (image.getWidth() * mDensity), (int) (image.getHeight() * mDensity), true);
				NotificationCompat.Style style = new NotificationCompat.BigPictureStyle()
				.bigPicture(image).setSummaryText(mContext.getString(R.string.new_message_notification_title_template, group.unread_posts))
				.setBigContentTitle(group.last_post.text.length() > 0 ? group.last_post.text : null);
				
				showNotify(group, style);
            }
        });
        VKHttpClient.enqueueOperation(imageOperation);
	}
	
	private void showNotifyAfterLoadIcon(final CheckedGroup group, final NotificationCompat.Style style) {
		// Reached only on a cache miss. After decoding and density scaling, the icon goes to the
		// final showNotify, and it may be null if the bytes do not decode.
		VKHttpOperation imageOperation = new VKHttpOperation(new HttpGet(group.icon_url));
        imageOperation.setHttpOperationListener(new VKHttpOperation.VKHTTPOperationCompleteListener() {
            @Override
            public void onComplete(VKHttpOperation operation, byte[] response) {
                Bitmap icon = BitmapFactory.decodeByteArray(response, 0, response.length);
				if (icon != null) icon = Bitmap.createScaledBitmap(icon, (int)(icon.getWidth() * mDensity), (int)(icon.getHeight() * mDensity), true);
				showNotify(group, icon, style);
            }
        });
        VKHttpClient.enqueueOperation(imageOperation);
	}
	
	/**
	 * Создание PendingIntent для нотификации
	 * @param onlyHide - Действие для PendingIntent: true - просмотрено, false - нажатие на уведомление
	 * @return
	 */
	private PendingIntent buildPendingIntent(CheckedGroup group, boolean onlyHide) {
		Intent intent = new Intent();
		// Lets the broadcast reach receivers of the app even while it is in the stopped state.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		if (!onlyHide) {
            intent.setAction("ru.pelnetia.vknotification.intent.action.NOTIFY_CLICK");
        } else {
            intent.setAction("ru.pelnetia.vknotification.intent.action.NOTIFY_HIDE");
        }
		intent.putExtra("group", group);
		// Both intents use group.id as request code, but their different actions keep them as
		// separate PendingIntents. FLAG_UPDATE_CURRENT replaces the extra with the latest group,
		// so a click or hide carries the newest state.
		return PendingIntent.getBroadcast(mContext, group.id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void showNotify(CheckedGroup group, NotificationCompat.Style style) {

        ImageLoader imageLoader = ImageLoader.getInstance(mContext);
        // The cache is read under screen_name, so it only hits when the icon was stored under that
        // key.
        Bitmap icon = imageLoader.getBitmapFromCache(group.screen_name);

        if (icon != null) {
			showNotify(group, icon, style);
        } else {
        	showNotifyAfterLoadIcon(group, style);
        }
	}

	private void showNotify(CheckedGroup group, Bitmap icon, NotificationCompat.Style style) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String textTicker = mContext.getString(R.string.new_message_notification_placeholder_text_template, group.name);
		// The LED colour 0xFF0000FF is opaque blue, on for 300 ms and off for 2000 ms.
		NotificationCompat.Builder notify = new NotificationCompat.Builder(mContext)
		.setContentTitle(group.name)
		.setContentText(mContext.getString(R.string.new_message_notification_title_template, group.unread_posts))
		.setLargeIcon(icon)
		.setTicker(textTicker)
		.setSmallIcon(R.drawable.ic_notify)
		.setStyle(style)
		.setLights(0xFF0000FF, 300, 2000)
		.addAction(R.drawable.ic_menu_view, mContext.getString(R.string.action_views), buildPendingIntent(group, true))
        .setSound(Uri.parse(settings.getString("settings_notify_sound", "")));

		notify.setContentIntent(buildPendingIntent(group, false));

        // Vibration is on unless the user turned it off. The pattern starts at once, vibrates 100
        // ms, then pauses 500 ms.
        if (settings.getBoolean("settings_notify_vibration", true)) {
            notify.setVibrate(new long[]{0, 100, 500});
        }

		// group.id is used as the notification id, so a new notification for the same group
		// replaces the previous one.
		mNotificationManager.notify(group.id, notify.build());
	}
}
