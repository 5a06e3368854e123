/*
 * Decides whether a user may request a URL by matching the request path and query against URL
 * patterns loaded from a database. The public hasPrivilege builds the query string. The private
 * overload then fetches the user's pattern list through getUserUrlData and checks the URL against
 * the list of every protected pattern, and only if it is there, against the user's own list. Both
 * lists live in static fields shared by all instances: mapUrlList per user id and allUrlList for
 * all features. mapToken holds each token's last access time, which decides when loadUrlData
 * reruns its two queries.
 */
package com.dalvonor.golden.inf.sso.privilege;

import com.dalvonor.golden.inf.sso.util.CM;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.PropertyConfigurator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class PrivilegeData {
    private static Log log = LogFactory.getLog(PrivilegeData.class);

    /**
     * Keyed by user id rather than token, so every token of one user reads the latest list loaded
     * through any of them.
     */
    private static Map<String, List<String>> mapUrlList = new ConcurrentHashMap<String, List<String>>();
    private ApplicationContext context;
    /**
     * Last access time in milliseconds per token; a missing entry is what makes getUserUrlData
     * reload from the database.
     */
    private static Map<String, Long> mapToken = new ConcurrentHashMap<String, Long>();
    // 查询成功后整体替换，检查时不会读到清空或未填满的列表
    private static volatile List<String> allUrlList = new Vector<String>();
    /**
     * Spring bean name of the DataSource; it keeps this default when the constructor's dsName
     * fails CM.stringIsNotEmpty.
     */
    private String dataSourceName = "dataSource";

    // 加锁,防止数据库并发访问
    private static Object lock = new Object();

    public PrivilegeData(ApplicationContext ctx, String dsName) {
        context = ctx;
        if (CM.stringIsNotEmpty(dsName)) {
            dataSourceName = dsName;
        }
    }

    private void loadUrlData(String userId) {
        // Without a context nothing is loaded, so the user has no list and checks of protected
        // URLs fail.
        if (context == null) {
            return;
        }
        // The inner query starts from the feature codes granted to the user and walks up the
        // p_f_code links with CONNECT BY, so ancestor features count as granted too; the outer
        // part keeps only active features of that tree and returns both URL columns.
        String sql = "select ff.default_url,ff.url_str from authorization.t_feature ff, "
                + "(select distinct t.f_code from authorization.t_feature t  "
                + "where t.app_id = 2   start with t.f_code in (select distinct aa.featureactionid  "
                + "from seashell.userprivilegefeatureaction aa  where aa.userid =?) connect by prior p_f_code = f_code) tm "
                + "where tm.f_code = ff.f_code and ff.app_id=2 and status=1";
        Connection conn = null;
        try {
            DataSource ds = (DataSource) context.getBean(dataSourceName);
            conn = ds.getConnection();

            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, userId);
            ResultSet rs = ps.executeQuery();
            List<String> list = new Vector<String>();
            while (rs.next()) {
                String dUrl = rs.getString(1); // default_url
                String urlStr = rs.getString(2); // 应用可能访问的url
                if (CM.stringIsNotEmpty(dUrl)) {
                    list.add(dUrl.trim());
                }
                if (CM.stringIsNotEmpty(urlStr)) { // 数据库中，多个以;分隔
                    // A value without ';' is added whole; otherwise each piece is trimmed and
                    // added, e.g. "/a.do; /b.do" gives "/a.do" and "/b.do".
                    if (urlStr.indexOf(";") >= 0) {
                        String[] t = urlStr.split(";");
                        if (t != null && t.length > 0) {
                            for (String str : t) {
                                list.add(str.trim());
                            }
                        }
                    } else {
                        list.add(urlStr.trim());
                    }
                }
            }
            log.debug(sql);
            // An empty result removes the user's entry instead of storing an empty list, so
            // getUserUrlData then returns null for that user.
            if (list.size() > 0) {
                mapUrlList.put(userId, list);
            } else { // 权限已全部收回
                mapUrlList.remove(userId);
            }
            rs.close();
            ps.close();
            log.debug("url list size=" + list.size());

            // 再查询所有的visit url
            List<String> urls = new Vector<String>();

            // The second query reads every active feature with the same parsing, giving the full
            // set of URLs that need a privilege check.
            sql = "select ff.default_url, ff.url_str from authorization.t_feature ff where ff.app_id=2 and status=1";
            ps = conn.prepareStatement(sql);
            rs = ps.executeQuery();
            while (rs.next()) {
                String dUrl = rs.getString(1); // default_url
                String urlStr = rs.getString(2); // 应用可能访问的url
                if (CM.stringIsNotEmpty(dUrl)) {
                    urls.add(dUrl.trim());
                }
                if (CM.stringIsNotEmpty(urlStr)) { // 数据库中，多个以;分隔
                    if (urlStr.indexOf(";") >= 0) {
                        String[] t = urlStr.split(";");
                        if (t != null && t.length > 0) {
                            for (String str : t) {
                                urls.add(str.trim());
                            }
                        }
                    } else {
                        urls.add(urlStr.trim());
                    }

                }
            }
            rs.close();
            ps.close();
            // The new list is built separately and assigned in one step, so if this query throws,
            // allUrlList keeps its previous content.
            allUrlList = urls;
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e);
            log.error("database query error!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        } finally {
            if (conn != null) { // 出错时也释放连接
                try {
                    conn.close();
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
    }

    /**
     * A reload happens only on a token's first use or after its entry has been swept. Each call
     * then stamps the token with the current time, so a token used at least every 30 minutes keeps
     * its cached list.
     */
    private List<String> getUserUrlData(String userId, String token) {
        synchronized (lock) {
            Long time = mapToken.get(token);
            if (time == null) { // 初始状态
                loadUrlData(userId);
            }
            mapToken.put(token, new Long(System.currentTimeMillis()));

            // 清除超过30分钟未访问的token
            Iterator<Map.Entry<String, Long>> it = mapToken.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> m = it.next();
                Long t = m.getValue();
                if (System.currentTimeMillis() - t > 30 * 60 * 1000) {
                    mapToken.remove(m.getKey());
                }
            }
            return mapUrlList.get(userId);
        }
    }

    /**
     * 判断用户可否访问此url
     * 
     * @param request
     * @param userId
     * @param token
     * @return
     */
    public boolean hasPrivilege(HttpServletRequest request, String userId, String token) {
        String uri = request.getRequestURI(); // url中在到IP+port之间，如不包括查询参数，如http://localhost:8080/shell/xx.do?m=2,那么此处的uri为：/shell/xx.do
        String qstr = request.getQueryString(); // 获取查询字符串,http://localhost:8080/shell/xx.do?m=2,那么qstr为m=2
        String cmd = request.getParameter("method"); // 取得方法参数method，多个命令用同一个url时，可用此来分别处理
        // When a method parameter exists but "method=<value>" is not in the query string (for
        // example when it came from a form body), it is appended: qstr "m=2" with method=save
        // becomes "m=2&method=save", and a missing qstr becomes "method=save".
        if (CM.stringIsNotEmpty(cmd)) {
            if (CM.stringIsEmpty(qstr)) {
                qstr = "method=" + cmd;
            } else if (qstr.indexOf("method=" + cmd) < 0) {
                if (qstr.endsWith("&")) {
                    qstr = qstr + "method=" + cmd;
                } else {
                    qstr = qstr + "&method=" + cmd;
                }
            }
        }
        log.debug("uri:" + uri + " qstr:" + qstr);
        return hasPrivilege(userId, token, uri, qstr);
    }

    /**
     * 判断用户可否访问此url
     * 
     * @param userId
     * @param url
     * @param qstr
     * @return
     */
    private boolean hasPrivilege(String userId, String token, String url, String qstr) {
        // Fetching the user list first also refreshes allUrlList whenever a reload happens, before
        // that list is consulted.
        List<String> list = this.getUserUrlData(userId, token);
        // A URL matching no protected pattern, or an empty allUrlList, counts as needing no check
        // and is allowed.
        boolean needPrivilege = this.checkUrl(allUrlList, url, qstr); // 是否需要权限判断
        if (needPrivilege) {
            return this.checkUrl(list, url, qstr);
        } else {
            log.debug("not required privilege check!!!");
            return true;
        }
    }

    /**
     * 从list中检查url
     * 
     * @param list
     * @param uri
     * @param qstr
     * @return
     */
    private boolean checkUrl(List<String> list, String uri, String qstr) {
        // An absent or empty list returns false before the /common/ and /error exemptions below
        // are ever reached.
        if (list != null && !list.isEmpty()) {
            String url = uri;
            if (CM.stringIsNotEmpty(qstr)) {
                url = url + "?" + qstr;
            }
            log.debug("-------- visit url=" + url + " qstr=" + qstr);
            if (uri.indexOf("/common/") >= 0) { // 访问的URL是/common/规范定义的，则认为是允许使用的。
                return true;
            }

            if (uri.indexOf("/error") >= 0) { // 访问的URL是/error，则认为是允许使用的。
                return true;
            }
            for (String ustr : list) { // 遍历用户有权访问的地址列表
                if (ustr.endsWith("*")) { // 以通配符*结束的URL
                    ustr = ustr.substring(0, ustr.length() - 1);
                    String target = ustr.indexOf("?") >= 0 ? url : uri;
                    if (target.indexOf(ustr) >= 0) {
                        log.debug("******ustr:" + ustr + " visit url=" + url + " qstr=" + qstr);
                        return true;
                    }
                } else if (ustr.indexOf("?") > 0) { // 此类是对于 url+参数 的 格式的 地址，要进行特殊处理
                    int n1 = ustr.indexOf("?");
                    String ul = ustr.substring(0, n1);
                    if (uri.indexOf(ul) >= 0) {
                        int n = ustr.lastIndexOf("?");
                        String ut = ustr.substring(n + 1);
                        log.debug("===============ustr:" + ustr + "  ul:" + ul + " ut::" + ut);
                        List<String> lt = new Vector<String>();
                        String[] ss = ut.split("&");
                        for (String s : ss) {
                            lt.add(s);
                        }
                        Set<String> set = new HashSet<String>();
                        if (CM.stringIsNotEmpty(qstr)) {
                            String[] qq = qstr.split("&");
                            if (qq != null && qq.length > 0) {
                                for (String q : qq) {
                                    set.add(q);
                                }
                            }
                        }
                        log.debug("qstr param set::" + set);
                        boolean matched = true;
                        for (String st : lt) {
                            log.debug("st::" + st);
                            if (!set.contains(st)) {
                                log.debug("st::" + st + " not in qstr param set");
                                matched = false;
                                break;
                            }
                        }
                        // A failed pair check does not end the search; the loop goes on to the
                        // next pattern.
                        if (matched) {
                            return true;

                        }
                    }
                } else {
                    // Plain patterns match only as a suffix of the path; the query string is
                    // ignored.
                    if (uri.endsWith(ustr)) { // 以此URL结束的
                        return true;
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Manual check: configures log4j and a Spring context from classpath resources, then logs the
     * result of one sample privilege lookup.
     */
    public static void main(String[] args) {
        URL configURL = PrivilegeData.class.getResource("/properties/log4j.properties");
        PropertyConfigurator.configure(configURL);
        ApplicationContext ctx = new FileSystemXmlApplicationContext(
            new String[] { "classpath*:/context/applicationContext-ds.xml" });
        PrivilegeData p = new PrivilegeData(ctx, null);
        boolean bf = p.hasPrivilege("20991", "token", "/intra/spumember/zkjjasioa.htm", "method=reverse&seqId=88888");
        log.debug(bf);
    }
}
