/*
 * Checks view and helper classes under Robolectric without a running screen. The scrim test puts a
 * recording drawable into the layout by reflection and reads back the rectangles it is drawn at.
 * The grid tests attach a RecyclerView with a ColumnGridLayoutManager to an activity's window at a
 * chosen width and read the span count. The remaining tests cover a text view that keeps its
 * focus, a RecyclerView that drops its adapter when removed from its parent, and the Glide module
 * declared in the manifest.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The app's parts that need no screen: scrim layouts, text, list and Glide parts. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    /** Records the bounds a drawable is drawn at. */
    private static final class RecordingDrawable extends ColorDrawable {
        /**
         * Copies of the bounds, one per draw call, kept in call order.
         */
        final List<Rect> drawn = new ArrayList<>();

        @Override
        public void draw(Canvas canvas) {
            // Records the bounds instead of painting; the Rect is copied so each entry keeps the
            // bounds of its own call.
            drawn.add(new Rect(getBounds()));
        }
    }

    private static ScrimInsetsFrameLayout scrim(RecordingDrawable drawable) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(context, null);
        // The drawable goes into the private field by reflection, so every strip the layout paints
        // with it is recorded.
        Field field = ScrimInsetsFrameLayout.class.getDeclaredField("statusBarBackground");
        field.setAccessible(true);
        field.set(layout, drawable);
        // A 100 by 200 frame gives the inset strips fixed coordinates to check.
        layout.layout(0, 0, 100, 200);
        return layout;
    }

    @Test
    public void scrimDrawsOverTheInsetsOnlyAfterTheyArrive() throws Exception {
        RecordingDrawable drawable = new RecordingDrawable();
        ScrimInsetsFrameLayout layout = scrim(drawable);
        layout.draw(new Canvas());
        // Nothing is drawn before any insets have been set.
        assertTrue(drawable.drawn.isEmpty());

        // fitSystemWindows is protected on View, so it is called by reflection.
        Method fit = View.class.getDeclaredMethod("fitSystemWindows", Rect.class);
        fit.setAccessible(true);
        assertEquals(true, fit.invoke(layout, new Rect(5, 10, 7, 20)));
        assertFalse(layout.willNotDraw());
        layout.draw(new Canvas());
        // Insets of left 5, top 10, right 7 and bottom 20 give four strips: top 0..10 and bottom
        // 180..200 across the full width, then left 0..5 and right 93..100 between them, where 100
        // - 7 = 93 and 200 - 20 = 180.
        assertEquals(4, drawable.drawn.size());
        assertEquals(new Rect(0, 0, 100, 10), drawable.drawn.get(0));
        assertEquals(new Rect(0, 180, 100, 200), drawable.drawn.get(1));
        assertEquals(new Rect(0, 10, 5, 180), drawable.drawn.get(2));
        assertEquals(new Rect(93, 10, 100, 180), drawable.drawn.get(3));
    }

    @Test
    public void scrollingTextViewKeepsFocus() {
        ScrollingTextView view = new ScrollingTextView(RuntimeEnvironment.getApplication());
        assertTrue(view.isFocused());
        view.onWindowFocusChanged(false);
        view.clearFocus();
        // The view still reports focus after losing window focus and after clearFocus.
        assertTrue(view.isFocused());
    }

    private static RecyclerView attachedGrid(int width, int columns) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(new ColumnGridLayoutManager(activity, columns));
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        // The grid is laid out at the given width before it is added to the window, so that width
        // is already set when it attaches.
        view.layout(0, 0, width, 100);
        root.addView(view);
        return view;
    }

    @Test
    public void columnCountIsNearestThePreferredWidth() {
        // 1200 px preferred over 3 columns: 400 px each; 1080 px fits 3 columns of 360 best.
        assertEquals(3, ((ColumnGridLayoutManager) attachedGrid(1080, 3).getLayoutManager()).getSpanCount());
        // 2000 px: 5 columns of 400 px.
        assertEquals(5, ((ColumnGridLayoutManager) attachedGrid(2000, 3).getLayoutManager()).getSpanCount());
    }

    @Test
    public void columnCountStaysWithoutAutoColumnsOrWidth() {
        Context context = RuntimeEnvironment.getApplication();
        // A width of 0 leaves the requested 3 columns.
        assertEquals(3, ((ColumnGridLayoutManager) attachedGrid(0, 3).getLayoutManager()).getSpanCount());
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(ThemeUtils.PREF_AUTO_COLUMN_COUNT, false).commit();
        // With automatic columns turned off, 2000 px keeps 3 columns where the previous test gets
        // 5.
        assertEquals(3, ((ColumnGridLayoutManager) attachedGrid(2000, 3).getLayoutManager()).getSpanCount());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        // An adapter with no items is enough, since only which adapter is set gets checked.
        RecyclerView.Adapter<?> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        view.setAdapter(adapter);
        assertSame(adapter, view.getAdapter());
        // Removing the view from its parent detaches it, and afterwards no adapter may remain.
        root.removeView(view);
        assertNull(view.getAdapter());
    }

    @Test
    public void glideFindsTheConfigurationInTheManifest() throws Exception {
        // Exactly one Glide module must be declared in the test manifest, and it must be
        // GlideConfiguration.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
        GlideBuilder builder = new GlideBuilder(RuntimeEnvironment.getApplication());
        modules.get(0).applyOptions(RuntimeEnvironment.getApplication(), builder);
        // decodeFormat is private in GlideBuilder, so it is read by reflection after applyOptions
        // has run.
        Field format = GlideBuilder.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(builder));
    }
}
