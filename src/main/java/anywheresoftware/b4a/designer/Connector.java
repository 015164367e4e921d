/*
 * Runs one IDE connection on two threads. The constructor starts a writer that drains a queue of
 * finished messages, while the calling thread blocks in readCommands and dispatches each incoming
 * command byte. The CLOSE sentinel, queued when reading ends, is how the writer learns to stop.
 */
package anywheresoftware.b4a.designer;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One connection to the IDE. A writer thread sends the queued messages in order; the reader loop
 * hands each command byte, with the stream, to ConnectorService.mh, which reads the rest of the
 * message itself.
 */
public class Connector {
	public interface MessageHandler {
		void handleIncomingData(int firstByte, InputStream in);
	}

	/**
	 * The writer compares by identity, so an empty message that a caller queues is still written
	 * and not taken for CLOSE.
	 */
	private static final byte[] CLOSE = new byte[0];
	private final LinkedBlockingQueue<byte[]> tasks = new LinkedBlockingQueue<byte[]>();
	private final InputStream in;
	private final OutputStream out;

	public Connector(InputStream in, OutputStream out) {
		this.in = new BufferedInputStream(in);
		this.out = new BufferedOutputStream(out);
		new Thread(new Runnable() {
			public void run() {
				writeTasks();
			}
		}, "designer-writer").start();
	}

	public void putTask(byte[] data) {
		tasks.add(data);
	}

	private void writeTasks() {
		try {
			for (byte[] data = tasks.take(); data != CLOSE; data = tasks.take()) {
				out.write(data);
				// Flushing only once the queue is empty merges back-to-back messages into one
				// buffered write, yet the last message is never left waiting.
				if (tasks.isEmpty())
					out.flush();
			}
		} catch (Exception e) {
			Log.w(Designer.TAG, "writer stopped: " + e);
		}
	}

	/** Reads commands until the IDE closes the connection, then ends the writer thread. */
	public void readCommands() {
		try {
			for (int command = in.read(); command != -1; command = in.read()) {
				// The handler is looked up again for every command, so a new or collected handler
				// takes effect at once. With none, only the command byte is consumed.
				Connector.MessageHandler mh = ConnectorService.mh == null ? null : ConnectorService.mh.get();
				if (mh != null)
					mh.handleIncomingData(command, in);
			}
		} catch (IOException e) {
			Log.w(Designer.TAG, "connection lost: " + e);
		} finally {
			// Placed in finally so the writer ends on end of stream and on errors alike. Messages
			// queued before CLOSE are still written.
			tasks.add(CLOSE);
		}
	}
}
