<html><head><title>Favorite manager</title></head>
<body><p>The favorites bundle (op 95):</p>
<p><a href="op95:2">Export favorites to a file</a></p>
<p><a href="op95:4">Import favorites from a file</a></p>
</body></html>
