/*
 * Keeps all chat state in one instance whose monitor each command line, each logout and each
 * transfer lookup takes, so the daemon thread of every socket changes the maps one step at a time.
 * A command line goes through execute, and any RuntimeException it throws becomes the ERR field of
 * the reply. The OK or ERR reply is written first; only then are the MSG, CONV and MEMBERS lines
 * that the command queued in the outbox sent to their users. Users, groups, requests,
 * conversations and files all take their ids from the one lastId counter, so no two of them share
 * an id within a run.
 */
package chat.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Plain stand-in for the maker's chat server, not the real one. It holds users, groups,
 * conversation requests, conversations and files in memory, listens on localhost, and speaks a
 * line protocol that a person can type with nc: a command a line, words split by spaces, text at
 * the end; each command is answered by one line, "OK" or "ERR" then tab-separated fields, and
 * other lines (MSG, CONV, MEMBERS) are pushed to the users they concern. A group is online while a
 * logged-in user has joined it. The transfer port takes "PUT id" then the bytes of an offered
 * file, or "GET id" and answers "OK	size" then the bytes.
 *
 * Usage: java chat.server.StandInChatServer [commandPort [transferPort]] (4444 and 4445)
 */
public class StandInChatServer {

	private static final int WAITING = 0;
	private static final int ACCEPTED = 2;
	private static final int REJECTED = 3;
	private static final int UNKNOWN = -2;

	private long lastId = 0;
	private Map<Long, User> users = new LinkedHashMap<>();
	private Map<String, Group> groups = new LinkedHashMap<>();
	private Map<Long, Request> requests = new LinkedHashMap<>();
	private Map<Long, Conversation> conversations = new LinkedHashMap<>();
	private Map<Long, FileOffer> files = new LinkedHashMap<>();
	private List<Runnable> outbox = new ArrayList<>();

	private interface Service {
		void serve(Socket socket) throws IOException;
	}

	private static class User {
		long id;
		String name;
		PrintWriter out;
	}

	private static class Group {
		long id;
		String name;
		Set<User> members = new LinkedHashSet<>();
	}

	private static class Request {
		long id;
		Group group;
		User from;
		long conversation;
		String subject;
		int status = WAITING;
	}

	private static class Conversation {
		long id;
		String title;
		Set<User> members = new LinkedHashSet<>();
	}

	private static class FileOffer {
		long id;
		Conversation conversation;
		String name;
		byte[] data;
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		int portCommand = args.length > 0 ? Integer.parseInt(args[0]) : 4444;
		int portTransfer = args.length > 1 ? Integer.parseInt(args[1]) : 4445;
		new StandInChatServer().start(portCommand, portTransfer);
		System.out.println("Stand-in chat server on localhost, commands on " + portCommand + ", transfers on " + portTransfer);
		// serves until the process is stopped
		Thread.currentThread().join();
	}

	public void start(int portCommand, int portTransfer) throws IOException {
		listen(portCommand, this::serveCommands);
		listen(portTransfer, this::serveTransfer);
	}

	private void listen(int port, Service service) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					daemon(() -> {
						try (socket) {
							service.serve(socket);
						} catch (IOException e) {
							// the peer went away
						}
					});
				}
			} catch (IOException e) {
				// the port closed
			}
		});
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "stand-in chat server");
		thread.setDaemon(true);
		thread.start();
	}

	private void serveCommands(Socket socket) {
		User[] session = new User[1];
		try {
			PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				synchronized (this) {
					String reply;
					try {
						reply = "OK" + execute(session, out, line.trim());
					} catch (RuntimeException e) {
						reply = "ERR\t" + e.getMessage();
					}
					out.print(reply + "\n");
					out.flush();
					sendPushes();
				}
			}
		} catch (IOException e) {
			// the user went away
		}
		if (session[0] != null) {
			logout(session[0]);
		}
	}

	/** Runs one command and gives the fields of its answer after "OK". */
	private String execute(User[] session, PrintWriter out, String line) {
		String[] words = line.split(" ", 2);
		String command = words[0].toUpperCase();
		String rest = words.length > 1 ? words[1] : "";
		User user = session[0];
		if (command.equals("LOGIN")) {
			check(user == null && !rest.isEmpty(), "give a name, once");
			user = new User();
			user.id = ++lastId;
			user.name = rest;
			user.out = out;
			users.put(user.id, user);
			session[0] = user;
			System.out.println(user.name + " logged in as " + user.id);
			return "\t" + user.id;
		}
		check(user != null, "LOGIN first");
		StringBuilder answer = new StringBuilder();
		switch (command) {
		case "JOIN": {
			Group group = groups.get(rest);
			if (group == null) {
				group = new Group();
				group.id = ++lastId;
				group.name = rest;
				groups.put(rest, group);
			}
			group.members.add(user);
			return "\t" + group.id;
		}
		case "GROUPS":
			for (Group group : groups.values()) {
				if (!group.members.isEmpty()) {
					answer.append('\t').append(group.id).append(' ').append(group.name);
				}
			}
			return answer.toString();
		case "REQUESTS":
			for (Request request : requests.values()) {
				if (request.status == WAITING && request.group.members.contains(user)) {
					answer.append('\t').append(request.id).append(' ').append(request.group.name).append(": ").append(request.subject).append(" (from ").append(request.from.name).append(')');
				}
			}
			return answer.toString();
		case "REQUEST": {
			String[] parts = rest.split(" ", 3);
			Request request = new Request();
			for (Group group : groups.values()) {
				if (Long.toString(group.id).equals(parts[0])) {
					request.group = group;
				}
			}
			check(request.group != null, "no such group");
			request.id = ++lastId;
			request.from = user;
			request.conversation = Long.parseLong(parts[1]);
			request.subject = parts.length > 2 ? parts[2] : "";
			requests.put(request.id, request);
			return "\t" + request.id;
		}
		case "STATUS": {
			Request request = requests.get(id(rest));
			if (request == null) {
				return "\t" + UNKNOWN;
			}
			return "\t" + request.status + "\t" + (request.status == ACCEPTED ? Long.toString(request.conversation) : "");
		}
		case "CANCEL":
			requests.remove(id(rest));
			return "";
		case "ACCEPT": {
			Request request = waiting(rest);
			Conversation conversation = conversations.get(request.conversation);
			if (conversation == null) {
				conversation = new Conversation();
				conversation.id = ++lastId;
				conversation.title = request.subject;
				conversations.put(conversation.id, conversation);
				if (users.containsValue(request.from)) {
					enter(conversation, request.from);
				}
			}
			enter(conversation, user);
			// the member list goes out once both are in, so none shows the requester alone
			pushMembers(conversation);
			request.status = ACCEPTED;
			request.conversation = conversation.id;
			return "\t" + conversation.id;
		}
		case "REJECT":
			waiting(rest).status = REJECTED;
			return "";
		case "SAY": {
			String[] parts = rest.split(" ", 2);
			say(member(parts[0], user), user, "text", "-", parts.length > 1 ? parts[1] : "");
			return "";
		}
		case "LEAVE": {
			Conversation conversation = member(rest, user);
			leave(conversation, user);
			return "";
		}
		case "CONVS":
			for (Conversation conversation : conversations.values()) {
				if (conversation.members.contains(user)) {
					answer.append('\t').append(conversation.id);
				}
			}
			return answer.toString();
		case "MEMBERS":
			return members(member(rest, user));
		case "FILE": {
			String[] parts = rest.split(" ", 2);
			FileOffer offer = new FileOffer();
			offer.conversation = member(parts[0], user);
			offer.id = ++lastId;
			offer.name = parts.length > 1 ? parts[1] : "file";
			files.put(offer.id, offer);
			say(offer.conversation, user, "file", Long.toString(offer.id), offer.name);
			return "\t" + offer.id;
		}
		case "DECLINE": {
			FileOffer offer = files.remove(id(rest));
			check(offer != null, "no such file");
			say(offer.conversation, user, "text", "-", "declined file " + offer.name);
			return "";
		}
		default:
			throw new IllegalArgumentException("unknown command " + command);
		}
	}

	private void serveTransfer(Socket socket) throws IOException {
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
			header.write(b);
		}
		String[] words = header.toString(StandardCharsets.UTF_8).trim().split(" ");
		OutputStream out = socket.getOutputStream();
		FileOffer offer;
		synchronized (this) {
			offer = words.length == 2 ? files.get(id(words[1])) : null;
		}
		if (offer != null && words[0].equalsIgnoreCase("PUT")) {
			byte[] data = in.readAllBytes();
			synchronized (this) {
				offer.data = data;
			}
			out.write("OK\n".getBytes(StandardCharsets.UTF_8));
			System.out.println("File " + offer.id + " (" + offer.name + ") received, " + data.length + " bytes");
		} else if (offer != null && offer.data != null && words[0].equalsIgnoreCase("GET")) {
			out.write(("OK\t" + offer.data.length + "\n").getBytes(StandardCharsets.UTF_8));
			out.write(offer.data);
		} else {
			out.write("ERR\tno such file\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private synchronized void logout(User user) {
		users.remove(user.id);
		for (Group group : groups.values()) {
			group.members.remove(user);
		}
		for (Conversation conversation : new ArrayList<>(conversations.values())) {
			if (conversation.members.contains(user)) {
				leave(conversation, user);
			}
		}
		sendPushes();
		System.out.println(user.name + " (" + user.id + ") logged out");
	}

	private void enter(Conversation conversation, User user) {
		conversation.members.add(user);
		push(user, "CONV\t" + conversation.id + "\t" + conversation.title);
	}

	private void leave(Conversation conversation, User user) {
		conversation.members.remove(user);
		if (conversation.members.isEmpty()) {
			conversations.remove(conversation.id);
		}
		pushMembers(conversation);
	}

	private void pushMembers(Conversation conversation) {
		for (User member : conversation.members) {
			push(member, "MEMBERS\t" + conversation.id + members(conversation));
		}
	}

	private void say(Conversation conversation, User from, String type, String extraId, String text) {
		for (User member : conversation.members) {
			push(member, "MSG\t" + conversation.id + "\t" + from.id + " " + from.name + "\t" + type + "\t" + extraId + "\t" + text);
		}
	}

	private void push(User to, String line) {
		outbox.add(() -> {
			to.out.print(line + "\n");
			to.out.flush();
		});
	}

	/** Pushes go out after the answer to the command that caused them. */
	private void sendPushes() {
		for (Runnable push : outbox) {
			push.run();
		}
		outbox.clear();
	}

	private static String members(Conversation conversation) {
		StringBuilder result = new StringBuilder();
		for (User member : conversation.members) {
			result.append('\t').append(member.id).append(' ').append(member.name);
		}
		return result.toString();
	}

	private Conversation member(String conversationId, User user) {
		Conversation conversation = conversations.get(id(conversationId));
		check(conversation != null && conversation.members.contains(user), "not in that conversation");
		return conversation;
	}

	private Request waiting(String requestId) {
		Request request = requests.get(id(requestId));
		check(request != null && request.status == WAITING, "no such waiting request");
		return request;
	}

	private static long id(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("not a number: " + text);
		}
	}

	private static void check(boolean condition, String message) {
		if (!condition) {
			throw new IllegalArgumentException(message);
		}
	}

}
