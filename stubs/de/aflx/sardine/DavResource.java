// Stand-in for the de.aflx.sardine WebDAV client, which no registry serves; it hands on to
// com.github.sardine.
package de.aflx.sardine;

import java.util.Date;

public class DavResource {

	private final com.github.sardine.DavResource resource;

	DavResource(com.github.sardine.DavResource resource) {
		this.resource = resource;
	}

	public boolean isDirectory() {
		return resource.isDirectory();
	}

	public String getName() {
		return resource.getName();
	}

	public Long getContentLength() {
		return resource.getContentLength();
	}

	public Date getModified() {
		return resource.getModified();
	}

	@Override
	public String toString() {
		return resource.toString();
	}
}
