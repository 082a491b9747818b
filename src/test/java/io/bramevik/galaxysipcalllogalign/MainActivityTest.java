/*
 * Exercises MainActivity through several interactions: starting it with the saved clean-log
 * preference off or on, toggling the switch, answering the permission request, and clicking the
 * accounts button. Shared preferences, the seeded call log and the package manager's registered
 * activities are set before start() and inspected after. Turning cleanup on should request five
 * permissions; all granted saves on and rewrites the log, while any denial saves off and unchecks
 * the switch. The accounts button should prefer the stock settings screen, fall back to Samsung's,
 * and otherwise show a dialog whose button closes it and finishes the activity.
 */
package io.bramevik.galaxysipcalllogalign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The order matters: assertArrayEquals compares the exact array the activity requested, and
     * the denial test marks index 3, ANSWER_PHONE_CALLS.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_CALL_LOG,
            Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ANSWER_PHONE_CALLS, Manifest.permission.CALL_PHONE};
    private static final ComponentName STOCK = new ComponentName("com.android.phone",
            "com.android.phone.settings.PhoneAccountSettingsActivity");
    /**
     * Both screens live in the same package, and each is registered separately so the test
     * controls which one resolves.
     */
    private static final ComponentName SAMSUNG = new ComponentName("com.android.phone",
            "com.samsung.telephony.phone.activities.SamsungPhoneAccountSettingsActivity");
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void startShowsTheSavedSettingAndAsksAgainWhenOn() {
        MainActivity off = start();
        assertFalse(cleanLog(off).isChecked());
        // With the preference off, starting the activity asks for no permissions at all.
        assertNull(shadowOf(off).getLastRequestedPermission());

        prefs.edit().putBoolean(MainActivity.CLEAN_LOG, true).commit();
        MainActivity on = start();
        assertNotNull(on.getSupportActionBar());
        assertEquals(Typeface.BOLD, ((TextView) on.findViewById(R.id.text3)).getTypeface().getStyle());
        assertTrue(cleanLog(on).isChecked());
        assertArrayEquals(PERMISSIONS, requested(on));
    }

    @Test
    public void switchOnWithAllGrantedRewritesTheLog() {
        // Seeding has to happen before start() so the rows exist when the grant result triggers
        // the rewrite.
        CallLogRows.seed();
        MainActivity activity = start();
        cleanLog(activity).setChecked(true);
        assertArrayEquals(PERMISSIONS, requested(activity));

        shadowOf(app).grantPermissions(PERMISSIONS);
        // new int[5] holds zeros, and PERMISSION_GRANTED is 0, so every entry reads as granted.
        // The shadow grant above is what lets the log access itself succeed.
        activity.onRequestPermissionsResult(0, PERMISSIONS, new int[5]);
        assertEquals("All necessary permissions have been granted.", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean(MainActivity.CLEAN_LOG, false));
        // The log is rewritten here directly from the grant result, with no phone state broadcast
        // involved.
        assertEquals(CallLogRows.CLEANED, CallLogRows.read());
    }

    @Test
    public void oneDeniedPermissionSavesOffAndResetsTheSwitch() {
        prefs.edit().putBoolean(MainActivity.CLEAN_LOG, true).commit();
        MainActivity activity = start();
        int[] results = new int[5];
        // PERMISSION_DENIED is -1, so one denied entry among four granted ones is enough to save
        // off.
        results[3] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(0, PERMISSIONS, results);
        assertFalse(prefs.getBoolean(MainActivity.CLEAN_LOG, true));
        assertFalse(cleanLog(activity).isChecked());
    }

    @Test
    public void switchOffSavesOff() {
        prefs.edit().putBoolean(MainActivity.CLEAN_LOG, true).commit();
        MainActivity activity = start();
        cleanLog(activity).setChecked(false);
        assertFalse(prefs.getBoolean(MainActivity.CLEAN_LOG, true));
    }

    @Test
    public void accountsOpensTheStockSettingsElseSamsungOnes() {
        // With checks on, Robolectric treats only activities registered with the package manager
        // as startable, so the outcome depends on addActivityIfNotPresent.
        shadowOf(app).checkActivities(true);
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(SAMSUNG);
        MainActivity activity = start();
        activity.findViewById(R.id.btnAccounts).performClick();
        assertEquals(SAMSUNG, shadowOf(activity).getNextStartedActivity().getComponent());

        // Once both screens are registered, the stock one must win.
        pm.addActivityIfNotPresent(STOCK);
        activity.findViewById(R.id.btnAccounts).performClick();
        assertEquals(STOCK, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void accountsWithNeitherShowsTheFailDialogWhoseButtonCloses() {
        // Neither screen is registered here, so neither can be started.
        shadowOf(app).checkActivities(true);
        MainActivity activity = start();
        activity.findViewById(R.id.btnAccounts).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.txtProblem), shadowOf(dialog).getTitle().toString());

        // The dialog's button must both dismiss the dialog and finish the activity.
        dialog.findViewById(R.id.btndlgFailok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    private static MainActivity start() {
        // setup() runs create, start and resume, so the activity's startup code sees the
        // preferences written beforehand.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static Switch cleanLog(MainActivity activity) {
        return activity.findViewById(R.id.cleanLog);
    }

    private static String[] requested(MainActivity activity) {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }
}
