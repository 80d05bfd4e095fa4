/*
 * A confirmation dialog for a community that has already been fetched. It shows the community's
 * name, its cached icon resized to 48, and its description. When the description is empty, it
 * shows a placeholder text with an icon above it. Add stores a CheckedGroup built from the
 * community in the database, then hands the community's screen name to the hosting MainActivity.
 * The community must be supplied through newInstance before the dialog is created.
 */
package ru.pelnetia.vknotification.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.TextView;

import com.vk.sdk.api.model.VKApiCommunityFull;

import ru.pelnetia.vknotification.MainActivity;
import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.ImageLoader;

public class AddGroupDialog extends DialogFragment
{
	private VKApiCommunityFull mGroupInfo;
	private ImageLoader mImageLoader;
	private DBHelper db;

	public static AddGroupDialog newInstance(VKApiCommunityFull groupInfo)
	{
		AddGroupDialog result = new AddGroupDialog();
		result.mGroupInfo = groupInfo;
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		mImageLoader = ImageLoader.getInstance(getActivity());
		db = DBHelper.getInstance(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mGroupInfo.name);
		// The icon comes only from the image cache, keyed by screen name, so it depends on the
		// image having been loaded earlier.
		builder.setIcon(mImageLoader.getDrawableFromCacheWithResize(mGroupInfo.screen_name, 48));
		boolean isEmptyDesc = false;
		String message = mGroupInfo.description;
		// An empty description is replaced with the placeholder string, and the flag records this
		// for the styling applied after show().
		if (message.length() == 0)
		{
			isEmptyDesc = true;
			message = getString(R.string.empty_description);
		}
		builder.setMessage(message);
		builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				db.addGroup(CheckedGroup.parseVKApiCommunity(mGroupInfo));
				// The database record is written first, and then the activity is told about the
				// new screen name.
				getSupportActivity().addGroup(mGroupInfo.screen_name);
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

		AlertDialog dialog = builder.create();
		// The dialog is shown here because the AlertDialog's message view is only available after
		// the dialog has built its content, and it is looked up and restyled just below.
		dialog.show();

		TextView textView = (TextView) dialog.findViewById(android.R.id.message);
		if (isEmptyDesc)
		{
			// Placeholder text is centred with the empty-state icon above it and shown at 14. A
			// real description keeps the default layout and is shown at 12.
			textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			textView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.ic_empty), null, null);
			textView.setTextSize(14.f);
		}
		else
			textView.setTextSize(12.f);

		return dialog;
	}

	private MainActivity getSupportActivity()
	{
		// The host activity must be a MainActivity, or this cast fails.
		return (MainActivity) getActivity();
	}
}
