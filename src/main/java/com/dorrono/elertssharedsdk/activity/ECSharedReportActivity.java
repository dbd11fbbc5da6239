package com.dorrono.elertssharedsdk.activity;

import com.dorrono.ecsdk.ui.activity.ECReportActivity;

/**
 * The report screen the app opens from the main screen and from links.
 */
public class ECSharedReportActivity extends ECReportActivity {
}
