/*
 * Moves files both ways between a visitor and an operator. The visitor announces a file on its
 * socket and posts it to upload.jsp, and the operator fetches it over the transfer port by the id
 * in its MSG line. The operator offers a file with FILE and sends it with PUT, and the visitor
 * gets it from download.jsp. The visitor also declines an offer, and both pages refuse an unknown
 * session.
 */
package biz.lanrevik.chat.web.external.websocket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Job 6: files between the visitor and the operator, through the upload and download pages.
 */
public class FileTest {

	/**
	 * Holds zero, 0xff, LF, CR and 0x7f, so any text decoding or line-ending change along the way
	 * would alter the bytes.
	 */
	private static final byte[] BYTES = { 0, 1, (byte) 0xff, '\n', '\r', 'x', 0x7f };

	private static HttpResponse<byte[]> upload(String query) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A hand-built multipart body with one part named file; the boundary must match the
		// Content-Type header below.
		body.write("--b0undary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.bin\"\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.UTF_8));
		body.write(BYTES);
		// The CRLF before the closing boundary belongs to the delimiter, not to the file.
		body.write("\r\n--b0undary--\r\n".getBytes(StandardCharsets.UTF_8));
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebApp.url("http", "/chat/upload.jsp?" + query)))
				.header("Content-Type", "multipart/form-data; boundary=b0undary").POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	private static HttpResponse<byte[]> download(String query) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(WebApp.url("http", "/chat/download.jsp?" + query))).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	@Test
	public void filesGoBothWaysAndAnOfferCanBeDeclined() throws Exception {
		WebApp.startChatServer();
		WebApp.startWebApp();
		WebApp.Operator alice = new WebApp.Operator("Alice", "Sales");
		WebApp.await("the group online", () -> Configuration.getInstance().getConfiguration("sales").getCurrentActive());
		WebApp.Client visitor = WebApp.Client.visitor("f1", "s1", "_group=Sales");
		String conversation = alice.acceptRequest();
		visitor.await("^state:readyToReceiveMessages$");

		// The transferId t1 given here must match the one in the upload query below.
		visitor.send("_userFile:{\"name\":\"a.bin\",\"transferId\":\"t1\"}");
		visitor.await("<message [^>]*type=\"file\"[^>]*extraId=\"t1\">a.bin<");
		assertEquals("<ok>close window</ok>", new String(upload("name=a.bin&transferId=t1&sessionId=s1").body(), StandardCharsets.UTF_8));
		// The fourth field "file" marks a file message, and group 1 is the offer id used for GET.
		String offer = alice.await("^MSG\t" + conversation + "\t[^\t]*\tfile\t([0-9]+)\ta.bin$").group(1);
		// transfer drops the answer's first line, leaving only the file bytes.
		assertArrayEquals(BYTES, alice.transfer("GET " + offer, new byte[0]));

		// The FILE answer's second field is the new transfer id.
		String offered = alice.command("FILE " + conversation + " b.bin").split("\t")[1];
		alice.transfer("PUT " + offered, BYTES);
		visitor.await("<message [^>]*fromMe=\"false\" type=\"file\"[^>]*extraId=\"" + offered + "\">b.bin<");
		HttpResponse<byte[]> file = download("name=b.bin&transferId=" + offered + "&sessionId=s1");
		assertArrayEquals(BYTES, file.body());
		// The file name comes back quoted in the header.
		assertEquals("attachment; filename=\"b.bin\"", file.headers().firstValue("Content-Disposition").get());
		// The visitor is told the transfer is complete once the download is done.
		visitor.await("^state:fileTransferComplete:\\{.*\"transferId\":\"" + offered + "\".*\\}$");

		String declined = alice.command("FILE " + conversation + " c.txt").split("\t")[1];
		visitor.send("_userRejectFile:{\"name\":\"c.txt\",\"transferId\":\"" + declined + "\"}");
		alice.await("^MSG\t" + conversation + "\t.*\tdeclined file c.txt$");

		// A session that has no visitor gets an error body instead of the ok answer.
		assertEquals("<error>bad information</error>", new String(upload("name=a.bin&transferId=t1&sessionId=nobody").body(), StandardCharsets.UTF_8));
		// A failed download still answers with an attachment, named cant_download.error.
		assertEquals("attachment; filename=cant_download.error", download("name=b.bin&transferId=1&sessionId=nobody").headers().firstValue("Content-Disposition").get());
	}

}
