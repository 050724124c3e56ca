package com.lorritor.ui;

import android.app.Activity;

import com.lorritor.module.IDResponse;

/**
 * The screen an ID check runs in. IdCardAuth hands it the step that follows recognition; the
 * concrete screens decide how each step is shown.
 */
public abstract class SuperActivity extends Activity {

    /** Shows the recognized identity for the user to confirm. */
    public abstract void showConfirm(IDResponse idResult);

    /** Goes on to the next step of the given authType ("auth" or "single_auth"). */
    public abstract void startNextStep(String authType);

    /** Ends the check, handing the JSON result back to whoever started it. */
    public abstract void finishWithResult(String json);
}
