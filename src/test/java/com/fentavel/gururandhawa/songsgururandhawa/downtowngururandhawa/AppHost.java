package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the tests and StartApp: the app's services are created for real, each
 * started intent reaches its service (an IntentService's worker is waited for), binds get the
 * services' own binders, AsyncTasks run inline, and the main looper runs until nothing is left.
 * Every media source lasts DURATION ms for the host's MediaPlayer.
 */
final class AppHost {
    static final String P = "com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa";
    static final int DURATION = 5000;
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> binds = new ArrayList<>();
    private int startId;

    AppHost() {
        try {
            // The support library keeps one LocalBroadcastManager for the process; a new one per
            // test keeps earlier tests' receivers away.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        bindable(new Intent(P + ".audio.action.START", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    <T extends Service> T service(Class<T> serviceClass) {
        Service service = services.get(serviceClass.getName());
        if (service == null) {
            service = Robolectric.buildService(serviceClass).create().get();
            services.put(serviceClass.getName(), service);
        }
        return serviceClass.cast(service);
    }

    private void bindable(Intent intent) {
        Service service = service(serviceClass(intent));
        binds.add(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Delivers every started intent to its service and idles the main looper until both are done.
     * The host records each bind as a started intent too; those are not delivered.
     */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null && binds.stream().noneMatch(intent::filterEquals)) {
                deliver(intent);
            }
        } while (intent != null);
    }

    void deliver(Intent intent) {
        Service service = service(serviceClass(intent));
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            try {
                Field worker = IntentService.class.getDeclaredField("mServiceLooper");
                worker.setAccessible(true);
                shadowOf((Looper) worker.get(service)).idle();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
