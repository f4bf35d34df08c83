/*
 * Base class for the Robolectric tests. Its @Before step sets JsCall's static fields back to the
 * values a new process starts with. Its helpers start MainActivity and read back the WebView, the
 * URL it last loaded and the clipboard text. Subclasses call resetStatics() and then start() again
 * to mimic an app restart. Only what the app stored outside these fields survives such a restart.
 */
package pelsavex.example.yodocapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.WebView;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts MainActivity in Robolectric with JsCall's statics as a new process has them. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest
{
	@Before
	public void resetStatics()
	{
		JsCall.userName = JsCall.passWord = JsCall.token = JsCall.itemId = "";
		JsCall.strPhone = JsCall.strSendState = JsCall.strSelectString = "";
		JsCall.nLoginCnt = 0;
		JsCall.dicItems = new Hashtable<String, String[]>();
	}

	static MainActivity start()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static WebView webView(MainActivity activity)
	{
		return (WebView) activity.findViewById(100);
	}

	static String loadedUrl(MainActivity activity)
	{
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	static String clipboard(MainActivity activity)
	{
		// getText() gives null when nothing has been copied, so call this only after the app has
		// put text on the clipboard.
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}
}
