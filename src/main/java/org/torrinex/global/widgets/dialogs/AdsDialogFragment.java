/*
 * Hosts one of several EventsDialog subclasses in a DialogFragment, chosen by a DialogType.
 * Callers configure it through setters before showing it. onCreateDialog builds the matching
 * dialog, passes it the stored ads model, game or question text, and forwards the sendClose flag.
 * onSaveInstanceState writes the same fields under the keys onCreateDialog reads, so a recreated
 * fragment rebuilds the same dialog.
 */
package org.torrinex.global.widgets.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.torrinex.global.managers.events.utils.EventsDialog;
import org.torrinex.global.models.ProgressModel;
import org.torrinex.global.models.network.AdsDialogModel;

public class AdsDialogFragment extends DialogFragment {
    private DialogType type;
    private ProgressModel progressModel;
    private AdsDialogModel adsDialogModel;
    private EventsDialog mDialog;
    private String text;
    /**
     * Forwarded to the built dialog through sendClose; it stays false unless sendCloseEvent sets
     * it.
     */
    private boolean sendClose = false;

    public AdsDialogFragment setType(DialogType type) {
        this.type = type;
        return this;
    }

    public void setGame(ProgressModel progressModel) {
        this.progressModel = progressModel;
    }

    public void setText(String text) {
        this.text = text;
    }

    @NonNull
    @Override
    public EventsDialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment the system recreates (a turn of the screen) gets back what it was shown with.
        if (savedInstanceState != null) {
            type = (DialogType) savedInstanceState.getSerializable("type");
            progressModel = (ProgressModel) savedInstanceState.getSerializable("progress_model");
            adsDialogModel = (AdsDialogModel) savedInstanceState.getSerializable("ads_dialog_model");
            text = savedInstanceState.getString("text");
            sendClose = savedInstanceState.getBoolean("send_close");
        }
        // A recreated SERVER_ADS fragment calls setAdsDialogModel again, so the show event is sent
        // once for each creation.
        if (type == DialogType.SERVER_ADS) {
            mDialog = new AdsDialog(getActivity()).setAdsDialogModel(adsDialogModel);
        } else if (type == DialogType.ADS_REQUIRED_VIDEO || type == DialogType.INTERNET_REQUIRED) {
            mDialog = new AdRequiredDialog(getActivity()).setType(type);
        } else if (type == DialogType.GAME_LOCKED) {
            mDialog = new GameLockedDialog(getActivity()).forGame(progressModel);
        } else if (type == DialogType.ASK_HELP) {
            mDialog = new AskHelpDialog(getActivity()).setQuestion(text);
        } else if (type == DialogType.BANNER_ADS) {
            mDialog = new AdsBannerDialog(getActivity());
        }
        // For a type with no branch mDialog is left as it was, which is null on a new fragment.
        if(mDialog!=null){
            mDialog.sendClose(sendClose);
        }
        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreateDialog, or a recreated fragment loses
        // that field.
        outState.putSerializable("type", type);
        outState.putSerializable("progress_model", progressModel);
        outState.putSerializable("ads_dialog_model", adsDialogModel);
        outState.putString("text", text);
        outState.putBoolean("send_close", sendClose);
    }

    public static AdsDialogFragment dialogFragmentForType(DialogType dialogType) {
        // UNKNOWN yields null, so callers must check the result before showing it.
        return dialogType == DialogType.UNKNOWN ? null : new AdsDialogFragment().setType(dialogType);
    }

    public void sendCloseEvent(boolean sendClose) {
        this.sendClose = sendClose;
    }

    public enum DialogType {
        UNKNOWN,
        SERVER_ADS,
        ADS_REQUIRED_VIDEO,
        INTERNET_REQUIRED,
        GAME_LOCKED,
        ASK_HELP,
        BANNER_ADS
    }

    public AdsDialogFragment setAdsDialogModel(AdsDialogModel adsDialogModel) {
        this.adsDialogModel = adsDialogModel;
        return this;
    }


}
