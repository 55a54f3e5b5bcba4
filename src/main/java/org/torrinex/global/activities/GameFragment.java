/*
 * Base fragment for game screens that holds the game type set by its host and offers empty hooks
 * for list refresh, bonus timer and filter changes for subclasses to override.
 */
package org.torrinex.global.activities;

import java.util.ArrayList;

import org.torrinex.global.managers.events.utils.EventsFragment;
import org.torrinex.global.models.network.settings.GameTypeResponseModel;

public abstract class GameFragment extends EventsFragment {

    protected GameTypeResponseModel mGameType;

    public void setGameType(GameTypeResponseModel gameType) {
        mGameType = gameType;
    }

    public GameTypeResponseModel getGameType() {
        return mGameType;
    }

    public void updateList() {}

    public void updateBonusTimer() {}

    public void setFilters(ArrayList<String> selectedFilters) {}
}
