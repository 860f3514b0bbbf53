// Stand-in for the de.aflx.sardine WebDAV client, which no registry serves; it hands on to
// com.github.sardine.
package de.aflx.sardine;

import de.aflx.sardine.impl.io.ConsumingInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * list rewraps each entry as this package's DavResource, and get wraps the body in a
 * ConsumingInputStream.
 */
public class Sardine {

	private final com.github.sardine.Sardine dav;

	Sardine(com.github.sardine.Sardine dav) {
		this.dav = dav;
	}

	public List<DavResource> list(String url) throws IOException {
		List<DavResource> resources = new ArrayList<DavResource>();
		for (com.github.sardine.DavResource resource : dav.list(url))
			resources.add(new DavResource(resource));
		return resources;
	}

	public void createDirectory(String url) throws IOException {
		dav.createDirectory(url);
	}

	public void delete(String url) throws IOException {
		dav.delete(url);
	}

	public void move(String sourceUrl, String destinationUrl) throws IOException {
		dav.move(sourceUrl, destinationUrl);
	}

	public ConsumingInputStream get(String url) throws IOException {
		return new ConsumingInputStream(dav.get(url));
	}

	public void put(String url, InputStream data) throws IOException {
		dav.put(url, data);
	}
}
