package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts a station screen as the launcher does and prints what it shows: the toolbar title, each
 * row of the list and the now-playing line; it also writes the screen to target/screen-NAME.png.
 * It runs the StationServer on 127.0.0.1:8260 serving stubs/station, and the screen through
 * ScreenDriver, which runs the services it starts and binds as Android would. The normal test run
 * leaves it out; the README gives its command: mvn -q test -Dtest=StartScreen -Dscreen=Radio106835
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void show() throws Exception {
        String screen = System.getProperty("screen");
        // Without the property the run fails instead of picking a screen.
        assertNotNull("Name the screen: -Dscreen=RadioNNNNNN", screen);
        StationServer server = ScreenDriver.startStationServer(new File("stubs/station"));
        ScreenDriver driver = new ScreenDriver();
        try {
            Activity activity = driver.start(screen);
            // A longer quiet period than the tests use, so the list and the now-playing line are
            // filled before printing.
            driver.settle(1000);

            System.out.println(screen + ": " + title(activity));
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                // A holder is made for every position through the adapter, so every row prints,
                // not only the rows laid out on screen.
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println("  " + (i + 1) + ". " + texts(holder.itemView));
            }
            System.out.println("Now playing: " + text(activity, R.id.track_title) + " " + text(activity, R.id.time_current));

            View decor = activity.getWindow().getDecorView();
            // The NATIVE graphics mode is needed for draw() to produce pixels. createBitmap throws
            // IllegalArgumentException if the decor view has zero width or height.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File file = new File("target/screen-" + screen + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getPath());
        } finally {
            driver.finish();
            server.stop();
        }
    }

    private static String title(Activity activity) {
        // A screen without an AppCompat action bar falls back to the window title.
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        // A null title prints as "null".
        return String.valueOf(bar != null ? bar.getTitle() : activity.getTitle());
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    /** The texts of a row's shown TextViews, " | " between them. */
    private static String texts(View view) {
        // Hidden views, together with all their children, contribute no text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            // The separator goes only between two non-empty texts: children reading "A", "" and
            // "B" give "A | B".
            texts += texts.isEmpty() || child.isEmpty() ? child : " | " + child;
        }
        return texts;
    }
}
