<html><body>Hello, <%= request.getRemoteUser() %></body></html>
