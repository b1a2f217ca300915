/*
 * Turns a pasted share link into download metadata for the original video. It canonicalizes the
 * link, checks the user's temporary cookie, and POSTs both to a resolver worker, whose JSON reply
 * is parsed into a Result. A separate check calls the Yuanbao user-info endpoint with the same
 * cookie and passes only when the reply carries a nonzero user id. Both network paths refuse
 * redirects, apply timeouts, cap response bodies through readLimited and disconnect in finally.
 * Bad input raises IllegalArgumentException; service and response failures raise
 * IllegalStateException, each with a user-facing message.
 */
package com.garmera.channelssaver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class SphLinkResolver {
    /**
     * Immutable metadata for one resolved video. The size is in bytes; createdAt and expiresAt are
     * copied from the reply as given and are 0 when absent.
     */
    static final class Result {
        final String sourceShareUrl;
        final String author;
        final String description;
        final String coverUrl;
        final long createdAt;
        final long expiresAt;
        final String originalUrl;
        final long expectedSizeBytes;
        final String mimeType;
        final String acceptRanges;

        Result(
                String sourceShareUrl,
                String author,
                String description,
                String coverUrl,
                long createdAt,
                long expiresAt,
                String originalUrl,
                long expectedSizeBytes,
                String mimeType,
                String acceptRanges
        ) {
            this.sourceShareUrl = sourceShareUrl;
            this.author = author;
            this.description = description;
            this.coverUrl = coverUrl;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
            this.originalUrl = originalUrl;
            this.expectedSizeBytes = expectedSizeBytes;
            this.mimeType = mimeType;
            this.acceptRanges = acceptRanges;
        }
    }

    private static final String WORKER_URL = "https://resolver.example/v1/resolve";
    private static final String YUANBAO_USERINFO_URL = "https://yuanbao.tencent.com/api/getuserinfo";
    private static final String VIDEO_CDN_HOST = "finder.video.qq.com";
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 25_000;
    private static final int USERINFO_READ_TIMEOUT_MS = 10_000;
    /**
     * Upper bound on the trimmed share link, checked by canonicalizeShareUrl. Unlike the other
     * limits it is package-visible.
     */
    static final int MAX_INPUT_CHARS = 2_048;
    private static final int MAX_COOKIE_CHARS = 16_384;
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final int MAX_USERINFO_RESPONSE_BYTES = 64 * 1024;
    private static final int MAX_DESCRIPTION_CHARS = 10_000;
    private static final int MAX_MEDIA_URL_CHARS = 16_384;
    private static final String MOBILE_USER_AGENT =
            "Mozilla/5.0 (Linux; Android 10; Pixel 4) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/138.0.0.0 Mobile Safari/537.36";
    /**
     * A share id is 6 to 64 letters, digits, underscores or hyphens. The path pattern also allows
     * one trailing slash after it.
     */
    private static final Pattern SHORT_ID_PATTERN = Pattern.compile("[A-Za-z0-9_-]{6,64}");
    private static final Pattern WEIXIN_PATH_PATTERN =
            Pattern.compile("^/sph/([A-Za-z0-9_-]{6,64})/?$");

    private SphLinkResolver() {
    }

    /**
     * Link and cookie are validated before any connection opens, so bad input throws without
     * network traffic. Non-2xx replies are still read, from the error stream, so workerError can
     * use their message.
     */
    static Result resolve(String rawShareUrl, String temporaryYuanbaoCookie) throws Exception {
        String canonical = canonicalizeShareUrl(rawShareUrl);
        String cookie = validateTemporaryCookie(temporaryYuanbaoCookie);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(WORKER_URL).openConnection();
        // A 3xx reply is not followed; it falls into the non-2xx branch and becomes an error.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("X-Yuanbao-Cookie", cookie);
        byte[] body = new JSONObject()
                .put("url", canonical)
                .toString()
                .getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // The declared Content-Length is checked first, then the bytes actually read. An
            // unknown length arrives as -1 and skips the first check.
            byte[] responseBody = readLimited(stream, connection.getContentLengthLong());
            String response = new String(responseBody, StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw workerError(status, response);
            }
            return parseResponse(response, canonical);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns normally only for an identified user; anything else throws. 401 and 403 become
     * IllegalArgumentException as a not-logged-in case, and other non-2xx codes become
     * IllegalStateException.
     */
    static void verifyYuanbaoSession(String temporaryYuanbaoCookie) throws Exception {
        String cookie = validateTemporaryCookie(temporaryYuanbaoCookie);
        HttpURLConnection connection =
                (HttpURLConnection) new URL(YUANBAO_USERINFO_URL).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(USERINFO_READ_TIMEOUT_MS);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json, text/plain, */*");
        connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9");
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Origin", "https://yuanbao.tencent.com");
        connection.setRequestProperty("Referer", "https://yuanbao.tencent.com/");
        connection.setRequestProperty("User-Agent", MOBILE_USER_AGENT);
        connection.setRequestProperty("X-Platform", "web");
        connection.setRequestProperty("X-Source", "web");
        try {
            int status = connection.getResponseCode();
            if (status == 401 || status == 403) {
                throw new IllegalArgumentException("尚未检测到有效元宝登录，请先在网页中完成登录");
            }
            if (status < 200 || status >= 300) {
                throw new IllegalStateException("暂时无法验证元宝登录，请稍后重试");
            }
            byte[] body = readLimited(
                    connection.getInputStream(),
                    connection.getContentLengthLong(),
                    MAX_USERINFO_RESPONSE_BYTES,
                    "元宝登录校验返回内容过大"
            );
            JSONObject json;
            try {
                json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException exception) {
                throw new IllegalStateException("元宝登录验证响应异常，请稍后重试", exception);
            }
            // The user id may sit at the top level or inside "data".
            Object userIdValue = json.opt("userId");
            if ((userIdValue == null || userIdValue == JSONObject.NULL)
                    && json.optJSONObject("data") != null) {
                userIdValue = json.optJSONObject("data").opt("userId");
            }
            // A string id counts when, after trimming, it is non-empty and not "0". A number
            // counts when it is finite and nonzero, so 0, 0.0 and NaN fail. Any other type, or
            // JSON null, leaves identified false.
            boolean identified = false;
            if (userIdValue instanceof String) {
                String userId = ((String) userIdValue).trim();
                identified = !userId.isEmpty() && !"0".equals(userId);
            }
            if (userIdValue instanceof Number) {
                double value = ((Number) userIdValue).doubleValue();
                identified = Double.isFinite(value) && value != 0;
            }
            if (!identified) {
                throw new IllegalStateException("元宝登录验证响应不完整，请稍后重试");
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any control character, including tab, CR and LF, is rejected, which keeps the value from
     * splitting the HTTP header it is placed in. Both checks run on the untrimmed value, so
     * padding past 16,384 characters fails even around a short cookie.
     */
    static String validateTemporaryCookie(String value) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("请先粘贴当前用户的元宝 Cookie");
        }
        if (value.length() > MAX_COOKIE_CHARS) {
            throw new IllegalArgumentException("元宝 Cookie 过长");
        }
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (current <= 0x1f || current == 0x7f) {
                throw new IllegalArgumentException("元宝 Cookie 格式不正确");
            }
        }
        return value.trim();
    }

    /**
     * Accepts a /sph/<id> path on the short-link host, or the preview page with a single id query
     * parameter. Both are rebuilt as the short-link form; for example, id=abc123 on the preview
     * page yields /sph/abc123 on the short-link host.
     */
    static String canonicalizeShareUrl(String input) {
        if (input == null) {
            throw new IllegalArgumentException("分享链接为空");
        }
        String value = input.trim();
        if (value.isEmpty()) {
            throw new IllegalArgumentException("分享链接为空");
        }
        if (value.length() > MAX_INPUT_CHARS) {
            throw new IllegalArgumentException("分享链接过长");
        }
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("分享链接格式不正确", error);
        }
        // An explicit port, even 443, makes getPort() differ from -1 and is rejected.
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || uri.getFragment() != null) {
            throw new IllegalArgumentException("只支持白名单内的 HTTPS 视频号分享链接");
        }
        // Any host other than the two compared here leaves shareId null, and the link fails below.
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        String shareId = null;
        if ("weixin.qq.com".equals(host)) {
            // On the short-link host any query string is refused outright. A path that does not
            // match the pattern just leaves shareId null.
            if (uri.getRawQuery() != null) {
                throw new IllegalArgumentException("视频号分享链接不能包含查询参数");
            }
            Matcher matcher = WEIXIN_PATH_PATTERN.matcher(uri.getRawPath() == null ? "" : uri.getRawPath());
            if (matcher.matches()) {
                shareId = matcher.group(1);
            }
        } else if ("channels.weixin.qq.com".equals(host)
                && "/finder-preview/pages/sph".equals(uri.getRawPath())) {
            shareId = onlyQueryParameter(uri.getRawQuery(), "id");
        }
        // The id is rechecked because the preview form's id is percent-decoded. For example,
        // id=ab%2Fcd123 decodes to ab/cd123 and fails the pattern.
        if (shareId == null || !SHORT_ID_PATTERN.matcher(shareId).matches()) {
            throw new IllegalArgumentException("不是有效的视频号分享链接");
        }
        return "https://weixin.qq.com/sph/" + shareId;
    }

    /**
     * The size comes from sizeBytes and falls back to size when sizeBytes is absent, unconvertible
     * or non-positive. If both are 0 or less, parsing fails.
     */
    private static Result parseResponse(String body, String canonicalShareUrl) throws Exception {
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (JSONException error) {
            throw new IllegalStateException("解析服务返回了无效数据", error);
        }
        JSONObject original = root.optJSONObject("original");
        if (original == null) {
            throw new IllegalStateException("解析服务没有返回原始视频");
        }
        String mediaUrl = validateMediaUrl(requiredString(original, "url"));
        long size = original.optLong("sizeBytes", -1L);
        if (size <= 0) {
            size = original.optLong("size", -1L);
        }
        if (size <= 0) {
            throw new IllegalStateException("解析服务没有返回有效文件大小");
        }
        // mimeType is preferred over mime, and video/mp4 is used when neither is present. Only
        // video/mp4 or application/octet-stream passes, compared case-insensitively.
        String mimeType = compact(original.optString("mimeType", original.optString("mime", "video/mp4")), 80);
        if (!"video/mp4".equalsIgnoreCase(mimeType)
                && !"application/octet-stream".equalsIgnoreCase(mimeType)) {
            throw new IllegalStateException("解析服务返回了不支持的视频类型");
        }
        String acceptRanges = compact(original.optString("acceptRanges", ""), 40);
        // An author that is present but blank compacts to an empty string, so it gets the default
        // as well.
        String author = compact(root.optString("author", "未知作者"), 200);
        if (author.isEmpty()) author = "未知作者";
        // Unlike the other fields, the description keeps its inner whitespace and line breaks, and
        // it is cut without an ellipsis.
        String description = boundedText(root.optString("description", ""), MAX_DESCRIPTION_CHARS);
        String coverUrl = compact(root.optString("coverUrl", ""), 4096);
        long createdAt = root.optLong("createdAt", 0L);
        long expiresAt = root.optLong("expiresAt", 0L);
        return new Result(canonicalShareUrl, author, description, coverUrl,
                createdAt, expiresAt, mediaUrl, size, mimeType, acceptRanges);
    }

    /**
     * Requires https on the single CDN host, with no user info, port or fragment, and with a
     * non-empty path and query. The ASCII form is returned, with non-ASCII characters
     * percent-encoded.
     */
    private static String validateMediaUrl(String value) {
        if (value.length() > MAX_MEDIA_URL_CHARS) {
            throw new IllegalStateException("原始视频地址过长");
        }
        URI uri;
        try {
            uri = URI.create(value);
        } catch (IllegalArgumentException error) {
            throw new IllegalStateException("原始视频地址无效", error);
        }
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || !VIDEO_CDN_HOST.equals(uri.getHost().toLowerCase(Locale.ROOT))
                || uri.getUserInfo() != null
                || uri.getPort() != -1
                || uri.getFragment() != null
                || uri.getRawPath() == null
                || uri.getRawPath().isEmpty()
                || uri.getRawQuery() == null
                || uri.getRawQuery().isEmpty()) {
            throw new IllegalStateException("原始视频地址不在腾讯视频 CDN 白名单内");
        }
        return uri.toASCIIString();
    }

    /**
     * Only a real JSON string passes; a number or boolean stored under the name fails.
     */
    private static String requiredString(JSONObject object, String name) {
        Object value = object.opt(name);
        if (!(value instanceof String) || ((String) value).trim().isEmpty()) {
            throw new IllegalStateException("解析服务缺少字段：" + name);
        }
        return ((String) value).trim();
    }

    /**
     * A message from error.message in the body is preferred, cut to 160 characters. When it is
     * absent or the body is not JSON, a fixed text is picked by status: 429 gives the rate-limit
     * text, and 500 gives the generic text naming HTTP 500.
     */
    private static IllegalStateException workerError(int status, String body) {
        String message = "";
        try {
            JSONObject json = new JSONObject(body);
            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                message = compact(error.optString("message", ""), 160);
            }
        } catch (JSONException ignored) {
        }
        if (message.isEmpty()) {
            if (status == 401) {
                message = "服务访问校验失败";
            } else if (status == 429) {
                message = "请求过于频繁，请稍后重试";
            } else if (status == 503) {
                message = "解析服务尚未配置或会话已过期";
            } else {
                message = "解析服务返回 HTTP " + status;
            }
        }
        return new IllegalStateException(message);
    }

    private static byte[] readLimited(InputStream stream, long contentLength) throws Exception {
        return readLimited(
                stream,
                contentLength,
                MAX_RESPONSE_BYTES,
                "解析服务返回内容过大"
        );
    }

    /**
     * A null stream, which getErrorStream may return, yields an empty array. The running total is
     * checked before each write, so with the 256 KiB default the read throws at the 262,145th
     * byte. The passed stream is closed by the try-with-resources.
     */
    private static byte[] readLimited(
            InputStream stream,
            long contentLength,
            int maximumBytes,
            String oversizedMessage
    ) throws Exception {
        if (contentLength > maximumBytes) {
            throw new IllegalStateException(oversizedMessage);
        }
        if (stream == null) return new byte[0];
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > maximumBytes) {
                    throw new IllegalStateException(oversizedMessage);
                }
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * Exactly one name=value pair is allowed. "id=x&" splits into two parts, because the -1 limit
     * keeps the empty trailing part, and fails; a missing or leading '=' fails too. The name is
     * decoded before comparison, so a percent-encoded "id" still matches.
     */
    private static String onlyQueryParameter(String rawQuery, String expectedName) {
        if (rawQuery == null || rawQuery.isEmpty()) return null;
        String[] parts = rawQuery.split("&", -1);
        if (parts.length != 1) {
            throw new IllegalArgumentException("预览链接必须且只能包含 id 参数");
        }
        int separator = parts[0].indexOf('=');
        if (separator <= 0 || !expectedName.equals(decodeQueryPart(parts[0].substring(0, separator)))) {
            throw new IllegalArgumentException("预览链接必须且只能包含 id 参数");
        }
        return decodeQueryPart(parts[0].substring(separator + 1));
    }

    /**
     * URLDecoder also turns '+' into a space. A malformed escape such as a lone '%' throws and is
     * rewrapped as IllegalArgumentException.
     */
    private static String decodeQueryPart(String value) {
        try {
            return URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception error) {
            throw new IllegalArgumentException("分享链接参数格式不正确", error);
        }
    }

    /**
     * Trims the input and collapses each whitespace run to one space. A longer result keeps
     * maximumCharacters - 1 characters plus an ellipsis, so with a limit of 40 a 50-character
     * value becomes 39 characters and '…', 40 in all.
     */
    private static String compact(String input, int maximumCharacters) {
        if (input == null) return "";
        String normalized = input.trim().replaceAll("\\s+", " ");
        if (normalized.length() <= maximumCharacters) return normalized;
        return normalized.substring(0, maximumCharacters - 1) + "…";
    }

    private static String boundedText(String input, int maximumCharacters) {
        if (input == null) return "";
        String trimmed = input.trim();
        return trimmed.length() <= maximumCharacters
                ? trimmed
                : trimmed.substring(0, maximumCharacters);
    }
}
