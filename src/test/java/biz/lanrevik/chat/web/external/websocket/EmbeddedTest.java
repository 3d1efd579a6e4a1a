/*
 * Shuts down the configuration the web app started with, switches to ApiaConfiguration set from
 * code and adds a "shop" configuration. A status socket for shop must report it added, then active
 * once Erin joins Shop.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.chat.web.external.websocket.configuration.ApiaConfiguration;

import org.junit.Test;

/**
 * Job 8: a host program configures the service from code.
 */
public class EmbeddedTest {

	@Test
	public void socketsServeTheConfigurationsTheHostAdds() throws Exception {
		WebApp.startChatServer();
		WebApp.startWebApp();
		Configuration.getInstance().shutdown();

		Configuration.useApiaConfiguration(true);
		ApiaConfiguration apia = ApiaConfiguration.getInstance();
		apia.setServer("localhost");
		// These are the command and transfer ports that startChatServer opens.
		apia.setPortCommand(14444);
		apia.setPortTransfer(14445);
		apia.setCallbackRefreshTime(300);
		apia.apply();
		Configuration.getInstance().add(new ConfigurationInformation("shop", "web", "Shop", "Shop", "default"));

		new WebApp.Operator("Erin", "Shop");
		WebApp.Client status = new WebApp.Client("/chatExternalStatusWebSocket/e", "configId:shop");
		status.await("^added$");
		status.await("^active$");
	}

}
