package com.solrator.identityGuard.mobilesc.host;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Services the app starts run as on a device: startService and startForegroundService create the
 * app's service (once) and hand it the intent (onStartCommand), a bind then attaches to that
 * instance even without BIND_AUTO_CREATE, and stopService destroys it. Robolectric only records
 * started services; binding other services is left to Robolectric (robolectric.bindRealServices).
 * Like Android, the work runs on the main looper after the call returns, in the order asked; the
 * lifecycle calls are made directly, as Robolectric's own bound services do.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowStartedServices extends ShadowContextImpl {

    private static final Map<ComponentName, Service> running = new HashMap<>();
    private static final Set<ComponentName> started = new HashSet<>();
    private static final Map<ServiceConnection, ComponentName> connections = new HashMap<>();
    private static int startId;

    @Implementation
    @Override
    protected ComponentName startService(Intent service) {
        ComponentName component = super.startService(service);
        start(service);
        return component;
    }

    @Implementation
    @Override
    protected ComponentName startForegroundService(Intent service) {
        ComponentName component = super.startForegroundService(service);
        start(service);
        return component;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent service) {
        ComponentName component = appService(service);
        if (component != null && started.remove(component)) {
            post(() -> {
                Service instance = running.remove(component);
                if (instance != null) {
                    instance.onDestroy();
                }
            });
        }
        return super.stopService(service);
    }

    @Implementation
    @Override
    protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
        ComponentName component = appService(service);
        if (component == null || !started.contains(component)) {
            return super.bindService(service, connection, flags);
        }
        connections.put(connection, component);
        post(() -> {
            Service instance = running.get(component);
            if (instance != null && connections.get(connection) == component) {
                connection.onServiceConnected(component, instance.onBind(service));
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        if (connections.remove(connection) == null) {
            super.unbindService(connection);
        }
    }

    /**
     * A new process runs no services.
     */
    static void newProcess() {
        running.clear();
        started.clear();
        connections.clear();
        startId = 0;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent service) {
        ComponentName component = appService(service);
        if (component == null) {
            return;
        }
        started.add(component);
        Intent intent = new Intent(service);
        int id = ++startId;
        post(() -> {
            Service instance = running.get(component);
            if (instance == null) {
                try {
                    instance = Robolectric.buildService(
                            (Class<? extends Service>) Class.forName(component.getClassName()), intent).get();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                running.put(component, instance);
                instance.onCreate();
            }
            instance.onStartCommand(intent, 0, id);
        });
    }

    /**
     * The component of one of this app's services the intent names, else null.
     */
    private static ComponentName appService(Intent service) {
        ComponentName component = service.getComponent();
        return component != null && RuntimeEnvironment.getApplication().getPackageName().equals(component.getPackageName())
                ? component : null;
    }

    private static void post(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }
}
