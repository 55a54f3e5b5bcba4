/*
 * Stand-in for FocusShape of FancyShowCaseView (me.toptas.fancyshowcase, not served): the shape
 * of the hole the overlay leaves around its focus.
 */
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE,
    ROUNDED_RECTANGLE
}
