// Stand-in for the old NanoHTTPD API that httpServer extends (Properties parameters,
// Response(status, mime, String|InputStream)), which no registry serves; it hands on to
// fi.iki.elonen.NanoHTTPD, which listens and parses the requests.
package com.lorlemex.lorlemex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class NanoHTTPD {

	protected final File myRootDir;
	private final fi.iki.elonen.NanoHTTPD server;

	/** Listens on port at once; uploads are stored under tempPath while a request runs. */
	public NanoHTTPD(int port, File root, final String tempPath) throws IOException {
		myRootDir = root;
		server = new fi.iki.elonen.NanoHTTPD(port) {
			@Override
			public Response serve(IHTTPSession session) {
				Map<String, String> subidos = new HashMap<String, String>();
				try {
					session.parseBody(subidos);
				} catch (Exception e) {
					return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.getMessage());
				}
				NanoHTTPD.Response res = NanoHTTPD.this.serve(session.getUri(), session.getMethod().name(),
						propiedades(session.getHeaders()), propiedades(session.getParms()), propiedades(subidos));
				if (res == null)
					return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
				// The response line carries only the number taken from the status string, with the
				// reason phrase from fi.iki.elonen's table. The old NanoHTTPD writes the whole
				// status string as given.
				Response.IStatus status = Response.Status.lookup(Integer.parseInt(res.status.split(" ")[0]));
				if (res.data != null)
					return newChunkedResponse(status, res.mimeType, res.data);
				return newFixedLengthResponse(status, res.mimeType, res.text);
			}
		};
		server.setTempFileManagerFactory(new fi.iki.elonen.NanoHTTPD.TempFileManagerFactory() {
			@Override
			public fi.iki.elonen.NanoHTTPD.TempFileManager create() {
				return new fi.iki.elonen.NanoHTTPD.TempFileManager() {
					private final List<fi.iki.elonen.NanoHTTPD.TempFile> files = new ArrayList<fi.iki.elonen.NanoHTTPD.TempFile>();

					@Override
					public fi.iki.elonen.NanoHTTPD.TempFile createTempFile(String hint) throws Exception {
						fi.iki.elonen.NanoHTTPD.TempFile file = new fi.iki.elonen.NanoHTTPD.DefaultTempFile(new File(tempPath));
						files.add(file);
						return file;
					}

					@Override
					public void clear() {
						for (fi.iki.elonen.NanoHTTPD.TempFile file : files) {
							try {
								file.delete();
							} catch (Exception ignored) {
							}
						}
						files.clear();
					}
				};
			}
		});
		server.start(fi.iki.elonen.NanoHTTPD.SOCKET_READ_TIMEOUT, true);
	}

	private static Properties propiedades(Map<String, String> map) {
		Properties p = new Properties();
		p.putAll(map);
		return p;
	}

	public abstract Response serve(String uri, String method, Properties header, Properties parms,
			Properties files);

	public void stop() {
		server.stop();
	}

	/**
	 * Unlike the old NanoHTTPD Response, this one has no header properties or addHeader, so no
	 * custom headers reach the client.
	 */
	public class Response {
		public final String status;
		public final String mimeType;
		final String text;
		final InputStream data;

		public Response(String status, String mimeType, String text) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = text;
			this.data = null;
		}

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.text = null;
			this.data = data;
		}
	}
}
