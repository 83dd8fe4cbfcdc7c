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
     * Fired when a single integer value is to be sent to the listener.
     */
    public void onCode(int value) throws RemoteException;

    /**
     * Fired when an integer code together with a text is to be sent to the
     * listener.
     */
    public void onMessage(int code, String description) throws RemoteException;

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

            // Codes 1 onCode and 2 onMessage, matching ListenerProxy. Nothing is written to reply,
            // since the proxy sends one-way calls.
            switch (code) {
            case 1:
                data.enforceInterface("bellator.phone.IListener");
                int value = data.readInt();
                onCode(value);
                break;
            case 2:
                data.enforceInterface("bellator.phone.IListener");
                int messageCode = data.readInt();
                String description = data.readString();
                onMessage(messageCode, description);
                break;
            // Equals IBinder.INTERFACE_TRANSACTION, a request for the descriptor.
            case 1598968902:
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
            public void onCode(int code) throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("bellator.phone.IListener");
                    _data.writeInt(code);
                    // Flag 1 is FLAG_ONEWAY. The call returns without waiting, and errors in the
                    // listener are not reported back.
                    remote.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void onMessage(int code, String description)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("bellator.phone.IListener");
                    _data.writeInt(code);
                    _data.writeString(description);
                    remote.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
