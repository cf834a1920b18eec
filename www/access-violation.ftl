<html>
<body>
<p>Access violations</p>
<table border="1" cellpadding="3" cellspacing="0">
<tr><th>Time</th><th>Blocked</th><th>Reason</th><th>Domain</th><th>Type</th><th>Client IP</th><th>User</th><th>Policy</th><th>Groups</th><th>Categories</th><th>Count</th></tr>
<#list data_list as item>
<tr><td>${item.ctime}</td><td>${item.block_yn}</td><td>${item.reason}</td><td>${item.domain}</td><td>${item.type}</td><td>${item.clt_ip}</td><td>${item.user}</td><td>${item.policy}</td><td>${item.grp_line}</td><td>${item.category_line}</td><td>${item.cnt}</td></tr>
</#list>
</table>
</body>
</html>
