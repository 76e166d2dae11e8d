/*
 * Stand-in for the SMS gateway server that EurotelSMS's "Server" setting names. The real gateway
 * hands SMS on to the phone network and cannot be had here; this one listens on 127.0.0.1, takes
 * the app's GET request ?text=...&to=..., "sends" the SMS by printing it on its console and
 * answers with a plain-text reply made from what it received.
 * Start: java stubs/SmsGateway.java [port]   (port 0 or none: any free port)
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class SmsGateway {

	public static void main(String[] args) throws IOException {
		ServerSocket server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Server: http://127.0.0.1:" + server.getLocalPort() + "/sms/sms.php");
	}

	/** Listens on 127.0.0.1 and answers requests on a thread of its own until the JVM ends. */
	public static ServerSocket start(int port) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					answer(socket);
				} catch (Exception e) {
					System.out.println("SmsGateway: " + e);
				}
			}
		}).start();
		return server;
	}

	/** The app sends the query percent-encoded as UTF-8, spaces as "+". */
	static void answer(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		String requestLine = readLine(in);
		while (!readLine(in).isEmpty()) {
			// headers are not needed
		}
		String target = requestLine.split(" ")[1];
		String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
		String text = parameter(query, "text"), to = parameter(query, "to");
		String reply;
		if (text.isEmpty() || to.isEmpty()) {
			reply = "Chyba: chybi " + (to.isEmpty() ? "cislo (to)" : "text (text)") + ", SMS neodeslana";
		} else {
			System.out.println("SMS na " + to + ": " + text);
			reply = "SMS odeslana na " + to + ": " + text;
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		OutputStream out = socket.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nContent-Length: "
				+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		out.write(body);
		out.flush();
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		return new String(line.toByteArray(), StandardCharsets.UTF_8);
	}

	/** The value of name in query, decoded; empty when it is missing. */
	static String parameter(String query, String name) throws IOException {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return "";
	}
}
