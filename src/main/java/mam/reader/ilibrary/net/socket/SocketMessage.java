package mam.reader.ilibrary.net.socket;

/**
 * One message of an event stream. data holds its data lines joined by "\n".
 */
public class SocketMessage
{
	public final String data;

	public SocketMessage(String data)
	{
		this.data = data;
	}
}
