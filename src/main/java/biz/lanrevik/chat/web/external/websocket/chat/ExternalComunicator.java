/*
 * Bridges browser sessions to a chat server by extending Comunicator. Each session id gets a
 * SessionInformation holding its websocket, its form data and its group, request and conversation
 * ids. The UI methods act on one session (addSession, addFormData, sendRequest, userMessage, and
 * the file methods). The server callbacks find a session by request id or conversation id and push
 * state strings or message XML to it through send. The expected order is start, then addSession
 * and form data, then sendRequest. After that, requestAccepted ties the conversation to the
 * session and replays the form as messages, and own echoes are counted until the form is complete.
 * The informations map, the conversations index and activeGroups are shared by both sides.
 */
package biz.lanrevik.chat.web.external.websocket.chat;

import biz.lanrevik.chat.web.external.websocket.ConfigurationInformation;
import biz.lanrevik.chat.web.external.websocket.socket.WebSocketWrapper;
import biz.lanrevik.sdk.util.BooleanUtils;
import biz.lanrevik.sdk.util.CollectionUtil;
import biz.lanrevik.sdk.util.StringUtil;

import chat.client.Comunicator;
import chat.client.ComunicatorException;
import chat.commands.conversation.NewMessage;
import chat.commands.conversation.request.ConversationRequest;
import chat.commands.group.RegisterGroup;
import chat.commands.user.RegisterUser;
import chat.web.client.UAgentInfo;
import chat.web.client.generic.Xml;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.atmosphere.cpr.AtmosphereResponse;

public class ExternalComunicator extends Comunicator{
	// Estados posibles
	public static final String STATE_CONVERSATION_ENDED = "state:conversationEnded";
	/**
	 * The state values are plain strings pushed to the browser through SessionInformation.send;
	 * the client reacts to them.
	 */
	public static final String STATE_REQUEST_SENDED = "state:requestSended";
	public static final String STATE_INVALID_REQUEST = "state:invalidRequest";
	public static final String STATE_GROUP_OFF_LINE = "state:groupOffline";
	public static final String STATE_READY_TO_RECEIVE_MESSAGES = "state:readyToReceiveMessages";
	/**
	 * Ends with ':' because the transfer's JSON is appended directly after it, as in userFile and
	 * userAcceptFile.
	 */
	public static final String STATE_FILE_TRANSFER_ERROR= "state:fileTransferError:";
	public static final String STATE_FILE_TRANSFER_COMPLETE= "state:fileTransferComplete:";
	public static final String STATE_LAST_MESSAGE_NOT_SEND = "state:lastMessageNotSend";
	public static final String STATE_INVALID_GROUP = "state:invalidGroup";
	public static final String STATE_REQUEST_WAITING = "state:requestWaiting";
	public static final String STATE_REQUEST_ACCEPTED = "state:requestAccepted";
	public static final String STATE_DATA_FORM_SEND = "state:dataFormSend";
	public static final String STATE_ENABLE_CHAT = "state:enableChat";
	public static final String STATE_INACTIVITY_WARNING = "state:inactivityWarning";
	public static final String STATE_INACTIVITY_DISCONNECT = "state:inactivityDisconnect";

	/// Informacion de la instancia
	private String name;
	/**
	 * displayName and name are passed to connectAndActivate in start.
	 */
	private String displayName;
	/**
	 * Null when the five-argument constructor is used; it is still passed as the first entry of
	 * the array given to connectAndActivate.
	 */
	private String langIdent;
	/**
	 * Replaced as a whole by processListOfGroups and reset to empty by processErrorConnection;
	 * group lookups read from it.
	 */
	private Collection<RegisterGroup> activeGroups;
	/**
	 * Exists only while connected; start creates it and shutdown stops it and clears it.
	 */
	private ExternalRequestThread requestThread;

	/// Excepcion al iniciar
	private Exception startException;

	/**
	 * Primary registry, keyed by browser session id; entries are created lazily by getInformation
	 * and dropped by removeSession.
	 */
	private Map<String, SessionInformation> informations;
	/**
	 * Secondary index from conversation id to the same SessionInformation objects; filled by
	 * requestAccepted and getInformationByConversation, emptied per conversation by
	 * exitConversation.
	 */
	private Map<Long, SessionInformation> conversations;
	/**
	 * Only hours and minutes, e.g. "14:05", for the time stamp of forwarded messages.
	 */
	private SimpleDateFormat timeFormat;

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public ExternalComunicator(String server, int portCommand, int portTransfer, String name, String displayName) {
		// Only group list and conversation list verification are enabled; users, requests and
		// broadcast messages are switched off.
		super(server, portCommand, portTransfer);
		this.name = name;
		this.displayName = displayName;
		activeGroups = new ArrayList<RegisterGroup>();
		informations = Collections.synchronizedMap(new HashMap<String, SessionInformation>());
		conversations = Collections.synchronizedMap(new HashMap<Long, SessionInformation>());
		timeFormat = new SimpleDateFormat("HH:mm");

		setActiveGroupsListVerification(true);
		setActiveConversationListVerification(true);
		setActiveUsersListVerification(false);
		setActiveRequestsListVerification(false);
		setActiveBroadcastMessagesVerification(false);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public ExternalComunicator(String server, int portCommand, int portTransfer, String name, String displayName, String langIdent) {
		// Identical to the five-argument constructor except that langIdent is stored.
		super(server, portCommand, portTransfer);
		this.name = name;
		this.displayName = displayName;
		this.langIdent = langIdent;
		activeGroups = new ArrayList<RegisterGroup>();
		informations = Collections.synchronizedMap(new HashMap<String, SessionInformation>());
		conversations = Collections.synchronizedMap(new HashMap<Long, SessionInformation>());
		timeFormat = new SimpleDateFormat("HH:mm");

		setActiveGroupsListVerification(true);
		setActiveConversationListVerification(true);
		setActiveUsersListVerification(false);
		setActiveRequestsListVerification(false);
		setActiveBroadcastMessagesVerification(false);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean start(){
		// Cleared first so getStartException only reports the failure of the latest attempt.
		startException = null;

		// Intento la conexion
		try{connectAndActivate(name, displayName, "Chat External Client", false, false, new String[]{this.langIdent, null});} catch (Exception e) { startException = e; }

		// The request thread is started only after a successful connection; a failed attempt
		// leaves requestThread as it was.
		if (isConnected()){
			// Inicio el thread de requests
			requestThread = new ExternalRequestThread(this);
			requestThread.start();
		}

		return isConnected();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean restart(){
		// Stops the request thread and disconnects before reconnecting, so a second thread is not
		// started alongside the old one.
		shutdown();
		return start();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void shutdown(){
		// Finalizo el thread de envio
		if (requestThread != null)
			requestThread.shutdown();
		// Cleared even when it was already null, so start always builds a fresh thread.
		requestThread = null;

		// Desconecto
		disconnect();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public int getAmountConversations(){ return CollectionUtil.size(conversations); }
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Collection<SessionInformation> getConversationInformations(){
		// Copies the values under the map's lock, because iterating a Collections.synchronizedMap
		// view requires synchronizing on the map; callers get a snapshot that is unaffected by
		// later changes.
		Collection<SessionInformation> result = new ArrayList<SessionInformation>(CollectionUtil.size(conversations));
		synchronized (conversations){ CollectionUtil.addAll(result, conversations.values()); }
		return result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private SessionInformation getInformation(String sessionId){
		// Creates and registers an entry on first use, so this never returns null;
		// setConfiguration and addSession can therefore be called before any other method for a
		// new session id.
		if (!informations.containsKey(sessionId)){
			SessionInformation information = new SessionInformation(sessionId);
			informations.put(sessionId, information);
			return information;
		}
		return informations.get(sessionId);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setConfiguration(String sessionId, ConfigurationInformation configInfo){ getInformation(sessionId).configuration = configInfo; }
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void exitConversation(String sessionId){
		// The notice must go out through userMessage before quitConversation, while the
		// conversation id is still set; afterwards the id is cleared and the browser is told the
		// conversation ended.
		SessionInformation information = getInformation(sessionId);
		if (information == null) return;

		// Removing the index entry first means processConversationMessage, which only reads this
		// map, no longer forwards messages of this conversation to the session.
		conversations.remove(information.conversationId);

		userMessage(sessionId, "*** User ended conversation ***");
		quitConversation(information.conversationId);
		information.conversationId = null;
		information.send(STATE_CONVERSATION_ENDED);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Metodos abstractos del client
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processListOfUsers(Collection<RegisterUser> users){}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processListOfRequests(Collection<ConversationRequest> requests){}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processNewBroadcastMessage(NewMessage message){}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processErrorCommand(ComunicatorException e){}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processErrorConnection(ComunicatorException e){
		// With an empty group list, getActiveGroups returns an empty list and sendRequest finds no
		// group until the next group list arrives.
		activeGroups = new ArrayList<RegisterGroup>();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void procesErrorOpenConnection(ComunicatorException e){}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processListOfGroups(Collection<RegisterGroup> groups){ activeGroups = groups; }
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processConversationMemebers(Long id, Collection<RegisterUser> users){
		// Reacts only when the conversation has exactly one member; any other count, including an
		// empty or null list, is ignored.
		if (CollectionUtil.size(users) != 1) return;

		SessionInformation information = getInformationByConversation(id);
		if (information == null) return;
		// Skips sessions that already have a pending request or that were marked after a group
		// went offline.
		if (information.requestId != null) return;
		if (information.avoidConversationMemebersCheck) return;

		// Si es el unico miembro de la conversacion y el grupo
		// de la request sigue activo la envio
		if (getActiveGroupsIds().contains(information.groupId)){
			// Prevents a second request while one is being sent for this session, since
			// sendingRequest is set here and by the private sendRequest.
			if (information.sendingRequest) return;

			information.sendingRequest = true;

			try{
				// Envio nuevamente la request dentro de la conversacion
				information.requestId = sendConversationRequest(information.requestSubject, information.groupId, information.conversationId, true);

				// Estado
				information.send(STATE_REQUEST_SENDED);
			}
			catch (Exception e) { information.send(STATE_INVALID_REQUEST); }
			finally{ information.sendingRequest = false; }
		}
		else{
			// Marks the session so later membership updates do not repeat the offline notice;
			// requestAccepted clears the mark.
			information.avoidConversationMemebersCheck = true;
			information.send(STATE_GROUP_OFF_LINE);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processNewConversation(Long id, String title){
		// Situaciones aceptadas
		SessionInformation information = getInformationByConversation(id);
		if (information == null) return;

		// Resets the user's last-message time to the untracked value of -1.
		information.lastUserMessage = -1;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void processConversationMessage(Long conversationId, NewMessage message){
		if (message == null) return;
		if (StringUtil.isEmpty(message.message)) return;

		// Looks up only the conversations index, so a conversation not yet mapped by
		// requestAccepted or getInformationByConversation is dropped silently.
		SessionInformation information = conversations.get(conversationId);
		if (information == null) return;

		// Mientras se envian los datos del form, se cuentan los mensajes propios recibidos
		// hasta completar el formulario y recien ahi se avisa que esta listo para recibir mensajes
		boolean fromMe = message.user.id.equals(getUserId());
		// While form data is being replayed, echoes of this client's own messages are counted and
		// not forwarded to the browser.
		if (information.sendingFormData && fromMe){
			// Cuento la respuesta de un dato del formulario
			information.formDataCountReceived++;

			// Example: three form entries sent successfully gives formDataCountSended 3; the third
			// own echo brings the received count to 3, clears sendingFormData and sends the ready
			// state. Entries whose send failed are not counted, so they are not waited for.
			information.sendingFormData = (information.formDataCountReceived != information.formDataCountSended);
			if (!information.sendingFormData){
				information.send(STATE_READY_TO_RECEIVE_MESSAGES);

				// Si me vine a poner false, es porque terminé de ennviar el formulario
				// y tengo que empezar a guardar las fechas del usuario
				information.lastUserMessage = System.currentTimeMillis();
			}

			return;
		}

		// Obtengo el extracode string que corresponde
		String extraId = information.getExtraIdString(message.extraId);

		// Envio el mensaje al cliente
		Xml xml = new Xml("message");
		// Every message becomes one "message" element with user id, display name, whether it came
		// from this client, type, local HH:mm time and extraId, and the text as content.
		xml.addProperty("userId", Integer.toString(message.user.id.intValue()));
		xml.addProperty("user", message.user.displayName);
		xml.addProperty("fromMe", BooleanUtils.toString(fromMe));
		xml.addProperty("type", StringUtil.toString(message.type));
		xml.addProperty("time", timeFormat.format(new Date()));
		xml.addProperty("extraId", extraId);
		xml.setContent(message.message);

		information.send(xml.generate());
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Collection<String> getActiveGroups(){
		// Returns an empty list when no groups are known, e.g. after processErrorConnection.
		Collection<String> result = new ArrayList<String>(CollectionUtil.size(activeGroups));
		if (CollectionUtil.isEmpty(activeGroups)) return result;

		// Obtengo un array con los grupos
		Collection<RegisterGroup> workWith = new ArrayList<RegisterGroup>(CollectionUtil.size(activeGroups));
		CollectionUtil.addAll(workWith, activeGroups);

		for (RegisterGroup aGroup : workWith)
			result.add(aGroup.name);

		return result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Collection<Long> getActiveGroupsIds(){
		// Same copying approach as getActiveGroups, but collects ids; processConversationMemebers
		// uses it to check whether a request's group is still listed.
		Collection<Long> result = new ArrayList<Long>(CollectionUtil.size(activeGroups));
		if (CollectionUtil.isEmpty(activeGroups)) return result;

		// Obtengo un array con los grupos
		Collection<RegisterGroup> workWith = new ArrayList<RegisterGroup>(CollectionUtil.size(activeGroups));
		CollectionUtil.addAll(workWith, activeGroups);

		for (RegisterGroup aGroup : workWith)
			result.add(aGroup.id);

		return result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Metodos de interacion con la ui
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void checkSessionWebSocket(String sessionId, AtmosphereResponse socket){
		// Does nothing for unknown sessions; this method never creates an entry.
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;

		// Sending an empty string acts as a probe: the wrapper is replaced when the probe returns
		// false, when no socket is set yet, or when the given socket reports itself destroyable.
		if (!information.send("") || information.getWebSocket() == null || socket.isDestroyable())
			information.setWebSocket(new WebSocketWrapper(socket));
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void addFormData(String sessionId, String data){
		// Only existing sessions accept form data, so addSession or setConfiguration must come
		// first.
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;

		// Expects "key=value" and splits at the first '=': "a=b=c" stores key "a" with value
		// "b=c"; a repeated key overwrites the earlier value. The keys _group and _subject are
		// read by sendRequest.
		int separator = data.indexOf("=");
		information.formData.put(data.substring(0, separator), data.substring(separator + 1));
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void userFile(String sessionId, String jsonString){
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;
		if (!isConnected()) return;

		// The JSON must carry "name" and "transferId"; the browser's transferId is kept only as a
		// key for the server-side id.
		JSONObject json = (JSONObject)JSONValue.parse(jsonString);
		String fileName = json.getAsString("name");
		String transferId = json.getAsString("transferId");

		// Intento enviar el archivo
		try{
			// On success the client's transferId and the server's transaction id are recorded
			// together with saveTransactionIds; the upload, accept and reject paths later look up
			// the server id with getTransferId. On failure only the error state with the original
			// JSON is sent.
			Long transactionId = sendFile(information.conversationId, fileName);

			// Si lo logro, aviso q me van a cargar el archivo
			information.saveTransactionIds(transferId, transactionId);
		}
		catch (ComunicatorException e) { information.send(STATE_FILE_TRANSFER_ERROR + json.toJSONString()); }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public String userUploadFile(String jsonString, HttpServletRequest req, HttpServletResponse rep){
		// The session id comes from the JSON and not from a parameter, because this is called from
		// a plain HTTP upload request.
		JSONObject json = (JSONObject)JSONValue.parse(jsonString);
		String fileName = json.getAsString("name");
		String originalTransferId = json.getAsString("transferId");
		String sessionId = json.getAsString("sessionId");

		SessionInformation information = informations.get(sessionId);
		if (information == null) return "<error>bad information</error>";
		if (!isConnected()) return "<error>bad information</error>";

		// Obtengo el id real
		Long theTransferId = information.getTransferId(originalTransferId);

		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());

		// Iterate over the received files in the
		// CGI request
		try{
			// Only the first part that is not a form field is sent; the method returns right after
			// it, so later files in the same request are ignored.
			List<FileItem> items = upload.parseRequest(req);
			for (FileItem item : items){
				// Is it a file?
				if (!item.isFormField()){
					BufferedInputStream bis = new BufferedInputStream(item.getInputStream());

					try{
						// Proceso el upload del archivo
						sendFile(information.conversationId, theTransferId, fileName, req.getContentLength(), bis);

						// The finally block still closes the input stream before this value is
						// returned.
						return "<ok>close window</ok>";
					}
					catch (ComunicatorException e) { return "<error>" + escapeMarkup(e.getMessage()) + "</error>"; }
					finally{ if (bis != null) bis.close(); }
				}
			}
		}
		catch (IOException e) { return "<error>" + escapeMarkup(e.getMessage()) + "</error>"; }
		catch (FileUploadException e) { return "<error>" + escapeMarkup(e.getMessage()) + "</error>"; }

		// Reached when parsing succeeded but the request held no file part.
		return "<error>Not valid action, no file</error>";
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void userAcceptFile(String jsonString, final HttpServletRequest req, final HttpServletResponse rep){
		JSONObject json = (JSONObject)JSONValue.parse(jsonString);
		String fileName = json.getAsString("name");
		String originalTransferId = json.getAsString("transferId");
		String sessionId = json.getAsString("sessionId");

		SessionInformation information = informations.get(sessionId);
		if (information == null || !isConnected()){
			// The browser still receives an attachment named cant_download.error instead of the
			// file when the session is unknown or the connection is down.
			rep.setContentType("APPLICATION/OCTET-STREAM"); 
			rep.setHeader("Content-Disposition", "attachment; filename=cant_download.error");
			return;
		}

		// Obtengo el id real
		Long theTransferId = information.getTransferId(originalTransferId);

		String userAgent = req.getHeader("User-Agent");
		String httpAccept = req.getHeader("Accept");
		UAgentInfo detector = new UAgentInfo(userAgent, httpAccept);
		// For Android clients the first request only sends the download headers and flushes an
		// empty body, then records the attempt in the HTTP session; only a later request with the
		// same transfer id falls through to the real transfer below.
		if (detector.detectAndroid()){
			// Por alguna razon android manda 2 veces de requerimiento
			Object firstCall = req.getSession().getAttribute("fileTransfer" + theTransferId);
			if (firstCall == null){
				// Any non-null value marks the first call; the attribute name includes the server
				// transfer id, so each transfer is tracked separately.
				req.getSession().setAttribute("fileTransfer" + theTransferId, Boolean.FALSE);

				// Mando para aceptar el archivo
				rep.setContentType("APPLICATION/OCTET-STREAM");
				rep.setHeader("Content-Disposition", "attachment; filename=" + headerFileName(fileName));

				try{
					// Creo el buffer y aviso q voy a descargarme el arhivo
					final BufferedOutputStream bos = new BufferedOutputStream(rep.getOutputStream());
					bos.flush();
				}
				catch (IOException e) {
					rep.setContentType("APPLICATION/OCTET-STREAM");
					rep.setHeader("Content-Disposition", "attachment; filename=cant_download.error");
				}
				return;
			}
		}
		// Remuevo sessionId
		json.remove("sessionId");

		// Creo el buffer y aviso q voy a descargarme el arhivo
		try{
			final BufferedOutputStream bos = new BufferedOutputStream(rep.getOutputStream());

			// Remplace todos los espacios con _
			int index;
			// Example: "my report v2.pdf" becomes "my_report_v2.pdf"; this name is used both for
			// the header and for acceptFile.
			while ((index = fileName.indexOf(" ")) != -1)
				fileName = fileName.substring(0, index) + "_" + fileName.substring(index + 1);

			// Cargo el archivo, si sale bien lo marco como ok
			try{
				rep.setContentType("APPLICATION/OCTET-STREAM");
				rep.setHeader("Content-Disposition", "attachment; filename=" + headerFileName(fileName));

				// The file is streamed from the server straight into the HTTP response; the flush
				// happens before the completion state is sent to the browser.
				acceptFile(information.conversationId, theTransferId, fileName, bos);
				bos.flush();

				// Aviso q me cargue el mensaje bien y que marque
				// este mensaje de descarga como finalizado y exitoso
				information.send(STATE_FILE_TRANSFER_COMPLETE + json.toJSONString());
			}
			catch (ComunicatorException e) {
				// The download then becomes error.txt holding the stack trace, and the browser is
				// sent the error state.
				rep.setContentType("APPLICATION/OCTET-STREAM");
				rep.setHeader("Content-Disposition", "attachment; filename=error.txt");
				PrintWriter writer = new PrintWriter(bos, true);
				e.printStackTrace(writer);

				// Aviso q me cargue el mensaje con error
				information.send(STATE_FILE_TRANSFER_ERROR + json.toJSONString());
			}
		}
		catch (IOException e) {
			rep.setContentType("APPLICATION/OCTET-STREAM"); 
			rep.setHeader("Content-Disposition", "attachment; filename=cant_download.error");
			// Aviso q me cargue el mensaje con error
			information.send(STATE_FILE_TRANSFER_ERROR + json.toJSONString());
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void userRejectFile(String sessionId, String jsonString){
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;
		if (!isConnected()){ return; }

		// A failed cancellation is ignored, so the browser gets no state message from this method.
		JSONObject json = (JSONObject)JSONValue.parse(jsonString);
		String fileName = json.getAsString("name");
		String originalTransferId = json.getAsString("transferId");

		// Obtengo el id real
		Long theTransferId = information.getTransferId(originalTransferId);
		try{ cancelFile(information.conversationId, theTransferId, fileName); } catch (ComunicatorException e) { }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void userMessage(final String sessionId, String msg){
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;
		if (!isConnected()) return;
		try{
			// Remuevo los extras
			while (msg.endsWith("\r\n"))
				msg = msg.substring(0, msg.length() - 2);

			while (msg.endsWith("\r"))
				msg = msg.substring(0, msg.length() - 1);

			while (msg.endsWith("\n"))
				msg = msg.substring(0, msg.length() - 1);

			// Marco el estado del mensaje
			information.lastUserMessage = System.currentTimeMillis();
			information.inactivityWarningSend = false;
			information.inactivityDisconnectSend = false;

			// Envio el mensaje
			sendMessage(information.conversationId, msg);
		}catch (Exception e) {
			// Si salio mal el envio, se lo aviso a cliente
			information.send(STATE_LAST_MESSAGE_NOT_SEND);
		}
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void addSession(String sessionId, WebSocketWrapper socket){
		// Creates the session entry if needed, so this is the usual first call for a new browser
		// session.
		getInformation(sessionId).setWebSocket(socket);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void removeSession(String sessionId){
		// Cancels any pending request, ends the conversation only for configured sessions, then
		// forgets the session.
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;

		// Aviso ela que estoy saliendo
		if (information.requestId != null){
			// A failed cancellation is ignored so the session is still removed.
			try{ cancelConversationRequest(information.groupId, information.requestId); } catch (Exception e) { }
			information.requestId = null;
		}

		// Solo si soy una conversacion termino ésta
		if (information.configuration != null)
			exitConversation(sessionId);
		informations.remove(sessionId);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private SessionInformation getInformationByRequest(Long requestId){
		// Linear scan under the map's lock, as iteration over a synchronized map requires; returns
		// the first session whose pending request id matches, or null.
		synchronized (informations){
			for (SessionInformation information : informations.values())
				if (requestId.equals(information.requestId)) return information;
		}

		return null;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private SessionInformation getInformationByConversation(Long conversationId){
		// Checks the index first; on a miss it scans all sessions and caches the match, so later
		// lookups for this conversation hit the index.
		if (conversations.containsKey(conversationId)){
			return conversations.get(conversationId);
		}

		synchronized (informations){
			for (SessionInformation information : informations.values())
				if (conversationId.equals(information.conversationId)){
					conversations.put(conversationId, information);
					return information;
				}
		}

		return null;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private void sendRequest(SessionInformation information){
		// Does nothing while disconnected, not even sending a state to the browser.
		if (!isConnected()) return; 

		// Si ya hay una conversacion, la termino
		if (information.conversationId != null)
			exitConversation(information.sessionId);

		// Obtengo el paso, corresponde enviar el request
		String requestToGroup = information.formData.get("_group");
		// The group name and subject come from form fields sent through addFormData.
		String subject = information.formData.get("_subject");

		information.groupId = null;
		// Matches the group name case-insensitively against a snapshot array of the current
		// groups; e.g. "Sales" matches a group named "sales".
		if (!StringUtil.isEmpty(requestToGroup)){
			RegisterGroup[] groups = activeGroups.toArray(new RegisterGroup[0]);
			for (RegisterGroup group : groups){
				if (requestToGroup.equalsIgnoreCase(group.name)){
					information.groupId = group.id;
					break;
				}
			}
		}

		// A missing _group field or a group that is no longer listed both lead to the
		// invalid-group state.
		if (information.groupId == null){
			// Si el grupo es invalido mando a empezar de nuevo
			information.send(STATE_INVALID_GROUP);
			return;
		}

		// Si el subject es invalido, obtengo el configurado
		if (StringUtil.isEmpty(subject))
			subject = information.configuration.getDefaultSubject();

		// The sent-state event is only pushed when no request was already in flight for this
		// session; the flag is cleared in the finally block whatever the outcome.
		boolean mustSendEvent = !information.sendingRequest;
		information.sendingRequest = true;

		try{
			information.requestSubject = subject;
			information.requestId = sendConversationRequest(subject, information.groupId, true);

			// Estado
			if (mustSendEvent) information.send(STATE_REQUEST_SENDED);

			// A null request id from the server counts as an invalid request, even after the sent
			// state went out.
			if (information.requestId == null)
				information.send(STATE_INVALID_REQUEST);
		}
		catch (Exception e) { information.send(STATE_INVALID_REQUEST); }
		finally{ information.sendingRequest = false; }
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void sendRequest(String sessionId){
		SessionInformation information = informations.get(sessionId);
		if (information == null) return;

		// Elimino el request id
		information.requestId = null;

		sendRequest(information);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void resendRequest(Long requestId){
		SessionInformation information = getInformationByRequest(requestId);
		if (information == null) return;

		// Publico el reenvio
		information.requestId = null;
		sendRequest(information);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public boolean requestWaiting(Long requestId){
		SessionInformation information = getInformationByRequest(requestId);
		if (information == null) return false;

		// Returns false when no session owns the request, so the caller knows nobody was notified.
		information.send(STATE_REQUEST_WAITING);
		return true;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public void requestAccepted(Long requestId, Long conversationId){
		SessionInformation information = getInformationByRequest(requestId);
		if (information == null) return;

		// La request se respondio, la elimino
		information.requestId = null;

		// Marco q esta ok
		information.conversationId = conversationId;
		information.avoidConversationMemebersCheck = false;

		// Si necesito enviar el formulario
		boolean sendFormData = !conversations.containsKey(conversationId);

		// Agrego al mapeo de converaciones con informacion
		conversations.put(conversationId, information);

		// Enviado el estado inicial actualizo la web
		information.send(STATE_REQUEST_ACCEPTED);

		if (sendFormData){
			// Informo y envio el form
			information.sendingFormData = true;
			// Not tracked until the form is sent; processNewConversation came before this mapping
			information.lastUserMessage = -1;
			information.formDataCountReceived = 0;
			information.formDataCountSended = 0;
			// Each entry is sent as a "key: value" message; only successful sends are counted, and
			// processConversationMessage waits for the same number of own echoes.
			for (Map.Entry<String, String> entry : information.formData.entrySet()){
				try{sendMessage(information.conversationId, entry.getKey() + ": " + entry.getValue()); information.formDataCountSended++;} catch (Exception e) { }
			}

			// Aviso que envie el formulario
			information.send(STATE_DATA_FORM_SEND);
		}
		// The enable-chat state is sent whether or not the form was replayed.
		information.send(STATE_ENABLE_CHAT);
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Collection<Long> getRequestIds(){
		// Collects pending request ids of all sessions under the map's lock; sessions without a
		// pending request are skipped.
		Collection<Long> result = new ArrayList<Long>();
		synchronized (informations){
			for (SessionInformation information : informations.values()){
				if (information.requestId == null) continue;
				result.add(information.requestId); 
			}
		}

		return result;
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	public Exception getStartException(){ return startException; }
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static String headerFileName(String fileName){
		// Wraps the name in double quotes for Content-Disposition, replaces control characters and
		// DEL with '_' and backslash-escapes quotes and backslashes: a"b.txt becomes "a\"b.txt". A
		// null name becomes "null".
		String value = String.valueOf(fileName);
		StringBuilder result = new StringBuilder(value.length() + 2);
		result.append('"');
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			if (c < 0x20 || c == 0x7f) result.append('_');
			else if (c == '"' || c == '\\') result.append('\\').append(c);
			else result.append(c);
		}
		result.append('"');
		return result.toString();
	}
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private static String escapeMarkup(String text){
		// Escapes the five markup characters so exception messages can be embedded in the result
		// strings of userUploadFile: "<x & y>" becomes "&lt;x &amp; y&gt;". A null text becomes
		// "null".
		String value = String.valueOf(text);
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch (c){
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&#39;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}
}
