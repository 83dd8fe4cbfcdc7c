/*
 * Serves Bluetooth RFCOMM connections one at a time, handing each socket's streams to a packet
 * transport until the link ends. ServerAcceptor.run blocks in accept and marks the state
 * connected. handleConnection then runs the transport's flush loop under the wake lock and joins
 * its drain thread. state and connectedSocket are shared with callers of stop and getState and are
 * touched only under the acceptor's monitor; closing the server socket makes a pending accept
 * throw, which ends run.
 */
package bellator.phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;
import java.util.UUID;

final class BluetoothSupport {
    private static final UUID appUuid = UUID.fromString("ECF54791-1658-403B-B022-2B202C50C8FA");
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    static Object getDefaultAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    static final class ServerAcceptor implements Runnable {
        private final Engine.EngineStopper listener;
        private final PowerManager.WakeLock wakeLock;
        private final BluetoothServerSocket serverSocket;
        private int state = 1; /* 0 = quitting, 1 = listening, 2 = connected */
        private BluetoothSocket connectedSocket;
        private final int[] dnsServers;
        final String address;

        ServerAcceptor(Engine.EngineStopper listener, PowerManager.WakeLock wakeLock, Object adapter, int[] dnsServers, boolean useSpp) throws IOException {
            this.listener = listener;
            this.wakeLock = wakeLock;

            final BluetoothAdapter btAdapter = (BluetoothAdapter) adapter;
            // Left null from Android M (API 23) on; only older releases read the local adapter
            // address here.
            address = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? btAdapter.getAddress() : null);
            this.dnsServers = dnsServers;
            // The service record uses sppUuid when useSpp is set and appUuid otherwise; a failure
            // here propagates as IOException from the constructor.
            serverSocket = btAdapter.listenUsingRfcommWithServiceRecord("BellaTor", useSpp ? sppUuid : appUuid);
        }

        private void handleConnection(BluetoothSocket socket) {
            Thread packetThread = null;

            try {
                wakeLock.acquire();

                // flush reads the socket input on this thread until the stream ends or fails,
                // while the queue's run method works on the spp_drain thread.
                IP.PacketQueue packetQueue = TransportFactory.createTransport(dnsServers, socket.getInputStream(), socket.getOutputStream());
                packetThread = new Thread(packetQueue, "spp_drain");
                packetThread.start();

                packetQueue.flush();
                packetQueue.close();
            } catch (TransportFactory.BadMagicException bme) { /* ignore */ } catch (IOException e) { /* ignore */ } finally {
                wakeLock.release();
            }

            synchronized (this) {
                // A state of 0 means stop already ran, so the acceptor stays quitting; otherwise
                // it returns to listening and tells the listener.
                if (state > 0) {
                    state = 1;
                    listener.requestSppStop();
                }

                closeSocket();
            }

            try {
                // packetThread stays null when creating the transport fails, so there is nothing
                // to join.
                if (packetThread != null) packetThread.join();
            } catch (InterruptedException e) { /* ignore */ }
        }

        private void closeServer() {
            try {
                serverSocket.close();
            } catch (IOException e) { /* ignore */ }
        }

        private void closeSocket() {
            BluetoothSocket socket = connectedSocket;
            connectedSocket = null;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) { /* ignore */ }
            }
        }

        synchronized void stop() {
            if (state > 0) {
                // Only the first stop closes the server socket; any connection is closed on every
                // call.
                state = 0;
                closeServer();
            }
            closeSocket();
        }

        synchronized int getState() {
            return state;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    BluetoothSocket bluetoothSocket;
                    bluetoothSocket = serverSocket.accept();

                    synchronized (this) {
                        // Stored before the state check so that, if stop ran while accept was
                        // returning, the finally block still closes this socket after the break.
                        connectedSocket = bluetoothSocket;
                        if (state > 0) {
                            state = 2;
                            listener.requestSppStop();
                        } else
                            break;
                    }
                    handleConnection(bluetoothSocket);
                }
            } catch (IOException e) { /* ignore */ } finally {
                // Reached on accept failure or after the break; unless stop already set state 0,
                // the acceptor shuts itself down and notifies the listener.
                synchronized (this) {
                    if (state > 0) {
                        state = 0;
                        closeServer();
                        listener.requestSppStop();
                    }

                    closeSocket();
                }
            }
        }
    }
}
