<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"
    import="com.dalvonor.golden.inf.sso.client.SSOInfo,com.dalvonor.golden.inf.sso.util.SSOUtil,com.dalvonor.golden.web.Bill99Page" %>
<%
    // SsoFilter已验证token，并把SSOInfo放入session
    SSOInfo ssoInfo = SSOUtil.getSSOInfo(request);
    // 分页：pageSize、currentPage取自请求；总行数如同DAO查询后设置
    Bill99Page pageInfo = new Bill99Page(request);
    pageInfo.setTotalCount(95);
%>
<html>
<head><title>golden</title></head>
<body>
<p>user: <%= ssoInfo.getUserName() %> (<%= ssoInfo.getUserCode() %>)</p>
<p>page <%= pageInfo.getCurrentPage() %> of <%= pageInfo.getTotalPages() %>,
   rows <%= pageInfo.getStartIndex() + 1 %>-<%= Math.min(pageInfo.getEndIndex(), pageInfo.getTotalCount()) %>
   of <%= pageInfo.getTotalCount() %></p>
</body>
</html>
