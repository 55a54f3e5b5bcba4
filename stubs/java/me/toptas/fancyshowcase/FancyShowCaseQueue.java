/*
 * Stand-in for FancyShowCaseQueue of FancyShowCaseView (me.toptas.fancyshowcase, not served):
 * shows its overlays one after another, each when the one before is dismissed.
 */
package me.toptas.fancyshowcase;

import java.util.LinkedList;
import java.util.Queue;

public class FancyShowCaseQueue {
    private final Queue<FancyShowCaseView> queue = new LinkedList<>();

    public FancyShowCaseQueue add(FancyShowCaseView view) {
        queue.add(view);
        return this;
    }

    public void show() {
        FancyShowCaseView view = queue.poll();
        if (view != null) {
            view.onDismiss = this::show;
            view.show();
        }
    }
}
