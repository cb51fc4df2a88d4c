/*
 * Checks the screens' base class through a small Screen subclass, along with TimeFormatter and
 * BlinkTimer. Screen names two parent classes and asks ParentChecker whether the "material" one is
 * reachable; declare adds an activity to the shadow package manager so that a screen built later
 * can find it. The time tests run the main looper by hand to count each tick.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** The screens' base: its toolbar and parent checks, and the time text's formatting and blinking. */
@RunWith(RobolectricTestRunner.class)
public class MivorioActivityTest {

    private static final String HOLO = "net.mivorio.dev260045.app480537.HomeHolo";
    private static final String MATERIAL = "net.mivorio.dev260045.app480537.HomeMaterial";

    /** A screen as the station screens make it, with two parent screens named. */
    public static class Screen extends MivorioActivity {
        /**
         * Both values are filled in by onToolbarSwatchReady, so the test can read what the base
         * class passed.
         */
        int swatch;
        int titleColor;

        @Override protected String getActivityTitleForAnalytics() { return "Screen"; }
        @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[] { HOLO, MATERIAL }; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() { return new ParentChecker().isReachable(this, "material"); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }

        @Override
        protected void onToolbarSwatchReady(int color, int titleColor) {
            swatch = color;
            this.titleColor = titleColor;
        }

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The title resource reads "Radio 106835", as the first test asserts.
            setToolbarTitle(R.string.Radio106835_activity_title);
        }
    }

    private static boolean showsUp(Screen screen) {
        // The up arrow shows only when this display option bit is set.
        return (screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private static void declare(String className) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(
                new ComponentName(RuntimeEnvironment.getApplication(), className));
    }

    @Test
    public void toolbarShowsTheTitleAndGoesUpOnlyToADeclaredParentOfTheStyle() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("Radio 106835", screen.getSupportActionBar().getTitle().toString());
        // The swatch handed over is the primary colour, and the title colour comes back as -1.
        assertEquals(RuntimeEnvironment.getApplication().getColor(R.color.primary), screen.swatch);
        assertEquals(-1, screen.titleColor);
        assertFalse(showsUp(screen));

        // A declared parent of another style doesn't count.
        declare(HOLO);
        assertFalse(showsUp(Robolectric.buildActivity(Screen.class).setup().get()));

        // Once the second parent is declared, up is shown, and pressing home finishes the screen.
        declare(MATERIAL);
        screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertTrue(showsUp(screen));
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void timeIsMinutesAndSecondsThenHours() {
        // Milliseconds are cut to whole seconds, so 999 gives 0:00 and 75000 gives 75 s, which is
        // 1:15.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:15", TimeFormatter.format(75000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s; once hours show, the minutes take two
        // digits.
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void blinkTimerTicksEveryHalfSecondUntilStopped() {
        AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(ticks::incrementAndGet);
        timer.start();
        // A second start doesn't add a second schedule.
        timer.start();
        // Ticks fall at 500, 1000 and 1500 ms, so 1600 ms gives 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertEquals(3, ticks.get());
        timer.stop();
        // After stop, two more seconds add no ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(3, ticks.get());
    }
}
