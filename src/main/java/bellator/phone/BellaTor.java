/*
 * Settings screen that lets the user switch USB and Bluetooth SPP tethering on and off and shows
 * the live state the Engine service reports. On resume it binds to Engine and disables every
 * control. Once connected, it registers a listener whose callbacks are posted through a Handler,
 * so updateUsbStatus and updateSppStatus re-enable controls and show summaries or error dialogs on
 * the main thread. Toggling a checkbox either starts Engine with a service bit mask (1 for USB, 2
 * for SPP) or asks the bound engine to stop that bit, and the checkbox only changes when the
 * engine reports back. Static helpers start the engine from saved preferences and open system
 * settings pages.
 */
package bellator.phone;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.Settings;

import eu.bellator.pro.R;

public final class BellaTor extends PreferenceActivity
        implements ServiceConnection {
    /**
     * True while the bindService call made in onResume has succeeded and has not yet been undone
     * in onPause; it guards unbindService so each bind is undone only once.
     */
    private boolean bound;
    private ListPreference resolverPref;
    private CheckBoxPreference usbPref;
    private Preference usbSetupPref;
    private CheckBoxPreference usbLegacyPref;
    private CheckBoxPreference sppPref;
    private Preference sppSetupPref;
    private CheckBoxPreference sppDisguisePref;
    private SharedPreferences prefs;
    /**
     * Remote engine proxy, set in onServiceConnected and cleared in onPause or on disconnect;
     * while it is null, a request to switch a service off cannot be sent and the toggle is
     * ignored.
     */
    private IEngine engine;
    /**
     * Created during activity construction, so it runs on that thread; what 1 carries the USB
     * state in arg1, and what 2 carries the SPP state in arg1 and the device address in obj.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            boolean result;
            switch (msg.what) {
                case 1:
                    updateUsbStatus(msg.arg1);
                    result = true;
                    break;
                case 2:
                    updateSppStatus(msg.arg1, (String) msg.obj);
                    result = true;
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    });
    /**
     * Listener passed to the engine through register; it only posts messages to handler, so every
     * preference update happens on the handler's thread rather than on the calling binder thread.
     */
    private final IListener callback = new IListener.ListenerStub() {
        @Override
        public void onUsbState(int state) {
            handler.sendMessage(Message.obtain(handler, 1, state, 0, null));
        }

        @Override
        public void onSppState(int state, String address) {
            handler.sendMessage(Message.obtain(handler, 2, state, 0, address));
        }
    };

    /**
     * Puts every control into a neutral, disabled state until the engine reports real states; used
     * on resume and on service disconnect, so no checkbox can be toggled while no engine is
     * available.
     */
    private void disableAll() {
        resolverPref.setSummary(null);
        resolverPref.setEnabled(false);
        usbPref.setSummary(R.string.option_unknown);
        usbPref.setChecked(false);
        usbPref.setEnabled(false);
        usbSetupPref.setEnabled(false);
        usbLegacyPref.setSummary(null);
        usbLegacyPref.setEnabled(false);
        sppPref.setSummary(R.string.option_unknown);
        sppPref.setChecked(false);
        sppPref.setEnabled(false);
        sppSetupPref.setEnabled(false);
        sppDisguisePref.setSummary(null);
        sppDisguisePref.setEnabled(false);
    }

    /**
     * Either button clears the wizard flag, so onCreate will not show the welcome dialog again;
     * only the positive button goes on to the USB setup flow.
     */
    private void onWelcomeChoice(int button) {
        prefs.edit()
                .putBoolean("wizard", false)
                .commit();
        if (button == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(BellaTor.this,
                    Setup.ChooseUsb.class));
        }
    }

    /**
     * Maps an SPP state code onto the controls: a positive code means running (2 or more shows
     * connected, 1 shows the address when known), -6 means unsupported so the SPP controls stay
     * disabled, and 0 or another negative means stopped. Example: spp = -3 re-enables the stopped
     * controls, then shows the rfcomm failure message with a button to open Bluetooth settings.
     */
    private void updateSppStatus(int spp, String address) {
        if (spp > 0) {
            // While SPP runs, the resolver only shows a locked summary; its enabled flag is left
            // as the toggle handler or disableAll set it.
            resolverPref.setSummary(R.string.option_locked_any);
            if (spp >= 2) {
                sppPref.setSummary(R.string.connected);
            } else {
                if (address == null) {
                    sppPref.setSummary(R.string.spp_enabled_no_address);
                } else {
                    String format = getResources().getString(R.string.spp_enabled);
                    sppPref.setSummary(String.format(format, address));
                }
            }
            sppPref.setChecked(true);
            sppPref.setEnabled(true);
            sppSetupPref.setEnabled(true);
            sppDisguisePref.setSummary(R.string.option_locked_spp);
            return;
        }
        if (spp == -6) {
            // The resolver becomes editable again only when the USB checkbox is not checked, so a
            // running USB service keeps the choice locked.
            if (!usbPref.isChecked()) {
                resolverPref.setSummary(resolverPref.getEntry());
                resolverPref.setEnabled(true);
            }
            sppPref.setSummary(R.string.spp_unsupported);
            sppPref.setEnabled(false);
            sppSetupPref.setSummary(null);
            sppSetupPref.setEnabled(false);
            sppDisguisePref.setSummary(R.string.spp_unsupported);
            sppDisguisePref.setEnabled(false);
            return;
        }
        // Stopped state: the SPP controls are usable again, and codes -5 to -2 additionally
        // explain why SPP failed.
        if (!usbPref.isChecked()) {
            resolverPref.setSummary(resolverPref.getEntry());
            resolverPref.setEnabled(true);
        }
        sppPref.setSummary(null);
        sppPref.setChecked(false);
        sppPref.setEnabled(true);
        sppSetupPref.setEnabled(true);
        sppDisguisePref.setSummary(R.string.spp_disguise_tip);
        sppDisguisePref.setEnabled(true);
        int message;
        switch (spp) {
            case -5:
                message = R.string.no_bluetooth_hw;
                break;
            case -4:
                message = R.string.jni_failed;
                break;
            case -3:
                message = R.string.rfcomm_failed;
                break;
            case -2:
                message = R.string.rfcomm_denied;
                break;
            // Codes such as 0 or -1 are a plain stop and need no dialog.
            default:
                return;
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Only the rfcomm failure offers a shortcut to Bluetooth settings; the other errors show
        // the message alone.
        if (spp == -3) {
            dialog.setPositiveButton(R.string.open_bluetooth,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                openBluetoothSettings(BellaTor.this);
                            }
                        }
                    }
            );
        }
        dialog.setMessage(message)
                .show();
    }

    /**
     * Opens developer options directly when the platform is older than O or development settings
     * are already enabled. Below N, a missing settings activity falls back to
     * openAppDevelopmentSettings. In every other case, including a missing activity on N or later,
     * a dialog explains how to reveal the options and offers a button to device info.
     * FLAG_ACTIVITY_NEW_TASK lets a non-activity Context start these screens.
     */
    static void openDevelopmentSettings(final Context context) {
        int sdk = DeviceUtils.sdkVersion();
        if ((sdk < Build.VERSION_CODES.O) || AdbSettings.isDevelopmentEnabled(context)) {
            try {
                context.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                if (sdk < Build.VERSION_CODES.N) {
                    openAppDevelopmentSettings(context);
                    return;
                }
            }
        }
        new AlertDialog.Builder(context)
                .setMessage((sdk < Build.VERSION_CODES.O) ? R.string.development_hidden_25 : R.string.development_hidden_26)
                .setPositiveButton(R.string.open_device_info, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        if (button == DialogInterface.BUTTON_POSITIVE) {
                            openDeviceInfo(context);
                        }
                    }
                })
                .show();
    }

    /**
     * Merges the requested service bits with those saved as enabled: each requested bit is stored
     * as true, and each stored true bit is added to the mask. Example: services = 2 with usb saved
     * true stores spp = true and starts the engine with mask 3. A user action with an empty mask
     * starts nothing, while a non-user call always reaches the engine, even with mask 0.
     */
    static void startServices(Context context, boolean userAction, int services) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if ((services & 1) != 0) {
            prefs.edit()
                    .putBoolean("usb", true)
                    .commit();
        } else {
            if (prefs.getBoolean("usb", false)) {
                services |= 1;
            }
        }
        if ((services & 2) != 0) {
            prefs.edit()
                    .putBoolean("spp", true)
                    .commit();
        } else {
            if (prefs.getBoolean("spp", false)) {
                services |= 2;
            }
        }
        if (!userAction || (services != 0)) {
            String id = prefs.getString("resolver", null);
            boolean disguise = prefs.getBoolean("spp_disguise", false);
            boolean legacyUse = prefs.getBoolean("usb_legacy", false);
            startEngine(context, userAction, services, id, disguise, legacyUse);
        }
    }

    /**
     * Packs the mask and options as the extras Engine.handleIntent reads back under the same keys.
     * On O and later a user-initiated start is handed to
     * ChannelNotifications.startForegroundService; every other start uses plain startService.
     */
    private static void startEngine(Context context, boolean userAction, int services, String id, boolean disguise, boolean legacyUse) {
        Intent intent = new Intent(context, Engine.class)
                .putExtra(Engine.EXTRA_SERVICES, services)
                .putExtra("resolver", id)
                .putExtra("spp_disguise", disguise)
                .putExtra("usb_legacy", legacyUse);
        if (DeviceUtils.sdkVersion() >= Build.VERSION_CODES.O && userAction) {
            ChannelNotifications.startForegroundService(context, intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Always returns false, which rejects the checkbox change, so the box only flips when
     * updateUsbStatus receives the engine's report. When enabling, or when the engine accepted the
     * stop, the related controls are disabled until that report arrives. If no engine took the
     * stop, the method returns before touching any control.
     */
    private boolean onUsbToggled(boolean enable) {
        if (enable) {
            applyServiceFlags(1);
        } else if (!requestEngineStop(1)) {
            return false;
        }
        resolverPref.setEnabled(false);
        usbPref.setSummary(null);
        usbPref.setEnabled(false);
        usbSetupPref.setEnabled(false);
        usbLegacyPref.setEnabled(false);
        return false;
    }

    /**
     * CLEAR_TOP brings an existing instance of this screen forward instead of stacking a new one
     * on top of it.
     */
    static Intent clearTopIntent(Context context) {
        return new Intent(context, BellaTor.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /**
     * Also clears the wizard flag, so opening setup manually suppresses the welcome dialog as
     * well.
     */
    private void openUsbSetup() {
        prefs.edit()
                .putBoolean("wizard", false)
                .commit();
        startActivity(new Intent(this, Setup.ChooseUsb.class));
    }

    /**
     * A positive state means USB is running (2 or more shows connected). Zero or a negative state
     * means stopped, and -4, -3 and -2 also raise a dialog; Engine sends these when ADB is off,
     * the native library fails to load, or server creation throws. For -4, the message and button
     * depend on the platform: below ICE_CREAM_SANDWICH the _3 variants, below O the _14 message,
     * otherwise the _26 message.
     */
    private void updateUsbStatus(int usb) {
        if (usb > 0) {
            resolverPref.setSummary(R.string.option_locked_any);
            usbPref.setSummary(usb >= 2 ? R.string.connected : R.string.usb_enabled);
            usbPref.setChecked(true);
            usbPref.setEnabled(true);
            usbSetupPref.setEnabled(true);
            usbLegacyPref.setSummary(R.string.option_locked_usb);
        } else {
            // The resolver stays locked while the SPP checkbox is checked.
            if (!sppPref.isChecked()) {
                resolverPref.setSummary(resolverPref.getEntry());
                resolverPref.setEnabled(true);
            }
            usbPref.setSummary(null);
            usbPref.setChecked(false);
            usbPref.setEnabled(true);
            usbSetupPref.setEnabled(true);
            usbLegacyPref.setSummary(R.string.usb_legacy_tip);
            usbLegacyPref.setEnabled(true);
            int message;
            // Default button text; only the oldest platforms replace it in the -4 case.
            int button = R.string.open_development_14;
            switch (usb) {
                case -4:
                    int sdk = DeviceUtils.sdkVersion();
                    if (sdk < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        message = R.string.adb_disabled_3;
                        button = R.string.open_development_3;
                    } else if (sdk < Build.VERSION_CODES.O) {
                        message = R.string.adb_disabled_14;
                    } else {
                        message = R.string.adb_disabled_26;
                    }
                    break;
                case -3:
                    message = R.string.jni_failed;
                    break;
                case -2:
                    message = R.string.port_busy;
                    break;
                default:
                    return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            if (usb == -4) {
                // A final copy is needed because the anonymous listener captures it.
                final int finalButton = button;
                dialog.setPositiveButton(finalButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            openDevelopmentSettings(BellaTor.this);
                        }
                    }
                });
            }
            dialog.setMessage(message)
                    .show();
        }
    }

    /**
     * Same pattern as onUsbToggled for bit 2: the change is always rejected, and the checkbox
     * waits for updateSppStatus.
     */
    private boolean onSppToggled(boolean enable) {
        if (enable) {
            applyServiceFlags(2);
        } else if (!requestEngineStop(2)) {
            return false;
        }
        resolverPref.setEnabled(false);
        sppPref.setSummary(null);
        sppPref.setEnabled(false);
        sppSetupPref.setEnabled(false);
        sppDisguisePref.setEnabled(false);
        return false;
    }

    private void openSppSetup() {
        startActivity(new Intent(this, Setup.ChooseSpp.class));
    }

    /**
     * Calls stop on the bound engine, which in Engine posts a stop of the given services.
     * Returns true only if the engine accepted the request; false when no engine is connected or
     * the call failed.
     */
    private boolean requestEngineStop(int services) {
        // Read into a local once, so a concurrent clear of the field cannot turn it null between
        // the check and the call.
        IEngine engine = this.engine;
        if (engine != null) {
            try {
                return engine.stop(services);
            } catch (RemoteException e) {
                /* pass */
            }
        }
        return false;
    }

    /**
     * Uses the current on-screen resolver, disguise and legacy values rather than the saved ones,
     * and passes userAction false, so this path always uses plain startService.
     */
    private void applyServiceFlags(int services) {
        startEngine(this, false, services, resolverPref.getValue(),
                sppDisguisePref.isChecked(), usbLegacyPref.isChecked());
    }

    /**
     * A missing Bluetooth settings screen is ignored and nothing opens.
     */
    private static void openBluetoothSettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            /* pass */
        }
    }

    private static void openDeviceInfo(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_DEVICE_INFO_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            /* pass */
        }
    }

    /**
     * Tries the Settings app's own action string first, then falls back to the general application
     * settings screen.
     */
    private static void openAppDevelopmentSettings(Context context) {
        try {
            context.startActivity(new Intent("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Settings.ACTION_APPLICATION_SETTINGS)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        addPreferencesFromResource(R.xml.settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        resolverPref = (ListPreference) findPreference("resolver");
        // Shows the chosen entry as the summary. An unknown value makes findIndexOfValue return
        // -1, the array access throws, and the change is rejected.
        resolverPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                ListPreference pref = (ListPreference) preference;
                int index = pref.findIndexOfValue((String) newValue);
                boolean result;
                try {
                    pref.setSummary(pref.getEntries()[index]);
                    result = true;
                } catch (ArrayIndexOutOfBoundsException e) {
                    result = false;
                }
                return result;
            }
        });
        usbPref = (CheckBoxPreference) findPreference("usb");
        // A CheckBoxPreference reports its new value as a Boolean, hence the cast.
        usbPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return onUsbToggled((Boolean) newValue);
            }
        });
        usbSetupPref = findPreference("usb_setup");
        usbSetupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openUsbSetup();
                return true;
            }
        });
        usbLegacyPref = (CheckBoxPreference) findPreference("usb_legacy");
        sppPref = (CheckBoxPreference) findPreference("spp");
        sppPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return onSppToggled((Boolean) newValue);
            }
        });
        sppSetupPref = findPreference("spp_setup");
        sppSetupPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                openSppSetup();
                return true;
            }
        });
        sppDisguisePref = (CheckBoxPreference) findPreference("spp_disguise");
        final Preference about = findPreference("about");
        about.setIntent(new Intent(Intent.ACTION_VIEW, AppLinks.HOME_URL)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        about.setTitle("1.1.19");
        // Starts the engine with whatever services the stored checkboxes show; with mask 0 the
        // engine starts nothing and stops itself if no server is running.
        int services = 0;
        if (usbPref.isChecked()) services |= 1;
        if (sppPref.isChecked()) services |= 2;
        applyServiceFlags(services);
        // The flag defaults to true, so the welcome dialog appears on first launch until a choice
        // clears it.
        if (prefs.getBoolean("wizard", true)) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int button) {
                    onWelcomeChoice(button);
                }
            };
            new AlertDialog.Builder(this)
                    .setMessage(R.string.welcome)
                    .setPositiveButton(R.string.welcome_yes, listener)
                    .setNegativeButton(R.string.welcome_no, listener)
                    .show();
        }
    }

    @Override
    protected void onPause() {
        // The field is cleared first so requestEngineStop sees no engine once the screen is
        // paused.
        final IEngine engine = this.engine;
        this.engine = null;
        if (engine != null) {
            try {
                // Unregistering before unbinding stops the engine from calling this paused
                // activity; a failed remote call is ignored.
                engine.unregister(callback);
            } catch (RemoteException e) {
                /* pass */
            }
        }
        if (bound) {
            bound = false;
            unbindService(this);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Engine.onBind only returns a binder for the BIND action, so the action must be set;
        // BIND_AUTO_CREATE creates the service if it is not running.
        bound = bindService(new Intent(Engine.BIND).setClass(this, Engine.class),
                this,
                Context.BIND_AUTO_CREATE);
        // Controls stay disabled until the registered listener delivers the first states after
        // connection.
        disableAll();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Registering makes the engine broadcast the current USB and SPP states right away, which
        // re-enables the controls.
        engine = IEngine.EngineStub.asInterface(service);
        try {
            engine.register(callback);
        } catch (RemoteException e) {
            /* pass */
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        engine = null;
        // Without an engine, no control may be used until a new connection reports the states.
        disableAll();
    }
}
