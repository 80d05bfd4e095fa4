/*
 * Checks network availability through the Android connectivity service.
 */
package ru.pelnetia.vknotification.utils;

import android.content.Context;
import android.net.ConnectivityManager;

public class utils {

    public static boolean isNetworkConnected(Context context) {

        final ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Returns false when the service or active network is missing; getActiveNetworkInfo is
        // queried twice.
        return conManager != null
                && conManager.getActiveNetworkInfo() != null
                && conManager.getActiveNetworkInfo().isConnectedOrConnecting();
    }


}
