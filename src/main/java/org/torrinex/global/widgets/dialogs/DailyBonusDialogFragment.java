package org.torrinex.global.widgets.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Wraps the DailyBonusDialog so it survives the fragment lifecycle; its dismissal is passed on to
 * the activity when the activity listens for it.
 */
public class DailyBonusDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public DailyBonusDialog onCreateDialog(Bundle savedInstanceState) {
        return new DailyBonusDialog(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) getActivity()).onDismiss(dialog);
        }
    }
}
