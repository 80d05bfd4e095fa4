/*
 * Offers to store a community whose posts the user can't read yet, showing its name, cached icon
 * and the closed_group message. newInstance puts the community in a field that onCreateDialog and
 * the Add listener both read. Add stores it through DBHelper and then passes its screen name to
 * MainActivity.addGroup, while Cancel only dismisses.
 */
package ru.pelnetia.vknotification.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.vk.sdk.api.model.VKApiCommunityFull;

import ru.pelnetia.vknotification.MainActivity;
import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.ImageLoader;

/**
 * Shown for a closed community the user is not a member of: its posts can't be read until the
 * user joins. Add still stores it, marked closed, so polling skips it.
 */
public class AddClosedGroupDialog extends DialogFragment
{
	private VKApiCommunityFull mGroupInfo;

	/**
	 * The community must be given here before the dialog is shown, since onCreateDialog
	 * dereferences it at once for the title, the icon and the stored row.
	 */
	public static AddClosedGroupDialog newInstance(VKApiCommunityFull groupInfo)
	{
		AddClosedGroupDialog result = new AddClosedGroupDialog();
		result.mGroupInfo = groupInfo;
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mGroupInfo.name);
		builder.setIcon(ImageLoader.getInstance(getActivity()).getDrawableFromCacheWithResize(mGroupInfo.screen_name, 48));
		builder.setMessage(R.string.closed_group);
		builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				// CheckedGroup.parseVKApiCommunity turns the API object into the row DBHelper
				// stores. The host activity must be a MainActivity, or the cast on the next line
				// throws ClassCastException.
				DBHelper.getInstance(getActivity()).addGroup(CheckedGroup.parseVKApiCommunity(mGroupInfo));
				((MainActivity) getActivity()).addGroup(mGroupInfo.screen_name);
				dismiss();
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dismiss();
			}
		});
		return builder.create();
	}
}
