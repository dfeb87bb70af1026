package com.raltedor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.util.Log;

public class ConnectivityBroadcastReceiver extends BroadcastReceiver {
	
	public enum State {
        UNKNOWN,

        CONNECTED,

        NOT_CONNECTED
    }
	
	private static final String TAG = "SendMMSActivity";

    /**
     * The ConnectivityManager object to perform all network connectivity operations.
     */
    private ConnectivityManager mConnMgr;

    /**
     * The current network connectivity info.
     */
    private NetworkInfo mNetworkInfo;

    /**
     * The other connected network (if MMS is a secondary network).
     */
    private NetworkInfo mOtherNetworkInfo;

    /**
     * The current connectivity state.
     */
    private State mState;

    /**
     * The BroadcastReceiver for the incoming network connectivity events.
     */
    private ConnectivityBroadcastReceiver mReceiver;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Are we listening for connectivity intents?
     */
    private boolean mListening = true;

    /**
     * Are we waiting to send the MMS until MMS network gets established?
     */
    private boolean mSending;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		
		String action = intent.getAction();

        // Returns early when listening is off or the action is non-null and not
        // CONNECTIVITY_ACTION; a null action is still processed as a connectivity change.
        if (!mListening || !(action == null || action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
            Log.w(TAG, "onReceived() called with " + mState.toString() + " and " + intent);
            return;
        }

        // A missing EXTRA_NO_CONNECTIVITY defaults to false, so the state becomes CONNECTED unless
        // the broadcast explicitly says otherwise.
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if (noConnectivity) {
            mState = State.NOT_CONNECTED;
        } else {
            mState = State.CONNECTED;
        }

        mNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

        mOtherNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
        
        // Only the MMS network type is acted on; a null or other network info is logged and
        // ignored, though mState has already been updated.
        if (mNetworkInfo != null && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS) {
            if (!mNetworkInfo.isConnected()) {
                Log.v(TAG, "   TYPE_MOBILE_MMS not connected, bail");

            } else {

                Log.v(TAG, "connected..");
                
                // The sending flag is only ever set here, never cleared by this receiver.
                if (!mSending) {
                    mSending = true;
                }    
            }
        } else {
            Log.v(TAG, "   type is not TYPE_MOBILE_MMS, bail");
        }
	}

}
