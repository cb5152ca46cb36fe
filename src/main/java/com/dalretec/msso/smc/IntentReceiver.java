/*
 * Relays received broadcasts into the command queue: the receiver logs the intent's action and
 * extras, then passes the intent to the shared Commands instance so queued commands can be
 * completed and the next one started.
 */
package com.dalretec.msso.smc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.util.Set;

/** This handles the broadcast receiver and passes the intents to each of the command handlers.
 *
 */
public class IntentReceiver {

    /**
     * A new receiver is built on every call, so each registration gets its own instance.
     */
    public static BroadcastReceiver getReceiver(){
        return new Inner();
    }

    public static class Inner extends BroadcastReceiver {
        static protected String TAG = "SMC IntentRx";
        protected void showToast(Context context,CharSequence msg){
            Toast.makeText( context,msg,Toast.LENGTH_LONG ).show();
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                Log.d(TAG, "Received intent, action: " + action + " (" + intent.toString() + ") at TIME " + Manager.getDate(System.currentTimeMillis()));

                Bundle bundle = intent.getExtras();
                // getExtras gives null when the intent carries no extras, so the dump is skipped
                // then.
                if (bundle != null) {
                    Set<String> bundleSet = bundle.keySet();
                    Object[] os = bundleSet.toArray();
                    if (os != null && os.length > 0) {
                        for (Object o : os) {
                            Log.d(TAG, "Received intent, extra: " + o + " = " + bundle.get(o.toString()));
                        }
                    }
                }
                // Each registered handler checks this intent; a command reported complete is
                // ended, then the next queued command starts.
                Commands.getInstance().parseIntent(intent);
            } catch (Throwable t) {
                // Catching Throwable keeps any failure from escaping onReceive.
                Log.w(TAG, "Received intent, EXCEPTION: ", t);
            }
        }
    }
}
