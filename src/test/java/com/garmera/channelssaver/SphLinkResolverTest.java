/*
 * Plain JVM tests of the two validators that every resolve depends on. canonicalizeShareUrl turns
 * both accepted link forms into one short form, and validateTemporaryCookie trims and bounds a
 * pasted cookie. Both reject bad input by throwing IllegalArgumentException, and the message text
 * is exactly what the user sees, so each case pins a message.
 */
package com.garmera.channelssaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/** The link and cookie rules that every resolve rests on. */
public class SphLinkResolverTest {
    private static void refusedLink(String input, String message) {
        // The input is passed as the failure message, so a failing case names the link that got
        // the wrong message.
        assertEquals(input, message, assertThrows(IllegalArgumentException.class,
                () -> SphLinkResolver.canonicalizeShareUrl(input)).getMessage());
    }

    private static void refusedCookie(String input, String message) {
        assertEquals(message, assertThrows(IllegalArgumentException.class,
                () -> SphLinkResolver.validateTemporaryCookie(input)).getMessage());
    }

    @Test
    public void bothLinkFormsCanonicalise() {
        // Scheme and host are matched case-insensitively and the surrounding spaces and trailing
        // slash are dropped, but the id keeps its case.
        assertEquals("https://weixin.qq.com/sph/AbC_12-x",
                SphLinkResolver.canonicalizeShareUrl(" HTTPS://Weixin.QQ.com/sph/AbC_12-x/ "));
        // The preview form's id is percent-decoded ("%2D" becomes "-") and rewritten into the
        // short form.
        assertEquals("https://weixin.qq.com/sph/abc-12",
                SphLinkResolver.canonicalizeShareUrl("https://channels.weixin.qq.com/finder-preview/pages/sph?id=abc%2D12"));
        // 64 id characters are accepted; a 65-character id is refused below.
        assertEquals("https://weixin.qq.com/sph/" + "a".repeat(64),
                SphLinkResolver.canonicalizeShareUrl("https://weixin.qq.com/sph/" + "a".repeat(64)));
    }

    @Test
    public void otherLinksAreRefused() {
        refusedLink(null, "分享链接为空");
        refusedLink("   ", "分享链接为空");
        // The length check comes before parsing: this input also has a valid shape, yet it gets
        // the "too long" message.
        refusedLink("https://weixin.qq.com/sph/" + "a".repeat(2100), "分享链接过长");
        refusedLink("https://weixin.qq.com/sph/a b c d", "分享链接格式不正确");
        String whitelist = "只支持白名单内的 HTTPS 视频号分享链接";
        // Plain http, an explicit port (even 443), user info and a fragment are each refused with
        // the same whitelist message.
        refusedLink("http://weixin.qq.com/sph/abcdef", whitelist);
        refusedLink("https://weixin.qq.com:443/sph/abcdef", whitelist);
        refusedLink("https://me@weixin.qq.com/sph/abcdef", whitelist);
        refusedLink("https://weixin.qq.com/sph/abcdef#top", whitelist);
        // The short form refuses any query with its own message; only the preview form may carry
        // one.
        refusedLink("https://weixin.qq.com/sph/abcdef?from=timeline", "视频号分享链接不能包含查询参数");
        String invalid = "不是有效的视频号分享链接";
        refusedLink("https://x.weixin.qq.com/sph/abcdef", invalid);
        // The host must match exactly; a subdomain or a host that merely begins with the allowed
        // name is refused.
        refusedLink("https://weixin.qq.com.evil.example/sph/abcdef", invalid);
        refusedLink("https://weixin.qq.com/sph/abcde", invalid);
        refusedLink("https://weixin.qq.com/sph/" + "a".repeat(65), invalid);
        refusedLink("https://weixin.qq.com/sph/abc.def", invalid);
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph", invalid);
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph?id=", invalid);
        // The decoded id must still use only the allowed characters, so a plus sign or an encoded
        // slash is refused.
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph?id=abc+def", invalid);
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph?id=abc%2Fdef", invalid);
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/other?id=abcdef", invalid);
        String onlyId = "预览链接必须且只能包含 id 参数";
        // The preview form needs exactly one parameter, named id: an extra parameter, an empty
        // name or a different name each fail.
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph?id=abcdef&x=1", onlyId);
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph?=abcdef", onlyId);
        refusedLink("https://channels.weixin.qq.com/finder-preview/pages/sph?vid=abcdef", onlyId);
    }

    @Test
    public void cookieRules() {
        // Surrounding whitespace is trimmed and the inner spacing is kept.
        assertEquals("hy_user=1; hy_token=x", SphLinkResolver.validateTemporaryCookie("  hy_user=1; hy_token=x "));
        refusedCookie(null, "请先粘贴当前用户的元宝 Cookie");
        refusedCookie(" \t ", "请先粘贴当前用户的元宝 Cookie");
        // CR, LF and DEL are refused anywhere in the cookie, including a trailing newline.
        refusedCookie("hy_user=1\r\nX-Evil: 1", "元宝 Cookie 格式不正确");
        refusedCookie("hy_user=1\n", "元宝 Cookie 格式不正确");
        refusedCookie("hy_user=1\u007f", "元宝 Cookie 格式不正确");
        // The limit is inclusive: 16,384 characters pass unchanged and 16,385 are refused.
        assertEquals(16_384, SphLinkResolver.validateTemporaryCookie("a".repeat(16_384)).length());
        refusedCookie("a".repeat(16_385), "元宝 Cookie 过长");
    }
}
