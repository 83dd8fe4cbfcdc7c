/*
 * Checks that engine and listener calls still work when both sides are reached through binder
 * proxies. The engine's binder and a recording listener are each wrapped by remote().
 * Registration, a server start, a stop and unregistration are then traced through the listener's
 * recorded reports.
 */
package bellator.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {
    /** A binder in another process, as its proxy sees it: queryLocalInterface finds nothing. */
    static IBinder remote(IBinder local) {
        // Because queryLocalInterface returns null, asInterface cannot hand back the local object
        // and builds a proxy instead. Every call is then written into a Parcel and replayed on the
        // wrapped binder by onTransact.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    static final class Reports extends IListener.ListenerStub {
        /**
         * Each callback is recorded as text in arrival order, so a test can compare the whole
         * sequence with one list.
         */
        final List<String> seen = new ArrayList<>();

        @Override
        public void onUsbState(int value) {
            seen.add("usb " + value);
        }

        @Override
        public void onSppState(int code, String description) {
            seen.add("spp " + code + " " + description);
        }
    }

    @Test
    public void callsThroughProxiesReachEngineAndListener() throws Exception {
        PhoneHost host = PhoneHost.start(true);
        IEngine engine = IEngine.EngineStub.asInterface(
                remote(host.engine.onBind(new Intent(Engine.BIND).setClass(host.app, Engine.class))));
        Reports reports = new Reports();
        IListener listener = IListener.ListenerStub.asInterface(remote(reports));
        // Registering alone already yields one USB and one SPP report, before any server is
        // started.
        assertTrue(engine.register(listener));
        host.idle();
        assertEquals(List.of("usb -1", "spp -1 null"), reports.seen);

        reports.seen.clear();
        BellaTor.startServices(host.app, false, 1);
        host.idle();
        assertEquals(List.of("usb 1"), reports.seen);
        // Stopping server 1 through the proxy adds a second USB report after the one from the
        // start.
        assertTrue(engine.stop(1));
        host.idle();
        assertEquals(List.of("usb 1", "usb -1"), reports.seen);

        assertTrue(engine.unregister(listener));
        BellaTor.startServices(host.app, false, 1);
        host.idle();
        // Still two entries: after unregistering, the new start no longer reaches the listener.
        assertEquals(2, reports.seen.size());
        host.stop();
    }
}
