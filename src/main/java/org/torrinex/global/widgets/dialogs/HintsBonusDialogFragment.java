/*
 * Builds an alert with a fixed title, the message last given to setMessage, and an OK button.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;

import org.torrinex.skanwords.R;

/**
 * Shows the message of a reward (the hints received); set the message before showing it.
 */
public class HintsBonusDialogFragment extends DialogFragment {
    /**
     * Kept only in this field and read when the dialog is built.
     */
    private String message;

    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(getString(R.string.hints_bonus_title));
        adb.setMessage(message);
        // A null listener still closes the dialog on OK, since alert buttons dismiss it.
        adb.setPositiveButton(getString(R.string.ok_button_name), null);
        return adb.create();
    }
}
