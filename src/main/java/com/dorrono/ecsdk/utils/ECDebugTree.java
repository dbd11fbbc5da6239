package com.dorrono.ecsdk.utils;

import timber.log.Timber;

/**
 * Logcat logging, planted in debug mode.
 */
public class ECDebugTree extends Timber.DebugTree {
}
