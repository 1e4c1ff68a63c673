package mam.reader.ilibrary.net.socket;

import org.json.JSONException;

/**
 * Receives the events of a SocketClient. Every method is called on the client's own background
 * thread.
 */
public interface SocketListener
{
	void onSocketOpened();

	/**
	 * @param event the event name, "message" when the stream names none
	 */
	void onSocketMessage(String event, SocketMessage message) throws JSONException;

	void onSocketError(Throwable throwable);
}
