/*
 * Diagnostic socket handler that walks a client through a fixed sequence of tests, one step per
 * incoming frame, and prints each step to standard output. A counter picks the step. The first
 * frame reports connection details and records a start time, the second exercises writes, flushes
 * and pauses, and the next four frames are echoed back. Disconnect prints how long has passed
 * since the recorded start. Step state lives in instance fields, while start times sit in a static
 * map keyed by uuid.
 */
package biz.lanrevik.chat.web.external.websocket;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.atmosphere.cache.UUIDBroadcasterCache;
import org.atmosphere.client.TrackMessageSizeInterceptor;
import org.atmosphere.config.service.AtmosphereHandlerService;
import org.atmosphere.config.service.DeliverTo;
import org.atmosphere.cpr.AtmosphereHandler;
import org.atmosphere.cpr.AtmosphereResource;
import org.atmosphere.cpr.AtmosphereResponse;
import org.atmosphere.handler.OnMessage;
import org.atmosphere.interceptor.AtmosphereResourceLifecycleInterceptor;
import org.atmosphere.interceptor.BroadcastOnPostAtmosphereInterceptor;
import org.atmosphere.interceptor.HeartbeatInterceptor;

@AtmosphereHandlerService(path = "/testWebSocket/{test: [a-zA-Z][a-zA-Z_0-9]*}", broadcasterCache = UUIDBroadcasterCache.class, interceptors = {
	AtmosphereResourceLifecycleInterceptor.class,
    BroadcastOnPostAtmosphereInterceptor.class,
    TrackMessageSizeInterceptor.class,
    HeartbeatInterceptor.class	
})
public class TestWebSocketServlet extends OnMessage<String> implements AtmosphereHandler {
	
	private final static int TEST_RESPONSE_INFORMATION = 0;
	private final static int TEST_SEND_MULTIPLE_DATA = 1;
	private final static int TEST_ECHO = 2;
	// Start times keyed by connection uuid; each entry is removed on disconnect.
	private static Map<String, Long> TEST_TIMES = new ConcurrentHashMap<String, Long>();
	
	// When true, the next frame advances to the following step. The echo step keeps it false until
	// four echoes are done.
	private boolean sendEndTest = true;
	// Starts at -1 so that the first advance lands on step 0.
	private int testingPart = -1;
	private int echoCount = 0;
	
	@Override
    public void onOpen(AtmosphereResource atmosphereResource) throws IOException {
		System.out.println("New connection from: "+atmosphereResource.uuid());
		// The step and echo count are reset for a new connection, but sendEndTest is left as it
		// was.
		this.testingPart = -1;
		this.echoCount = 0;
    }
	
	@Override
	public @DeliverTo(DeliverTo.DELIVER_TO.BROADCASTER)
    void onMessage(AtmosphereResponse response, String message) throws IOException {
		// Trace: frame 1 gives step 0 and frame 2 gives step 1. Frames 3 to 6 stay on step 2 as
		// echoes. Frame 7 onward moves to step 3 and beyond, which reach the default branch.
		if (this.sendEndTest) {
			this.testingPart++;
		}
		StringBuilder result = new StringBuilder();
		switch (this.testingPart) {
		case TEST_RESPONSE_INFORMATION: {
			result.append("Testing information\r\n");
			result.append("uuid: "+response.uuid()+"\r\n");
			result.append("destroyable: "+response.isDestroyable()+"\r\n");
			this.sendEndTest = true;
			// onDisconnect reads this start time back to report the test duration.
			TEST_TIMES.put(response.uuid(), System.currentTimeMillis());
			break;
		}
		case TEST_SEND_MULTIPLE_DATA: {
			result.append("Testing response information\r\n");
			result.append("Sending text + flush");
			response.write("sending text + flush");
			response.flushBuffer();
			// Each pause blocks this thread for about one second. An interruption ends the pause
			// early and restores the interrupt flag for code that runs later.
			try{Thread.sleep(1000);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			result.append("Sending multiple texts + flush\r\n");
			response.write("sending text 1");
			response.write("sending text 2");
			response.write("sending text 3");
			response.write("sending text 4");
			response.write("sending text 5 + flush");
			response.flushBuffer();
			try{Thread.sleep(1000);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			result.append("Sending multiple texts + sleep + texts + flush\r\n");
			response.write("sending text 1");
			response.write("sending text 2");
			// Here the pause comes between writes before any flush, unlike the two blocks above.
			try{Thread.sleep(1000);}catch(InterruptedException e){Thread.currentThread().interrupt();}
			response.write("sending text 3");
			response.write("sending text 4 + flush");
			response.flushBuffer();
			this.sendEndTest = true;
			break;
		}
		case TEST_ECHO: {
			if (this.echoCount==0) {
				result.append("Testing echo (4 times)\r\n");
			}
			result.append("Pin: "+message+"\r\n");
			response.write(message);
			this.echoCount++;
			// Stays on this step until the fourth echo: at echoCount 3, sendEndTest is still false
			// and the next frame is echoed again.
			this.sendEndTest = this.echoCount>=4;
			break;
		}
		default: {
			break;
		}
		}
		
		System.out.println(result.toString());
		// Steps past 2 arrive here with sendEndTest still true, so each further frame only gets
		// another "test ended".
		if (this.sendEndTest) {
			System.out.println("sending test ended ("+this.testingPart+")");
			response.write("test ended");
		}
	}
	
	@Override
    public void onDisconnect(AtmosphereResponse response) throws IOException {
		StringBuilder result = new StringBuilder();
		result.append("New disconnection from: "+response.uuid());
		// No entry exists if the connection never sent its first frame, and in that case no
		// duration is printed.
		Long testStart = TEST_TIMES.remove(response.uuid());
		if (testStart != null) {
			result.append("Test time (ms): "+(System.currentTimeMillis()-testStart));
		}
		System.out.println(result.toString());
    }

}
