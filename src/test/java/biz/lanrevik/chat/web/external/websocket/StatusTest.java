/*
 * Two listeners on one status path must each get added and then each change of availability.
 * sendAvailableGroups answers with the online groups as XML, and a first message without configId
 * gets "invalid" and a close.
 */
package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 4: the availability socket.
 */
public class StatusTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.startChatServer();
		WebApp.startWebApp();
	}

	@Test
	public void tellsEachListenerOnOnePathWhetherTheGroupsAreOnline() throws Exception {
		WebApp.Client first = new WebApp.Client("/chatExternalStatusWebSocket/a", "configId:help");
		WebApp.Client second = new WebApp.Client("/chatExternalStatusWebSocket/a", "configId:help");
		first.await("^added$");
		second.await("^added$");
		// Only the first listener is checked for notactive before Alice joins Support.
		first.await("^notactive$");

		new WebApp.Operator("Alice", "Support");
		first.await("^active$");
		second.await("^active$");
		second.send("sendAvailableGroups");
		// Only Support has an operator online, so it is the only group listed.
		assertEquals("<result><group>Support</group></result>", second.await("^<result>.*"));
	}

	@Test
	public void refusesAFirstMessageWithoutAnId() {
		WebApp.Client client = new WebApp.Client("/chatExternalStatusWebSocket/c", "hello");
		client.await("^invalid$");
		// closed is set by onClose when the server ends the socket.
		WebApp.await("the socket to close", () -> client.closed);
	}

}
