<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" import="biz.lanrevik.chat.web.external.websocket.*,biz.lanrevik.sdk.util.StringUtil,java.util.*,net.minidev.json.JSONValue" %><%
	Configuration configuration = Configuration.getInstance();
	ConfigurationInformation configInfo = configuration.getConfiguration(request);
	LabelManager labels = configuration.getTheLabelManager(request).getLabelManager(request);
%><!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= labels.getText("title") %></title>
</head>
<body>
<h1><%= labels.getText("title") %></h1>
<% if (configInfo.isInvalid()) { %>
<p id="invalid"><%= labels.getText("invalid") %></p>
<% } else { %>
<p id="status"><%= labels.getText("checking") %></p>
<form id="request">
<% if (configInfo.isRequestName()) { %><p><label><%= labels.getText("name") %> <input name="name" required></label></p>
<% } if (configInfo.isRequestEmail()) { %><p><label><%= labels.getText("email") %> <input name="email" type="email"></label></p>
<% } if (configInfo.isRequestSubject()) { %><p><label><%= labels.getText("subject") %> <input name="_subject"></label></p>
<% } String[] fields = StringUtil.split(configInfo.getAdditionalFields(), ",");
	for (int i = 0; fields != null && i < fields.length; i++) { if (fields[i].isEmpty()) continue; %><p><label><%= fields[i] %> <input name="<%= fields[i] %>"></label></p>
<% } %><p><label><%= labels.getText("group") %> <select name="_group">
<% for (String group : configInfo.getRequestToGroups()) { %><option><%= group %></option>
<% } %></select></label></p>
<p><button><%= labels.getText("start") %></button></p>
</form>
<div id="chat" hidden>
<p id="state"></p>
<div id="messages"></div>
<form id="talk"><input id="text" autocomplete="off"> <button><%= labels.getText("send") %></button></form>
<p><input type="file" id="file"> <button id="exit"><%= labels.getText("exit") %></button></p>
</div>
<%
	Map<String, Object> pageData = new HashMap<>();
	pageData.put("context", configuration.getContext(request));
	pageData.put("statusUrl", configuration.getStatusUrl());
	pageData.put("clientUrl", configuration.getClientUrl());
	pageData.put("uploadUrl", configuration.getFileUploadUrl());
	pageData.put("downloadUrl", configuration.getFileDownloadUrl());
	pageData.put("configId", configInfo.getId());
	pageData.put("sessionId", session.getId());
	Map<String, String> texts = new HashMap<>();
	for (String key : new String[] { "active", "notactive", "download", "reject", "requestSended", "requestWaiting", "requestAccepted", "dataFormSend", "enableChat", "readyToReceiveMessages", "conversationEnded", "invalidGroup", "groupOffline", "invalidRequest", "lastMessageNotSend", "inactivityWarning", "inactivityDisconnect", "fileTransferComplete", "fileTransferError" }) {
		texts.put(key, labels.getText(key));
	}
	pageData.put("texts", texts);
%>
<script>
var page = <%= JSONValue.toJSONString(pageData) %>;
var client, uploads = {};

// Atmosphere keeps one handler a path, so each socket gets a path segment of its own
function openSocket(url) {
	return new WebSocket(location.origin.replace(/^http/, 'ws') + page.context + '/' + url + '/p' + Math.random().toString(36).slice(2));
}

var statusSocket = openSocket(page.statusUrl);
statusSocket.onopen = function () { statusSocket.send('configId:' + page.configId); };
statusSocket.onmessage = function (event) {
	if (page.texts[event.data]) document.getElementById('status').textContent = page.texts[event.data];
};

document.getElementById('request').onsubmit = function (event) {
	event.preventDefault();
	var form = this;
	client = openSocket(page.clientUrl);
	client.onopen = function () {
		client.send('sessionId:' + page.sessionId);
		client.send('configId:' + page.configId);
		for (var i = 0; i < form.elements.length; i++) {
			if (form.elements[i].name) client.send('_formData:' + form.elements[i].name + '=' + form.elements[i].value);
		}
		client.send('sendRequest');
		form.hidden = true;
		document.getElementById('chat').hidden = false;
	};
	client.onmessage = function (event) {
		if (event.data.indexOf('state:') == 0) {
			var state = event.data.substring(6).split(':')[0];
			document.getElementById('state').textContent = page.texts[state] || state;
		} else if (event.data.indexOf('<message') == 0) {
			show(new DOMParser().parseFromString(event.data, 'text/xml').documentElement);
		}
	};
};

function show(message) {
	var name = message.textContent, transferId = message.getAttribute('extraId');
	var line = document.createElement('p');
	line.textContent = message.getAttribute('time') + ' ' + message.getAttribute('user') + ': ' + name + ' ';
	if (message.getAttribute('type') == 'file' && message.getAttribute('fromMe') == 'false') {
		var link = document.createElement('a');
		link.href = page.context + '/' + page.downloadUrl + '?' + new URLSearchParams({ name: name, transferId: transferId, sessionId: page.sessionId });
		link.textContent = page.texts.download;
		var reject = document.createElement('button');
		reject.textContent = page.texts.reject;
		reject.onclick = function () { client.send('_userRejectFile:' + JSON.stringify({ name: name, transferId: transferId })); };
		line.append(link, ' ', reject);
	} else if (message.getAttribute('type') == 'file' && uploads[name]) {
		// the offer is in the conversation: send its bytes
		var upload = uploads[name], body = new FormData();
		delete uploads[name];
		body.append('file', upload.file);
		fetch(page.context + '/' + page.uploadUrl + '?' + new URLSearchParams({ name: name, transferId: upload.transferId, sessionId: page.sessionId }), { method: 'POST', body: body })
			.then(function (response) { return response.text(); })
			.then(function (text) { line.append(text); });
	}
	document.getElementById('messages').appendChild(line);
}

document.getElementById('talk').onsubmit = function (event) {
	event.preventDefault();
	client.send('_userMessage:' + document.getElementById('text').value);
	document.getElementById('text').value = '';
};
document.getElementById('exit').onclick = function () { client.send('_exitConversation'); };
document.getElementById('file').onchange = function () {
	var file = this.files[0];
	uploads[file.name] = { file: file, transferId: 't' + Date.now() };
	client.send('_userFile:' + JSON.stringify({ name: file.name, transferId: uploads[file.name].transferId }));
	this.value = '';
};
</script>
<% } %>
</body>
</html>
