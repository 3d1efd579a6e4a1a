/*
 * Drives a visitor's chat over the client websocket against operators logged in to the chat server
 * that WebApp starts. The visitor sends sessionId, configId, form data and sendRequest, the
 * operator answers over the command socket, and each side waits for the other's lines by regex.
 * The class setup starts both servers once and logs Alice into Sales, so the tests share her and
 * her count of answered commands. Every wait polls for at most ten seconds.
 */
package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.http.WebSocket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 5: a visitor chats with the operator who accepts the request.
 */
public class ClientTest {

	/**
	 * Operator.command matches answers by counting OK and ERR lines, so Alice's commands must stay
	 * one at a time, in the order they are typed.
	 */
	private static WebApp.Operator alice;

	@BeforeClass
	public static void start() throws Exception {
		WebApp.startChatServer();
		WebApp.startWebApp();
		alice = new WebApp.Operator("Alice", "Sales");
		// Waits until the sales configuration reports its groups online; await counts null and
		// FALSE as not yet.
		WebApp.await("the group online", () -> Configuration.getInstance().getConfiguration("sales").getCurrentActive());
	}

	@Test
	public void chatsWithTheOperatorUntilInactivityAndExit() {
		// the group is matched whatever its case
		WebApp.Client visitor = WebApp.Client.visitor("v1", "s1", "_group=sales", "_subject=Prices", "name=Bob");
		// acceptRequest takes the first waiting request, so it has to come right after this
		// visitor's request.
		String conversation = alice.acceptRequest();
		visitor.await("^state:requestAccepted$");
		// The visitor's form data reaches the operator as a message line such as "name: Bob".
		alice.await("^MSG\t" + conversation + "\t.*\tname: Bob$");
		// Each await searches every received line from the first one, so these lines prove that
		// the states arrived, not the order they came in.
		visitor.await("^state:dataFormSend$");
		visitor.await("^state:enableChat$");
		visitor.await("^state:readyToReceiveMessages$");

		visitor.send("_userMessage:hi\r\n");
		alice.await("^MSG\t" + conversation + "\t.*\thi$");
		// The visitor's own message comes back to it with fromMe="true".
		visitor.await("<message [^>]*fromMe=\"true\"[^>]*>hi</message>");
		alice.command("SAY " + conversation + " hello Bob");
		visitor.await("<message [^>]*user=\"Alice\" fromMe=\"false\"[^>]*>hello Bob</message>");
		// the form lines were the visitor's own echoes, swallowed
		assertNull(WebApp.find(visitor.received, 0, "name: Bob"));

		// none before the visitor could write
		int warning = visitor.received.indexOf(visitor.await("^state:inactivityWarning$"));
		// indexOf finds the first line equal to the matched text, so comparing indexes checks the
		// order that the awaits above cannot.
		assertTrue(visitor.received.indexOf("state:readyToReceiveMessages") < warning);
		// Both inactivity states must arrive within the ten seconds that each await polls.
		assertTrue(warning < visitor.received.indexOf(visitor.await("^state:inactivityDisconnect$")));

		visitor.send("_exitConversation");
		visitor.await("^state:conversationEnded$");
		// The asterisks are escaped because the notice is matched as a regex.
		alice.await("^MSG\t" + conversation + "\t.*\t\\*\\*\\* User ended conversation \\*\\*\\*$");
		// After the visitor leaves, the members line lists Alice alone.
		alice.await("^MEMBERS\t" + conversation + "\t[0-9]+ Alice$");
	}

	@Test
	public void twoVisitorsGetOnlyTheirOwnConversation() {
		WebApp.Client first = WebApp.Client.visitor("w1", "t1", "_group=Sales");
		String firstConversation = alice.acceptRequest();
		WebApp.Client second = WebApp.Client.visitor("w2", "t2", "_group=Sales");
		String secondConversation = alice.acceptRequest();
		first.await("^state:readyToReceiveMessages$");
		second.await("^state:readyToReceiveMessages$");

		alice.command("SAY " + firstConversation + " for the first");
		alice.command("SAY " + secondConversation + " for the second");
		first.await(">for the first<");
		second.await(">for the second<");
		// find returns null when no received line holds the other conversation's text.
		assertNull(WebApp.find(first.received, 0, "for the second"));
		assertNull(WebApp.find(second.received, 0, "for the first"));
	}

	@Test
	public void aWaitingRequestIsSentAgainWhenRejectedAndWhenTheOperatorLeavesButNotWhenTheVisitorLeaves() throws Exception {
		WebApp.Operator carol = new WebApp.Operator("Carol", "Support");
		WebApp.await("Support online", () -> Configuration.getInstance().getConfiguration("help").getCurrentActive().contains("Support"));
		// Built by hand because Client.visitor always uses the sales configuration.
		WebApp.Client visitor = new WebApp.Client("/chatExternalClientWebSocket/x1", "sessionId:u1", "configId:help", "_formData:_group=Support", "sendRequest");
		visitor.await("^state:requestSended$");
		String firstRequest = carol.waitingRequest();
		carol.command("REJECT " + firstRequest);
		String request = carol.waitingRequest();
		// After REJECT, the same visitor's request is expected back under a new id.
		assertNotEquals(firstRequest, request);
		// Adds ten seconds to the ten that await polls, so requestWaiting may take up to about
		// twenty seconds to appear.
		Thread.sleep(10000);
		visitor.await("^state:requestWaiting$");

		// The second tab field of the ACCEPT answer is the conversation id.
		String conversation = carol.command("ACCEPT " + request).split("\t")[1];
		visitor.await("^state:readyToReceiveMessages$");
		WebApp.Operator dave = new WebApp.Operator("Dave", "Support");
		carol.command("LEAVE " + conversation);
		// Once Carol leaves, the request is expected to come back, and Dave joins the same
		// conversation.
		assertEquals(conversation, dave.acceptRequest());
		dave.command("SAY " + conversation + " Dave here");
		visitor.await(">Dave here<");
		// Counts the exact requestAccepted lines, one for each acceptance.
		WebApp.await("a second acceptance", () -> visitor.received.stream().filter("state:requestAccepted"::equals).count() == 2);

		// but not once its visitor has left
		WebApp.Client leaving = new WebApp.Client("/chatExternalClientWebSocket/x2", "sessionId:u2", "configId:help", "_formData:_group=Support", "sendRequest");
		// Waits until the request is listed, so that the close below comes after it.
		carol.waitingRequest();
		leaving.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		Thread.sleep(3000);
		// A bare "OK" answer to REQUESTS means that no request is waiting.
		assertEquals("OK", carol.command("REQUESTS"));
	}

	@Test
	public void refusesAMissingSessionAndAnOfflineGroup() {
		// A first message without sessionId is answered with "invalid".
		new WebApp.Client("/chatExternalClientWebSocket/y1", "configId:sales").await("^invalid$");
		WebApp.Client visitor = new WebApp.Client("/chatExternalClientWebSocket/y2", "sessionId:r1", "configId:help", "_formData:_group=Nobody", "sendRequest");
		visitor.await("^state:invalidGroup$");
	}

}
