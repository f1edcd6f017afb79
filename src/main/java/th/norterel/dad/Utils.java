/*
 * Copies one stream into another in 4096-byte chunks until read reports the end; neither stream is
 * closed.
 */
package th.norterel.dad;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buf=new byte[4096];
		int n;
		while((n=is.read(buf))>0) os.write(buf, 0, n);
	}
}
