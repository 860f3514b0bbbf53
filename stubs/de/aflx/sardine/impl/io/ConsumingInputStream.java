// Stand-in for the de.aflx.sardine WebDAV client, which no registry serves: the body of a GET.
package de.aflx.sardine.impl.io;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ConsumingInputStream extends FilterInputStream {

	public ConsumingInputStream(InputStream in) {
		super(in);
	}
}
