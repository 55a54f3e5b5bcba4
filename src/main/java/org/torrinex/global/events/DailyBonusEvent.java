/*
 * Carries one final success flag, fixed when the event is constructed.
 */
package org.torrinex.global.events;

public class DailyBonusEvent {
    final public boolean success;

    public DailyBonusEvent(boolean success) {
        this.success = success;
    }
}
