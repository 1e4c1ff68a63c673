package mam.reader.ilibrary.data.store;

/**
 * Holder for the application's stored images. The application keeps one instance.
 */
public class ImageStore
{
	public ImageStore()
	{
	}
}
