/*
 * Background service that owns the USB and Bluetooth SPP tether servers, each run on its own
 * thread, and reports their states to registered listeners. Start intents carry a service bit mask
 * (1 USB, 2 SPP) plus resolver and option extras; handleIntent starts what is asked for and stops
 * the service when neither server exists. Binder calls from the activity and stop requests from
 * the servers through EngineStopper become messages on a Handler created with the service, so the
 * server fields change on the same thread that runs start commands. Whenever a server appears or
 * goes away, the foreground notification is rebuilt or removed.
 */
package bellator.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import eu.bellator.pro.R;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Engine extends Service {
    
    static final String BIND = "bellator.phone.Engine.BIND";
    static final String EXTRA_SERVICES = "services";
    
    /**
     * Looked up by reflection and null when the platform lacks them; setForeground is only invoked
     * below ECLAIR and setLatestEventInfo only below JELLY_BEAN.
     */
    private final Method setForegroundMethod;
    private final Method setLatestEventInfoMethod;
    private final Handler handler;
    private final IEngine.EngineStub binder;
    private final RemoteCallbackList<IListener> callbacks;
    private final EngineStopper stopper;
    /**
     * True below ECLAIR, where SPP is never attempted and listeners receive -6 for it.
     */
    private final boolean legacySdk;
    /**
     * Created in onCreate and handed to each new server; cleared in onDestroy.
     */
    private PowerManager.WakeLock wakeLock;
    private Servers.BaseServer usbTether;
    private BluetoothSupport.ServerAcceptor sppTether;
    private Thread usbThread;
    private Thread sppThread;
    
    public Engine() {
        // what 1 registers a listener and then broadcasts the current states to every listener,
        // using -1 when a server is absent. what 2 stops the masked services and then possibly the
        // whole service. What 3 and 4 arrive from EngineStopper.
        handler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message msg) {
                boolean result;
                switch (msg.what) {
                    case 1:
                        if (callbacks.register((IListener) msg.obj)) {
                            broadcastUsbState(usbTether != null ? usbTether.getState() : -1);
                            if (sppTether != null) {
                                broadcastSppState(sppTether.getState(), sppTether.address);
                            } else {
                                broadcastSppState(legacySdk ? -6 : -1, null);
                            }
                        }
                        result = true;
                        break;
                    case 2:
                        final int services = msg.arg1;
                        if ((services & 1) != 0) stopUsbTether();
                        if ((services & 2) != 0) stopSppTether();
                        stopIfIdle();
                        result = true;
                        break;
                    case 3:
                        requestUsbStop();
                        result = true;
                        break;
                    case 4:
                        requestSppStop();
                        result = true;
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });
        // stop and register only report whether the message was queued, not whether the work
        // happened; unregister acts directly on the RemoteCallbackList, which handles concurrent
        // access itself.
        binder = new IEngine.EngineStub() {
            public boolean stop(int services) {
                return handler.sendMessage(Message.obtain(handler, 2, services, 0, null));
            }

            public boolean register(IListener callback) {
                return handler.sendMessage(Message.obtain(handler, 1, callback));
            }

            public boolean unregister(IListener callback) {
                return callbacks.unregister(callback);
            }
        };
        callbacks = new RemoteCallbackList<IListener>();
        stopper = new EngineStopper(handler);
        legacySdk = DeviceUtils.sdkVersion() < Build.VERSION_CODES.ECLAIR;
        Method setForegroundMethod, setLatestEventInfoMethod;
        try {
            setForegroundMethod = Service.class.getMethod("setForeground", boolean.class);
        } catch (NoSuchMethodException e) {
            setForegroundMethod = null;
        }
        this.setForegroundMethod = setForegroundMethod;
        try {
            setLatestEventInfoMethod = Notification.class.getMethod("setLatestEventInfo",
                    Context.class, CharSequence.class, CharSequence.class,
                    PendingIntent.class);
        } catch (NoSuchMethodException e) {
            setLatestEventInfoMethod = null;
        }
        this.setLatestEventInfoMethod = setLatestEventInfoMethod;
    }
    
    /**
     * Waits for a listener thread to end and always returns null, so callers clear their field in
     * the same assignment; an interrupt just ends the wait early.
     */
    private Thread joinThread(Thread thread) {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                /* pass */
            }
        }
        return null;
    }
    
    private void stopIfIdle() {
        if ((usbTether == null) && (sppTether == null)) {
            stopSelf();
        }
    }
    
    private void broadcastUsbState(int state) {
        // beginBroadcast takes a snapshot of the listeners, counting down visits each one once, a
        // dead listener's RemoteException is ignored, and finishBroadcast must follow each begin.
        int pending = callbacks.beginBroadcast();
        while (pending > 0) {
            pending--;
            try {
                callbacks.getBroadcastItem(pending)
                        .onUsbState(state);
            } catch (RemoteException e) {
                /* pass */
            }
        }
        callbacks.finishBroadcast();
    }
    
    private void broadcastSppState(int state, String address) {
        int pending = callbacks.beginBroadcast();
        while (pending > 0) {
            pending--;
            try {
                callbacks.getBroadcastItem(pending)
                        .onSppState(state, address);
            } catch (RemoteException e) {
                /* pass */
            }
        }
        callbacks.finishBroadcast();
    }
    
    /**
     * A null intent, as a sticky restart delivers, starts nothing; stopIfIdle then ends the
     * service unless a server is already running.
     */
    private void handleIntent(Intent intent) {
        if (intent != null) {
            final int services = intent.getIntExtra(EXTRA_SERVICES, 0);
            final String id = intent.getStringExtra("resolver");
            if ((services & 1) != 0) {
                final boolean legacyUsb = intent.getBooleanExtra("usb_legacy", false);
                startUsb(id, legacyUsb);
            }
            if ((services & 2) != 0) {
                final boolean disguise = intent.getBooleanExtra("spp_disguise", false);
                startSpp(id, disguise);
            }
        }
        stopIfIdle();
    }
    
    /**
     * Does nothing if a USB server exists. Listeners get -4 when ADB is off, -3 when the native
     * library fails to load, and -2 when server creation throws. legacyUsb picks the TCP server
     * over the local one. The notification and state are updated, and any previous thread is
     * joined before the new one starts.
     */
    private void startUsb(String id, boolean legacyUsb) {
        if (usbTether == null) {
            if (!DeviceUtils.isAdbOn(this)) {
                broadcastUsbState(-4);
                return;
            }
            try {
                System.loadLibrary("bellator");
            } catch (UnsatisfiedLinkError e) {
                broadcastUsbState(-3);
                return;
            }
            try {
                final int[] ids = resolverIds(id);
                if (legacyUsb) {
                    usbTether = new Servers.TcpServer(stopper, wakeLock, ids);
                } else {
                    usbTether = new Servers.LocalServer(stopper, wakeLock, ids);
                }
            } catch (IOException e) {
                broadcastUsbState(-2);
                return;
            }
            updateNotification();
            broadcastUsbState(usbTether.getState());
            usbThread = joinThread(usbThread);
            usbThread = new Thread(usbTether, "usb_listen");
            usbThread.start();
        }
    }
    
    // DNS server addresses of the chosen resolver, or null for the default
    private static int[] resolverIds(String id) {
        int[] ids = null;
        if ("google".equals(id)) {
            ids = new int[]{ 0x08080808, 0x08080404 };
        } else {
            if ("opendns".equals(id)) {
                ids = new int[]{ 0xD043DEDE, 0xD043DCDC };
            }
        }
        return ids;
    }
    
    /**
     * Handles a stop requested by the server itself. The current state is broadcast first, and a
     * positive state makes the request return without stopping anything. Otherwise the server is
     * torn down, -1 is broadcast, and the service may stop.
     */
    private void requestUsbStop() {
        if (usbTether != null) {
            final int state = usbTether.getState();
            broadcastUsbState(state);
            if (state <= 0) {
                usbTether.stop();
                usbTether = null;
                updateNotification();
                usbThread = joinThread(usbThread);
            } else {
                return;
            }
        }
        broadcastUsbState(-1);
        stopIfIdle();
    }
    
    /**
     * Skipped while SPP runs or below ECLAIR. Listeners get -5 when there is no adapter and -4
     * when the library fails; an IOException gives -2 when its message equals the not-allowed text
     * and -3 otherwise.
     */
    private void startSpp(String id, boolean disguise) {
        if ((sppTether == null) && !legacySdk) {
            final Object bluetooth = BluetoothSupport.getDefaultAdapter();
            if (bluetooth != null) {
                try {
                    System.loadLibrary("bellator");
                } catch (UnsatisfiedLinkError e) {
                    broadcastSppState(-4, null);
                    return;
                }
                try {
                    sppTether = new BluetoothSupport.ServerAcceptor(stopper, wakeLock, bluetooth, resolverIds(id), disguise);
                } catch (IOException e) {
                    int result;
                    if ("Error:BellaTor Not allowed".equals(e.getMessage())) {
                        result = -2;
                    } else {
                        result = -3;
                    }
                    broadcastSppState(result, null);
                    return;
                }
                updateNotification();
                broadcastSppState(sppTether.getState(), sppTether.address);
                sppThread = joinThread(sppThread);
                sppThread = new Thread(sppTether, "spp_listen");
                sppThread.start();
            } else {
                broadcastSppState(-5, null);
            }
        }
    }
    
    private void requestSppStop() {
        if (sppTether != null) {
            final int state = sppTether.getState();
            broadcastSppState(state, sppTether.address);
            if (state <= 0) {
                sppTether.stop();
                sppTether = null;
                updateNotification();
                sppThread = joinThread(sppThread);
            } else {
                return;
            }
        }
        broadcastSppState(-1, null);
        stopIfIdle();
    }
    
    /**
     * Stops without checking the state, unlike requestUsbStop; when no server exists, nothing is
     * broadcast.
     */
    private void stopUsbTether() {
        if (usbTether != null) {
            usbTether.stop();
            usbTether = null;
            updateNotification();
            usbThread = joinThread(usbThread);
            broadcastUsbState(-1);
        }
    }
    
    private void stopSppTether() {
        if (sppTether != null) {
            sppTether.stop();
            sppTether = null;
            updateNotification();
            sppThread = joinThread(sppThread);
            broadcastSppState(-1, null);
        }
    }
    
    /**
     * Picks the status text from which servers exist and removes the notification when neither
     * does. Below ECLAIR it only marks the service foreground; otherwise it builds a notification
     * whose tap reopens the settings screen, using the reflected setLatestEventInfo below
     * JELLY_BEAN, a helper below O, and a channel notification from O on.
     */
    private void updateNotification() {
        int text;
        if (usbTether != null) {
            if (sppTether != null) {
                text = R.string.status_enabled_all;
            } else {
                text = R.string.status_enabled_usb;
            }
        } else {
            if (sppTether != null) {
                text = R.string.status_enabled_spp;
            } else {
                removeNotification();
                return;
            }
        }
        final int sdk = DeviceUtils.sdkVersion();
        if (sdk < Build.VERSION_CODES.ECLAIR) {
            try {
                setForegroundMethod.invoke(this, true);
            } catch (InvocationTargetException e) {
                /* pass */
            } catch (IllegalAccessException e) {
                /* pass */
            }
        } else {
            final Intent intent = new Intent(this, BellaTor.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);
            final CharSequence tip = getText(text);
            final CharSequence content = getText(R.string.status_tip);
            final Notification notification;
            if (sdk < Build.VERSION_CODES.JELLY_BEAN) {
                notification = new Notification();
                notification.icon = R.drawable.status;
                // when = 0 keeps the notification from showing a timestamp.
                notification.when = 0;
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                // Using reflection for compatibility
                try {
                    setLatestEventInfoMethod.invoke(notification, this, tip, content, pending);
                } catch (InvocationTargetException e) {
                    /* pass */
                } catch (IllegalAccessException e) {
                    /* pass */
                }
            } else if (sdk < Build.VERSION_CODES.O) {
                notification = LegacyNotifications.buildNotification(this, tip, content, pending);
            } else {
                notification = ChannelNotifications.buildChannelNotification(this, tip, content, pending);
            }
            ServiceCompat.startForegroundCompat(this, text, notification);
        }
    }
    
    private void removeNotification() {
        if (DeviceUtils.sdkVersion() < Build.VERSION_CODES.ECLAIR) {
            try {
                setForegroundMethod.invoke(this, false);
            } catch (InvocationTargetException e) {
                /* pass */
            } catch (IllegalAccessException e) {
                /* pass */
            }
        } else {
            ServiceCompat.stopForegroundCompat(this);
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Only the BIND action gets the binder; any other bind receives null.
        return BIND.equals(intent.getAction()) ? binder : null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        final PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
        // Partial lock keeps the CPU running; it is created here but acquired only by code that
        // receives it.
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "bellator");
        if (DeviceUtils.sdkVersion() >= Build.VERSION_CODES.O) {
            // On O and later the channel must exist before any channel notification is posted.
            ChannelNotifications.createChannel(this);
        }
    }
    
    @Override
    public void onDestroy() {
        // Servers are stopped before their threads are joined, and kill drops every registered
        // listener.
        wakeLock = null;
        if (usbTether != null) {
            usbTether.stop();
            usbTether = null;
        }
        if (sppTether != null) {
            sppTether.stop();
            sppTether = null;
        }
        removeNotification();
        callbacks.kill();
        usbThread = joinThread(usbThread);
        sppThread = joinThread(sppThread);
        super.onDestroy();
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        // Only older platforms call onStart directly; overriding onStartCommand keeps newer ones
        // from calling it, so handleIntent runs once per start.
        handleIntent(intent);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY lets the system restart the service after it is killed, with a null intent.
        return START_STICKY;
    }

    /**
     * Lets servers request their own stop by posting message 3 or 4, so the teardown runs on the
     * handler's thread whichever thread calls it.
     */
    static final class EngineStopper {
        private final Handler handler;

        EngineStopper(Handler handler) {
            this.handler = handler;
        }

        void requestUsbStop() {
            handler.sendMessage(Message.obtain(handler, 3, null));
        }

        void requestSppStop() {
            handler.sendMessage(Message.obtain(handler, 4, null));
        }
    }
    
}
