// Stand-in for Crashlytics (com.crashlytics.android), a crash reporting service that can't be had
// here: a kit handed to the Fabric stand-in.
package com.crashlytics.android;

public class Crashlytics {
}
