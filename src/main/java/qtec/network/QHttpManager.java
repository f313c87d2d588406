package qtec.network;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class QHttpManager {

	/** The server address that every request url is appended to. */
	public static String m_strServer = "http://localhost:8080/";

	/**
	 * GETs the server address + url off the main thread and hands the body (UTF-8, or null on
	 * failure) to the handler as message what.
	 */
	public void send(final Handler handler, final String url, final int what) {
		new Thread() {
			@Override
			public void run() {
				String body = null;
				try {
					InputStream in = new URL(m_strServer + url).openStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					for (int n; (n = in.read(buf)) > 0;) {
						out.write(buf, 0, n);
					}
					in.close();
					body = out.toString("UTF-8");
				} catch (IOException e) {
				}
				handler.obtainMessage(what, body).sendToTarget();
			}
		}.start();
	}
}
