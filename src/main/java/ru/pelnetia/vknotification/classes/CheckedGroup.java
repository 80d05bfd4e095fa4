/*
 * A community entry that the app stores and checks, and that can be passed between Android
 * components as a Parcelable. parseVKApiCommunity builds a fresh entry from API data.
 * writeToParcel and newInstance (reached through CREATOR) write and read the same fields in the
 * same sequence. last_post is not written, so it is null after a round trip.
 */
package ru.pelnetia.vknotification.classes;

import android.os.Parcel;
import android.os.Parcelable;

import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiPost;

public class CheckedGroup implements Parcelable
{
	public int id;
	public String name;
	public String screen_name;
	public String icon_url;
	public long last_check;
	public int scan_time;
	public VKApiPost last_post;
	public int posts;
	public int show_posts;
	public int notify_posts;
	public String filter;
	public int unread_posts;
	public boolean enabled = true;
	public boolean closed = false;

	public static CheckedGroup parseVKApiCommunity(VKApiCommunity group)
	{
		// A null community gives a null entry instead of throwing.
		if (group == null) return null;

		CheckedGroup result = new CheckedGroup();
		result.id = group.id;
		result.name = group.name;
		result.screen_name = group.screen_name;
		result.icon_url = group.photo_100;
		// A new entry starts as never checked: last_check is 0 and scan_time is -1.
		result.last_check = 0;
		result.scan_time = -1;
		// closed is set only when the user is not a member and the community's closed value is
		// nonzero. A closed community the user has joined therefore counts as open.
		result.closed = !group.is_member && group.is_closed != 0;

		return result;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Parcel holds values without names, so this order must match newInstance exactly. enabled is
	 * written as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(screen_name);
		dest.writeString(icon_url);
		dest.writeLong(last_check);
		dest.writeInt(scan_time);
		dest.writeInt(posts);
		dest.writeInt(show_posts);
		dest.writeInt(notify_posts);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeInt(closed ? 1 : 0);
		dest.writeString(filter);
		dest.writeInt(unread_posts);
	}

	public static final Parcelable.Creator<CheckedGroup> CREATOR = new Creator<CheckedGroup>() {
		@Override
		public CheckedGroup createFromParcel(Parcel parcel)
		{
			return CheckedGroup.newInstance(parcel);
		}

		@Override
		public CheckedGroup[] newArray(int size)
		{
			return new CheckedGroup[size];
		}
	};

	/**
	 * Reads the fields in the same sequence writeToParcel writes them. Any value read as 1 means
	 * true, and anything else means false.
	 */
	private static CheckedGroup newInstance(Parcel parcel)
	{
		CheckedGroup result = new CheckedGroup();

		result.id = parcel.readInt();
		result.name = parcel.readString();
		result.screen_name = parcel.readString();
		result.icon_url = parcel.readString();
		result.last_check = parcel.readLong();
		result.scan_time = parcel.readInt();
		result.posts = parcel.readInt();
		result.show_posts = parcel.readInt();
		result.notify_posts = parcel.readInt();
		result.enabled = parcel.readInt() == 1;
		result.closed = parcel.readInt() == 1;
		result.filter = parcel.readString();
		result.unread_posts = parcel.readInt();

		return result;
	}
}
