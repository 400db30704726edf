<html><body>Accounts</body></html>
