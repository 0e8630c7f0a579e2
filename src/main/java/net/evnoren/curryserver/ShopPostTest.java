/*
 * Posts one fixed shop with ID 10000 as a form body to the local /shop endpoint and prints the
 * response code; ShopDeleteTest removes the same id.
 */
package net.evnoren.curryserver;

import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ShopPostTest {

    public static void main(String[] args) throws IOException {
        URL url = new URL("http://localhost:8888/shop");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        PrintStream out = new PrintStream(c.getOutputStream());
        // ID and NAME are plain ASCII and sent unencoded; the address and phone values are
        // URL-encoded as UTF-8, as CsvImporter.importShop does.
        out.print("ID=10000");
        out.print("&NAME=TEST");
        out.print("&ADDRESS1=" + URLEncoder.encode("東京", "utf-8"));
        out.print("&ADDRESS2=" + URLEncoder.encode("文京区", "utf-8"));
        out.print("&ADDRESS3=" + URLEncoder.encode("東京都文京区湯島", "utf-8"));
        out.print("&TEL=" + URLEncoder.encode("03-3333-3333", "utf-8"));
        out.flush();
        out.close();
        System.out.println(c.getResponseCode());
    }

}
