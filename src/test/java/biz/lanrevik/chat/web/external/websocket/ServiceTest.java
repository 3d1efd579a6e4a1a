/*
 * Starts the web app before the chat server and checks that both configurations load while the
 * communicator stays disconnected. Once the chat server is up, it must connect, and a status
 * socket reports active when an operator joins Sales. Destroying the welcome servlet must turn the
 * status to notactive and leave the communicator disconnected.
 */
package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import biz.lanrevik.chat.web.external.websocket.chat.ExternalComunicator;
import biz.lanrevik.chat.web.external.websocket.chat.ExternalManager;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * Job 1: the container starts the service, which connects once the chat server is up, and stops it.
 */
public class ServiceTest {

	@Test
	public void startsConnectsWhenTheChatServerComesUpAndStopsForGood() throws Exception {
		WebApp.startWebApp();
		assertFalse(Configuration.getInstance().getConfiguration("sales").isInvalid());
		assertFalse(Configuration.getInstance().getConfiguration("help").isInvalid());
		ExternalComunicator comunicator = ExternalManager.getInstance().getComunicator();
		assertFalse(comunicator.isConnected());

		WebApp.startChatServer();
		WebApp.await("the service to connect", comunicator::isConnected);
		new WebApp.Operator("Alice", "Sales");
		WebApp.Client status = new WebApp.Client("/chatExternalStatusWebSocket/a", "configId:sales");
		status.await("^active$");

		// Calls destroy directly, as the container would at shutdown.
		WebApp.jetty.getChildHandlerByClass(WebAppContext.class).getServletHandler().getServlet("WellcomeServlet").getServlet().destroy();
		status.await("^notactive$");
		// notactive must be the last line the status socket received.
		assertEquals("notactive", status.received.get(status.received.size() - 1));
		// Waits 1.5 seconds, so a reconnection after the destroy would show up in the check below.
		Thread.sleep(1500);
		assertFalse(comunicator.isConnected());
	}

}
