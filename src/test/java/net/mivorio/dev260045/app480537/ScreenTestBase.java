package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the parameterized screen tests share: the screens, the stand-in station server on
 * 127.0.0.1:8260, where the screens' arrays point, and the steps a user takes.
 */
public abstract class ScreenTestBase {

    /** The first commit's screens, which do all eight jobs: a screen joins by adding its class name here. */
    static final List<String> FIRST_COMMIT = Arrays.asList(
            "Radio106835", "Radio106845", "Radio106856", "Radio106861", "Radio210358", "Radio250306",
            "Radio250307", "Radio106916", "Radio106931", "Radio106944", "Radio106866", "Radio106886",
            "Radio106906", "Radio189275", "Radio189277", "Radio210344");

    /** The screens the first commit lacks, written on StationActivity: they open, play and show track info. */
    static final List<String> ON_STATION_ACTIVITY = Arrays.asList(
            "Radio106840", "Radio106851", "Radio106881", "Radio106901", "Radio106942",
            "Radio189276", "Radio210357", "Radio210359", "Radio250305");

    /** Screens whose info dialog shows other facts of an asset than its tags: ScreenDifferencesTest. */
    static final List<String> NO_TAGS_IN_INFO = Arrays.asList("Radio106861", "Radio106886", "Radio106906");

    final String screen;
    final ScreenDriver driver = new ScreenDriver();
    StationServer server;
    Activity activity;
    AudioService service;

    ScreenTestBase(String screen) {
        this.screen = screen;
    }

    /** The parameters of the screens in the lists, less those in {@code except}. */
    @SafeVarargs
    static List<Object[]> parameters(List<String> except, List<String>... lists) {
        List<Object[]> screens = new ArrayList<>();
        for (List<String> list : lists) {
            for (String screen : list) {
                // A screen found in two lists yields two parameter rows, and an empty except keeps
                // every screen.
                if (!except.contains(screen)) {
                    screens.add(new Object[] {screen});
                }
            }
        }
        return screens;
    }

    @Before
    public void setUp() throws Exception {
        // The stub path resolves against the working directory.
        server = ScreenDriver.startStationServer(new File("stubs/station"));
    }

    @After
    public void tearDown() {
        driver.finish();
        server.stop();
    }

    void open() throws Exception {
        activity = driver.start(screen);
        // open must run before play, title or shown, since they read activity and service.
        service = driver.service(AudioService.class);
    }

    String title(int row) {
        return driver.item(row).title;
    }

    boolean shown(int id) {
        // An id missing from the layout throws rather than returning false.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the row and waits until its track plays. */
    void play(int row) throws Exception {
        driver.row(row).performClick();
        driver.await(() -> service.isPlaying());
        // The check runs only after playback starts, and the now-playing text must equal the row's
        // title exactly.
        assertEquals(title(row), service.getNowPlayingText());
    }

    /** The shown dialog that holds the view, or null. */
    static Dialog dialogWith(int id) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that are no longer showing are passed over, and the first match in list
            // order wins.
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                return dialog;
            }
        }
        return null;
    }

    static String dialogText(int id) {
        // A NullPointerException is thrown when no showing dialog holds the id, and a
        // ClassCastException when the view is not a TextView.
        return ((TextView) dialogWith(id).findViewById(id)).getText().toString();
    }
}
