/*
 * Lets the user type a community's short name, id or vk.com link, and fetches a preview before the
 * community can be added. Every text change clears the preview and disables Add. Once typing
 * pauses for 500 ms, the delayed watcher strips the link prefix and asks the VK API for the
 * community by id with its member count. mRequestListener draws the preview into mGroupInfoLayout,
 * stores the result in mGroupInfo and enables Add. Pressing Add either saves the community or, for
 * a closed community the user has not joined, opens AddClosedGroupDialog.
 */
package ru.pelnetia.vknotification.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.methods.VKApiGroups;
import com.vk.sdk.api.model.VKApiCommunityArray;
import com.vk.sdk.api.model.VKApiCommunityFull;

import ru.pelnetia.vknotification.MainActivity;
import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;
import ru.pelnetia.vknotification.helpers.DelayedTextWatcher;
import ru.pelnetia.vknotification.helpers.ImageLoader;

public class AddGroupDialog2 extends DialogFragment
{
	private TextView mUrlView;
	private Button mPositiveButton;
	private LinearLayout mGroupInfoLayout;
	/**
	 * Holds the last community returned by the API. It is null after an empty result or an error,
	 * and in that case Add does nothing.
	 */
	private VKApiCommunityFull mGroupInfo;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.add_group);

		LayoutInflater inflater = getActivity().getLayoutInflater();
		// This progress view is inflated once and reused for every lookup. Each text change and
		// each response removes it with removeAllViews, which lets it be added again.
		final View progressBar = inflater.inflate(R.layout.item_progress, null);

		View v = inflater.inflate(R.layout.dialog_add_group, null);
		mUrlView = (TextView) v.findViewById(R.id.url);
		mGroupInfoLayout = (LinearLayout) v.findViewById(R.id.group_info_layout);
		mUrlView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// This runs on every edit, before the delayed lookup. Any preview or enabled
				// button therefore always belongs to text that has since been confirmed by a
				// response.
				mPositiveButton.setEnabled(false);
				mGroupInfoLayout.removeAllViews();
			}
		});
		mUrlView.addTextChangedListener(new DelayedTextWatcher(500L) {
			@Override
			public void afterTextChangedDelayed(Editable s)
			{
				String group_url = mUrlView.getText().toString().replace("http://vk.com/", "");
				if (group_url.length() > 0)
				{
					mGroupInfoLayout.addView(progressBar);
					VKRequest request = new VKApiGroups().getById(VKParameters.from("group_ids", group_url, "fields", "members_count"));
					request.executeWithListener(mRequestListener);
				}
			}
		});
		builder.setView(v);

		builder.setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (mGroupInfo != null)
				{
					// A closed community (nonzero is_closed) that the user has not joined is sent
					// to AddClosedGroupDialog instead of being saved here.
					if (mGroupInfo.is_closed != 0 && !mGroupInfo.is_member)
					{
						DialogFragment dialog2 = AddClosedGroupDialog.newInstance(mGroupInfo);
						dialog2.show(getFragmentManager(), "AddClosedGroup");
					}
					else
					{
						DBHelper.getInstance(getActivity()).addGroup(CheckedGroup.parseVKApiCommunity(mGroupInfo));
						getSupportActivity().addGroup(mGroupInfo.screen_name);
					}

					// This dismiss runs in both branches, but only when a community has been
					// loaded.
					dismiss();
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		// The dialog is shown before getButton is called, because the AlertDialog creates its
		// buttons only once its content is built.
		dialog.show();

		mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		mPositiveButton.setEnabled(false);

		return dialog;
	}


	private VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {
		@Override
		public void onComplete(VKResponse response)
		{
			// A response can arrive after the fragment has left its activity. In that case it is
			// ignored, because inflating and resource lookups below need the activity.
			if (getActivity() != null)
			{
				mGroupInfoLayout.removeAllViews();
				if (response.parsedModel instanceof VKApiCommunityArray)
				{
					VKApiCommunityArray groups = (VKApiCommunityArray) response.parsedModel;
					// Only the first community in the response is used.
					if (groups.getList().size() > 0)
					{
						mGroupInfo = groups.get(0);

						// Ignore the response if the entered text no longer matches this group
						String group_url = mUrlView.getText().toString();
						if (!group_url.equals(mGroupInfo.screen_name) && !group_url.equals("http://vk.com/" + mGroupInfo.screen_name) && !group_url.equals(String.valueOf(mGroupInfo.id)))
							return;

						View v = getActivity().getLayoutInflater().inflate(R.layout.group_item, null);

						((TextView) v.findViewById(R.id.name)).setText(mGroupInfo.name);

						Drawable ic_type = null;

						v.findViewById(R.id.group_options).setVisibility(View.GONE);
						v.findViewById(R.id.member).setVisibility(mGroupInfo.is_member ? View.VISIBLE : View.GONE);
						// Only is_closed == 1 gets the lock icon on the type label, the same as in
						// the list rows.
						if (mGroupInfo.is_closed == 1)
							ic_type = getResources().getDrawable(R.drawable.ic_closed);

						((TextView) v.findViewById(R.id.url)).setText("http://vk.com/" + mGroupInfo.screen_name);
						((TextView) v.findViewById(R.id.type)).setCompoundDrawablesWithIntrinsicBounds(ic_type, null, null, null);
						((TextView) v.findViewById(R.id.type)).setText(getString(getResources().getIdentifier("type_" + mGroupInfo.type, "string", getActivity().getPackageName())));
						((TextView) v.findViewById(R.id.members_count)).setText(getString(R.string.members_count, mGroupInfo.members_count));

						ImageLoader.getInstance(getActivity()).DisplayImage(mGroupInfo.screen_name, mGroupInfo.photo_100, (ImageView) v.findViewById(R.id.icon));

						mGroupInfoLayout.addView(v);
					}
					else
						mGroupInfo = null;

					// Add is enabled only when the response contained at least one community.
					mPositiveButton.setEnabled(groups.size() > 0);
				}
			}
		}

		@Override
		public void onError(VKError error)
		{
			// On failure, the preview is cleared and mGroupInfo is reset, so Add stays disabled
			// and its handler does nothing.
			mGroupInfoLayout.removeAllViews();
			mPositiveButton.setEnabled(false);
			mGroupInfo = null;
		}
	};

	private MainActivity getSupportActivity()
	{
		return (MainActivity) getActivity();
	}
}
