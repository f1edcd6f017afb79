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
			InputStream is=conn.getInputStream();
			ByteArrayOutputStream os=new ByteArrayOutputStream();
			Utils.CopyStream(is, os);
			is.close();
			conn.disconnect();
			return os.toString("UTF-8");
		} catch(Exception e) {
			return "";
		}
	}
}
