/*
 * Tests how the app reacts to phone state broadcasts. Each test starts with a seeded log, the
 * clean-log preference on and both call log permissions granted, then compares the whole log after
 * sending states. Only idle, with the preference on and write access granted, is expected to
 * rewrite SIP numbers. Ringing, offhook, preference off or a denied WRITE_CALL_LOG must each leave
 * the log as seeded.
 */
package io.bramevik.galaxysipcalllogalign;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void cleanUpOnWithCallLogAccess() {
        CallLogRows.seed();
        setCleanLog(true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG);
    }

    @Test
    public void idleAfterCallRewritesSipNumbers() {
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(CallLogRows.CLEANED, CallLogRows.read());
    }

    @Test
    public void otherStatesPreferenceOffOrMissingPermissionLeaveTheLog() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(CallLogRows.SEEDED, CallLogRows.read());

        // Permissions are still granted from setup, so this step isolates the preference check.
        setCleanLog(false);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(CallLogRows.SEEDED, CallLogRows.read());

        setCleanLog(true);
        // Only write access is withdrawn. READ_CALL_LOG stays granted, so the unchanged log shows
        // the rewrite is skipped without WRITE_CALL_LOG.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_CALL_LOG);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(CallLogRows.SEEDED, CallLogRows.read());
    }

    private void setCleanLog(boolean on) {
        // commit() writes synchronously, so the value is in place before the next broadcast is
        // handled.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(CallReceiver.CLEAN_LOG, on).commit();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // The broadcast is delivered on the main looper, and idling it runs the receiver before
        // the assertion reads the log.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
