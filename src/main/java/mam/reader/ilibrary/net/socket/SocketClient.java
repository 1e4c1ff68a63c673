/*
 * connect() starts one daemon thread whose runLoop calls readStream repeatedly. readStream makes
 * the HTTP request, parses the stream line by line and passes each finished event to dispatch,
 * which calls the listener. close() can run on another thread, and the volatile fields carry the
 * closed flag, retry delay, last event id and open connection between the two threads.
 */
package mam.reader.ilibrary.net.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONException;

/**
 * Client of a server-sent event stream (text/event-stream) read over HttpURLConnection on a
 * background thread. Each complete event goes to the listener; when the stream ends or fails the
 * error is reported and the client connects again after the retry delay (3 s unless the server
 * sends "retry:"), sending the last event id, until close() is called.
 */
public class SocketClient
{
	private static final int connectTimeout = 15000;

	private final URI uri;
	private final SocketListener listener;
	private volatile boolean closed;
	private volatile long retryDelay = 3000;
	private volatile String lastEventId;
	private volatile HttpURLConnection connection;
	private Thread thread;

	public SocketClient(URI uri, SocketListener listener)
	{
		this.uri = uri;
		this.listener = listener;
	}

	public synchronized void connect()
	{
		// Only the first connect before close() starts a thread; thread is never cleared, so later
		// calls do nothing.
		if (closed || thread != null)
			return;
		thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runLoop();
			}
		}, "SocketClient " + uri);
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void close()
	{
		closed = true;
		// Disconnecting the live connection makes a blocked readLine fail, and the interrupt wakes
		// a retry sleep, so the thread ends promptly. Errors this causes are not reported because
		// closed is already set.
		HttpURLConnection current = connection;
		if (current != null)
			current.disconnect();
		if (thread != null)
			thread.interrupt();
	}

	private void runLoop()
	{
		while (!closed)
		{
			try
			{
				readStream();
				// readStream returning normally means the server ended the stream, and this is
				// reported the same way as a failure.
				if (!closed)
					listener.onSocketError(new IOException("Event stream ended: " + uri));
			} catch (Exception e)
			{
				if (!closed)
					listener.onSocketError(e);
			}
			if (closed)
				break;
			try
			{
				Thread.sleep(retryDelay);
			} catch (InterruptedException e)
			{
				break;
			}
		}
	}

	private void readStream() throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) uri.toURL().openConnection();
		connection = conn;
		try
		{
			conn.setConnectTimeout(connectTimeout);
			// Zero means no read timeout, since the stream may stay silent for long stretches
			// between events.
			conn.setReadTimeout(0);
			conn.setUseCaches(false);
			conn.setRequestProperty("Accept", "text/event-stream");
			conn.setRequestProperty("Cache-Control", "no-cache");
			if (lastEventId != null)
				conn.setRequestProperty("Last-Event-ID", lastEventId);
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("Event stream " + uri + " answered HTTP " + status);
			listener.onSocketOpened();
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String event = null;
			StringBuilder data = null;
			String line;
			// A blank line ends an event, a line starting with ":" is a comment, and a field is
			// split at its first colon with one leading space dropped. For example, "data: x" and
			// "data:x" both give the value "x". An event still open when the stream ends is never
			// dispatched.
			while (!closed && (line = reader.readLine()) != null)
			{
				if (line.length() == 0)
				{
					// An event that had only an "event:" line and no data is not dispatched, but
					// its name is still reset.
					if (data != null)
						dispatch(event == null ? "message" : event, data.toString());
					event = null;
					data = null;
					continue;
				}
				if (line.startsWith(":"))
					continue;
				int colon = line.indexOf(':');
				String field = colon < 0 ? line : line.substring(0, colon);
				String value = colon < 0 ? "" : line.substring(colon + 1);
				if (value.startsWith(" "))
					value = value.substring(1);
				if (field.equals("event"))
				{
					event = value;
				} else if (field.equals("data"))
				{
					// Several data lines are joined by '\n': "data: a" followed by "data: b" gives
					// "a\nb".
					if (data == null)
						data = new StringBuilder(value);
					else
						data.append('\n').append(value);
				} else if (field.equals("id"))
				{
					// Kept across reconnects and sent as Last-Event-ID on the next request.
					lastEventId = value;
				} else if (field.equals("retry"))
				{
					// A retry value that is not a whole number is ignored, and the previous delay
					// stays.
					try
					{
						retryDelay = Long.parseLong(value.trim());
					} catch (NumberFormatException e)
					{
					}
				}
			}
		} finally
		{
			conn.disconnect();
			// Cleared so that a later close() does not act on a finished connection.
			connection = null;
		}
	}

	private void dispatch(String event, String data)
	{
		// The listener may throw while handling the data. Catching that here reports the message
		// as an error but keeps the stream reading.
		try
		{
			listener.onSocketMessage(event, new SocketMessage(data));
		} catch (JSONException e)
		{
			listener.onSocketError(e);
		} catch (RuntimeException e)
		{
			listener.onSocketError(e);
		}
	}
}
