package mam.reader.ilibrary.model.link;

/**
 * The local library server (DLS) the app is linked to: its id, name and address.
 */
public class AppLink {

	private int dlsId;
	private String name;
	private String link;

	public AppLink(int dlsId, String name, String link) {
		this.dlsId = dlsId;
		this.name = name;
		this.link = link;
	}

	public int getDlsId() {
		return dlsId;
	}
}
