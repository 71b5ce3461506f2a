/*
 * Guides the user through installing, enabling and selecting a separate keyboard app with a
 * polled, step-by-step wizard. onCreate starts at step 1, and postStep reruns doStep every two
 * seconds. doStep reads mStep, checks the keyboard's install, enabled and default state, and then
 * either advances or shows a dialog. That dialog's button opens the store, the input settings or
 * the input-method picker and schedules the next tick. completeStep and showStep update the
 * visible step panels, and onDestroy drops any pending tick.
 */
package com.velnenor.languagepack.udmurt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class Main extends Activity {
    /**
     * Holds every scheduled doStep, so onDestroy can cancel all of them with one call.
     */
    Handler mHandler = new Handler();
    /**
     * Wizard state. Values 1, 2 and 3 match visible steps, 10 waits for the install after the
     * store was opened, and 20 checks the default keyboard. doStep has no case for 3, so polling
     * stops once step 3 is reached.
     */
    int mStep = 1;

    /**
     * Marks step 1 or 2 done by hiding its spinner and showing its check mark. Any other value
     * returns without touching a view.
     */
    private void completeStep(int step) {
        View progress = null;
        View check = null;

        switch (step) {
            case 1:
                progress = findViewById(R.id.progress_step1);
                check = findViewById(R.id.check_step1);
                break;
            case 2:
                progress = findViewById(R.id.progress_step2);
                check = findViewById(R.id.check_step2);
                break;
            default:
                return;
        }
        progress.setVisibility(View.GONE);
        check.setVisibility(View.VISIBLE);
    }

    /**
     * Runs one tick of the wizard. Each branch either posts the next tick itself or leaves that to
     * its dialog's button, so no tick is queued while a dialog waits for the user.
     */
    private void doStep() {
        switch (mStep) {
            case 1:
                showStep(1);

                // If the keyboard is already installed, step 1 completes without the store dialog
                // and step 2 is checked two seconds later.
                if (isVelneNorInstalled()) {
                    completeStep(1);
                    mStep = 2;
                    showStep(2);
                    postStep();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.copytosdcard)
                            .setMessage(R.string.message_colordict)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:com.menny.android.velnenor"));
                                    startActivity(i);
                                    // Moves to waiting state 10, so later ticks only recheck the
                                    // install instead of reopening this dialog.
                                    mStep = 10;
                                    postStep();
                                }
                            })
                            .create().show();
                }
                break;
            case 10:
                // Rechecks every two seconds until the package appears, for example after the user
                // returns from the store.
                if (isVelneNorInstalled()) {
                    completeStep(1);
                    mStep = 2;
                    showStep(2);
                    postStep();
                } else {
                    postStep();
                }
                break;
            case 2:
                // The keyboard counts as enabled when its service id occurs anywhere in the secure
                // enabled-input-methods string.
                if (!isVelneNorEnabled()) {
                    final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setTitle(R.string.OpenStep1Title);
                    ad.setMessage(R.string.OpenStep1message);
                    ad.setPositiveButton(R.string.OpenStep1yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // A failure to open the settings is swallowed, so the wizard still
                                // moves on to state 20.
                                startActivityForResult(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS), 0);
                            } catch (Exception ex) {}
                            mStep = 20;
                            postStep();
                        }
                    });
                    ad.show();
                } else {
                    mStep = 20;
                    postStep();
                }
                break;

            case 20:
                if (!isVelneNorDefault()) {
                    final AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setTitle(R.string.OpenStep2Title);
                    ad.setMessage(R.string.OpenStep2message);
                    ad.setPositiveButton(R.string.OpenStep2yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                            if (imm != null)
                                imm.showInputMethodPicker();
                            } catch (Exception ex) {}

                            // Step 2 is marked done as soon as the picker is requested. The user's
                            // choice in the picker is not checked.
                            completeStep(2);
                            mStep = 3;
                            showStep(3);
                            postStep();
                        }
                    });
                    ad.show();
                } else {
                    completeStep(2);
                    mStep = 3;
                    showStep(3);
                    postStep();
                }
                break;
        }
    }

    /**
     * Every state change passes through here, which gives the wizard its fixed two-second pace
     * between checks.
     */
    private void postStep()
    {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                doStep();
            }
        }, 2000);
    }

    /**
     * Reveals the panel for step 1, 2 or 3.
     */
    private void showStep(int step) {
        View view = null;
        switch (step)
        {
            case 1:
                view = findViewById(R.id.step1);
                break;
            case 2:
                view = findViewById(R.id.step2);
                break;
            case 3:
                view = findViewById(R.id.step3);
                break;
        }

        view.setVisibility(View.VISIBLE);

    }

    /**
     * Installed is inferred from getApplicationInfo returning normally. Any exception, including
     * an unknown package name, leaves the result false.
     */
    public boolean isVelneNorInstalled() {
        boolean installed = false;
        PackageManager packageManager = getPackageManager();
        try {
            packageManager.getApplicationInfo("com.menny.android.velnenor", 0);
            installed = true;
        } catch (Exception e) {
        }
        return installed;
    }

    public boolean isVelneNorEnabled() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS).indexOf("com.menny.android.velnenor/.SoftKeyboard") != -1;
    }

    /**
     * Default means the service id occurs as a substring of the stored default-input-method value.
     */
    public boolean isVelneNorDefault() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD).indexOf("com.menny.android.velnenor/.SoftKeyboard") != -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Every creation restarts the wizard at step 1 and rechecks each condition from the
        // beginning.
        mStep = 1;
        postStep();
    }

    @Override
    protected void onDestroy() {
        // A null token removes all pending callbacks and messages, so no queued doStep runs after
        // the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void OnClickSend(View v)
    {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email, with the
        // subject already filled in.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","feedback@keyboard-pack.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Гожтэт");
        startActivity(Intent.createChooser(emailIntent, "Кытысен лэзёно..."));
    }
}
