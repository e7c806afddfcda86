<%@ Page language="C#" %>
<html>
<head><title>Link to a document</title></head>
<body>
<p>This page links to the document named in its URL field.</p>
</body>
</html>
