package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.BindException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Runs a station screen under Robolectric as Android would: starts it as the launcher does
 * (MAIN/LAUNCHER from the manifest), serves the bindings it makes from the app's declared
 * services, runs the intents it starts on services (an IntentService's onHandleIntent on this
 * thread) and the main looper's work, and opens its menus and rows as a user does.
 */
class ScreenDriver {

    final Application app = RuntimeEnvironment.getApplication();
    /** Every service intent run, in order. */
    final List<Intent> started = new ArrayList<>();
    ActivityController<? extends Activity> controller;
    Activity activity;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    /** A device with its storage mounted, on which every track plays for a minute. */
    ScreenDriver() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * The stand-in station server on 127.0.0.1:8260, where the screens' arrays point, serving
     * the folder (stubs/station for the stations' files). Another run on this machine may hold the port for a while: it waits.
     */
    static StationServer startStationServer(File folder) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return new StationServer(8260, folder).start();
            } catch (BindException e) {
                if (tries == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** Starts the screen from the launcher and runs what it starts until it is quiet. */
    Activity start(String screen) throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ActivityInfo info = null;
        for (ResolveInfo resolved : app.getPackageManager().queryIntentActivities(launch, 0)) {
            if (resolved.activityInfo.name.endsWith("." + screen)) {
                info = resolved.activityInfo;
            }
        }
        assertNotNull(screen + " is not in the manifest with MAIN/LAUNCHER", info);
        launch.setClassName(info.packageName, info.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        bindServices();
        controller = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch).setup();
        activity = controller.get();
        settle(200);
        return activity;
    }

    /** Creates each declared service that binds, so that bindService connects to it. */
    private void bindServices() throws Exception {
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (int i = 0; declared != null && i < declared.length; i++) {
            if (!IntentService.class.isAssignableFrom(Class.forName(declared[i].name))) {
                ComponentName component = new ComponentName(app, declared[i].name);
                IBinder binder = service(declared[i].name).get().onBind(new Intent().setComponent(component));
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
                }
            }
        }
    }

    private ServiceController<? extends Service> service(String className) throws Exception {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
            services.put(className, controller);
        }
        return controller;
    }

    /** The running instance of a service (the one the screen binds). */
    <T extends Service> T service(Class<T> type) throws Exception {
        return type.cast(service(type.getName()).get());
    }

    /** The last intent run on the service, or null. */
    Intent ran(Class<? extends Service> type) {
        Intent last = null;
        for (Intent intent : started) {
            last = intent.getComponent().getClassName().equals(type.getName()) ? intent : last;
        }
        return last;
    }

    /** Runs the next started service intent, or else the main looper's due work; false if none. */
    boolean step() throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        Intent intent = shadowOf(app).getNextStartedService();
        if (intent != null && intent.getComponent() != null) {
            started.add(intent);
            ServiceController<? extends Service> service = service(intent.getComponent().getClassName());
            if (service.get() instanceof IntentService) {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service.get(), intent);
            } else {
                service.withIntent(intent).startCommand(0, ++startId);
            }
            return true;
        }
        if (!looper.isIdle()) {
            looper.idle();
            return true;
        }
        return false;
    }

    /** Steps until nothing has happened for quietMillis (background tasks post back meanwhile). */
    void settle(int quietMillis) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        for (int quiet = 0; quiet < quietMillis && System.currentTimeMillis() < end; ) {
            if (step()) {
                quiet = 0;
            } else {
                Thread.sleep(20);
                quiet += 20;
            }
        }
    }

    /** Steps until the condition holds, for at most ten seconds. */
    void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!step()) {
                Thread.sleep(20);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** The row of the list at the position, laid out as the screen shows it. */
    View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The position of the first row whose item passes the test. */
    int rowOf(Predicate<AudioItem> test) {
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            if (test.test(item(i))) {
                return i;
            }
        }
        throw new AssertionError("no row of the kind");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle(100);
    }

    /** Picks the options menu item and runs what it starts. */
    void option(int id) throws Exception {
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull("the options menu has no item " + activity.getResources().getResourceEntryName(id),
                menu.findItem(id));
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        settle(100);
    }

    /** The row's context menu as the screen makes it on a long press. */
    ContextMenu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    /** Picks the row's context menu item titled by the string and runs what it starts. */
    void contextItem(int position, int titleRes) throws Exception {
        ContextMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleRes))) {
                pick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("the context menu has no item " + activity.getString(titleRes));
    }

    /**
     * Picks a context menu item of the group for the row. The screens handle the cache groups
     * (11 download and play, 12 download, 13 cancel, 19 delete ...) but no screen puts them in
     * its menu, so the item is added to the row's menu here.
     */
    void contextGroup(int position, int group) throws Exception {
        pick(contextMenu(position).add(group, position, 0, "group " + group));
    }

    void pick(MenuItem item) throws Exception {
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
        settle(100);
    }

    /** Closes the screen as Android does and ends the services. */
    void finish() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }
}
