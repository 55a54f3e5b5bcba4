/*
 * Describes an event by its type string and a settable source object.
 */
package org.torrinex.global.utils.events;

public interface Event {
  String getType();
  Object getSource();
  void setSource(Object source);
}
