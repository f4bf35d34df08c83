/*
 * Runs the app against a local SmsPlatform HTTP server, whose address is set in JsCall.httpDomain
 * before the activity starts. The tests drive JsCall.httpResolve through login, area and item
 * lists, and taking, releasing and blacklisting numbers. They also cover sending and receiving SMS
 * and ending the session. The server's sessions and sent fields let the tests check the effects on
 * the platform side. restart() keeps the server running and checks what the app restores from
 * storage.
 */
package pelsavex.example.yodocapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.SmsPlatform;

public class ServerJobsTest extends AppTest
{
	private SmsPlatform platform;
	private MainActivity activity;

	@Before
	public void startPlatformAndApp() throws Exception
	{
		// Port 0 lets the server take any free port; demo with 123456 is its only account.
		platform = new SmsPlatform(0, "demo:123456");
		JsCall.httpDomain = "http://127.0.0.1:" + platform.port();
		activity = start();
	}

	@After
	public void stopPlatform()
	{
		platform.stop();
	}

	private static String login()
	{
		return JsCall.httpResolve(0, "uName=demo&pWord=123456");
	}

	private void restart()
	{
		resetStatics();
		activity = start();
	}

	@Test
	public void loginKeepsTokenAndIsSaved()
	{
		assertTrue(JsCall.httpResolve(0, "uName=demo&pWord=bad").startsWith("False:"));
		assertEquals("", JsCall.token);

		// The reply starts with the token JsCall kept, followed by the 10.00 starting balance.
		assertTrue(login().startsWith(JsCall.token + "&10.00&"));
		assertTrue(platform.sessions.containsKey(JsCall.token));
		restart();
		assertEquals("demo", JsCall.userName);
	}

	@Test
	public void areasItemsAndRememberedSelection()
	{
		login();
		assertEquals("北京\n上海", JsCall.httpResolve(1, ""));
		assertEquals("1001&微信\n1002&QQ\n1003&淘宝\n", JsCall.httpResolve(2, "上海"));
		restart();
		// The area is remembered across restart; the item part before & is empty since no number
		// was taken.
		assertEquals("&上海", JsCall.httpResolve(116, ""));
	}

	@Test
	public void takeNumberCopiesItAndRemembersItem() throws Exception
	{
		login();
		// The app refuses here itself, because the platform would answer a missing item with a
		// different message.
		assertEquals("False:请先选择项目", JsCall.httpResolve(3, "Area=北京"));
		String area = URLEncoder.encode("上海", StandardCharsets.UTF_8.name());
		// The platform URL-decodes query values, and 13900000003 is the only pool number in that
		// area.
		assertEquals("13900000003", JsCall.httpResolve(3, "ItemId=1002&Area=" + area));
		assertEquals("13900000003", clipboard(activity));
		// While a number is held, the app refuses a second take.
		assertEquals("False:请先释放号码", JsCall.httpResolve(3, "ItemId=1001"));
		restart();
		assertEquals("1002&", JsCall.httpResolve(116, ""));
	}

	@Test
	public void messageArrivesAndEndedSessionLogsInAgain()
	{
		login();
		String phone = JsCall.httpResolve(3, "ItemId=1001");
		assertTrue(JsCall.httpResolve(7, "").startsWith("False:"));
		// Simulates an SMS arriving at the held number through the server's /sms path.
		HttpRequest.sendGet(JsCall.httpDomain + "/sms", "phone=" + phone + "&msg=code1234");
		assertEquals("code1234", JsCall.httpResolve(7, ""));

		// With the token no longer valid, the app is expected to report SessionNull and log in
		// again with the kept password, so a fresh token appears in sessions.
		platform.sessions.clear();
		assertEquals("SessionNull", JsCall.httpResolve(7, ""));
		assertTrue(platform.sessions.containsKey(JsCall.token));

		// With a bad saved password the relogin fails; the first failure keeps Index loaded and
		// the next one switches to Login.
		restart();
		JsCall.passWord = "bad";
		assertEquals("SessionNull", JsCall.httpResolve(7, ""));
		assertEquals("file:///android_asset/www/Index.html", loadedUrl(activity));
		JsCall.httpResolve(7, "");
		assertEquals("file:///android_asset/www/Login.html", loadedUrl(activity));
	}

	@Test
	public void sendReleaseBlacklistAndReset()
	{
		login();
		assertEquals("False:您还没有获取号码", JsCall.httpResolve(4, ""));
		assertEquals("13800000001", JsCall.httpResolve(3, "ItemId=1001"));
		assertEquals("OK", JsCall.httpResolve(6, "hello"));
		assertEquals("False:已经发送过短信", JsCall.httpResolve(6, "hello"));
		assertEquals("[13800000001:hello]", platform.sent.toString());

		// Releasing frees the number, so the same 13800000001 is given again, while blacklisting
		// it for item 1001 makes the next take return 13800000002.
		assertEquals("OK", JsCall.httpResolve(4, ""));
		JsCall.httpResolve(100, "");
		assertEquals("13800000001", JsCall.httpResolve(3, "ItemId=1001"));
		assertEquals("OK", JsCall.httpResolve(5, ""));
		JsCall.httpResolve(100, "");
		assertEquals("13800000002", JsCall.httpResolve(3, "ItemId=1001"));
		// The text contains = and &, so it must be encoded on the way to arrive intact.
		assertEquals("OK", JsCall.httpResolve(6, "code=1 & 2"));
		assertEquals("13800000002:code=1 & 2", platform.sent.get(1));
	}

	@Test
	public void logoutExitAndMenuReloginEndTheSession()
	{
		login();
		JsCall.httpResolve(500, "");
		assertTrue(platform.sessions.isEmpty());
		assertEquals("", JsCall.userName);

		login();
		assertEquals("OK", JsCall.httpResolve(200, ""));
		assertTrue(platform.sessions.isEmpty());

		login();
		// Menu item 1 is expected to end the server session and reload the login page.
		assertTrue(shadowOf(activity).clickMenuItem(1));
		assertTrue(platform.sessions.isEmpty());
		assertEquals("file:///android_asset/www/Login.html", loadedUrl(activity));
	}

	@Test
	public void restartWithSavedLoginLogsInOnFirstItemList()
	{
		login();
		restart();
		// After restart with a saved login, the token is 0123456789 rather than a server token;
		// the first item list then logs in for real and replaces it.
		assertEquals("0123456789", JsCall.token);
		assertFalse(JsCall.httpResolve(2, "").isEmpty());
		assertTrue(platform.sessions.containsKey(JsCall.token));
	}
}
