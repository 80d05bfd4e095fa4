/*
 * Shows the scan intervals as a single-choice list with an extra first item, preselects the item
 * matching the group's scan_time and saves the tapped choice at once. The group is read from
 * DBHelper by id when the dialog is built. That same object is changed and saved in the listener,
 * so the id must name a stored group.
 */
package ru.pelnetia.vknotification.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pelnetia.vknotification.R;
import ru.pelnetia.vknotification.classes.CheckedGroup;
import ru.pelnetia.vknotification.helpers.DBHelper;

/**
 * Sets one group's scan interval from the settings' intervals, or "by default" (scan_time -1,
 * the global settings_scan_time).
 */
public class SetScanTimeDialog extends DialogFragment
{
	private int mGroupId;

	public static SetScanTimeDialog newInstance(int groupId)
	{
		SetScanTimeDialog result = new SetScanTimeDialog();
		result.mGroupId = groupId;
		return result;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		final DBHelper db = DBHelper.getInstance(getActivity());
		final CheckedGroup group = db.getGroup(mGroupId);
		// values and entries are paired by index. Every value must parse as an int, or building
		// the dialog throws NumberFormatException.
		final String[] values = getResources().getStringArray(R.array.scan_time_values);
		String[] entries = getResources().getStringArray(R.array.scan_time_entries);

		// Item 0 is "by default"; item i is the interval values[i - 1].
		String[] items = new String[entries.length + 1];
		items[0] = getString(R.string.scan_time_default);
		System.arraycopy(entries, 0, items, 1, entries.length);
		// A scan_time of -1, or one that no value matches, leaves item 0 checked. For example, if
		// values[2] is 15 and scan_time is 15, the loop checks item 3.
		int checked = 0;
		for (int i = 0; i < values.length; i++)
		{
			if (Integer.parseInt(values[i]) == group.scan_time) checked = i + 1;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.scan_time);
		builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				group.scan_time = which == 0 ? -1 : Integer.parseInt(values[which - 1]);
				db.saveGroup(group);
				dismiss();
			}
		});
		return builder.create();
	}
}
