/*
 * Gives each event source a context and a sender name.
 */
package org.torrinex.global.managers.events.utils;

import android.content.Context;

public interface EventsSender {
  Context eventContext();
  String eventSenderName();
}
