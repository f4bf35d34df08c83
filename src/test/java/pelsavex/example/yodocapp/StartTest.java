/*
 * Checks startup routing. Without a saved login, MainActivity loads Login.html and registers
 * JsCall as webCallAppFun. With a login row in dbOpt, a restart loads Index.html and sets the
 * token to 0123456789.
 */
package pelsavex.example.yodocapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

public class StartTest extends AppTest
{
	@Test
	public void opensLoginWithBridgeThenIndexWithSavedLogin()
	{
		MainActivity first = start();
		assertEquals("file:///android_asset/www/Login.html", loadedUrl(first));
		assertTrue(shadowOf(webView(first)).getJavascriptInterface("webCallAppFun") instanceof JsCall);

		MainActivity.dbOpt.insert("0", "demo&123456", "0");
		resetStatics();
		MainActivity second = start();
		assertEquals("file:///android_asset/www/Index.html", loadedUrl(second));
		assertEquals("0123456789", JsCall.token);
	}
}
