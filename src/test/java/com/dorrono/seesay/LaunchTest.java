/*
 * Checks both launch paths: on a fresh install the launcher leads to onboarding and then the
 * welcome screen, while a signed-up user stays on the main screen showing the organization's name.
 * The Application built from the manifest is checked to be an ECApplication before anything
 * launches.
 */
package com.dorrono.seesay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.ui.activity.ECWelcomeActivity;
import com.dorrono.elertssharedsdk.ECApplication;
import com.dorrono.elertssharedsdk.activity.ECOnboardingActivity;

import org.junit.Test;

/** Starts the app as Android does: the Application named by the manifest, then the launcher through its intent. */
public class LaunchTest extends AppTest {

    @Test
    public void firstLaunchShowsOnboarding() {
        assertTrue(app instanceof ECApplication);
        Activity main = launch();
        // Only peeks, so the onboarding intent stays queued for follow to open.
        assertEquals(ECOnboardingActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());

        Activity first = follow(main);
        String shown = texts(first);
        // Printed for the test log, each line of text indented under the screen's name.
        System.out.println("First screen (" + first.getClass().getSimpleName() + "):" + shown.replace("\n", "\n  "));
        assertTrue(first instanceof ECWelcomeActivity);
        assertTrue(shown.contains(app.getString(com.dorrono.ecsdk.ui.R.string.layout_start_using)));
    }

    @Test
    public void onboardedLaunchStaysOnTheMainScreen() {
        ECOrganizationData org = signUp(101);
        Activity main = launch();
        // Getting main itself back from follow means no other screen was opened on top of it.
        assertSame(main, follow(main));
        assertTrue(texts(main).contains(org.name));
    }
}
