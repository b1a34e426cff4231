/*
 * Reports whether the device has a network connection. From Android 10 (Q) on, it uses the
 * capabilities API; below that, it uses the older NetworkInfo API. A null context or a missing
 * ConnectivityManager gives false.
 */
package com.pridatec.android.sdk.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

public class NetworkCheckHelper {

    public static boolean isConnected(Context context){
        if(context == null)
            return false;

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null) {
            // From Q on, the active network counts as connected when it has a cellular, Wi-Fi or
            // Ethernet transport. Other transports and null capabilities fall through to false,
            // and whether the internet can be reached is not checked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Network network = connectivityManager.getActiveNetwork();
                NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                if(networkCapabilities != null) {
                    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                        return true;
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return true;
                    else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
                        return true;
                }
            } else {
                try {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    // Below Q, a network that is still connecting already counts as available.
                    if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
                        LogUtils.d("update_network_status","Network is available : true");
                        return true;
                    }
                } catch (Exception e) {
                    LogUtils.d("update_network_status",""+e.getMessage());
                }
            }
        }
        LogUtils.d("update_network_status","Network is available : FALSE ");
        return false;
    }
}
