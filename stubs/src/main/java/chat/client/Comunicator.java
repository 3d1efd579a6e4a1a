package chat.client;

import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.conversation.request.StatusConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the maker's chat client library. It speaks the line protocol of the stand-in chat
 * server (chat.server.StandInChatServer) over TCP: each command is answered by an OK or ERR line, in
 * order; every other line the server sends is a push, handed to the callbacks in order on a thread
 * of its own every DISPATCH_TIME, so the pushes that a burst of commands causes come after it. The
 * group list and the members of each of its conversations are asked for on a period when their
 * verification is on. Callbacks, and commands until their answer, hold this object's lock.
 */
public abstract class Comunicator {

	private static final long POLL_TIME = 500;
	private static final long DISPATCH_TIME = 100;
	private static final long REPLY_TIME = 10000;
	private static final Runnable STOP = () -> {};

	private String server;
	private int portCommand;
	private int portTransfer;
	private boolean groupsVerification;
	private boolean conversationsVerification;

	private volatile Socket socket;
	private volatile boolean connected;
	private PrintWriter out;
	private Long userId;
	private Queue<CompletableFuture<String[]>> pending = new ArrayDeque<>();

	protected Comunicator(String server, int portCommand, int portTransfer) {
		this.server = server;
		this.portCommand = portCommand;
		this.portTransfer = portTransfer;
	}

	public abstract void processListOfUsers(Collection<RegisterUser> users);

	public abstract void processListOfRequests(Collection<ConversationRequest> requests);

	public abstract void processNewBroadcastMessage(NewMessage message);

	public abstract void processErrorCommand(ComunicatorException e);

	public abstract void processErrorConnection(ComunicatorException e);

	public abstract void procesErrorOpenConnection(ComunicatorException e);

	public abstract void processListOfGroups(Collection<RegisterGroup> groups);

	public abstract void processConversationMemebers(Long id, Collection<RegisterUser> users);

	public abstract void processNewConversation(Long id, String title);

	public abstract void processConversationMessage(Long conversationId, NewMessage message);

	public void setActiveGroupsListVerification(boolean active) {
		groupsVerification = active;
	}

	public void setActiveConversationListVerification(boolean active) {
		conversationsVerification = active;
	}

	/** The stand-in server keeps no user list; the project turns it off. */
	public void setActiveUsersListVerification(boolean active) {
	}

	/** The stand-in server sends no request list; the project turns it off. */
	public void setActiveRequestsListVerification(boolean active) {
	}

	/** The stand-in server has no broadcast messages; the project turns them off. */
	public void setActiveBroadcastMessagesVerification(boolean active) {
	}

	/** Logs in as displayName; the client type, the two options and the languages are not used. */
	public void connectAndActivate(String name, String displayName, String clientType, boolean option1, boolean option2, String[] languages) throws ComunicatorException {
		Socket opened;
		try {
			opened = new Socket(server, portCommand);
			out = new PrintWriter(opened.getOutputStream(), true, StandardCharsets.UTF_8);
		} catch (IOException e) {
			ComunicatorException error = new ComunicatorException("Can't connect to " + server + ":" + portCommand, e);
			procesErrorOpenConnection(error);
			throw error;
		}
		socket = opened;
		failPending("Disconnected");
		connected = true;
		BlockingQueue<Runnable> events = new LinkedBlockingQueue<>();
		startThread("reader", () -> read(opened, events));
		startThread("dispatcher", () -> dispatch(events));
		try {
			userId = Long.valueOf(command("LOGIN " + displayName)[1]);
		} catch (ComunicatorException e) {
			disconnect();
			throw e;
		}
		startThread("poller", () -> poll(opened));
	}

	public boolean isConnected() {
		return connected;
	}

	public Long getUserId() {
		return userId;
	}

	public void disconnect() {
		connected = false;
		Socket toClose = socket;
		socket = null;
		failPending("Disconnected");
		if (toClose != null) {
			try {
				toClose.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	public Long sendConversationRequest(String subject, Long groupId, boolean option) throws ComunicatorException {
		return sendConversationRequest(subject, groupId, 0L, option);
	}

	/** Asks the group for a conversation, or for someone to join the given one; the option is not used. */
	public Long sendConversationRequest(String subject, Long groupId, Long conversationId, boolean option) throws ComunicatorException {
		return Long.valueOf(command("REQUEST " + groupId + " " + conversationId + " " + escape(subject == null ? "" : subject))[1]);
	}

	public void cancelConversationRequest(Long groupId, Long requestId) throws ComunicatorException {
		command("CANCEL " + requestId);
	}

	public StatusConversationRequest send(StatusConversationRequest request) throws ComunicatorException {
		String[] reply = command("STATUS " + request.requestId);
		request.status = Integer.valueOf(reply[1]);
		request.conversationId = reply.length > 2 && !reply[2].isEmpty() ? Long.valueOf(reply[2]) : null;
		return request;
	}

	/** Does not wait for the server's answer, as a message is only queued for the conversation. */
	public void sendMessage(Long conversationId, String message) throws ComunicatorException {
		if (conversationId == null) {
			throw new ComunicatorException("No conversation");
		}
		send("SAY " + conversationId + " " + escape(message));
	}

	public void quitConversation(Long conversationId) {
		try {
			command("LEAVE " + conversationId);
		} catch (ComunicatorException e) {
			// not in that conversation
		}
	}

	/** Offers a file to the conversation; the answer is its transaction id. */
	public Long sendFile(Long conversationId, String fileName) throws ComunicatorException {
		return Long.valueOf(command("FILE " + conversationId + " " + escape(fileName))[1]);
	}

	/** Sends the bytes of an offered file over the transfer port, up to the end of the stream. */
	public void sendFile(Long conversationId, Long transactionId, String fileName, long length, InputStream in) throws ComunicatorException {
		transfer("PUT " + transactionId, in, null);
	}

	public void acceptFile(Long conversationId, Long transactionId, String fileName, OutputStream to) throws ComunicatorException {
		transfer("GET " + transactionId, null, to);
	}

	public void cancelFile(Long conversationId, Long transactionId, String fileName) throws ComunicatorException {
		command("DECLINE " + transactionId);
	}

	private synchronized String[] command(String line) throws ComunicatorException {
		String[] reply = null;
		try {
			reply = send(line).get(REPLY_TIME, TimeUnit.MILLISECONDS);
		} catch (ExecutionException | TimeoutException e) {
			// no answer
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (reply == null) {
			throw new ComunicatorException("No answer to " + line);
		}
		if (!"OK".equals(reply[0])) {
			throw new ComunicatorException(reply.length > 1 ? reply[1] : "Refused: " + line);
		}
		return reply;
	}

	/** Writes a command; the server answers commands in order, so answers are matched in order. */
	private CompletableFuture<String[]> send(String line) throws ComunicatorException {
		CompletableFuture<String[]> reply = new CompletableFuture<>();
		synchronized (pending) {
			if (!connected) {
				throw new ComunicatorException("Not connected");
			}
			pending.add(reply);
			out.print(line + "\n");
			out.flush();
		}
		return reply;
	}

	private void failPending(String reason) {
		synchronized (pending) {
			for (CompletableFuture<String[]> reply = pending.poll(); reply != null; reply = pending.poll()) {
				reply.complete(new String[] { "ERR", reason });
			}
		}
	}

	private void transfer(String line, InputStream in, OutputStream to) throws ComunicatorException {
		try (Socket transferSocket = new Socket(server, portTransfer)) {
			OutputStream toServer = transferSocket.getOutputStream();
			toServer.write((line + "\n").getBytes(StandardCharsets.UTF_8));
			if (in != null) {
				in.transferTo(toServer);
			}
			transferSocket.shutdownOutput();
			InputStream fromServer = transferSocket.getInputStream();
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			for (int b = fromServer.read(); b != -1 && b != '\n'; b = fromServer.read()) {
				header.write(b);
			}
			String[] reply = header.toString(StandardCharsets.UTF_8).split("\t");
			if (!"OK".equals(reply[0])) {
				throw new ComunicatorException(reply.length > 1 ? reply[1] : "Transfer refused");
			}
			if (to != null) {
				fromServer.transferTo(to);
			}
		} catch (IOException e) {
			throw new ComunicatorException("Transfer failed: " + e.getMessage(), e);
		}
	}

	private void read(Socket from, BlockingQueue<Runnable> events) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(from.getInputStream(), StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String[] fields = line.split("\t", -1);
				if ("OK".equals(fields[0]) || "ERR".equals(fields[0])) {
					synchronized (pending) {
						CompletableFuture<String[]> reply = pending.poll();
						if (reply != null) {
							reply.complete(fields);
						}
					}
				} else {
					events.add(() -> push(fields));
				}
			}
		} catch (IOException e) {
			// the connection ended
		}
		if (socket == from && connected) {
			connected = false;
			failPending("Connection lost");
			events.add(() -> processErrorConnection(new ComunicatorException("Connection lost")));
		}
		events.add(STOP);
	}

	/** Hands the pushes that came in to the callbacks, in order, once a period. */
	private void dispatch(BlockingQueue<Runnable> events) {
		List<Runnable> batch = new ArrayList<>();
		try {
			while (true) {
				Thread.sleep(DISPATCH_TIME);
				events.drainTo(batch);
				synchronized (this) {
					for (Runnable event : batch) {
						if (event == STOP) {
							return;
						}
						try {
							event.run();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				}
				batch.clear();
			}
		} catch (InterruptedException e) {
			// stopped
		}
	}

	private void push(String[] fields) {
		Long conversationId = Long.valueOf(fields[1]);
		switch (fields[0]) {
		case "MSG":
			Long extraId = "-".equals(fields[4]) ? null : Long.valueOf(fields[4]);
			processConversationMessage(conversationId, new NewMessage(unescape(fields[5]), user(fields[2]), fields[3], extraId));
			break;
		case "CONV":
			processNewConversation(conversationId, unescape(fields[2]));
			break;
		case "MEMBERS":
			processConversationMemebers(conversationId, users(fields, 2));
			break;
		default:
			break;
		}
	}

	private void poll(Socket polled) {
		while (socket == polled && connected) {
			try {
				synchronized (this) {
					if (groupsVerification) {
						Collection<RegisterGroup> groups = new ArrayList<>();
						for (RegisterUser group : users(command("GROUPS"), 1)) {
							groups.add(new RegisterGroup(group.id, group.displayName));
						}
						processListOfGroups(groups);
					}
					if (conversationsVerification) {
						String[] conversations = command("CONVS");
						for (int i = 1; i < conversations.length; i++) {
							processConversationMemebers(Long.valueOf(conversations[i]), users(command("MEMBERS " + conversations[i]), 1));
						}
					}
				}
				Thread.sleep(POLL_TIME);
			} catch (ComunicatorException e) {
				// asked again on the next period
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Fields of the form "id name", from the given index on. */
	private static Collection<RegisterUser> users(String[] fields, int from) {
		Collection<RegisterUser> result = new ArrayList<>();
		for (int i = from; i < fields.length; i++) {
			result.add(user(fields[i]));
		}
		return result;
	}

	private static RegisterUser user(String field) {
		int space = field.indexOf(' ');
		return new RegisterUser(Long.valueOf(field.substring(0, space)), field.substring(space + 1));
	}

	private void startThread(String role, Runnable work) {
		Thread thread = new Thread(work, "Comunicator " + role);
		thread.setDaemon(true);
		thread.start();
	}

	/** Text travels on one line: backslash, line breaks and tabs are escaped. */
	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	private static String unescape(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < text.length()) {
				c = text.charAt(++i);
				c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
			}
			result.append(c);
		}
		return result.toString();
	}

}
