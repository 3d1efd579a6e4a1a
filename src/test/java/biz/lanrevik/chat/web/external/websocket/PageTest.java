/*
 * Checks that the root redirects to start.jsp with a 302, that start.jsp without a known
 * configuration id reports it invalid, and that the help configuration renders its form fields,
 * group options and socket settings.
 */
package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/**
 * Jobs 2 and 3: the welcome redirect and the visitor's start page.
 */
public class PageTest {

	private static HttpResponse<String> get(String path) throws Exception {
		// Asks for English, the language of the texts asserted below.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebApp.url("http", path))).header("Accept-Language", "en").build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void welcomeLeadsToTheFormOfTheConfiguration() throws Exception {
		WebApp.startWebApp();
		HttpResponse<String> welcome = get("/");
		assertEquals(302, welcome.statusCode());
		assertTrue(welcome.headers().firstValue("Location").get().endsWith("/start.jsp"));

		assertTrue(get("/start.jsp").body().contains("This chat configuration is not valid."));
		assertTrue(get("/start.jsp?id=nothing").body().contains("This chat configuration is not valid."));

		String page = get("/start.jsp?id=help").body();
		// Name is required and email is left out; subject and phone are optional.
		assertTrue(page.contains("<input name=\"name\" required>"));
		assertFalse(page.contains("name=\"email\""));
		assertTrue(page.contains("<input name=\"_subject\">"));
		assertTrue(page.contains("<input name=\"phone\">"));
		// The groups must appear in this order, separated by a single newline.
		assertTrue(page.contains("<option>Sales</option>\n<option>Support</option>"));
		// The page embeds the client settings as JSON: the configuration id and the path of the
		// status socket.
		assertTrue(page.contains("\"configId\":\"help\""));
		assertTrue(page.contains("\"statusUrl\":\"chatExternalStatusWebSocket\""));
		assertFalse(page.contains("***"));
	}

}
