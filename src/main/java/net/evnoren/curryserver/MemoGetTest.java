/*
 * Sends a GET to the local /memo endpoint, prints the status code and every response header, then
 * reads the whole body. It parses that body as a JSON array and writes it back to standard output,
 * so the servlet's hand-built JSON can be checked by a real parser.
 */
package net.evnoren.curryserver;

import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemoGetTest {

    public static void main(String[] args) throws IOException, JSONException {
        URL url = new URL("http://localhost:8888/memo");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("GET");
        System.out.println(c.getResponseCode());
        BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getInputStream(), "utf-8")
                );
        String line = null;
        // HttpURLConnection files the status line under a null key, so one printed entry starts
        // with "null=".
        Set<Map.Entry<String, List<String>>> headers = c.getHeaderFields().entrySet();
        Iterator<Map.Entry<String, List<String>>> i = headers.iterator();
        while (i.hasNext()) {
            Map.Entry<String, List<String>> entry = i.next();
            System.out.println(entry.getKey() + "=" + entry.getValue());
        }
        StringBuilder b = new StringBuilder();
        while ((line = r.readLine()) != null) {
            b.append(line);
        }
        // MemoServlet returns an array that wraps one array of memo objects, so this parses to a
        // one-element JSONArray.
        JSONArray array = new JSONArray(b.toString());
        array.write(new OutputStreamWriter(System.out)).flush();
    }
}
