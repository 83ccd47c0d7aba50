/*
 * Starts the tutorial from the app's launch intent and walks it to the end. It checks five pages,
 * the page indicators, and that the Get Started button opens the token list and finishes the
 * tutorial. A second launch with the same intent then goes straight to the token list, so
 * finishing the tutorial is remembered.
 */
package com.bridatra.logintc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import androidx.viewpager.widget.ViewPager;

import com.bridatra.logintc.activity.TokenListActivity;
import com.bridatra.logintc.activity.TutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OnboardingTest extends AppTest {

    /**
     * Looks up the view named "indicator" plus the index by resource name and returns the id of
     * the drawable resource its image was created from.
     */
    private static int indicatorDrawable(TutorialActivity tutorial, int index) {
        return shadowOf(((ImageButton) tutorial.findViewById(tutorial.getResources().getIdentifier(
                "indicator" + index, "id", tutorial.getPackageName()))).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void tutorialLeadsToTheTokenListOnce() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pagerTutorial);
        assertEquals(5, pager.getAdapter().getCount());

        // Jumps to the fifth page without a smooth scroll. The wait lets the page's Get Started
        // button appear.
        pager.setCurrentItem(4, false);
        waitFor(() -> tutorial.findViewById(R.id.buttonGetStarted) != null);
        // Only the current page's indicator uses the active drawable, and the first page's is
        // shown as disabled.
        assertEquals(R.drawable.indicator, indicatorDrawable(tutorial, 4));
        assertEquals(R.drawable.indicator_disabled, indicatorDrawable(tutorial, 0));

        tutorial.findViewById(R.id.buttonGetStarted).performClick();
        assertEquals(TokenListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());

        // The same launch intent now goes straight to the token list and finishes at once.
        TutorialActivity again = Robolectric.buildActivity(TutorialActivity.class, launch).setup().get();
        assertEquals(TokenListActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
