package pelsavex.example.yodocapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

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
		start();
		MainActivity.dbOpt.insert("0", "demo&123456", "0");
		resetStatics();
		WebView view = webView(start());
		String secret = prompt(view, "gap_init:0");
		String sent = "";
		for (int i = 0; i < 80 && sent.isEmpty(); i++)
		{
			Thread.sleep(100);
			sent = prompt(view, "gap_poll:" + secret);
		}
		assertEquals("10 JgetCode()", sent);
	}

	private static String prompt(WebView view, String defaultValue)
	{
		String[] answer = new String[1];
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
