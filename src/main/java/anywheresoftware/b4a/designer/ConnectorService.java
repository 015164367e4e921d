/*
 * Android service that opens one listening socket, TCP or Bluetooth as the start intent chooses,
 * and runs a listener thread that accepts IDE connections one after another. Each accepted socket
 * gets a Connector whose readCommands runs on the listener thread, so a second IDE waits until the
 * first disconnects. The live Connector is published in the static connector field for senders,
 * and mh is the handler its reader dispatches to. onDestroy closes the sockets to unblock accept
 * and read.
 */
package anywheresoftware.b4a.designer;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

/**
 * Listens for the IDE, over TCP on PORT or over Bluetooth RFCOMM with the UUID of the start
 * intent, and serves one IDE at a time.
 */
public class ConnectorService extends Service {
	public static final int PORT = 6789;
	public static Connector connector;
	/**
	 * A weak reference, so this static never keeps the handler alive by itself. Readers must check
	 * both the reference and what it holds for null.
	 */
	public static WeakReference<Connector.MessageHandler> mh;
	/**
	 * volatile because onDestroy clears it on the main thread while serve reads it on the listener
	 * thread.
	 */
	private volatile boolean running;
	private Thread listener;
	ServerSocket tcpServer;
	BluetoothServerSocket btServer;
	private volatile Closeable client;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the first successful start opens a listener. Later starts return at once, even when
		// they carry a different transport extra.
		if (listener == null) {
			final String uuid = intent.getStringExtra(Designer.BT_KEY);
			running = true;
			try {
				if (uuid == null) {
					tcpServer = new ServerSocket();
					// Lets the port be bound again right after a previous listener closed, while
					// old connections may still hold it.
					tcpServer.setReuseAddress(true);
					tcpServer.bind(new InetSocketAddress(PORT));
					Log.w(Designer.TAG, "listening on TCP port " + PORT);
				} else {
					btServer = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("Designer", UUID.fromString(uuid));
					Log.w(Designer.TAG, "listening on Bluetooth, UUID " + uuid);
				}
			} catch (IOException e) {
				Log.w(Designer.TAG, "cannot listen: " + e);
				// listener stays null here, so a later start tries to listen again.
				return START_NOT_STICKY;
			}
			listener = new Thread(new Runnable() {
				public void run() {
					serve();
				}
			}, "designer-listener");
			listener.start();
		}
		return START_NOT_STICKY;
	}

	private void serve() {
		while (running) {
			try {
				Connector c;
				// Exactly one of the two servers was set in onStartCommand, so tcpServer alone
				// decides the transport.
				if (tcpServer != null) {
					Socket s = tcpServer.accept();
					client = s;
					c = new Connector(s.getInputStream(), s.getOutputStream());
				} else {
					BluetoothSocket s = btServer.accept();
					client = s;
					c = new Connector(s.getInputStream(), s.getOutputStream());
				}
				Log.w(Designer.TAG, "IDE connected");
				connector = c;
				// Blocks on this thread until the IDE disconnects.
				c.readCommands();
				// Cleared only if it still points at this connection.
				if (connector == c)
					connector = null;
				client.close();
			} catch (IOException e) {
				// Closing the server in onDestroy makes accept throw. running is already false by
				// then, so that error goes unlogged and the loop ends.
				if (running)
					Log.w(Designer.TAG, "connection error: " + e);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cleared before the sockets close, so serve takes the errors this causes as a shutdown.
		running = false;
		try {
			if (tcpServer != null)
				tcpServer.close();
			if (btServer != null)
				btServer.close();
			if (client != null)
				client.close();
		} catch (IOException e) {
			Log.w(Designer.TAG, e);
		}
		connector = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
