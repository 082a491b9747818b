/*
 * Shows a settings screen with a switch that enables the call-log rewrite and a button that opens
 * the system phone-account settings. Checking the switch, or starting with it saved as on,
 * requests five permissions. onRequestPermissionsResult stores the "cleanLog" preference as true
 * and rewrites the existing log only when all five are granted; otherwise it stores false and
 * unchecks the switch. Unchecking the switch stores false directly. The activity registers a
 * CallReceiver for phone-state broadcasts in onCreate and unregisters it in onDestroy, and that
 * receiver reads the same preference after each call.
 */
package io.bramevik.galaxysipcalllogalign;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public static final int REQUEST_CODE_ASK_READ = 1;
    public static final int REQUEST_CODE_ASK_WRITE = 2;
    public static final int REQUEST_CODE_ASK_PHONESTATE = 4;
    /**
     * Must hold the same string as CallReceiver.CLEAN_LOG, since both classes read this key from
     * the default shared preferences.
     */
    public static final String CLEAN_LOG = "cleanLog";
    /**
     * Created only when neither phone-account settings activity can be started; its OK button
     * routes back to onClick.
     */
    Dialog dialogFail;
    /**
     * Kept so that onDestroy can unregister the same instance that onCreate registered.
     */
    CallReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean cleanLog = defPref.getBoolean(CLEAN_LOG, false);

        TextView txt3 = findViewById(R.id.text3);
        txt3.setTypeface(txt3.getTypeface(), Typeface.BOLD);

        Switch swCleanLog = findViewById(R.id.cleanLog);
        // The saved state is applied before the listener is attached: a second permission request
        // while one is pending is cancelled with empty results, which would turn the preference off.
        swCleanLog.setChecked(cleanLog);
        swCleanLog.setOnCheckedChangeListener(this);
        // Asking again on every start means a permission revoked since the last run leads to the
        // preference being turned off in onRequestPermissionsResult, while a full grant re-runs
        // the rewrite over the existing log.
        if (cleanLog) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CALL_LOG,
                            Manifest.permission.WRITE_CALL_LOG,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ANSWER_PHONE_CALLS,
                            Manifest.permission.CALL_PHONE,
                    }, 0);
        }

        Button btnAccounts = findViewById(R.id.btnAccounts);
        btnAccounts.setOnClickListener(this);

        receiver = new CallReceiver();
        // This registration lasts until onDestroy, which unregisters the same receiver.
        super.registerReceiver(receiver, new IntentFilter("android.intent.action.PHONE_STATE"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, so the options menu has no items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {

        if (compoundButton.getId() == R.id.cleanLog) {
            // Checking the switch writes nothing yet; the preference becomes true only in
            // onRequestPermissionsResult when every requested permission is granted.
            if (compoundButton.isChecked()) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CALL_LOG,
                                Manifest.permission.WRITE_CALL_LOG,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.ANSWER_PHONE_CALLS,
                                Manifest.permission.CALL_PHONE,
                        }, 0);

            } else {
                // Turning the switch off needs no permissions, so false is stored at once.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean(CLEAN_LOG, false);
                editor.apply();

            }
        }
    }

    @Override
    public void onClick(View view) {
        // The dialog's OK button both closes the dialog and ends the activity.
        if (view.getId() == R.id.btndlgFailok) {
            dialogFail.dismiss();
            finish();
        } else if (view.getId() == R.id.btnAccounts) {
            Intent intent = new Intent();
            // try the stock phone account settings first, then the Samsung specific activity

            ComponentName cn;
            // The counter selects the target: 2 tries the stock activity, 1 tries the vendor
            // activity. A successful start sets i to -2, so the decrement gives -3 and the loop
            // ends. If the start fails at 2, the loop moves on to 1.
            for (int i = 2; i > 0; i--) {
                if (i == 2) {
                    cn = new ComponentName("com.android.phone", "com.android.phone.settings.PhoneAccountSettingsActivity");
                } else {
                    cn = new ComponentName("com.android.phone", "com.samsung.telephony.phone.activities.SamsungPhoneAccountSettingsActivity");
                }

                // The same Intent is reused, and only its component changes between attempts.
                intent.setComponent(cn);
                try {
                    startActivity(intent);
                    i = -2;
                } catch (ActivityNotFoundException e) {
                    // The failure dialog appears only after the second target also fails to start.
                    if (i == 1) {
                        dialogFail = new Dialog(this);
                        dialogFail.setContentView(R.layout.dialog_fail);

                        Button btndlgok = dialogFail.findViewById(R.id.btndlgFailok);
                        btndlgok.setOnClickListener(this);

                        dialogFail.setTitle(R.string.txtProblem);
                        dialogFail.show();
                    }
                }
            }
        }
    }

    /**
     * Same rewrite as CallReceiver.cleanCallLogs. It runs once when permissions are granted, so
     * entries already in the log are aligned as well.
     */
    private void cleanCallLogs(ContentResolver cr) {

        // The checks use the activity itself, and without both grants the existing log is left
        // untouched.
        boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
        Uri allCalls = Uri.parse("content://call_log/calls");
        if (granted) {
            Cursor c = cr.query(allCalls, null, null, null, CallLog.Calls.DATE + " DESC");
            while (c.moveToNext()) {
                String num = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                if (num.contains("@")) {
                    int indexSip = num.indexOf('@');
                    String mobileTargetNumber = "";
                    // As in the receiver, a leading '@' leaves the stored number empty.
                    if (indexSip > 0) {
                        mobileTargetNumber = num.substring(0, indexSip);
                    }
                    String where = CallLog.Calls.NUMBER + "=?";
                    String[] updateParams = new String[]{num};

                    // Define an object to contain the updated values
                    ContentValues mUpdateValues = new ContentValues();

                    // Strip the SIP domain and label the entry as sip
                    mUpdateValues.put(CallLog.Calls.NUMBER, mobileTargetNumber);
                    mUpdateValues.put("numbertype", "Custom");
                    mUpdateValues.put("numberlabel", "sip");
                    // Each update matches every row with the original number text, not only the
                    // row under the cursor.
                    cr.update(allCalls, mUpdateValues, where, updateParams);

                }
            }
            c.close();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // This counts the grants among the returned results; a cancelled request returns empty
        // arrays, so the count is 0.
        int granted = 0;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted += 1;
            }
        }

        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = defPref.edit();

        // Five is the number of permissions in each request. A single denial, for example leaving
        // a count of 4, turns the feature off.
        if (granted == 5) {
            Toast.makeText(this, "All necessary permissions have been granted.", Toast.LENGTH_LONG).show();
            editor.putBoolean(CLEAN_LOG, true);
            // This rewrites entries already in the log immediately instead of waiting for the next
            // idle broadcast.
            cleanCallLogs(getContentResolver());
        } else {
            editor.putBoolean(CLEAN_LOG, false);
            Switch swCleanLog = findViewById(R.id.cleanLog);
            // If the switch was checked, unchecking it here fires onCheckedChanged, which stores
            // false again.
            swCleanLog.setChecked(false);
        }
        editor.apply();

        // The base class is called after the preference has been applied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
