/*
 * Drives Main, the launcher activity, through its three setup steps under Robolectric. launch
 * writes the secure input-method settings before building the activity, so Main starts from those
 * values. poll advances the main looper by two seconds so Main's delayed checks run, and ok taps
 * the positive button of the latest dialog after checking its title. Installing a fake package
 * mid-test flips the first step's condition while Main is still polling.
 */
package com.velnenor.languagepack.udmurt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    static final String APP = "com.menny.android.velnenor";
    static final String IME = APP + "/.SoftKeyboard";
    /**
     * A different input method, so the keyboard app is neither enabled nor the default.
     */
    static final String OTHER = "com.example.other/.Ime";

    Context context = RuntimeEnvironment.getApplication();
    ActivityController<Main> screen;
    Main main;

    /** Sets the phone's input methods, then starts Main as the launcher does. */
    private void launch(String enabled, String byDefault) {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, enabled);
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, byDefault);
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Main.class.getName(), launcher.getComponent().getClassName());
        screen = Robolectric.buildActivity(Main.class, launcher).setup();
        main = screen.get();
    }

    private void poll() {
        // Runs tasks posted with delays of up to two seconds, which is one of Main's timed checks
        // per call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps OK on the open dialog titled title. */
    private void ok(int title) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(title), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click posted, so the assertions that follow see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void installKeyboardApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = APP;
        // The package only becomes visible to package-manager lookups; no components are
        // installed.
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Test
    public void walksSetupWithKeyboardAppAbsent() {
        launch(OTHER, OTHER);
        // The steps stay hidden until the first delayed check has run.
        assertTrue(!shown(R.id.step1) && !shown(R.id.step2) && !shown(R.id.step3));
        poll();
        assertTrue(shown(R.id.step1));
        ok(R.string.copytosdcard);
        assertEquals("market://search?q=pname:" + APP, shadowOf(main).getNextStartedActivity().getDataString());
        poll();
        // Extra ticks show that step 1 stays in progress while the package is absent.
        poll();
        assertTrue(shown(R.id.progress_step1) && !shown(R.id.step2));

        installKeyboardApp();
        poll();
        assertTrue(shown(R.id.check_step1) && shown(R.id.step2));
        poll();
        ok(R.string.OpenStep1Title);
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        poll();
        assertTrue(shown(R.id.progress_step2) && !shown(R.id.step3));
        // Tapping OK completes step 2 and shows step 3 without a progress mark, even though the
        // settings are unchanged.
        ok(R.string.OpenStep2Title);
        assertTrue(shown(R.id.check_step2) && shown(R.id.check_step3) && !shown(R.id.progress_step3));
        poll();
        assertTrue(!ShadowAlertDialog.getLatestDialog().isShowing());
    }

    @Test
    public void leavingWhileWaitingForInstallStopsPolling() {
        launch(OTHER, OTHER);
        poll();
        ok(R.string.copytosdcard);
        // Step 2 stays hidden after the install, so once Main is destroyed its ticks no longer
        // update the screen.
        screen.destroy();
        installKeyboardApp();
        poll();
        assertTrue(!shown(R.id.step2));
    }

    @Test
    public void runsStraightToTheEndWhenAllIsDone() {
        installKeyboardApp();
        // The app is installed, enabled and default, so four ticks pass all steps with no dialog
        // or started activity.
        launch(OTHER + ":" + IME, IME);
        for (int i = 0; i < 4; i++) poll();
        assertTrue(shown(R.id.check_step1) && shown(R.id.check_step2) && shown(R.id.step3));
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void feedbackButtonOpensMailChooser() {
        launch(OTHER, OTHER);
        main.findViewById(R.id.button1).performClick();
        // The chooser carries the mail intent in EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@keyboard-pack.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Гожтэт", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
