/*
 * Holds the response's dialog list. Each getDialogs call sorts that list in place and returns the
 * same list. When the list is absent, it returns a new empty list without storing it.
 */
package org.torrinex.global.models.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdsDialogResponseModel extends BaseResponseModel {
    private List<AdsDialogModel> dialogs;

    public List<AdsDialogModel> getDialogs() {
        List<AdsDialogModel> result;
        if (dialogs != null){
            // Highest index first
            Collections.sort(dialogs, (adsDialogModel, adsDialogmodel2) -> adsDialogModel.getIndex() > adsDialogmodel2.getIndex() ? -1 : adsDialogmodel2.getIndex() > adsDialogModel.getIndex() ? 1 : 0);
            result = dialogs;
        } else {
            result = new ArrayList<>();
        }
        return result;
    }
}
