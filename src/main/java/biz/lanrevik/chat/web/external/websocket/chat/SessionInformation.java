/*
 * Holds one client session's state for the communicator: its websocket, request, group and
 * conversation ids, form-data progress, inactivity flags read by ExternalManager, and a two-way
 * map between transfer id strings and transaction ids.
 */
package biz.lanrevik.chat.web.external.websocket.chat;

import biz.lanrevik.chat.web.external.websocket.ConfigurationInformation;
import biz.lanrevik.chat.web.external.websocket.socket.WebSocketWrapper;

import java.util.HashMap;
import java.util.Map;

class SessionInformation{
	
	
	String sessionId;
	int formDataCountSended = 0;
	int formDataCountReceived = 0;
	boolean sendingFormData = false;
	boolean sendingRequest = false;
	boolean avoidConversationMemebersCheck = false;
	private WebSocketWrapper webSocket;
	private Map<String, Long> transfersTransactions;
	private Map<Long, String> transactionsTransfers;
	Map<String, String> formData;
	String requestSubject;
	Long requestId;
	Long groupId;
	Long conversationId;
	/**
	 * Epoch milliseconds compared with System.currentTimeMillis by ExternalManager, which skips
	 * inactivity checks only when this is -1.
	 */
	long lastUserMessage;
	boolean inactivityWarningSend = false;
	boolean inactivityDisconnectSend = false;
	ConfigurationInformation configuration;
	
	SessionInformation(String sessionId){
		this.sessionId = sessionId;
		this.formData = new HashMap<>();
		this.transfersTransactions = new HashMap<>();
		this.transactionsTransfers = new HashMap<>();
	}
	
	/**
	 * Writes and flushes each message in turn, returning false when no socket is held. A failure
	 * whose message contains "Connection remotely closed" drops the socket and stops; other
	 * failures are ignored and the next message is tried. The result tells whether the socket is
	 * still held.
	 */
	boolean send(String... messages) {
		if (webSocket == null) {
			return false;
		}
		for (String msg : messages) {
			try {
				webSocket.write(msg);
				webSocket.flush();
			} catch (Exception e) {
				if (e.getMessage() != null && e.getMessage().indexOf("Connection remotely closed") != -1) {
					webSocket = null;
				}
			}
			if (webSocket == null) {
				break;
			}
		}
		return webSocket!=null;
	}
	
	void flush(){
		if(webSocket!=null)
			webSocket.flush();
	}
	
	public void saveTransactionIds(String transferId, Long transactionId) {
		transfersTransactions.put(transferId, transactionId);
		transactionsTransfers.put(transactionId, transferId);
	}
	
	/**
	 * Example: after saveTransactionIds("abc", 7L), 7 gives "abc" and 8 gives "8"; a null id gives
	 * null.
	 */
	public String getExtraIdString(Long id) {
		String extraId = id == null ? null : Long.toString(id);
		if (extraId != null && transactionsTransfers.containsKey(id))
			extraId = transactionsTransfers.get(id);
		return extraId;
	}
	
	/**
	 * A numeric string parses to its value, but a saved mapping wins and is removed, so "abc"
	 * gives 7 once and null afterwards. The reverse entry stays.
	 */
	public Long getTransferId(String id){
		Long theTransferId=null;
		try {
			theTransferId = Long.valueOf(id);
		} catch (Exception e) {
			//do nothing
		}
		if (transfersTransactions.containsKey(id))
			theTransferId = transfersTransactions.remove(id);
		return theTransferId;
	}

	WebSocketWrapper getWebSocket() {
		return webSocket;
	}

	void setWebSocket(WebSocketWrapper webSocket) {
		this.webSocket = webSocket;
	}
}
