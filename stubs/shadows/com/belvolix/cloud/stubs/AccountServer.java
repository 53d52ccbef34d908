package com.belvolix.cloud.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the account server (a sign-in service, not to be had here): a small HTTP server on
 * 127.0.0.1 that answers the paths the app posts to (verifycode/aply, account/adduser,
 * account/resetpwd, account/getusermsg, account/modusermsg, account/modpwd) with the JSON the app
 * parses, errors as {"error_code":N,"error_msg":"..."}. It also serves the files under /app/ (the
 * app-update file and the apk it names), whose address the htcloud stand-in hands to the app.
 * {@link #start()} points the app's setting "belvolix.account.url" at it.
 */
public class AccountServer {

    public static final String URL_PROPERTY = "belvolix.account.url";

    private static HttpServer server;
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Gson gson = new Gson();
    /** The paths the app asked for, in order, each logged once its answer is settled. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the server once and returns its base URL, ending in '/'. */
    public static synchronized String start() {
        if (server == null) {
            try {
                // The port of the setting where one is given (the build gives one), else a free one.
                String url = System.getProperty(URL_PROPERTY, "");
                int port = url.startsWith("http://127.0.0.1:") ? Integer.parseInt(url.replaceAll("^http://127.0.0.1:(\\d+).*$", "$1")) : 0;
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            resetFiles();
            server.createContext("/", AccountServer::handle);
            server.start();
            System.setProperty(URL_PROPERTY, baseUrl());
            System.out.println("[account-server] listening at " + baseUrl());
        }
        return baseUrl();
    }

    public static String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Drops the published files but the update file as the installed version names it: no update until a newer one is published. */
    public static void resetFiles() {
        files.clear();
        publish("version.json", "{\"versionCode\":1,\"versionName\":\"1.0\",\"appName\":\"cloud.apk\",\"describe\":{\"1\":\"首个版本\"}}"
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Puts a file under /app/NAME. */
    public static void publish(String name, byte[] content) {
        files.put(name, content);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] out;
        int status = 200;
        if (path.startsWith("app/")) {
            out = files.get(path.substring(4));
            if (out == null) {
                status = 404;
                out = new byte[0];
            }
        } else {
            JsonObject req;
            try {
                req = gson.fromJson(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
            } catch (RuntimeException e) {
                req = null;
            }
            out = (req == null ? error(400, "bad request") : answer(path, req)).getBytes(StandardCharsets.UTF_8);
        }
        requests.add(path);
        ex.getResponseHeaders().set("Content-Type", path.startsWith("app/") ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    static String answer(String path, JsonObject req) {
        switch (path) {
            case "verifycode/aply": {
                String account = str(req, "account");
                if (account.isEmpty()) {
                    return error(1001, "帐号为空");
                }
                Accounts.issueCode(account);
                return ok();
            }
            case "account/adduser": {
                String loginname = str(req, "loginname");
                String phone = str(req, "phonenum");
                String email = str(req, "email");
                if (loginname.isEmpty() || str(req, "pwd").isEmpty() || str(req, "salt").isEmpty()) {
                    return error(1001, "参数错误");
                }
                if (!Accounts.checkCode(phone, str(req, "phoneverifycode"))) {
                    return error(1002, "验证码错误");
                }
                if (Accounts.find(loginname, phone, email) != null) {
                    return error(1003, "帐号已存在");
                }
                Accounts.add(loginname, phone, email, str(req, "pwd"), str(req, "salt"));
                return ok();
            }
            case "account/resetpwd": {
                String phone = str(req, "phonenum");
                Accounts.Account a = Accounts.find(null, phone, null);
                if (a == null) {
                    return error(1004, "帐号不存在");
                }
                if (!Accounts.checkCode(phone, str(req, "phoneverifycode"))) {
                    return error(1002, "验证码错误");
                }
                a.pwd = str(req, "pwd");
                a.salt = str(req, "salt");
                Accounts.revokeTokens(a);
                return ok();
            }
            case "account/getusermsg": {
                Accounts.Account a = Accounts.byToken(str(req, "accesstoken"));
                if (a == null) {
                    return error(401, "令牌无效");
                }
                JsonObject user = new JsonObject();
                user.addProperty("loginname", a.loginname);
                user.addProperty("nickname", a.nickname);
                user.addProperty("email", a.email);
                user.addProperty("phonenum", a.phonenum);
                return user.toString();
            }
            case "account/modusermsg": {
                Accounts.Account a = Accounts.byToken(str(req, "accesstoken"));
                if (a == null) {
                    return error(401, "令牌无效");
                }
                String phone = str(req, "phonenum");
                String email = str(req, "email");
                if (!phone.equals(a.phonenum) && !Accounts.checkCode(phone, str(req, "phoneverifycode"))) {
                    return error(1002, "验证码错误");
                }
                if (!email.equals(a.email) && !Accounts.checkCode(email, str(req, "emailverifycode"))) {
                    return error(1002, "验证码错误");
                }
                a.nickname = str(req, "nickname");
                a.phonenum = phone;
                a.email = email;
                return ok();
            }
            case "account/modpwd": {
                Accounts.Account a = Accounts.byToken(str(req, "accesstoken"));
                if (a == null) {
                    return error(401, "令牌无效");
                }
                if (!a.pwd.equals(str(req, "oldpwd"))) {
                    return error(1005, "旧密码错误");
                }
                a.pwd = str(req, "pwd");
                a.salt = str(req, "salt");
                return ok();
            }
            default:
                return error(404, "no such path: " + path);
        }
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String ok() {
        return "{\"error_code\":0,\"error_msg\":\"\"}";
    }

    static String error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("error_code", code);
        o.addProperty("error_msg", msg);
        return o.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
