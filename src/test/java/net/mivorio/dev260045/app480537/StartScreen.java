package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertNotNull;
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
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Starts a station screen as the launcher does and prints what it shows: the toolbar title, each
 * row of the list and the now-playing line; on x86 it also writes target/screen-NAME.png (the
 * native graphics Robolectric draws with have no Arm Linux build). It runs the StationServer on
 * 127.0.0.1:8260 serving stubs/station, and the services the screen starts and binds, as Android
 * would. The normal test run leaves it out; the README gives its command:
 * mvn -q test -Dtest=StartScreen -Dscreen=Radio106835
 */
@RunWith(StartScreen.Runner.class)
public class StartScreen {

    static final boolean X86 = Arrays.asList("x86_64", "amd64").contains(System.getProperty("os.arch"));

    /** Runs showWithPicture on x86 and show elsewhere. */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected List<FrameworkMethod> getChildren() {
            List<FrameworkMethod> methods = new ArrayList<>();
            for (FrameworkMethod method : super.getChildren()) {
                if ((method.getAnnotation(GraphicsMode.class) != null) == X86) {
                    methods.add(method);
                }
            }
            return methods;
        }
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showWithPicture() throws Exception {
        show(true);
    }

    @Test
    public void show() throws Exception {
        show(false);
    }

    private void show(boolean picture) throws Exception {
        String screen = System.getProperty("screen");
        assertNotNull("Name the screen: -Dscreen=RadioNNNNNN", screen);
        StationServer server = new StationServer(8260, new File("stubs/station")).start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ActivityInfo screenInfo = null;
            for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
                if (info.activityInfo.name.endsWith("." + screen)) {
                    screenInfo = info.activityInfo;
                }
            }
            assertNotNull(screen + " is not in the manifest with MAIN/LAUNCHER", screenInfo);
            launch.setClassName(screenInfo.packageName, screenInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

            bindServices(app);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(screenInfo.name).asSubclass(Activity.class), launch).setup();
            settle(app);
            Activity activity = controller.get();

            System.out.println(screen + ": " + title(activity));
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                System.out.println("  " + (i + 1) + ". " + texts(holder.itemView));
            }
            System.out.println("Now playing: " + text(activity, R.id.track_title) + " " + text(activity, R.id.time_current));

            if (picture) {
                View decor = activity.getWindow().getDecorView();
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                File file = new File("target/screen-" + screen + ".png");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: " + file.getPath());
            } else {
                System.out.println("No picture: Robolectric's native graphics don't run on "
                        + System.getProperty("os.arch") + ", only on x86_64.");
            }
            controller.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    /** Creates each declared service that binds, so that bindService connects to it. */
    private void bindServices(Application app) throws Exception {
        ServiceInfo[] declared = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
        for (int i = 0; declared != null && i < declared.length; i++) {
            if (IntentService.class.isAssignableFrom(Class.forName(declared[i].name))) {
                continue;
            }
            ComponentName component = new ComponentName(app, declared[i].name);
            IBinder binder = service(declared[i].name).get().onBind(new Intent().setComponent(component));
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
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

    /**
     * Runs the services the screen starts, its main-thread work and what background tasks post
     * back, until nothing has happened for a second (at most ten seconds).
     */
    private void settle(Application app) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int round = 0, quiet = 0; round < 100 && quiet < 10; round++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent() != null) {
                ServiceController<? extends Service> service = service(started.getComponent().getClassName());
                if (service.get() instanceof IntentService) {
                    Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    handle.setAccessible(true);
                    handle.invoke(service.get(), started);
                } else {
                    service.withIntent(started).startCommand(0, ++startId);
                }
                quiet = 0;
            } else if (!looper.isIdle()) {
                looper.idle();
                quiet = 0;
            } else {
                Thread.sleep(100);
                quiet++;
            }
        }
    }

    private static String title(Activity activity) {
        ActionBar bar = activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : null;
        return String.valueOf(bar != null ? bar.getTitle() : activity.getTitle());
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        return view != null ? view.getText().toString() : "";
    }

    /** The texts of a row's shown TextViews, " | " between them. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String texts = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String child = texts(((ViewGroup) view).getChildAt(i));
            texts += texts.isEmpty() || child.isEmpty() ? child : " | " + child;
        }
        return texts;
    }
}
