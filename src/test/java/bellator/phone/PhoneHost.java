package bellator.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.ListAdapter;

import bellator.phone.stubs.ShadowClosingBluetoothServerSocket;
import bellator.phone.stubs.ShadowLocalServerSocket;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Plays the phone's part for the app under Robolectric, and no more: it opens the app from the
 * launcher intent, creates Engine and hands its binder to bindService, delivers each intent the app
 * starts to Engine.onStartCommand, and runs the main looper with its clock in step with real time.
 * Run it as the README says: mvn -B test -Dtest=PhoneHost -Dphone.usb=true -Dphone.seconds=60
 * (also -Dphone.usb_legacy=true, -Dphone.spp=true, -Dphone.adb=0 for USB debugging off). The tests
 * use its host methods.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {
    final Application app = RuntimeEnvironment.getApplication();
    Engine engine;
    ActivityController<BellaTor> controller;
    BellaTor screen;
    private int startId;
    private long clock = System.nanoTime();

    @Test
    public void serve() {
        PhoneHost host = start(!"0".equals(System.getProperty("phone.adb")));
        for (String key : new String[] {"usb_legacy", "usb", "spp"}) {
            if (Boolean.getBoolean("phone." + key)) {
                host.click(key);
            }
        }
        long end = System.currentTimeMillis() + 1000L * Long.getLong("phone.seconds", 0);
        String shown = null;
        do {
            host.run(100);
            String now = host.render();
            if (!now.equals(shown)) {
                System.out.println(shown = now);
            }
        } while (System.currentTimeMillis() < end);
        host.stop();
    }

    /** Opens the settings screen as a phone does, with USB debugging on or off. */
    static PhoneHost start(boolean adb) {
        PhoneHost host = new PhoneHost();
        ShadowClosingBluetoothServerSocket.listening = null;
        Settings.Global.putInt(host.app.getContentResolver(), Settings.Global.ADB_ENABLED, adb ? 1 : 0);
        host.engine = Robolectric.buildService(Engine.class).create().get();
        shadowOf(host.app).setComponentNameAndServiceForBindService(
                new ComponentName(host.app, Engine.class),
                host.engine.onBind(new Intent(Engine.BIND).setClass(host.app, Engine.class)));
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        host.controller = Robolectric.buildActivity(BellaTor.class, launch).setup();
        host.screen = host.controller.get();
        host.idle();
        return host;
    }

    /** Delivers the started intents and runs the main looper until both are done. */
    void idle() {
        Intent started;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
            if (started != null) {
                engine.onStartCommand(started, 0, ++startId);
            }
        } while (started != null || !shadowOf(Looper.getMainLooper()).isIdle());
    }

    /** Serves for the given real time, the looper's clock following it. */
    void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
            clock = now;
            idle();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Serves until the condition holds, or fails after ten seconds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            run(10);
        }
    }

    /** Connects to the USB tether's local socket as the computer's driver does, through adb. */
    static Packets connectUsb(byte[] header) throws java.io.IOException {
        LocalSocket socket = new LocalSocket();
        socket.connect(new LocalSocketAddress(ShadowLocalServerSocket.lastName));
        Packets computer = new Packets(socket.getInputStream(), socket.getOutputStream());
        computer.send(header);
        return computer;
    }

    String summary(String key) {
        return String.valueOf(screen.findPreference(key).getSummary());
    }

    CheckBoxPreference checkBox(String key) {
        return (CheckBoxPreference) screen.findPreference(key);
    }

    /** Clicks a preference's row as a user does. */
    void click(String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        ListAdapter adapter = root.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == root.findPreference(key)) {
                screen.getListView().performItemClick(null, i, adapter.getItemId(i));
            }
        }
        idle();
    }

    /** Picks a value in a list preference as its dialog does. */
    void choose(String key, String value) {
        ListPreference list = (ListPreference) screen.findPreference(key);
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
        idle();
    }

    /** The message of the dialog showing, or null. */
    String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || !(dialog instanceof android.app.AlertDialog)) {
            return null;
        }
        return String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage());
    }

    /** The settings screen as text: each preference's title, summary, checked and enabled. */
    String render() {
        StringBuilder text = new StringBuilder();
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            Preference preference = root.getPreference(i);
            text.append(preference.getTitle()).append(" | ").append(preference.getSummary());
            if (preference instanceof CheckBoxPreference) {
                text.append(((CheckBoxPreference) preference).isChecked() ? " | [x]" : " | [ ]");
            }
            text.append(preference.isEnabled() ? "\n" : " | disabled\n");
        }
        String message = dialogMessage();
        return message == null ? text.toString() : text.append("Dialog: ").append(message).append('\n').toString();
    }

    /** Closes the screen and the service as the phone does. */
    void stop() {
        controller.pause();
        idle();
        engine.onDestroy();
    }
}
