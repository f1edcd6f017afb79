/* Stand-in for the ad server, which is not rebuilt here: a plain HTTP server on 127.0.0.1
 * that serves the files of a folder by path (404 where there is none), writes its own
 * address where a served .txt says ${host}, answers 200 to any stat.php and records the
 * URI of every request it receives. */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdServer {
	public final List<String> requests=Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public AdServer(final File root) throws IOException {
		server=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				String path=ex.getRequestURI().getPath();
				requests.add(ex.getRequestURI().toString());
				File f=new File(root, path);
				byte[] body=null;
				if(path.endsWith("/stat.php")) body=new byte[0];
				else if(f.isFile()) body=Files.readAllBytes(f.toPath());
				if(body!=null && path.endsWith(".txt")) body=new String(body, "UTF-8").replace("${host}", address()).getBytes("UTF-8");
				ex.sendResponseHeaders(body==null ? 404 : 200, body==null || body.length==0 ? -1 : body.length);
				OutputStream os=ex.getResponseBody();
				if(body!=null) os.write(body);
				os.close();
			}
		});
		server.start();
	}

	public String address() {
		return "127.0.0.1:"+server.getAddress().getPort();
	}
}
