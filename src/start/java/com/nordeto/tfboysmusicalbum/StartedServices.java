package com.nordeto.tfboysmusicalbum;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the system's part for the services that code starts, which Robolectric records but doesn't
 * run: one instance of each service, created at its first start or bind and given each intent in
 * turn; an IntentService handles each intent in a new instance.
 */
final class StartedServices {
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();
    private final Map<Class<?>, Service> last = new HashMap<>();
    private int startId;

    /** Runs the started services and idles the main looper until done, for at most ten seconds. */
    void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Intent intent;
            while (null != (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService())) {
                run(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private void run(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            IntentServiceController<? extends IntentService> c =
                    Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
            last.put(type, c.get());
            c.destroy();
        } else {
            controller(type, intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    private ServiceController<?> controller(Class<? extends Service> type, Intent intent) {
        ServiceController<?> c = running.get(type);
        if (null == c) {
            c = Robolectric.buildService(type, intent).create();
            running.put(type, c);
            last.put(type, c.get());
        }
        return c;
    }

    /** Binds a client as the system would: the binder that the service's onBind returns. */
    IBinder bind(Class<? extends Service> type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        return controller(type, intent).get().onBind(intent);
    }

    /** The running instance of the service, or the last one that handled an intent. */
    <T extends Service> T get(Class<T> type) {
        return type.cast(last.get(type));
    }

    /** Destroys the service, so that the next start or bind makes a new one. */
    void stop(Class<? extends Service> type) {
        running.remove(type).destroy();
    }

    void stopAll() {
        for (ServiceController<?> c : running.values()) c.destroy();
        running.clear();
    }
}
