package stubservice;

import com.baidu.paddle.lite.ocr.OcrEngine;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.melderia.pic2word.domain.LoginResultVO;
import com.melderia.pic2word.domain.LogoutParamVO;
import com.melderia.pic2word.domain.Member4Token;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.domain.TextLineResultVO;
import com.melderia.pic2word.domain.TransParamVO;
import com.melderia.pic2word.domain.TransResultVO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's service, which can't be had here: members by mobile, SMS codes (the SMS
 * gateway's stand-in writes each code to this service's log), access and refresh tokens, the
 * recognition method, recognition with Debian's tesseract, member info, log out, account deletion
 * and the newest app version. Replies are RequestResultVO JSON with dates as epoch milliseconds; an
 * unknown or expired access token gets HTTP 403.
 * Settings (system properties, read on each request): p2w.stub.recMethod (default "1"; "3" means
 * on the phone), p2w.stub.tokenTtlSeconds (7200), p2w.stub.memberDays (365),
 * p2w.stub.latestVerCode (1), p2w.stub.latestVerName ("1.0"), p2w.stub.latestVerUrl.
 */
public class Pic2wordService {
    public static final String CONTEXT = "/pic2word/";

    private static class Session {
        final String mobile;
        final long expiresAt;

        Session(String mobile, long expiresAt) {
            this.mobile = mobile;
            this.expiresAt = expiresAt;
        }
    }

    private final HttpServer server;
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, ctx) -> new JsonPrimitive(date.getTime()))
            .serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Member4Token> members = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    private int nextMemId = 1;

    public Pic2wordService(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public Pic2wordService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + CONTEXT;
    }

    /** The service's log, the SMS gateway's lines among them. */
    public List<String> log() {
        return log;
    }

    private void log(String line) {
        log.add(line);
        System.out.println("[service] " + line);
    }

    private static String setting(String name, String dflt) {
        return System.getProperty("p2w.stub." + name, dflt);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            log(ex.getRequestMethod() + " " + path);
            if (!path.startsWith(CONTEXT)) {
                send(ex, 404, fail("未知请求"));
                return;
            }
            String action = path.substring(CONTEXT.length());
            Map<String, String> form = parseForm(body);
            switch (action) {
                case "mem/sdlgcode":
                    send(ex, 200, sendCode(form.get("mobile"), "login"));
                    return;
                case "mem/sdrgcode":
                    send(ex, 200, sendCode(form.get("mobile"), "register"));
                    return;
                case "mem/login":
                case "mem/register":
                    send(ex, 200, login(form.get("mobile"), form.get("verifyCode"), action.equals("mem/register")));
                    return;
                case "mem/ver":
                    Map<String, Object> ver = new HashMap<>();
                    ver.put("verCode", Integer.parseInt(setting("latestVerCode", "1")));
                    ver.put("verName", setting("latestVerName", "1.0"));
                    ver.put("url", setting("latestVerUrl", baseUrl() + "download/pic2word.apk"));
                    send(ex, 200, new RequestResultVO<>(true, "", ver));
                    return;
                default:
                    break;
            }
            if (action.startsWith("mem/refreshToken/")) {
                send(ex, 200, refresh(action.substring("mem/refreshToken/".length())));
                return;
            }
            Session session = accessTokens.get(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")));
            if (session == null || session.expiresAt < System.currentTimeMillis()) {
                RequestResultVO<Object> expired = fail("登录过期，请重新登录");
                expired.setErrCode("-9999");
                send(ex, 403, expired);
                return;
            }
            switch (action) {
                case "mem/ckReg":
                    send(ex, 200, new RequestResultVO<>(true, "", setting("recMethod", "1")));
                    break;
                case "mem/trans":
                    send(ex, 200, trans(gson.fromJson(body, TransParamVO.class)));
                    break;
                case "mem/info":
                    send(ex, 200, new RequestResultVO<>(true, "", members.get(session.mobile)));
                    break;
                case "mem/logout":
                    LogoutParamVO param = gson.fromJson(body, LogoutParamVO.class);
                    accessTokens.remove(String.valueOf(param.getAt()));
                    refreshTokens.remove(String.valueOf(param.getRt()));
                    send(ex, 200, new RequestResultVO<>(true, "", null));
                    break;
                case "mem/logoff":
                    members.remove(session.mobile);
                    accessTokens.values().removeIf(s -> s.mobile.equals(session.mobile));
                    refreshTokens.values().removeIf(session.mobile::equals);
                    log("会员 " + session.mobile + " 已注销");
                    send(ex, 200, new RequestResultVO<>(true, "", null));
                    break;
                default:
                    send(ex, 404, fail("未知请求"));
            }
        } catch (RuntimeException e) {
            send(ex, 500, fail("服务错误：" + e.getMessage()));
        }
    }

    private static RequestResultVO<Object> fail(String msg) {
        return new RequestResultVO<>(false, msg, null);
    }

    private synchronized RequestResultVO<Object> sendCode(String mobile, String purpose) {
        if (mobile == null || !mobile.matches("1\\d{10}")) {
            return fail("手机号格式不正确");
        }
        boolean known = members.containsKey(mobile);
        if ("login".equals(purpose) && !known) {
            return fail("该手机号尚未注册");
        }
        if ("register".equals(purpose) && known) {
            return fail("该手机号已注册，请直接登录");
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(purpose + ":" + mobile, code);
        log("短信网关：向 " + mobile + " 发送" + ("login".equals(purpose) ? "登录" : "注册") + "验证码 " + code);
        return new RequestResultVO<>(true, "", null);
    }

    private synchronized RequestResultVO<?> login(String mobile, String verifyCode, boolean register) {
        String key = (register ? "register:" : "login:") + mobile;
        if (verifyCode == null || !verifyCode.equals(codes.get(key))) {
            return fail("验证码错误或已失效");
        }
        codes.remove(key);
        if (register) {
            if (members.containsKey(mobile)) {
                return fail("该手机号已注册，请直接登录");
            }
            Member4Token member = new Member4Token();
            member.setMemId(nextMemId++);
            member.setMobile(mobile);
            member.setUserName(mobile);
            long days = Long.parseLong(setting("memberDays", "365"));
            member.setExpireDate(new Date(System.currentTimeMillis() + days * 86400000L));
            members.put(mobile, member);
        } else if (!members.containsKey(mobile)) {
            return fail("该手机号尚未注册");
        }
        String rt = UUID.randomUUID().toString();
        refreshTokens.put(rt, mobile);
        return new RequestResultVO<>(true, "", tokens(mobile, rt));
    }

    private LoginResultVO tokens(String mobile, String rt) {
        String at = UUID.randomUUID().toString();
        long ttl = Long.parseLong(setting("tokenTtlSeconds", "7200")) * 1000L;
        accessTokens.put(at, new Session(mobile, System.currentTimeMillis() + ttl));
        LoginResultVO vo = new LoginResultVO();
        vo.setAccessToken(at);
        vo.setRefreshToken(rt);
        return vo;
    }

    private RequestResultVO<?> refresh(String rt) {
        String mobile = refreshTokens.get(rt);
        if (mobile == null || !members.containsKey(mobile)) {
            RequestResultVO<Object> refused = fail("登录过期，请重新登录");
            refused.setErrCode("-9999");
            return refused;
        }
        return new RequestResultVO<>(true, "", tokens(mobile, rt));
    }

    private RequestResultVO<?> trans(TransParamVO param) {
        File picture = null;
        try {
            byte[] bytes = Base64.getMimeDecoder().decode(String.valueOf(param.getBase64()));
            picture = File.createTempFile("trans", ".img");
            Files.write(picture.toPath(), bytes);
            List<TextLineResultVO> lines = new ArrayList<>();
            for (OcrEngine.Line line : OcrEngine.tesseract(picture.getAbsolutePath(), "chi_sim+eng", 1)) {
                lines.add(new TextLineResultVO(line.getText(), line.getConfidence()));
            }
            log("识别 " + param.getPicName() + "：" + lines.size() + " 行");
            return new RequestResultVO<>(true, "", new TransResultVO(lines, param.getPicIdx()));
        } catch (IOException | IllegalArgumentException e) {
            return fail("无法识别图片" + param.getPicName());
        } finally {
            if (picture != null) {
                picture.delete();
            }
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        if (body.startsWith("{")) {
            return form;
        }
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void send(HttpExchange ex, int status, Object reply) throws IOException {
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
