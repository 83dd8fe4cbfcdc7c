package bellator.phone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface used to communicate with the engine.
 */
public interface IEngine extends IInterface {
    /**
     * Asks the engine to stop the given services.
     *
     *@param services Mask of services: 1 USB, 2 Bluetooth SPP.
     *@return       Whether the stop request was queued.
     */
    public boolean stop(int services) throws RemoteException;

    /**
     * Tells the remote engine to use the provided listener to publish event
     * notifications.
     */
    public boolean register(IListener l) throws RemoteException;

    /**
     * Tells the remote engine to stop using the provided listener for event
     * notifications.
     */
    public boolean unregister(IListener l) throws RemoteException;

    /**
     * A simple abstract implementation of an {@link IEngine}. Used to simplify
     * building the concrete implementation.
     */
    public static abstract class EngineStub extends Binder implements IEngine {
        public static IEngine asInterface(IBinder b) {
            if (b == null)
                return null;
            IInterface i = b.queryLocalInterface("bellator.phone.IEngine");
            // Within the same process queryLocalInterface returns the stub itself. Otherwise calls
            // go through a proxy.
            return (i != null && i instanceof IEngine) ? (IEngine) i : new EngineStub.EngineProxy(b);
        }

        public EngineStub() {
            // Registers the descriptor so queryLocalInterface finds this object.
            attachInterface(this, "bellator.phone.IEngine");
        }

        /**
         * Returns itself.
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean result = true;

            // Codes 1 register, 2 stop, 3 unregister. They must match the codes sent by
            // EngineProxy.
            switch (code) {
            case 1:
                // Rejects a parcel whose interface token is not this descriptor.
                data.enforceInterface("bellator.phone.IEngine");
                boolean accepted = register(IListener.ListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(accepted ? 1 : 0);
                break;
            case 2:
                data.enforceInterface("bellator.phone.IEngine");
                accepted = stop(data.readInt());
                reply.writeNoException();
                reply.writeInt(accepted ? 1 : 0);
                break;
            case 3:
                data.enforceInterface("bellator.phone.IEngine");
                accepted = unregister(IListener.ListenerStub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                reply.writeInt(accepted ? 1 : 0);
                break;
            case IBinder.INTERFACE_TRANSACTION:
                reply.writeString("bellator.phone.IEngine");
                break;
            default:
                // Unknown codes fall back to Binder's default handling.
                result = super.onTransact(code, data, reply, flags);
                break;
            }

            return result;
        }

        private static class EngineProxy implements IEngine {
            private IBinder remote;

            EngineProxy(IBinder r) {
                remote = r;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Returns whether the remote side answered with a nonzero value.
             *
             *@see IEngine#stop(int)
             */
            @Override
            public boolean stop(int services) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("bellator.phone.IEngine");
                    _data.writeInt(services);
                    // Flags 0 make a synchronous call that waits for the reply parcel.
                    remote.transact(2, _data, _reply, 0);
                    // Rethrows an exception reported by the remote side before the result is read.
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    // Parcels are recycled even when the call throws.
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            /**
             * Returns whether the remote side answered with a nonzero value.
             *
             *@see IEngine#register(IListener)
             */
            @Override
            public boolean register(IListener l) throws RemoteException {
                boolean _result = true;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("bellator.phone.IEngine");
                    // A null listener is sent as a null binder, and asInterface on the receiving
                    // side turns it back into null.
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Returns whether the remote side answered with a nonzero value.
             *
             *@see IEngine#unregister(IListener)
             */
            @Override
            public boolean unregister(IListener l) throws RemoteException {
                boolean _result = false;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("bellator.phone.IEngine");
                    _data.writeStrongBinder(l != null ? l.asBinder() : null);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }
    }
}
