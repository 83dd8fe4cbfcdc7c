/*
 * Accepts one tethering client at a time, either on an Android local socket or on a loopback TCP
 * port, and bridges its stream to a packet queue until the stream ends. Each server's run() loop
 * is meant for its own thread and hands every accepted socket to serveClient. serveClient holds
 * the wake lock, runs the queue on a "usb_drain" thread while flush() runs on the caller, then
 * joins that thread. stop(), called from another thread, shares state and client with the loop
 * under the object's lock. engine.requestUsbStop() is called when a client arrives and again when
 * it leaves.
 */
package bellator.phone;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.PowerManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

final class Servers {
  static abstract class BaseServer implements Runnable {
    protected final Engine.EngineStopper engine;
    protected final PowerManager.WakeLock wakeLock;
    protected final int[] dnsServers;

    /**
     * The value is 1 while listening with no client, 2 while a client is being served, and 0 once
     * stopped; it is read and written only under this object's lock.
     */
    protected int state = 1;

    BaseServer(Engine.EngineStopper engine, PowerManager.WakeLock wakeLock, int[] dnsServers) {
      this.engine = engine;
      this.wakeLock = wakeLock;
      this.dnsServers = dnsServers;
    }

    abstract void stop();

    final synchronized int getState() {
      return state;
    }
  }

  static final class LocalServer extends BaseServer {
    private final LocalServerSocket serverSocket;
    private LocalSocket client;

    LocalServer(Engine.EngineStopper engine, PowerManager.WakeLock wakeLock, int[] dnsServers)
        throws IOException {
      super(engine, wakeLock, dnsServers);
      // stop() connects to this same name to wake accept(), so the two strings must stay equal.
      serverSocket = new LocalServerSocket("easytetherx");
    }

    /**
     * Returns once the client's stream ends or fails. The wake lock is then released, and state
     * drops back to 1 unless stop() has already set it to 0. The drain thread is joined outside
     * the lock, so stop() is not blocked while it finishes.
     */
    private void serveClient(LocalSocket client) {
      IP.PacketQueue serverPacketQueue = null;
      Thread usbDrainThread = null;
      try {
        wakeLock.acquire();
        serverPacketQueue = TransportFactory.createTransport(
            dnsServers, client.getInputStream(), client.getOutputStream());
        usbDrainThread = new Thread(serverPacketQueue, "usb_drain");
        usbDrainThread.start();
        serverPacketQueue.flush();
        serverPacketQueue.close();
      } catch (TransportFactory.BadMagicException e) {
        // Stream rejected; handled like a disconnect.
      } catch (IOException e) {
        // Tethering client disconnected.
      } finally {
        wakeLock.release();
      }
      // If stop() already ran, state is 0 and must stay 0, so requestUsbStop is skipped.
      synchronized (this) {
        if (state > 0) {
          state = 1;
          engine.requestUsbStop();
        }
        closeClient();
      }
      if (usbDrainThread != null) {
        try {
          usbDrainThread.join();
        } catch (InterruptedException e) {
          // Does nothing.
        }
      }
    }

    private void closeServerSocket() {
      try {
        serverSocket.close();
      } catch (IOException x) {
        // Does nothing.
      }
    }

    private void closeClient() {
      LocalSocket client = this.client;
      this.client = null;
      if (client != null) {
        try {
          client.close();
        } catch (IOException x) {
          // Does nothing.
        }
      }
    }

    /**
     * Shutting down the client's input ends the serving thread's reads so serveClient can return;
     * the client itself is closed later by serveClient or run().
     */
    @Override synchronized void stop() {
      if (state > 0) {
        state = 0;
        closeServerSocket();
      }
      if (client != null) {
        try {
          client.shutdownInput();
        } catch (IOException x) {
          // Does nothing.
        }
      }
      // Connecting once wakes up the blocked accept().
      try {
        LocalSocket client = new LocalSocket();
        client.connect(new LocalSocketAddress("easytetherx"));
        client.close();
      } catch (IOException x) {
        // Does nothing.
      }
    }

    /**
     * The wake-up connection made by stop() arrives with state already 0, so the loop breaks
     * before serving it. It is still stored in client so the finally block closes it.
     */
    @Override public void run() {
      try {
        while (true) {
          LocalSocket client = serverSocket.accept();
          synchronized (this) {
            this.client = client;
            if (state <= 0) {
              break;
            }
            state = 2;
            engine.requestUsbStop();
          }
          serveClient(client);
        }
      } catch (IOException x) {
        // Will check closed state below.
      } finally {
        // This is also reached after accept() fails. A state still above 0 then means stop() never
        // ran, so the loop closes the server socket itself.
        synchronized (this) {
          if (state > 0) {
            state = 0;
            closeServerSocket();
          }
          closeClient();
        }
      }
    }
  }

  static final class TcpServer extends BaseServer {
    private final ServerSocket serverSocket;
    private Socket client;

    TcpServer(Engine.EngineStopper engine, PowerManager.WakeLock wakeLock, int[] dnsServers)
        throws IOException {
      super(engine, wakeLock, dnsServers);
      try {
        serverSocket = new ServerSocket(33333, 1,
            InetAddress.getByAddress("localhost", new byte[]{127, 0, 0, 1}));
      } catch (UnknownHostException x) {
        throw new IOException(x.getMessage());
      }
    }

    private void serveClient(Socket client) {
      IP.PacketQueue serverPacketQueue = null;
      Thread usbDrainThread = null;
      try {
        wakeLock.acquire();
        client.setTcpNoDelay(true);
        serverPacketQueue = new EthernetStreamLink(
            dnsServers, client.getInputStream(), client.getOutputStream());
        usbDrainThread = new Thread(serverPacketQueue, "usb_drain");
        usbDrainThread.start();
        serverPacketQueue.flush();
        serverPacketQueue.close();
      } catch (IOException e) {
        // Tethering client disconnected.
      } finally {
        wakeLock.release();
      }
      synchronized (this) {
        if (state > 0) {
          state = 1;
          engine.requestUsbStop();
        }
        closeClient();
      }
      if (usbDrainThread != null) {
        try {
          usbDrainThread.join();
        } catch (InterruptedException e) {
          // Does nothing.
        }
      }
    }

    private void closeServerSocket() {
      try {
        serverSocket.close();
      } catch (IOException x) {
        // Does nothing.
      }
    }

    private void closeClient() {
      Socket client = this.client;
      this.client = null;
      if (client != null) {
        try {
          client.close();
        } catch (IOException x) {
          // Does nothing.
        }
      }
    }

    /**
     * Closing the ServerSocket makes a blocked accept() throw, so no wake-up connection is needed
     * here. The client is closed outright after its input is shut down.
     */
    @Override synchronized void stop() {
      if (state > 0) {
        state = 0;
        closeServerSocket();
      }
      if (client != null) {
        try {
          client.shutdownInput();
        } catch (IOException x) {
          // Does nothing.
        }
      }
      closeClient();
    }

    @Override public void run() {
      try {
        while (true) {
          Socket client = serverSocket.accept();
          try {
            // A zero linger timeout makes close() reset the connection at once and drop unsent
            // data, so stop() never waits on a slow client.
            client.setSoLinger(true, 0);
          } catch (IOException x) {
            // Does nothing.
          }
          synchronized (this) {
            this.client = client;
            if (state <= 0) {
              break;
            }
            state = 2;
            engine.requestUsbStop();
          }
          serveClient(client);
        }
      } catch (IOException x) {
        // Will check closed state below.
      } finally {
        synchronized (this) {
          if (state > 0) {
            state = 0;
            closeServerSocket();
            // Unlike LocalServer, an accept failure here also calls requestUsbStop.
            engine.requestUsbStop();
          }
          closeClient();
        }
      }
    }
  }
}
