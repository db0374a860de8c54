<%@ page contentType="text/html; charset=UTF-8"
         import="java.util.List,oracle.spatial.elocation.admin.DispatcherConfig,oracle.spatial.elocation.dispatcher.AgentBean,oracle.spatial.elocation.dispatcher.server,oracle.spatial.elocation.util.XMLUtil" %><%!
    // The admin page of the dispatcher (role lbs_admin, see web.xml): component status, and one
    // form that adds, replaces or deletes a component or sets a value, then writes the config.
    static String param(HttpServletRequest request, String name) {
        String v = request.getParameter(name);
        return v == null ? "" : v.trim();
    }
%><%
    // the configuration file the dispatcher servlet reads (server.init)
    String configFile = application.getServletRegistration("dispatcher").getInitParameter("lbs_config");
    if (configFile == null)
        configFile = application.getRealPath("/WEB-INF/config/dispatchercfg.xml");
    String dispatcherUrl = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort()
            + request.getContextPath() + "/dispatcher";
    DispatcherConfig cfg = new DispatcherConfig(dispatcherUrl, configFile);

    String action = param(request, "action");
    if ("POST".equals(request.getMethod()) && action.length() > 0) {
        int type = Integer.parseInt(param(request, "type"));
        String url = param(request, "url");
        if (type > DispatcherConfig.LOCATIONROUTER) // a setting: DispatcherConfig sets it by replaceComponent only
            action = "replace";
        if (action.equals("add"))
            cfg.addComponent(type, url, "Unknown", param(request, "countries"), param(request, "provider"),
                             param(request, "app_id"), param(request, "token"));
        else if (action.equals("replace"))
            cfg.replaceComponent(type, url, param(request, "new_value"), "Unknown", param(request, "countries"),
                                 param(request, "provider"), param(request, "app_id"), param(request, "token"));
        else if (action.equals("delete"))
            cfg.deleteComponent(type, url);
        cfg.writeConfig();
        cfg = new DispatcherConfig(dispatcherUrl, configFile);
    }
%><%= new String(server.class.getResourceAsStream("header.html").readAllBytes(), "UTF-8") %>
<h3>eLocation dispatcher</h3>
<p>Dispatcher: <%= cfg.getDispatcherStatus() %>, configuration <%= XMLUtil.escape(cfg.getConfigFileName()) %></p>
<table border="1">
<tr><th>Type</th><th>URL</th><th>Provider</th><th>Countries</th><th>Status</th></tr>
<%
    String[] names = {"mapper", "geocoder", "router", "location router"};
    List<?>[] lists = {cfg.getMapperList(), cfg.getGeocoderList(), cfg.getRouterList(), cfg.getLocationRouterList()};
    for (int t = 0; t < lists.length; t++) {
        for (Object o : lists[t]) {
            AgentBean bean = (AgentBean) o;
%><tr><td><%= names[t] %></td><td><%= XMLUtil.escape(bean.getUrl()) %></td><td><%= XMLUtil.escape(bean.getProvider()) %></td><td><%= XMLUtil.escape(bean.getSupportedCountries()) %></td><td><%= cfg.getComponentStatus(bean.getUrl()) %></td></tr>
<%
        }
    }
%></table>
<p>Batch size <%= cfg.getBatchRequestSize() %>, server pool size <%= cfg.getServerPoolSize() %>,
map data source <%= XMLUtil.escape(cfg.getBaseMapDatasource()) %>, POI data source <%= XMLUtil.escape(cfg.getPoiDatasource()) %>,
map layer <%= XMLUtil.escape(cfg.getBaseMapLayer()) %>.</p>

<form method="post" action="admin.jsp">
<select name="action"><option value="add">add</option><option value="replace">replace</option><option value="delete">delete</option></select>
<select name="type">
<option value="<%= DispatcherConfig.MAPPER %>">mapper</option>
<option value="<%= DispatcherConfig.GEOCODER %>">geocoder</option>
<option value="<%= DispatcherConfig.ROUTER %>">router</option>
<option value="<%= DispatcherConfig.LOCATIONROUTER %>">location router</option>
<option value="<%= DispatcherConfig.BATCHSIZE %>">batch size</option>
<option value="<%= DispatcherConfig.SERVERPOOLSIZE %>">server pool size</option>
<option value="<%= DispatcherConfig.MAPDATASOURCE %>">map data source</option>
<option value="<%= DispatcherConfig.POIDATASOURCE %>">POI data source</option>
<option value="<%= DispatcherConfig.MAPLAYER %>">map layer</option>
<option value="<%= DispatcherConfig.PROXY %>">proxy</option>
</select><br>
URL <input name="url" size="60"><br>
New URL or value (proxy: host) <input name="new_value" size="60"><br>
Countries (proxy: port) <input name="countries"><br>
Provider (proxy: Global, Mapper, Geocoder or Router) <input name="provider"><br>
App id or key (proxy: user) <input name="app_id"><br>
Token or reverse geocode URL (proxy: password) <input name="token" type="password"><br>
<input type="submit" value="Apply and write the configuration">
</form>
</body></html>
