<%@ page trimDirectiveWhitespaces="true" import="biz.lanrevik.chat.web.external.websocket.chat.ExternalManager,net.minidev.json.JSONObject" %><%
	// the query names the file, its transfer id and the visitor's session; the answer is the file
	JSONObject json = new JSONObject();
	json.put("name", request.getParameter("name"));
	json.put("transferId", request.getParameter("transferId"));
	json.put("sessionId", request.getParameter("sessionId"));
	ExternalManager.getInstance().getComunicator().userAcceptFile(json.toJSONString(), request, response);
%>
