/*
 * Polls the chat server once per WAIT_TIME (1000 ms) for the status of every pending request id
 * held by the ExternalComunicator. Depending on the returned code, it resends the request, reports
 * acceptance with the conversation id, or tracks how long the request has waited. Every
 * USER_WAIT_NOTIFICATION_TIME (10000 ms) of waiting it tells the communicator so. The thread ends
 * on shutdown or as soon as the communicator is found disconnected.
 */
package biz.lanrevik.chat.web.external.websocket.chat;

import biz.lanrevik.sdk.util.ClassUtil;

import chat.commands.conversation.request.StatusConversationRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ExternalRequestThread extends Thread {
	
	
	private long WAIT_TIME = 1000;
	private long USER_WAIT_NOTIFICATION_TIME = 10000;
	private ExternalComunicator comunicator;
	/**
	 * Maps a request id to the time in ms when it was first seen waiting or last reported waiting;
	 * only this thread touches it.
	 */
	private Map<Long, Long> requestWaitingSince;
	private volatile boolean active;

	public ExternalRequestThread(ExternalComunicator comunicator) {
		super(ClassUtil.getClassName(ExternalRequestThread.class));
		this.comunicator = comunicator;
		this.requestWaitingSince = new HashMap<>();
	}
	
	/**
	 * A null reply and a reply with a null status both become -1, which the switch treats as a
	 * resend.
	 */
	private int getStatusCode(StatusConversationRequest status) {
		if (status==null) {
			return -1;
		}
		if (status.status==null) {
			return -1;
		}
		return status.status;
	}
	
	@Override
	public void start() {
		// Set before super.start so the loop in run does not see false and exit at once.
		this.active = true;
		super.start();
	}
	
	
	public void run() {
		while (active) {
			if (!comunicator.isConnected()) {
				// A disconnect ends the thread for good; a Thread cannot be started twice, so
				// polling resumes only with a new instance.
				active = false;
				break;
			}
			Collection<Long> requestIds = comunicator.getRequestIds();
			for (Long requestId : requestIds) {
				if (!comunicator.isConnected()) {
					break;
				}
				try {
					StatusConversationRequest status = (StatusConversationRequest) comunicator.send(new StatusConversationRequest(requestId));
					// Codes -2, -1, 3 and 4, including a missing status, make the request be
					// resent and reset its wait timer. Codes 0 and 5 still count as waiting. Code
					// 2 is an acceptance, which like any other code skips timing.
					switch (getStatusCode(status)) {
						case -2:
						case -1:
						case 3:
						case 4:{
							requestWaitingSince.remove(requestId);
							comunicator.resendRequest(requestId);
							continue;
						}
						case 0:
						case 5:
							break;
						case 2: {
							requestWaitingSince.remove(requestId);
							comunicator.requestAccepted(requestId, status.conversationId);
							continue;
						}
						default:
							continue;
					}
					// Example: the first waiting poll stores t. Once more than 10000 ms have
					// passed, requestWaiting is called and the timer restarts. If that call
					// returns false, the entry is dropped and the next poll starts a fresh timer.
					if (!requestWaitingSince.containsKey(requestId)) {
						requestWaitingSince.put(requestId, System.currentTimeMillis());
					} else if (System.currentTimeMillis()-requestWaitingSince.get(requestId)>USER_WAIT_NOTIFICATION_TIME) {
						requestWaitingSince.put(requestId, System.currentTimeMillis());
						if(!comunicator.requestWaiting(requestId)) {
							requestWaitingSince.remove(requestId);
						}
					}
				} catch (Exception e) {
					//fail, let´s try next time
				}
			}
			if (active) {
				try {
					Thread.sleep(WAIT_TIME);
				} catch (Exception e) {
					//do nothing
				}
			}
		}
	}
	
	public void shutdown(){
		this.active = false;
	}
	

}
