<%@ Register TagPrefix="SharePoint" Namespace="Microsoft.SharePoint.WebControls" Assembly="Microsoft.SharePoint, Version=15.0.0.0, Culture=neutral, PublicKeyToken=71e9bce111e9429c" %>
<%@ Page language="C#" %>
<html>
<head><title>Link to a document</title></head>
<body>
<form runat="server">
<SharePoint:UrlRedirector id="Redirector" runat="server"/>
</form>
</body>
</html>
