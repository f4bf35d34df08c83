/*
 * Tests JsCall.httpResolve operations that are answered without the server: showing a toast,
 * checking and saving an item's code rule, reading the rule back, cutting a message down to its
 * code on the clipboard, and refusing an unknown operation.
 */
package pelsavex.example.yodocapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocalJobsTest extends AppTest
{
	@Test
	public void toastShowsText()
	{
		start();
		assertEquals("OK", JsCall.httpResolve(112, "请先登录"));
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ruleIsCheckedSavedAndReadBackAfterRestart()
	{
		start();
		// A zero code length, a negative id and a non-numeric id are each rejected, and the lookup
		// below shows that nothing was stored for 1001.
		assertEquals("数据填写有误,请核对", JsCall.httpResolve(114, "ItemId=1001&codeLen=0&contextHeader=码"));
		assertEquals("数据填写有误,请核对", JsCall.httpResolve(114, "ItemId=-5&codeLen=4&contextHeader=码"));
		assertEquals("数据填写有误,请核对", JsCall.httpResolve(114, "ItemId=abc&codeLen=4&contextHeader=码"));
		assertEquals("Null", JsCall.httpResolve(115, "1001"));
		assertEquals("设置成功", JsCall.httpResolve(114, "ItemId=1002&codeLen=6&contextHeader=验证码："));

		// The 1002 rule must come back from storage after the simulated restart, read as
		// length&header.
		resetStatics();
		start();
		assertEquals("6&验证码：", JsCall.httpResolve(115, "1002"));
		assertEquals("Null", JsCall.httpResolve(115, "1001"));
	}

	@Test
	public void codeIsCutByTheItemsRule()
	{
		MainActivity activity = start();
		JsCall.httpResolve(114, "ItemId=1001&codeLen=4&contextHeader=验证码：");
		JsCall.itemId = "1001";
		// Rule 1001 is length 4 with header 验证码：, so the four characters after the header, 5678,
		// are copied.
		JsCall.httpResolve(113, "【微信】您的验证码：5678，请勿泄露");
		assertEquals("5678", clipboard(activity));
		// A message without the header is copied whole.
		JsCall.httpResolve(113, "您的校验码5678");
		assertEquals("您的校验码5678", clipboard(activity));

		// Item 1003 has no rule, so the full text is copied.
		JsCall.itemId = "1003";
		assertEquals("OK", JsCall.httpResolve(113, "验证码：1234"));
		assertEquals("验证码：1234", clipboard(activity));
	}

	@Test
	public void unknownOptIsRefused()
	{
		start();
		assertEquals("False: 类型错误", JsCall.httpResolve(9, ""));
	}
}
