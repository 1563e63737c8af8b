/*
 * Stand-in for Amazon S3, which can't be had here: HTTPS on 127.0.0.1:9443 (the port that
 * stubs/regions.xml gives S3 of ap-northeast-1), path-style, with the office stand-in's
 * certificate. HEAD and PUT of a bucket, PUT and GET of an object; objects are kept in memory, and
 * a presigned URL's query is not checked.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

public class S3Server implements HttpHandler {

	public static final int PORT = 9443;
	private static final Map<String, byte[]> sObjects = new HashMap<String, byte[]>();
	private static final Set<String> sBuckets = new HashSet<String>();

	private static HttpsServer sServer;

	/** Starts serving; S3Server.stop() makes S3 unreachable until the next start. */
	public static synchronized void start() throws Exception {
		sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		sServer.setHttpsConfigurator(new HttpsConfigurator(OfficeServer.sslContext()));
		sServer.createContext("/", new S3Server());
		sServer.start();
	}

	public static synchronized void stop() {
		sServer.stop(0);
	}

	/** Drops every bucket and object. */
	public static synchronized void clear() {
		sObjects.clear();
		sBuckets.clear();
	}

	public static synchronized void put(String bucket, String key, byte[] data) {
		sBuckets.add(bucket);
		sObjects.put(bucket + "/" + key, data);
	}

	/** The object under that key, or null. */
	public static synchronized byte[] get(String bucket, String key) {
		return sObjects.get(bucket + "/" + key);
	}

	/** A small picture in one solid colour. */
	public static byte[] picture(int width, int height, int shade) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(shade % 2 == 0 ? new Color(0x42A5F5) : new Color(0x66BB6A));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String method = exchange.getRequestMethod();
		boolean isBucket = !path.contains("/") || path.endsWith("/");
		String bucket = isBucket ? path.replace("/", "") : path.substring(0, path.indexOf('/'));
		byte[] body = OfficeServer.readAll(exchange.getRequestBody());
		int status = 200;
		byte[] answer = new byte[0];
		// Request signatures are never checked here, while S3 answers a bad signature with 403.
		synchronized (S3Server.class) {
			if (isBucket && method.equals("HEAD")) {
				status = sBuckets.contains(bucket) ? 200 : 404;
			} else if (isBucket && method.equals("PUT")) {
				sBuckets.add(bucket);
			} else if (method.equals("PUT")) {
				if (!sBuckets.contains(bucket)) {
					status = 404;
				} else {
					String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
					byte[] data = sha != null && sha.startsWith("STREAMING") ? unchunk(body) : body;
					sObjects.put(path, data);
					exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
				}
			} else if (method.equals("GET") && sObjects.containsKey(path)) {
				answer = sObjects.get(path);
				// The type is always image/png here, while S3 returns the Content-Type stored with
				// the object.
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			} else {
				status = 404;
			}
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	/** The data of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n data \r\n". */
	private static byte[] unchunk(byte[] body) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int i = 0;
		while (i < body.length) {
			int lineEnd = i;
			while (body[lineEnd] != '\r') {
				lineEnd++;
			}
			String header = new String(body, i, lineEnd - i, StandardCharsets.US_ASCII);
			int size = Integer.parseInt(header.split(";")[0], 16);
			if (size == 0) {
				break;
			}
			out.write(body, lineEnd + 2, size);
			i = lineEnd + 2 + size + 2;
		}
		return out.toByteArray();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
