/*
 * Carries restored progress and a user, each read by field name. The nested progress model holds
 * started and finished sync arrays. Both arrays start empty, so a missing key yields an empty
 * array rather than null. getAllProgress merges them into one list.
 */
package org.torrinex.global.models.network;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.torrinex.global.models.ProgressModel;

public class RestoreProgressResponseModel extends BaseResponseModel {
    ProgressResponseModel progress;
    UserModel user;

    public ProgressResponseModel getProgress() {
        return progress;
    }

    public UserModel getUser() {
        return user;
    }

    public static class ProgressResponseModel {
        ProgressModel.ProgressSyncModel [] started = new ProgressModel.ProgressSyncModel[0];
        ProgressModel.ProgressSyncModel [] finished = new ProgressModel.ProgressSyncModel[0];

        public ProgressModel.ProgressSyncModel [] getStarted() {
            return started;
        }

        public ProgressModel.ProgressSyncModel [] getFinished() {
            return finished;
        }

        public List<ProgressModel.ProgressSyncModel> getAllProgress(){
            // Copies started into a new list, so adding the finished models does not touch the
            // array.
            ArrayList<ProgressModel.ProgressSyncModel> allProgress = new ArrayList<>(Arrays.asList(started));
            // Uses the value that setFinished(true) returns as the list element. With 2 started
            // and 1 finished, the list has 3 items, and the last is the flagged finished one.
            for (ProgressModel.ProgressSyncModel model : finished) allProgress.add(model.setFinished(true));
            return allProgress;
        }
    }
}
