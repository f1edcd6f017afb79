/*
 * Fetches a URL with an HTTP GET and returns the whole body decoded as UTF-8, or an empty string
 * when the request fails.
 */
package th.norterel.clock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import th.norterel.dad.Utils;

public class Conn {
	public static String runHttpGet(String url) {
		try {
			HttpURLConnection conn=(HttpURLConnection) new URL(url).openConnection();
			try(InputStream is=conn.getInputStream()) {
				ByteArrayOutputStream os=new ByteArrayOutputStream();
				Utils.CopyStream(is, os);
				return os.toString("UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch(Exception e) {
			// Any failure, such as a refused connection, an error status or a body cut off
			// partway, gives "", so a caller cannot tell a failure from an empty body.
			return "";
		}
	}
}
