package bellator.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener used to receive notifications of events which occur in the engine.
 */
public interface IListener extends IInterface {
    /**
     * Fired when the USB tether reports its state.
     */
    public void onUsbState(int state) throws RemoteException;

    /**
     * Fired when the Bluetooth SPP tether reports its state, with the local
     * address or null.
     */
    public void onSppState(int state, String address) throws RemoteException;

    /**
     * A simple abstract implementation of an {@link IListener}. Dispatches
     * incoming transactions to the methods of the concrete subclass.
     */
    public static abstract class ListenerStub extends Binder implements
            IListener {
        public static IListener asInterface(IBinder b) {
            if (b == null)
                return null;
            IInterface i = b.queryLocalInterface("bellator.phone.IListener");
            // Within the same process asInterface returns the stub itself; otherwise it wraps the
            // binder in a proxy.
            return (i != null && i instanceof IListener) ? (IListener) i
                    : new ListenerProxy(b);
        }

        public ListenerStub() {
            // Registers the descriptor so queryLocalInterface finds this object.
            attachInterface(this, "bellator.phone.IListener");
        }

        /**
         * Returns itself.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply,
                int flags) throws RemoteException {
            boolean result = true;

            // Codes 1 onUsbState and 2 onSppState, matching ListenerProxy. Nothing is written to reply,
            // since the proxy sends one-way calls.
            switch (code) {
            case 1:
                data.enforceInterface("bellator.phone.IListener");
                int state = data.readInt();
                onUsbState(state);
                break;
            case 2:
                data.enforceInterface("bellator.phone.IListener");
                int sppState = data.readInt();
                String address = data.readString();
                onSppState(sppState, address);
                break;
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("bellator.phone.IListener");
                break;
            default:
                result = super.onTransact(code, data, reply, flags);
                break;
            }

            return result;
        }

        private static class ListenerProxy implements IListener {
            private IBinder remote;

            ListenerProxy(IBinder r) {
                remote = r;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onUsbState(int state) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("bellator.phone.IListener");
                    _data.writeInt(state);
                    // The call returns without waiting, and errors in the listener are not
                    // reported back.
                    remote.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onSppState(int state, String address)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("bellator.phone.IListener");
                    _data.writeInt(state);
                    _data.writeString(address);
                    remote.transact(2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
