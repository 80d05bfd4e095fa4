/*
 * Shows a list of VK communities as rows in an Android list, and can filter that list. getView
 * inflates a row layout only when there is no recycled row, and keeps its child views in a
 * ViewHolder stored as the row's tag. It then binds the community at that position: icon, name,
 * link, type, member count and member badge. Each row's options button carries its position as a
 * tag. The shared click handler reads that position, opens a popup menu whose "enable" item is
 * checked from the database record, and passes the chosen item to the registered
 * OnOptionsMenuClickListener.
 */
package ru.pelnetia.vknotification.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.sdk.api.model.VKApiCommunity;
import com.vk.sdk.api.model.VKApiCommunityFull;

import java.util.ArrayList;
import java.util.List;

import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.ImageLoader;

public class GroupAdapter extends BaseAdapter implements Filterable
{
	private Context mContext;
	private List<VKApiCommunityFull> mGroups;
	private final ImageLoader mImageLoader;
	private final String mPackagename;

	public Filter getFilter()
	{
		return mFilter;
	}


	/**
	 * The presence of this listener changes row behaviour in two places: isEnabled, and whether
	 * getView wires up or hides the options button.
	 */
	private OnOptionsMenuClickListener mOptionsMenuClickListener;
	public void setOptionsMenuClickListener(OnOptionsMenuClickListener l)
	{
		mOptionsMenuClickListener = l;
	}

	public interface OnOptionsMenuClickListener
	{
		public void OnOptionsMenuClick(int pos, MenuItem item);
	}


	public GroupAdapter(Context context, List<VKApiCommunityFull> groups)
	{
		mContext = context;
		mGroups = groups;
		mImageLoader = ImageLoader.getInstance(context);
		mPackagename = context.getPackageName();
	}

	@Override
	public int getCount()
	{
		// A null list is treated as empty, so the adapter can be built before any data is loaded.
		return mGroups != null ? mGroups.size() : 0;
	}

	@Override
	public VKApiCommunity getItem(int position)
	{
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The community's own id is used as the row id, rather than the position.
		return mGroups.get(position).id;
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		VKApiCommunity group = mGroups.get(position);
		// With no options listener, every row is enabled. With a listener, a row is disabled only
		// for a closed community the user has not joined. For example, is_member false and
		// is_closed 1 gives false, while is_closed 0 gives true.
		return mOptionsMenuClickListener == null || group.is_member || group.is_closed == 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final ViewHolder holder;

		if (convertView == null)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.group_item, parent, false);

			holder = new ViewHolder();
			holder.itemView = convertView.findViewById(R.id.item);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.url = (TextView) convertView.findViewById(R.id.url);
			holder.type = (TextView) convertView.findViewById(R.id.type);
			holder.members_count = (TextView) convertView.findViewById(R.id.members_count);
			holder.options = (ImageButton) convertView.findViewById(R.id.group_options);
			holder.member = (ImageView) convertView.findViewById(R.id.member);

			// The listener is checked only when a row is first inflated. Recycled rows keep
			// whatever wiring they were created with, so setOptionsMenuClickListener must be
			// called before rows are first built.
			if (mOptionsMenuClickListener != null)
				holder.options.setOnClickListener(mOptionsClickListener);
			else
				holder.options.setVisibility(View.GONE);

			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This runs on every bind, because a recycled row may now stand for a different position
		// than the one it was inflated for.
		holder.options.setTag(position);

		final VKApiCommunityFull groupInfo = mGroups.get(position);

		holder.itemView.setEnabled(isEnabled(position));

		mImageLoader.DisplayImage(groupInfo.screen_name, groupInfo.photo_100, holder.icon);
		holder.name.setText(groupInfo.name);

		// The strike-through is set or cleared each time, because a recycled row may still carry
		// the flag from a disabled community shown in it before.
		if (!groupInfo.enabled)
			holder.name.setPaintFlags(holder.name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		else
			holder.name.setPaintFlags(holder.name.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);


		holder.url.setText("http://vk.com/" + groupInfo.screen_name);
		// Only is_closed == 1 gets the lock icon. Any other value gets no drawable, which also
		// clears an icon left on a recycled row.
		Drawable ic_type = groupInfo.is_closed == 1 ? mContext.getResources().getDrawable(R.drawable.ic_closed) : null;

		holder.member.setVisibility(groupInfo.is_member ? View.VISIBLE : View.GONE);

		holder.type.setCompoundDrawablesWithIntrinsicBounds(ic_type, null, null, null);
		// The type label is looked up by resource name, so each community type value needs a
		// matching string. For example, type "page" needs a string named type_page in the app
		// package.
		holder.type.setText(mContext.getString(mContext.getResources().getIdentifier("type_" + groupInfo.type, "string", mPackagename)));
		holder.members_count.setText(mContext.getString(R.string.members_count, groupInfo.members_count));

		return convertView;
	}

	private View.OnClickListener mOptionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			// This is the position stored on the button during the last getView for that row.
			final int pos = (Integer) view.getTag();

			PopupMenu popup = new PopupMenu(mContext, view);
			MenuInflater inflater = popup.getMenuInflater();
			inflater.inflate(R.menu.options, popup.getMenu());
			// The checkbox shows the stored record's enabled flag, read from the database by
			// community id, not the flag on the list item.
			CheckedGroup group = DBHelper.getInstance(mContext).getGroup(mGroups.get(pos).id);
			MenuItem menuItem = popup.getMenu().findItem(R.id.action_enable);
			if (menuItem != null)
				menuItem.setChecked(group.enabled);

			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem menuItem)
				{
					if (mOptionsMenuClickListener != null)
						mOptionsMenuClickListener.OnOptionsMenuClick(pos, menuItem);

					// False reports the click as not consumed by this handler; the work is
					// delegated to the listener above.
					return false;
				}
			});
			popup.show();
		}
	};

	private class ViewHolder
	{
		private View itemView;
		private ImageView icon;
		private TextView name;
		private TextView url;
		private TextView type;
		private TextView members_count;
		private ImageButton options;
		private ImageView member;
	}

	private Filter mFilter = new Filter() {
		@Override
		protected FilterResults performFiltering(CharSequence charSequence)
		{
			FilterResults results = new FilterResults();

			// A copy, since publishResults clears mGroups before adding the results
			results.values = new ArrayList<VKApiCommunityFull>(mGroups);
			results.count = mGroups.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence charSequence, FilterResults filterResults)
		{
			mGroups.clear();
			// This replaces the contents of the same list object that was passed to the
			// constructor, so the caller's list changes too.
			mGroups.addAll((List<VKApiCommunityFull>) filterResults.values);
			notifyDataSetChanged();
		}

		@Override
		public CharSequence convertResultToString(Object resultValue)
		{
			// When a filter result is turned into text, the community's name is used.
			return ((VKApiCommunity) resultValue).name;
		}
	};
}
