/*
 * Sends a DELETE for shop 10000 to the local /shop endpoint, using the lowercase id parameter that
 * ShopServlet.doDelete reads, and prints the status.
 */
package net.evnoren.curryserver;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShopDeleteTest {

    public static void main(String[] args) throws IOException {
        URL url = new URL("http://localhost:8888/shop?id=10000");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("DELETE");
        System.out.println(c.getResponseCode());
    }
}
