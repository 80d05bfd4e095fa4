/*
 * Builds a one-button alert titled with the app name, whose message is the about_version string
 * filled with this package's versionName.
 */
package ru.pelnetia.vknotification.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pelnetia.vknotification.R;

/**
 * Names the app and its version.
 */
public class AboutDialog extends DialogFragment
{
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		String version = "";
		try
		{
			// Reads the app's own PackageInfo with flags 0. If the lookup throws, version keeps
			// its initial value and the dialog is still built.
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.app_name)
				.setMessage(getString(R.string.about_version, version))
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
