/*
 * Tracks, as an Observable singleton, whether the active network is connected or connecting. Each
 * broadcast received by ConnectionChangeReceiver re-reads that state through the shared instance.
 * Observers are notified only when the reachable flag flips, and they receive the current
 * NetworkInfo, which is null when no network is active.
 */
package uk.co.fenlafen.android.common.utils.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;

public class ASReachability extends Observable {
	
	private static final String TAG = "ASReachability";

	private static ASReachability instance = null;
	
	private boolean mNetworkIsReachable = false;
	
	private Context mContext;

	public static class ConnectionChangeReceiver extends BroadcastReceiver {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        getInstance(context).updateStatus();
	        // when we update the status if it has changed we will be observed so pass that on
	    }
	}
	
	public static ASReachability getInstance(Context context) {
		if (instance == null) {
			// Stores the application context rather than the caller's, so the long-lived singleton
			// does not hold onto an Activity.
			instance = new ASReachability(context.getApplicationContext());
		}
		return instance;
	}
	
	public boolean networkIsReachable() {
		return mNetworkIsReachable;
	}
	
	public static boolean networkIsReachableWithType(Context context, int networkType) {
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // True only when there is an active network whose type equals networkType, such as a
        // ConnectivityManager TYPE_ constant; unlike updateStatus it ignores whether that network
        // is connected.
        return (netInfo != null && networkType == netInfo.getType());
	}
	
	public boolean networkIsReachableWithType(int networkType) {
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return (netInfo != null && networkType == netInfo.getType());
	}
	
	private ASReachability(Context context) {
		mContext = context;
    	// The flag starts false, so an already connected network fires a notification here at
    	// construction, before any observer can have been added.
    	updateStatus();
	}
	
	/**
	 * set the reachability flag and if it changes notify any observers (connection changed).
	 */
	private void updateStatus() {
		boolean statusIsReachable;
		ConnectivityManager conMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        statusIsReachable = (netInfo != null && netInfo.isConnectedOrConnecting());
		if (statusIsReachable != mNetworkIsReachable) {
			Log.i(TAG, "Network status changed to " + (statusIsReachable?"connected":"disconnected"));
			mNetworkIsReachable = statusIsReachable;
			setChanged();
			notifyObservers(netInfo);
		}
		clearChanged();
	}
	
}
