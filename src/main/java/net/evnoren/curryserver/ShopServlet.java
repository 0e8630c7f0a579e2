/*
 * Stores, lists and deletes shops in the App Engine datastore under kind SHOP, keyed by a numeric
 * id. doPost writes or replaces a shop from form fields. doGet streams shops as comma-separated
 * text lines, optionally only those whose ADDRESS1 equals a given value. doDelete removes one shop
 * by id, and the three methods share nothing but the datastore.
 */
package net.evnoren.curryserver;

import com.google.appengine.api.datastore.DatastoreService;
import com.google.appengine.api.datastore.DatastoreServiceFactory;
import com.google.appengine.api.datastore.Entity;
import com.google.appengine.api.datastore.Key;
import com.google.appengine.api.datastore.KeyFactory;
import com.google.appengine.api.datastore.Query;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ShopServlet extends HttpServlet {

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String id = req.getParameter("ID");
        String name = req.getParameter("NAME");
        String address1 = req.getParameter("ADDRESS1");
        String address2 = req.getParameter("ADDRESS2");
        String address3 = req.getParameter("ADDRESS3");
        String tel = req.getParameter("TEL");

        // TODO 都道府県と市町村で絞り込み前提なのでIDだけとか別でもいいかも
        Key key = KeyFactory.createKey("SHOP", Long.valueOf(id));
        Entity entity = new Entity(key);
        entity.setProperty("NAME", name);
        entity.setProperty("ADDRESS1", address1);
        entity.setProperty("ADDRESS2", address2);
        entity.setProperty("ADDRESS3", address3);
        entity.setProperty("TEL", tel);

        DatastoreService ds = DatastoreServiceFactory.getDatastoreService();
        ds.put(entity);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        String address1 = req.getParameter("ADDRESS1");
        Query query = new Query("SHOP");

        if (address1 != null && address1.length() > 0) {
            // Only exact equality on ADDRESS1 is filtered; ADDRESS2 is stored but never filtered
            // on or returned here.
            query.addFilter("ADDRESS1", Query.FilterOperator.EQUAL, address1);
        }

        resp.setContentType("text/plain");
        resp.setCharacterEncoding("utf-8");
        PrintWriter writer = resp.getWriter();
        DatastoreService ds = DatastoreServiceFactory.getDatastoreService();

        Iterator<Entity> i = ds.prepare(query).asIterator();

        while (i.hasNext()) {
            Entity entity = i.next();
            // Each line is id,NAME,ADDRESS3,TEL, for example 10000,TEST,<address3>,03-3333-3333,
            // with the values unquoted.
            writer.print(entity.getKey().getId());
            writer.print("," + entity.getProperty("NAME"));
            writer.print("," + entity.getProperty("ADDRESS3"));
            writer.println("," + entity.getProperty("TEL"));
        }

        resp.flushBuffer();
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        // This reads the lowercase id, unlike doPost's uppercase ID; a missing or non-numeric id
        // throws NumberFormatException before any delete.
        String id = req.getParameter("id");
        Key key = KeyFactory.createKey("SHOP", Long.valueOf(id));
        DatastoreService ds = DatastoreServiceFactory.getDatastoreService();
        ds.delete(key);
    }

}
