<%@ Page language="C#" %>
<html>
<head><title>Wiki page</title></head>
<body>
<div class="wiki-content"></div>
</body>
</html>
