// Stand-in for the server that receives Advantel's uploads: it takes the gzipped batches POSTed
// to /upload, keeps each one as a file in the folder it is given and prints a line for it.
// Start: java -cp target/classes uploadserver.UploadServer [port] [folder]
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

public class UploadServer
{
	public static final int PORT = 8090;
	public static final String PATH = "/upload";

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		File folder = new File(args.length > 1 ? args[1] : "uploads");
		start(port, folder);
		System.out.println("Upload server on http://localhost:" + port + PATH + ", batches kept in " + folder);
	}

	public static HttpServer start(int port, final File folder) throws IOException
	{
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(PATH, exchange -> receive(exchange, folder));
		server.start();
		return server;
	}

	private static void receive(HttpExchange exchange, File folder) throws IOException
	{
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else {
			byte[] body = exchange.getRequestBody().readAllBytes();
			try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(body))) {
				byte[] batch = in.readAllBytes();
				synchronized (UploadServer.class) {
					File file = new File(folder, "batch-" + (folder.list().length + 1) + ".xml");
					Files.write(file.toPath(), batch);
					System.out.println("Received " + batch.length + " bytes into " + file);
				}
			} catch (IOException e) {
				status = 400;
				System.out.println("Refused a body that is not gzip: " + e.getMessage());
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}
}
