/*
 * Integration tests that drive a running HTTP server through plain HttpURLConnection requests,
 * with no cleanup between tests. waitForServer polls /shop before any test runs. get, send and
 * post are the shared request helpers, and shops and memo parse the replies: shop listings come
 * back as newline-separated lines, and memos as a JSON array whose first element is the memo list.
 * Each test writes shops or memos, sometimes by running another class's main method, then reads
 * them back. Memo ids 1001 to 1005 each belong to one test, so tests that share the server do not
 * collide.
 */
package net.evnoren.curryserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.appengine.repackaged.org.json.JSONArray;
import com.google.appengine.repackaged.org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the dev server that the build starts on localhost:8888.
 */
public class CurryServerIT {

    static final String SERVER = CsvImporter.DEV_SERVER;

    /**
     * Tries up to 120 times, one second apart. Only a connection failure (IOException) is retried;
     * a non-200 reply fails the assert inside get and aborts setup at once.
     */
    @BeforeClass
    public static void waitForServer() throws Exception {
        for (int i = 0; i < 120; i++) {
            try {
                get("/shop");
                return;
            } catch (IOException e) {
                Thread.sleep(1000);
            }
        }
    }

    /**
     * Asserts a 200 status, then reads the whole body and decodes it as UTF-8.
     */
    static String get(String pathAndQuery) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + pathAndQuery).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                b.write(buf, 0, n);
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static void post(String path, String... pairs) throws IOException {
        assertEquals(200, send(path, pairs));
    }

    /**
     * Takes alternating names and values, so pairs must have even length. Only values are
     * URL-encoded: send("/memo", "ID", "1", "MEMO", "a b") posts "ID=1&MEMO=a+b". Returns the
     * status without asserting it, so tests can expect codes such as 500.
     */
    static int send(String path, String... pairs) throws IOException {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "utf-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return c.getResponseCode();
    }

    /**
     * An empty response body yields a one-element list holding an empty string.
     */
    static List<String> shops(String address1) throws IOException {
        return Arrays.asList(get("/shop?ADDRESS1=" + URLEncoder.encode(address1, "utf-8")).split("\n"));
    }

    /**
     * Returns the first memo in the AT-filtered list whose ID matches, or null if none does.
     */
    static JSONObject memo(String at, long id) throws Exception {
        JSONArray memos = new JSONArray(get("/memo?AT=" + at)).getJSONArray(0);
        for (int i = 0; i < memos.length(); i++) {
            if (memos.getJSONObject(i).getLong("ID") == id) {
                return memos.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void shopPostTestRegistersItsShop() throws Exception {
        ShopPostTest.main(new String[0]);
        // Listing lines have the form id,name,ADDRESS3,TEL; ADDRESS1 and ADDRESS2 are not printed.
        assertTrue(shops("東京").contains("10000,TEST,東京都文京区湯島,03-3333-3333"));
    }

    @Test
    public void shopDeleteTestRemovesItsShop() throws Exception {
        ShopPostTest.main(new String[0]);
        ShopDeleteTest.main(new String[0]);
        assertFalse(get("/shop").contains("10000,TEST"));
    }

    @Test
    public void shopsAreListedOnePerLineAndByPrefecture() throws Exception {
        post("/shop", "ID", "1", "NAME", "Curry A", "ADDRESS1", "東京", "ADDRESS2", "文京区", "ADDRESS3", "東京都文京区本郷", "TEL", "03-1111-1111");
        post("/shop", "ID", "2", "NAME", "Curry B", "ADDRESS1", "大阪", "ADDRESS2", "北区", "ADDRESS3", "大阪府大阪市北区", "TEL", "06-2222-2222");
        // An empty ADDRESS1 lists every shop. The 大阪 query must return exactly one line, so no
        // other test may add a shop in that prefecture.
        List<String> all = shops("");
        assertTrue(all.contains("1,Curry A,東京都文京区本郷,03-1111-1111"));
        assertTrue(all.contains("2,Curry B,大阪府大阪市北区,06-2222-2222"));
        assertEquals(Arrays.asList("2,Curry B,大阪府大阪市北区,06-2222-2222"), shops("大阪"));
    }

    @Test
    public void memoIsStoredStampedAndEscaped() throws Exception {
        long before = System.currentTimeMillis();
        // The memo mixes a quote, a newline and a backslash to check that all three round-trip
        // through the JSON.
        post("/memo", "ID", "1001", "SHOP_ID", "1", "MEMO", "say \"hot\"\nand\\mild");
        JSONObject m = memo("", 1001);
        assertEquals(1, m.getLong("SHOP_ID"));
        assertEquals("say \"hot\"\nand\\mild", m.getString("MEMO"));
        // The server stamps AT itself, and the stamp must be no earlier than the client clock read
        // before the post.
        assertTrue(m.getLong("AT") >= before);
        // A non-numeric SHOP_ID is rejected with 500, and no memo is stored.
        assertEquals(500, send("/memo", "ID", "1005", "SHOP_ID", "Curry A", "MEMO", "by name"));
        assertEquals(null, memo("", 1005));
    }

    @Test
    public void memosAreFilteredByAt() throws Exception {
        post("/memo", "ID", "1002", "SHOP_ID", "1", "MEMO", "older");
        // The cutoff is taken after the first post returns. The sleep makes the second memo's
        // stamp fall later, so AT must exclude 1002 and include 1003.
        String at = Long.toString(System.currentTimeMillis() + 1);
        Thread.sleep(20);
        post("/memo", "ID", "1003", "SHOP_ID", "1", "MEMO", "newer");
        assertEquals(null, memo(at, 1002));
        assertEquals("newer", memo(at, 1003).getString("MEMO"));
    }

    @Test
    public void memoGetTestPrintsTheMemos() throws Exception {
        post("/memo", "ID", "1004", "SHOP_ID", "2", "MEMO", "printed memo");
        // Output is captured by swapping System.out. The finally block restores it even if main
        // throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "utf-8"));
        try {
            MemoGetTest.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        assertTrue(printed.toString("utf-8").contains("printed memo"));
    }

    @Test
    public void csvImporterLoadsQuotedAndPlainValues() throws Exception {
        // Tab-separated input mixes quoted and plain fields and leaves 502's last field empty.
        try (FileOutputStream shop = new FileOutputStream(CsvImporter.SHOP_CSV);
                FileOutputStream memo = new FileOutputStream(CsvImporter.MEMO_CSV)) {
            shop.write(("501\t\"Curry C\"\t\"福岡\"\t博多区\t\"福岡県福岡市博多区\"\t092-555-5555\n"
                    + "502\tCurry D\t福岡\t中央区\t福岡県福岡市中央区\t\n").getBytes(StandardCharsets.UTF_8));
            memo.write("501\t\"imported memo\"\n".getBytes(StandardCharsets.UTF_8));
        }
        CsvImporter.main(new String[0]);
        // Quotes are stripped, and the empty TEL leaves a trailing comma.
        assertEquals(Arrays.asList("501,Curry C,福岡県福岡市博多区,092-555-5555", "502,Curry D,福岡県福岡市中央区,"), shops("福岡"));
        // The imported memo is expected under ID 1, although the file gives only a shop id and
        // text.
        JSONObject m = memo("", 1);
        assertEquals(501, m.getLong("SHOP_ID"));
        assertEquals("imported memo", m.getString("MEMO"));
    }
}
