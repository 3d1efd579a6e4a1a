/*
 * Checks the exact lines the diagnostic socket sends: one after the first message, eleven more
 * after the second, then an echo of each of four messages and a final "test ended".
 */
package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Job 7: the diagnostic socket.
 */
public class DiagnosticTest {

	@Test
	public void answersInformationWritesAndFourEchoes() throws Exception {
		WebApp.startWebApp();
		WebApp.Client client = new WebApp.Client("/testWebSocket/t", "one");
		WebApp.await("the first part", () -> client.received.size() == 1);
		client.send("two");
		// Waits on line counts, since only the assertion below checks what the lines say.
		WebApp.await("the second part", () -> client.received.size() == 12);
		client.send("e1", "e2", "e3", "e4");
		WebApp.await("the echoes", () -> client.received.size() == 17);
		// Exact list equality, so order matters and any extra line fails the test.
		assertEquals(Arrays.asList("test ended", "sending text + flush", "sending text 1", "sending text 2", "sending text 3", "sending text 4",
				"sending text 5 + flush", "sending text 1", "sending text 2", "sending text 3", "sending text 4 + flush", "test ended",
				"e1", "e2", "e3", "e4", "test ended"), client.received);
	}

}
