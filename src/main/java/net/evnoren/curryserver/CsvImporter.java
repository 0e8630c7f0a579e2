/*
 * Seeds the server's stores by reading tab-separated files and replaying each row as a
 * form-encoded POST. main first sends the shop rows to the /shop endpoint and then the memo rows
 * to /memo. Both go through parse, which turns a UTF-8 stream into one string array per line. Each
 * row opens its own HttpURLConnection and prints that request's response code.
 */
package net.evnoren.curryserver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * TSVからDBにstub投入.
 */
public class CsvImporter {

    static String MEMO_CSV = "../memo.csv";

    static String SHOP_CSV = "../shop.csv";

    static String DEV_SERVER = "http://localhost:8888";

	static String PRODUCTION_SERVER = "http://production.example";

	public static void main(String[] args) throws IOException {
		// Each file's rows go to the servlet path for that kind of record on the local dev server.
		importShop(new URL(DEV_SERVER + "/shop"), new FileInputStream(SHOP_CSV));
		importMemo(new URL(DEV_SERVER + "/memo"), new FileInputStream(MEMO_CSV));
	}

	/**
	 * お店のデータを投入.
	 * @param url URL
	 * @param in 投入ファイル
	 * @throws IOException
	 */
	public static void importShop(URL url, InputStream in) throws IOException {
		// Columns are positional: 0 is the shop id, sent unencoded, and 1 to 5 are the name, three
		// address parts and the phone, each URL-encoded as UTF-8; a row with fewer than six
		// columns throws ArrayIndexOutOfBoundsException after the earlier rows were already
		// posted.
		List<String[]> shops = parse(in);
		for (String[] shop : shops) {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			// setDoOutput must come before getOutputStream; closing the body and then calling
			// getResponseCode completes each request one row at a time.
			PrintStream out = new PrintStream(c.getOutputStream());
			out.print("ID=" + shop[0]);
			out.print("&NAME=" + URLEncoder.encode(shop[1], "utf-8"));
			out.print("&ADDRESS1=" + URLEncoder.encode(shop[2], "utf-8"));
			out.print("&ADDRESS2=" + URLEncoder.encode(shop[3], "utf-8"));
			out.print("&ADDRESS3=" + URLEncoder.encode(shop[4], "utf-8"));
			out.print("&TEL=" + URLEncoder.encode(shop[5], "utf-8"));
			out.flush();
			out.close();
			System.out.println(c.getResponseCode());
		}
	}

	/**
	 * お店のメモを投入.
	 * @param url URL
	 * @param in 投入ファイル
	 * @throws IOException
	 */
	public static void importMemo(URL url, InputStream in) throws IOException {
		List<String[]> memos = parse(in);
		// Memo ids are not read from the file but count up from 1 in row order, so importing the
		// same file again reuses ids 1..n and, since MemoServlet keys on ID, replaces the earlier
		// memos.
		int id = 1;
		for (String[] memo : memos) {
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			PrintStream out = new PrintStream(c.getOutputStream());
			out.print("ID=" + id++);
			// Column 0 is the shop id, sent unencoded; column 1 is the memo text.
			out.print("&SHOP_ID=" + memo[0]);
			out.print("&MEMO=" + URLEncoder.encode(memo[1], "utf-8"));
			out.flush();
			out.close();
			System.out.println(c.getResponseCode());
		}
	}

	/**
	 * TSVを分割.
	 * @param in 入力
	 * @return 行ごとの値
	 * @throws IOException
	 */
	public static List<String[]> parse(InputStream in) throws IOException {
		List<String[]> parsed = new ArrayList<String[]>();
		BufferedReader r = new BufferedReader(new InputStreamReader(in, "utf-8"));
		String line = null;
		while ((line = r.readLine()) != null) {
			// Limit -1 keeps trailing empty fields, so "a\tb\t" gives ["a","b",""] rather than two
			// values, which keeps column positions stable.
			String[] values = line.split("\t", -1);

			for (int i = 0; i < values.length; i++) {
				// Only one outer pair of double quotes is removed, so "\"x\"" becomes x; a single
				// quote character (length 1) stays as it is, and inner quotes are left untouched.
				if (values[i].length() >= 2 && values[i].charAt(0) == '"' && values[i].charAt(values[i].length() - 1) == '"') {
					values[i] = values[i].substring(1, values[i].length() - 1);
				}
			}

			parsed.add(values);
		}
		return parsed;
	}
}
