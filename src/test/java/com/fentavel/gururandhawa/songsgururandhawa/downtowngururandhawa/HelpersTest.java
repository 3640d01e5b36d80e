/*
 * Checks TimeFormatter's minute and hour output and the up navigation of AndromoActivity, using
 * Screen, a small subclass whose parent class names each test sets directly.
 */
package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    @Test
    public void formatsMinutesAndHours() {
        // 999 ms is under a second and shows as 0:00. 65000 ms is 1:05. 3607000 ms is one hour and
        // seven seconds, so an hour field appears: 1:00:07.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:00:07", TimeFormatter.format(3607000));
    }

    @Test
    public void parentIsReachableOnlyThroughAnotherClass() {
        AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
        Screen screen = new Screen();
        screen.parents = new String[] {Screen.class.getName()};
        // When the only listed parent is the screen itself, the parent counts as unreachable.
        // Adding Audio445550 makes it reachable.
        assertFalse(helper.isParentReachable(screen, "material"));
        screen.parents = new String[] {Screen.class.getName(), Audio445550.class.getName()};
        assertTrue(helper.isParentReachable(screen, "material"));
    }

    @Test
    public void upOpensTheParent() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.parents = new String[] {Screen.class.getName(), Audio445550.class.getName()};
        // Pressing home starts the Audio445550 activity and finishes the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertEquals(Audio445550.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /**
     * Every hook returns an empty value or false; parents is the only field the tests set.
     */
    static class Screen extends AndromoActivity {
        String[] parents;

        @Override
        public String[] getParentClassNamesArray() {
            return parents;
        }

        @Override
        protected void setContentView() {
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return null;
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return null;
        }

        @Override
        protected boolean isParentReachable() {
            return false;
        }

        @Override
        protected boolean isDetailActivity() {
            return false;
        }

        @Override
        protected boolean isToolbarEnabled() {
            return false;
        }

        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
        }
    }
}
