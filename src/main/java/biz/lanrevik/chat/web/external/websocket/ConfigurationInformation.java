/*
 * Holds one chat configuration's routing and form settings, plus the sockets to notify about its
 * status. The full constructor splits requestTo into groups and marks the object valid; the
 * shorter constructors start it invalid. validate recomputes the flag and, when the result is
 * valid, creates the empty notification list that add, remove and notifyStatus need. Status text
 * goes to each registered socket, and a socket whose write fails is dropped.
 */
package biz.lanrevik.chat.web.external.websocket;

import biz.lanrevik.chat.web.external.websocket.socket.WebSocketWrapper;
import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

import org.atmosphere.cpr.AtmosphereResponse;

public class ConfigurationInformation {
	
	/**
	 * Status values written to status sockets. STATUS_INVALID and CLIENT_INVALID share the same
	 * text.
	 */
	public static final String STATUS_NOT_ACTIVE = "notactive";
	public static final String STATUS_ACTIVE = "active";
	public static final String STATUS_INVALID = "invalid";
	
	public static final String CLIENT_INVALID = "invalid";
	
	private String id;
	private String from;
	private String joinTo;
	private String requestTo;
	private String style = "default";
	
	private boolean requestName = true;
	private boolean requestEmail = true;
	private boolean requestSubject = true;
	private String defaultSubject;
	private String additionalFields;
	
	private String htmlFile;

	private Collection<String> requestToGroups;
	
	/**
	 * Set from outside. The status manager lists these entries as the currently available groups.
	 */
	private Collection<String> currentActive;
	
	/**
	 * Copy-on-write, so iteration in remove works on a stable snapshot while other threads add or
	 * remove.
	 */
	private Collection<WebSocketWrapper> notifyTo;
	
	/**
	 * Starts true and is changed by the full constructor, by validate and by setInvalid.
	 */
	private boolean invalid = true;

	public ConfigurationInformation() {
		super();
		this.id = "";
		this.invalid = true;
	}
	
	public ConfigurationInformation(String id) {
		super();
		this.id = id;
		this.invalid = true;
	}
	
	public ConfigurationInformation(String id, String from, String joinTo, String requestTo, String style) {
		super();
		this.id = id;
		this.from = from;
		this.joinTo = joinTo;
		this.requestTo = requestTo;
		this.style = style;
		this.requestToGroups = new ArrayList<String>();
		// For "sales,support" the groups are "sales" and "support". A null split result leaves the
		// list empty.
		String[] groups = StringUtil.split(this.requestTo, ",");
		if (groups!=null) {
			for (String aGroup : groups) {
				this.requestToGroups.add(aGroup);
			}
		}
		this.invalid = false;
	}
	
	public void validate() {
		// The flag comes from StringUtil.isEmpty over the four required values. Each call that
		// finds the values valid replaces the list, which drops any sockets registered before.
		this.invalid = StringUtil.isEmpty(this.id, this.from, this.joinTo, this.requestTo);
		if (!this.invalid) {
			this.notifyTo = new CopyOnWriteArrayList<WebSocketWrapper>();
		}
	}
	
	/**
	 * Needs the list created by a passing validate. The "added" acknowledgement is best effort:
	 * the socket stays registered even if that write throws.
	 */
	public void add(WebSocketWrapper socket) {
		this.notifyTo.add(socket);
		try {
			socket.write("added");
		} catch(Exception e) {
			// write failures are ignored
		}
	}
	
	/**
	 * Finds the wrapper through candidate.equals(socket) with the raw response. With no match,
	 * toRemove stays null, and removing it changes nothing.
	 */
	public void remove(AtmosphereResponse socket) {
		WebSocketWrapper toRemove = null;
		for (WebSocketWrapper candidate : this.notifyTo) {
			if (candidate.equals(socket)) {
				toRemove = candidate;
				break;
			}
		}
		this.notifyTo.remove(toRemove);
	}
	
	public void notifyStatus(String status) {
		// Writes from a snapshot so that removals during the loop do not disturb it. A socket
		// whose write throws is taken off the live list and receives no later statuses.
		Collection<WebSocketWrapper> all = new ArrayList<WebSocketWrapper>(CollectionUtil.size(this.notifyTo));
		CollectionUtil.addAll(all, this.notifyTo);
		for (WebSocketWrapper socket : all) {
			try {
				socket.write(status);
			} catch(Exception e) {
				this.notifyTo.remove(socket);
			}
		}
	}
	
	public int getAmountNotifyTo() {
		return CollectionUtil.size(this.notifyTo);
	}

	@Override
	public String toString() {
		// Builds "f=<from>&t=<joinTo>&r=<requestTo>", for example "f=web&t=room&r=sales". Unset
		// fields print as "null".
		StringBuilder buffer = new StringBuilder();
		buffer.append("f");
		buffer.append("=");
		buffer.append(this.from);
		buffer.append("&");
		buffer.append("t");
		buffer.append("=");
		buffer.append(this.joinTo);
		buffer.append("&");
		buffer.append("r");
		buffer.append("=");
		buffer.append(this.requestTo);
		return buffer.toString();
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getJoinTo() {
		return joinTo;
	}

	public void setJoinTo(String joinTo) {
		this.joinTo = joinTo;
	}

	public String getRequestTo() {
		return requestTo;
	}

	public void setRequestTo(String requestTo) {
		this.requestTo = requestTo;
	}

	public boolean isInvalid() {
		return invalid;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public String getStyle() {
		return style;
	}

	public void setStyle(String style) {
		// An empty value is ignored, so the style keeps "default" or whatever value was set last.
		if (StringUtil.isEmpty(style)) {
			return;
		}
		this.style = style;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Collection<String> getRequestToGroups() {
		return requestToGroups;
	}

	public boolean isRequestName() {
		return requestName;
	}

	public void setRequestName(boolean requestName) {
		this.requestName = requestName;
	}

	public boolean isRequestEmail() {
		return requestEmail;
	}

	public void setRequestEmail(boolean requestEmail) {
		this.requestEmail = requestEmail;
	}

	public boolean isRequestSubject() {
		return requestSubject;
	}

	public void setRequestSubject(boolean requestSubject) {
		this.requestSubject = requestSubject;
	}

	public String getDefaultSubject() {
		return defaultSubject;
	}

	public void setDefaultSubject(String defaultSubject) {
		this.defaultSubject = defaultSubject;
	}

	public String getHtmlFile() {
		return htmlFile;
	}

	public void setHtmlFile(String htmlFile) {
		this.htmlFile = htmlFile;
	}

	public String getAdditionalFields() {
		return additionalFields;
	}

	public void setAdditionalFields(String additionalFields) {
		this.additionalFields = additionalFields;
	}

	public Collection<String> getCurrentActive() {
		return currentActive;
	}

	public void setCurrentActive(Collection<String> currentActive) {
		this.currentActive = currentActive;
	}

}
