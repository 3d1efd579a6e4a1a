package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.fail;

import chat.server.StandInChatServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: the stand-in chat server on the ports of the test settings, the web app as web.xml
 * joins it on Jetty, a websocket client and an operator typing lines to the stand-in.
 */
public class WebApp {

	/**
	 * Static, so tests and helpers share them. Each start call replaces the previous one.
	 */
	static StandInChatServer chatServer;
	static Server jetty;

	static void startChatServer() throws IOException {
		chatServer = new StandInChatServer();
		// Fixed ports: 14444 for commands and 14445 for transfers. Operator and EmbeddedTest use
		// the same numbers.
		chatServer.start(14444, 14445);
	}

	static void startWebApp() throws Exception {
		// Port 0 takes any free port. url reads back the one chosen.
		jetty = new Server(0);
		// the classes come from the test's class path; Atmosphere wants a WEB-INF/classes folder all the same
		Files.createDirectories(Paths.get("target/test-webapp/WEB-INF/classes"));
		WebAppContext context = new WebAppContext();
		// Both folders form one web root: the real web files and the empty classes folder.
		context.setBaseResource(new ResourceCollection(new String[] { "src/main/webapp", "target/test-webapp" }));
		// Parent-first loading lets the web app share the test's classes. Tests read the same
		// Configuration and ExternalManager singletons the app uses.
		context.setParentLoaderPriority(true);
		// Limits the container jars scanned for TLDs and initializers to the JSP and javax
		// websocket ones.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/apache-jsp-[^/]*\\.jar$|.*/javax-websocket-server-impl-[^/]*\\.jar$");
		// Adds annotation scanning to this server's configurations, ahead of jetty-web.xml
		// handling.
		org.eclipse.jetty.webapp.Configuration.ClassList.setServerDefault(jetty).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", "org.eclipse.jetty.annotations.AnnotationConfiguration");
		jetty.setHandler(context);
		jetty.start();
	}

	static String url(String scheme, String path) {
		// The server has one connector, made by new Server(0).
		return scheme + "://localhost:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort() + path;
	}

	/** Polls until the value is there, for ten seconds at the most. */
	static <T> T await(String what, Supplier<T> value) {
		// Polls every 50 ms for ten seconds at most.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end;) {
			T result = value.get();
			// Null and Boolean.FALSE mean not yet. Any other value ends the wait, including true,
			// an empty string and an empty collection.
			if (result != null && !Boolean.FALSE.equals(result)) {
				return result;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait early, which then fails.
				break;
			}
		}
		fail("waited in vain for " + what);
		// Never reached, since fail throws.
		return null;
	}

	/** The first line from the given index on that matches, as its match. */
	static Matcher find(List<String> lines, int from, String regex) {
		for (int i = from; i < lines.size(); i++) {
			// Uses find, not matches, so a pattern matches anywhere in the line unless anchored
			// with ^ and $.
			Matcher matcher = Pattern.compile(regex).matcher(lines.get(i));
			if (matcher.find()) {
				return matcher;
			}
		}
		return null;
	}

	/** A websocket to the web app that keeps every message it gets. */
	static class Client implements WebSocket.Listener {
		/**
		 * Copy-on-write because the socket's thread adds while the test thread reads.
		 */
		final List<String> received = new CopyOnWriteArrayList<>();
		final WebSocket socket;
		volatile boolean closed;
		/**
		 * A message may arrive split over several frames, and is kept only when last is set.
		 */
		private StringBuilder partial = new StringBuilder();

		Client(String path, String... messages) {
			// Blocks until the handshake is done, so the messages below go to an open socket.
			socket = HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(url("ws", path)), this).join();
			send(messages);
		}

		/** A visitor of the sales configuration who asks the group for a conversation. */
		static Client visitor(String path, String sessionId, String... formData) {
			Client client = new Client("/chatExternalClientWebSocket/" + path, "sessionId:" + sessionId, "configId:sales");
			for (String data : formData) {
				client.send("_formData:" + data);
			}
			client.send("sendRequest");
			// Once requestSended has come, the server holds the request and an operator's REQUESTS
			// can find it.
			client.await("^state:requestSended$");
			return client;
		}

		void send(String... messages) {
			for (String message : messages) {
				// Waits for each send, as java.net.http.WebSocket fails a sendText while an
				// earlier one is unfinished.
				socket.sendText(message, true).join();
			}
		}

		String await(String regex) {
			return WebApp.await(regex, () -> {
				// Searches from the first line every time, so a line matched earlier satisfies the
				// wait again.
				Matcher matcher = find(received, 0, regex);
				return matcher == null ? null : matcher.group();
			});
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			partial.append(data);
			if (last) {
				received.add(partial.toString());
				partial.setLength(0);
			}
			// Asks for one more message. Without it the socket delivers nothing further.
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			closed = true;
			return null;
		}
	}

	/** A person at the stand-in chat server, typing lines as with nc. */
	static class Operator {
		/**
		 * Filled by the reader thread and read by the test thread.
		 */
		final List<String> lines = new CopyOnWriteArrayList<>();
		private PrintWriter out;
		private int answered = 0;

		Operator(String name, String... groups) throws IOException {
			Socket socket = new Socket("localhost", 14444);
			// Autoflush, so each println reaches the server at once.
			out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Thread reader = new Thread(() -> {
				try {
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						lines.add(line);
					}
				} catch (IOException e) {
					// closed
				}
			});
			// A daemon thread, so it does not keep the JVM running after the tests.
			reader.setDaemon(true);
			reader.start();
			command("LOGIN " + name);
			for (String group : groups) {
				command("JOIN " + group);
			}
		}

		/** Types a command and gives its answer. */
		String command(String line) {
			out.println(line);
			// Answers come in order, so the nth OK or ERR line answers the nth command. The third
			// command has skip 2 and takes the third such line.
			int skip = answered++;
			return WebApp.await(line, () -> {
				int count = 0;
				for (String candidate : lines) {
					if ((candidate.startsWith("OK") || candidate.startsWith("ERR")) && count++ == skip) {
						return candidate;
					}
				}
				return null;
			});
		}

		/** The first pushed line that matches, as its match. */
		Matcher await(String regex) {
			// Searches from the first line, so earlier pushes also count.
			return WebApp.await(regex, () -> find(lines, 0, regex));
		}

		/** Sends or fetches a file over the transfer port; gives what follows the answer's first line. */
		byte[] transfer(String header, byte[] body) throws IOException {
			try (Socket socket = new Socket("localhost", 14445)) {
				socket.getOutputStream().write((header + "\n").getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().write(body);
				// Ends the request so the server knows the body is complete and answers.
				socket.shutdownOutput();
				byte[] answer = socket.getInputStream().readAllBytes();
				int start = 0;
				// Afterwards start is one past the first '\n', where the payload begins.
				while (answer[start++] != '\n') {
					// skips the answer's first line
				}
				return Arrays.copyOfRange(answer, start, answer.length);
			}
		}

		/** The id of the first waiting request of the operator's groups, once there is one. */
		String waitingRequest() {
			return WebApp.await("a request", () -> {
				String[] fields = command("REQUESTS").split("\t");
				// REQUESTS gives "OK\t<id> ..." while a request waits and a bare "OK" when none
				// does. Null keeps the await polling.
				return fields.length > 1 ? fields[1].split(" ")[0] : null;
			});
		}

		/** Accepts the first waiting request and gives the conversation id. */
		String acceptRequest() {
			// The second tab field of the ACCEPT answer is the conversation id.
			return command("ACCEPT " + waitingRequest()).split("\t")[1];
		}
	}

}
