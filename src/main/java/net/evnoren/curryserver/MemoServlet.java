/*
 * Stores and lists shop memos in the App Engine datastore under kind MEMO. doPost writes one
 * entity per request, keyed by the numeric ID the client supplies and stamped with the server
 * time. doGet returns every memo, or only those stamped at or after a given time, as hand-built
 * JSON. The AT timestamp that doPost writes is what doGet filters on, and it is returned as epoch
 * milliseconds.
 */
package net.evnoren.curryserver;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;
import com.google.appengine.api.datastore.Text;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MemoServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String id = req.getParameter("ID");
        String shop_id = req.getParameter("SHOP_ID");
        String memo = req.getParameter("MEMO");

        // TODO 一意じゃないと困る
        Key key = KeyFactory.createKey("MEMO", Long.valueOf(id));
        Entity entity = new Entity(key);
        entity.setProperty("SHOP_ID", Long.valueOf(shop_id));
        // Wrapping the memo in Text lets it exceed the short-string size limit; Text properties
        // are unindexed, so memos cannot be queried by MEMO.
        entity.setProperty("MEMO", new Text(memo));

        entity.setProperty("AT", new Date());

        DatastoreService ds = DatastoreServiceFactory.getDatastoreService();
        ds.put(entity);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String at = req.getParameter("AT");

        Query query = new Query("MEMO");

        if (at != null && at.length() > 0) {
            // AT is epoch milliseconds, the same form doGet emits; the filter is inclusive, so a
            // memo stamped exactly at that time is returned again.
            query.addFilter("AT", Query.FilterOperator.GREATER_THAN_OR_EQUAL, new Date(Long.parseLong(at)));
        }

        Iterator<Entity> i = DatastoreServiceFactory.getDatastoreService().prepare(query).asIterator();

        StringBuilder b = new StringBuilder();

        while (i.hasNext()) {
            Entity e = i.next();
            b.append("{\"ID\":" + e.getKey().getId());
            b.append(",\"SHOP_ID\":" + e.getProperty("SHOP_ID"));
            b.append(",\"MEMO\":\"" + escape(((Text) e.getProperty("MEMO")).getValue()) + "\"");
            // Every object ends with a comma, and the trailing one is cut off before output.
            b.append(",\"AT\":" + ((Date)e.getProperty("AT")).getTime() + "},");
        }

        // With two memos the body is [[{...},{...}]]; with none it is [[]].
        resp.setCharacterEncoding("utf-8");
        resp.setContentType("application/json");
        // 配列風に出力するため
        resp.getWriter().println("[[" + (b.length() > 0 ? b.substring(0, b.length() - 1) : "") + "]]");
        resp.flushBuffer();
    }

    /**
     * JSON文字列用にエスケープ.
     */
    private static String escape(String s) {
        // Backslashes are escaped first, because doing it later would double the backslashes added
        // for quotes and control characters.
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\r", "\\r").replace("\n", "\\n").replace("\t", "\\t");
    }

}
