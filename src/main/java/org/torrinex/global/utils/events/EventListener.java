/*
 * Callback interface that receives an Event when one is delivered.
 */
package org.torrinex.global.utils.events;

public interface EventListener {
  void onEvent(Event event);
}
