// Stand-in for the de.aflx.sardine WebDAV client, which no registry serves; it hands on to
// com.github.sardine.
package de.aflx.sardine;

public class SardineFactory {

	public static Sardine begin(String user, String pass) {
		return new Sardine(com.github.sardine.SardineFactory.begin(user, pass));
	}
}
