/*
 * Registers, removes and checks event listeners keyed by a type string, and dispatches events to
 * them.
 */
package org.torrinex.global.utils.events;

public interface Dispatcher {
  void addListener(String type, EventListener listener);

  void removeListener(String type, EventListener listener);

  boolean hasListener(String type, EventListener listener);

  void dispatchEvent(Event event);
}
