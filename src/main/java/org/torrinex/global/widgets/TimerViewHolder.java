/*
 * Row holder that shows a countdown to a fixed end time, refreshed once a second. A
 * java.util.Timer ticks on its own thread and posts each update to the main looper, where the
 * label is changed. The timer keeps running until cancel is called.
 */
package org.torrinex.global.widgets;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.torrinex.skanwords.R;

public class TimerViewHolder extends RecyclerView.ViewHolder {

    private final long endTime;
    private Timer mTimer;
    private View mItemView;

    public TimerViewHolder(View itemView, long endTime) {
        super(itemView);
        this.endTime = endTime;
        this.mItemView = itemView;

        mItemView.setFocusable(true);
        mItemView.setClickable(true);
        mItemView.setFocusableInTouchMode(true);

        Handler handler = new Handler(mItemView.getContext().getMainLooper());
        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                handler.post( () -> updateView() );
            }
        };
        mTimer = new Timer();
        mTimer.schedule(tt, 0, 1000);

    }

    private void updateView() {
        // endTime is in seconds since the epoch; it is compared with the current time in
        // milliseconds divided by 1000.
        long time = endTime - new Date().getTime() / 1000;
        TextView timeLabel = (TextView) mItemView.findViewById(R.id.time_label);
        if (time > 0) {
            // Hours are not wrapped at 24: 90061 seconds shows as 25:01:01, and 3725 seconds as
            // 01:02:05.
            long hrs = (time / 3600);
            long min = (time / 60) % 60;
            long sec = time % 60;
            String formattedTime = String.format("%02d:%02d:%02d", hrs, min, sec);
            timeLabel.setText(formattedTime);
        } else {
            timeLabel.setText(R.string.ready);
        }
    }

    /**
     * Clearing the field makes a second call do nothing.
     */
    public void cancel() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
