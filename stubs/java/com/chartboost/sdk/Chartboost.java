// Stand-in for the Chartboost SDK's Chartboost: it never shows an ad, so it never takes a back press.
package com.chartboost.sdk;

public class Chartboost {
    public static boolean onBackPressed() {
        return false;
    }
}
