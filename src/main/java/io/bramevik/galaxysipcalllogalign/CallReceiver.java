/*
 * Rewrites call-log entries whose number contains '@' each time a phone-state broadcast reports
 * the idle state and the "cleanLog" preference is on. The rewrite keeps only the part of the
 * number before the first '@' and writes the literal strings "Custom" and "sip" into the cached
 * number type and label columns. Nothing is changed unless both read and write call-log
 * permissions are held.
 */
package io.bramevik.galaxysipcalllogalign;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {
    public static final String CLEAN_LOG = "cleanLog";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("[onReceive+++]", intent.getAction());
        // The literal is the platform's phone-state-changed action; other actions are only logged.
        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            String phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // Only the idle state triggers the rewrite; ringing and off-hook broadcasts are
            // ignored.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // The key must equal MainActivity.CLEAN_LOG, which writes this preference; it
                // defaults to false, so nothing runs until the switch has been enabled with all
                // permissions.
                boolean cleanLog = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(CLEAN_LOG, false);
                if (cleanLog) {
                    cleanCallLogs(context);
                }
            }
        }

    }

    private void cleanCallLogs(Context context) {
        Log.d("Receiver", "cleaning up logs");
        // Both permissions are needed because the loop reads and then updates; if either is
        // missing the method returns without querying.
        boolean granted = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        Uri allCalls = Uri.parse("content://call_log/calls");
        if (granted) {
            Cursor c = context.getContentResolver().query(allCalls, null, null, null, CallLog.Calls.DATE + " DESC");
            while (c.moveToNext()) {
                String num = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                if (num.contains("@")) {
                    int indexSip = num.indexOf('@');
                    String mobileTargetNumber = "";
                    // A number such as 100@x becomes 100; if '@' is the first character the index
                    // is 0, so the stored number becomes the empty string.
                    if (indexSip > 0) {
                        mobileTargetNumber = num.substring(0, indexSip);
                    }
                    // Matching on the original number text updates every row with exactly that
                    // number in one call, not only the current cursor row.
                    String where = CallLog.Calls.NUMBER + "=?";
                    String[] updateParams = new String[]{num};

                    // Define an object to contain the updated values
                    ContentValues mUpdateValues = new ContentValues();

                    // Strip the SIP domain and label the entry as sip
                    mUpdateValues.put(android.provider.CallLog.Calls.NUMBER, mobileTargetNumber);
                    mUpdateValues.put("numbertype", "Custom");
                    mUpdateValues.put("numberlabel", "sip");
                    context.getContentResolver().update(allCalls, mUpdateValues, where, updateParams);

                }
            }
            // The cursor is closed only after the loop finishes.
            c.close();
        }
    }

}
