// Stand-in for Crashlytics' Crashlytics kit: reports no crashes.
package com.crashlytics.android;

public class Crashlytics {
}
