<%@ page contentType="text/xml; charset=UTF-8" trimDirectiveWhitespaces="true" import="biz.lanrevik.chat.web.external.websocket.chat.ExternalManager,net.minidev.json.JSONObject" %><%
	// the query names the file, its transfer id and the visitor's session; the body is the multipart upload
	JSONObject json = new JSONObject();
	json.put("name", request.getParameter("name"));
	json.put("transferId", request.getParameter("transferId"));
	json.put("sessionId", request.getParameter("sessionId"));
	out.print(ExternalManager.getInstance().getComunicator().userUploadFile(json.toJSONString(), request, response));
%>
