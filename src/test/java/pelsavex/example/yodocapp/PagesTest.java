/*
 * Checks the web assets and the page bridge. The test verifies that both HTML pages ship with
 * cordova.js and call webCallAppFun.httpResolve. It also checks that a background thread nested in
 * JsCall hands a get-code call to the page. The handoff goes through prompt() calls that the
 * WebView's chrome client answers. A second test checks that the earlier activity's thread ends
 * once a later activity replaces it.
 */
package pelsavex.example.yodocapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PagesTest extends AppTest
{
	@Test
	public void appShipsBothPagesAndCordova() throws Exception
	{
		MainActivity activity = start();
		for (String page : new String[] { "Login.html", "Index.html" })
		{
			try (InputStream in = activity.getAssets().open("www/" + page))
			{
				String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				assertTrue(html.contains("cordova.js") && html.contains("webCallAppFun.httpResolve"));
			}
		}
		activity.getAssets().open("www/cordova.js").close();
	}

	@Test
	public void pollSendsGetCodeToThePage() throws Exception
	{
		// The set taken before the first start lets the test tell apart the thread that this first
		// activity started.
		Set<Thread> earlier = pollThreads();
		start();
		Set<Thread> firstPoll = pollThreads();
		firstPoll.removeAll(earlier);
		// A saved login row makes the next start open Index, whose poll is expected to queue the
		// get-code call.
		MainActivity.dbOpt.insert("0", "demo&123456", "0");
		resetStatics();
		WebView view = webView(start());
		// gap_init answers with the secret that every later gap_poll must carry.
		String secret = prompt(view, "gap_init:0");
		String sent = "";
		// Polls for at most about eight seconds (80 × 100 ms) until a queued message comes back.
		for (int i = 0; i < 80 && sent.isEmpty(); i++)
		{
			Thread.sleep(100);
			sent = prompt(view, "gap_poll:" + secret);
		}
		assertEquals("10 JgetCode()", sent);

		// the first activity's poll ends once the second one has replaced it
		Thread first = firstPoll.iterator().next();
		first.join(6000);
		assertFalse(first.isAlive());
	}

	private static Set<Thread> pollThreads()
	{
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			// getEnclosingClass is JsCall only for instances of classes nested in JsCall, so all
			// other threads are skipped.
			if (t.getClass().getEnclosingClass() == JsCall.class)
			{
				threads.add(t);
			}
		}
		return threads;
	}

	private static String prompt(WebView view, String defaultValue)
	{
		String[] answer = new String[1];
		// Calls onJsPrompt directly, as a page prompt would, and captures what it confirms; answer
		// stays null if confirm is never called.
		view.getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/Index.html", "", defaultValue,
				new JsPromptResult(r -> {}) {
					@Override
					public void confirm(String result)
					{
						answer[0] = result;
					}
				});
		return answer[0];
	}
}
