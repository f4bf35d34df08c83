/*
 * Stand-in for the SMS code platform that the app reaches at JsCall.httpDomain, which can't be had here.
 * A small HTTP server with its own accounts, items and number pool; it answers only the calls that JsCall
 * makes, plus /sms?phone=..&msg=.., which stands for the phone network: an SMS arriving at a number.
 * Start: java stubs/SmsPlatform.java PORT NAME:PASSWORD...
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class SmsPlatform
{
	// id, name, price
	static final String[][] ITEMS = { { "1001", "微信", "0.50" }, { "1002", "QQ", "0.30" }, { "1003", "淘宝", "0.40" } };
	// number, area
	static final String[][] POOL = { { "13800000001", "北京" }, { "13800000002", "北京" }, { "13900000003", "上海" } };
	static final int MAX_LOGIN = 3, MAX_PN = 5;

	final Map<String, String> accounts = new HashMap<>();
	final Map<String, Double> balance = new HashMap<>();
	public final Map<String, String> sessions = new HashMap<>(); // token -> account
	final Map<String, String[]> held = new HashMap<>(); // number -> account, item
	final Set<String> blacklist = new HashSet<>(); // "item-number"
	final List<String[]> inbox = new ArrayList<>(); // number, text, oldest first
	public final List<String> sent = new ArrayList<>(); // "number:text"
	private final HttpServer server;

	public SmsPlatform(int port, String... logins) throws IOException
	{
		for (String l : logins)
		{
			String[] np = l.split(":", 2);
			accounts.put(np[0], np[1]);
			balance.put(np[0], 10.0);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private synchronized void handle(HttpExchange ex) throws IOException
	{
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&"))
		{
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
			{
				q.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
		}
		byte[] body = answer(ex.getRequestURI().getPath(), q).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	String answer(String path, Map<String, String> q)
	{
		switch (path)
		{
			case "/pubApi/uLogin":
				String name = q.getOrDefault("uName", "");
				if (!q.getOrDefault("pWord", "").equals(accounts.get(name)))
				{
					return "False:用户名或密码错误";
				}
				String token = UUID.randomUUID().toString().replace("-", "");
				sessions.put(token, name);
				return token + "&" + String.format("%.2f", balance.get(name)) + "&" + MAX_LOGIN + "&" + MAX_PN + "&0&"
						+ Collections.frequency(sessions.values(), name) + "&" + held.values().stream().filter(h -> h[0].equals(name)).count();
			case "/uGetItems":
				StringBuilder items = new StringBuilder();
				for (String[] it : ITEMS)
				{
					items.append(String.join("&", it)).append('\n');
				}
				return items.toString();
			case "/uGetArea":
				Set<String> areas = new LinkedHashSet<>();
				for (String[] p : POOL)
				{
					areas.add(p[1]);
				}
				return String.join("\n", areas);
			case "/sms":
				inbox.add(new String[] { q.get("phone"), q.get("msg") });
				return "OK";
		}
		String account = sessions.get(q.getOrDefault("token", ""));
		if (account == null)
		{
			return "False:Session 过期";
		}
		switch (path)
		{
			case "/pubApi/GetPhone":
				String item = q.getOrDefault("ItemId", "");
				if (find(item) == null)
				{
					return "False:项目不存在";
				}
				String area = q.getOrDefault("Area", "");
				for (String[] p : POOL)
				{
					if (!held.containsKey(p[0]) && (area.isEmpty() || area.equals(p[1])) && !blacklist.contains(item + "-" + p[0]))
					{
						held.put(p[0], new String[] { account, item });
						return p[0] + ";";
					}
				}
				return "False:暂无可用号码";
			case "/pubApi/GetMessage":
				String list = q.get("PhoneList");
				for (String[] m : inbox)
				{
					if (account.equals(holder(m[0])) && (list == null || (";" + list).contains(";" + m[0] + "-")))
					{
						inbox.remove(m);
						balance.merge(account, -Double.parseDouble(find(held.get(m[0])[1])[2]), Double::sum);
						return m[1];
					}
				}
				return "False:暂无短信";
			case "/pubApi/ReleasePhone":
				return release(account, q.getOrDefault("phoneList", ""), 0, false);
			case "/pubApi/AddBlack":
				return release(account, q.getOrDefault("phoneList", ""), 1, true);
			case "/pubApi/SendMessage":
				String phone = q.getOrDefault("Phone", "");
				if (!account.equals(holder(phone)))
				{
					return "False:号码不在名下";
				}
				sent.add(phone + ":" + q.get("Msg"));
				System.out.println("SMS from " + phone + ": " + q.get("Msg"));
				return "OK";
			case "/pubApi/uExit":
				sessions.remove(q.get("token"));
				return "OK";
		}
		return "False:未知接口";
	}

	private String holder(String number)
	{
		return held.getOrDefault(number, new String[1])[0];
	}

	// frees the numbers of a list "a-b;a-b;" (the number on the side given) that the account holds,
	// with the SMS waiting for them; blacklists them for their item when asked to
	private String release(String account, String list, int side, boolean black)
	{
		String result = "False:号码不在名下";
		for (String entry : list.split(";"))
		{
			String[] ab = entry.split("-", 2);
			if (ab.length == 2 && account.equals(holder(ab[side])))
			{
				held.remove(ab[side]);
				inbox.removeIf(m -> m[0].equals(ab[side]));
				if (black)
				{
					blacklist.add(ab[1 - side] + "-" + ab[side]);
				}
				result = "OK";
			}
		}
		return result;
	}

	private static String[] find(String item)
	{
		for (String[] it : ITEMS)
		{
			if (it[0].equals(item))
			{
				return it;
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException
	{
		String[] logins = new String[args.length - 1];
		System.arraycopy(args, 1, logins, 0, logins.length);
		SmsPlatform p = new SmsPlatform(Integer.parseInt(args[0]), logins);
		System.out.println("SMS platform stand-in on http://127.0.0.1:" + p.port());
	}
}
