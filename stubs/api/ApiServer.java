// Stand-in for the speed-up service's HTTP API (gs.portal.example, gs.speedmaster.example and the
// help desk cs.helpdesk.example, none of which can be reached here). It listens on 127.0.0.1 and
// answers by path: the app reaches it unchanged through the JVM settings http.proxyHost and
// http.proxyPort. Accounts, bandwidths, the newest version and the payment objects come from
// data.properties beside it; new accounts, help-desk threads and stops are kept while it runs.
// Speeding a line up commands the ISP's side and a prepay order is WeChat Pay's: those two answer
// as a plain stand-in, from the data, with no line sped up and no payment made.
//
// Run from the project folder: java stubs/api/ApiServer.java [port] [data file]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ApiServer {
    /** A JSON value written as it is. */
    record Raw(String json) {
    }

    /** name, then password|userid|VipExpireTime|VipExpireTimeAll|isp_name|Bandwidth_Id */
    static final Map<String, String[]> accounts = new LinkedHashMap<>();
    static final Properties data = new Properties();
    static final List<String> threads = new ArrayList<>();
    static final SecureRandom random = new SecureRandom();
    static int nextUserId = 2001;
    static int nextOrder = 1;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8808;
        try (Reader in = Files.newBufferedReader(Paths.get(args.length > 1 ? args[1] : "stubs/api/data.properties"))) {
            data.load(in);
        }
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("account.")) {
                accounts.put(key.substring(8), data.getProperty(key).split("\\|", -1));
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", ApiServer::handle);
        server.start();
        System.out.println("API stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/index.php/", "");
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        String[] p = (path + "/-/-/-").split("/");
        String answer = answer(p[0] + "/" + p[1], p[2], p[3], form, exchange.getRemoteAddress().getAddress().getHostAddress());
        System.out.println(exchange.getRequestMethod() + " " + path + " " + form + " -> " + answer);
        byte[] body = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String answer(String call, String arg1, String arg2, Map<String, String> form, String ip) {
        switch (call) {
            case "memberpanel/login": {
                String[] account = account(form.get("username"), form.get("password"));
                if (account == null) {
                    return fail("用户名或密码错误");
                }
                return ok(json("acct", form.get("username"), "userid", account[1], "VipExpireTime", account[2],
                        "VipExpireTimeAll", account[3], "client_ip", ip, "isp_name", account[4]));
            }
            case "wap/register": {
                String name = form.getOrDefault("username", "");
                String password = form.getOrDefault("password", "");
                if (name.isEmpty() || password.isEmpty()) {
                    return fail("用户名和密码不能为空");
                }
                if (accounts.containsKey(name)) {
                    return fail("用户名已存在");
                }
                accounts.put(name, new String[]{password, String.valueOf(nextUserId++), "", "", "", ""});
                return json("id", "1", "msg", "注册成功");
            }
            case "wap/getversion":
                return json("id", "1", "msg", "", "name", data.getProperty("version.name"),
                        "code", new Raw(data.getProperty("version.code")), "desc", data.getProperty("version.desc"),
                        "upurl", data.getProperty("version.upurl"));
            case "wap/getpayobjects":
                if (!arg1.equals(data.getProperty("pay.eid"))) {
                    return fail("没有可购买的产品");
                }
                return json("id", "1", "msg", "", "eid", arg1, "sms", strings(data.getProperty("pay.sms").split(",")),
                        "pm", objects("pay.pm", "id", "name"), "po", objects("pay.po", "id", "product_id", "desc"));
            case "wap/wxpay": {
                String product = data.getProperty("pay.po." + form.get("pay_object"), "");
                if (!product.startsWith(form.get("product_id") + ":") || !accounts.containsKey(form.get("username"))) {
                    return fail("支付对象不存在");
                }
                // Made up here rather than issued by WeChat Pay, so no real order stands behind
                // it.
                String prepayId = "wx" + System.currentTimeMillis() + nextOrder++;
                String nonce = Long.toHexString(random.nextLong());
                String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
                String partner = data.getProperty("pay.partnerid");
                // An MD5 of these fields alone, unlike WeChat Pay's signature, which also takes
                // the app id and the merchant key.
                String sign = md5("noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partner
                        + "&prepayid=" + prepayId + "&timestamp=" + timestamp);
                return json("id", "1", "msg", "", "partnerid", partner, "prepayid", prepayId, "package", "Sign=WXPay",
                        "noncestr", nonce, "timestamp", timestamp, "sign", sign);
            }
            case "memberpanel/getBindWidthInfo":
                for (String[] account : accounts.values()) {
                    if (account[1].equals(arg1) && !account[5].isEmpty()) {
                        return ok(json("Bandwidth_Id", account[5]));
                    }
                }
                return fail("该账号尚未绑定宽带");
            case "memberpanel/speedUp": {
                if (account(form.get("username"), form.get("password")) == null) {
                    return fail("1001#用户名或密码错误");
                }
                String bandwidths = data.getProperty("bandwidth." + form.get("bandwidth"));
                return bandwidths == null ? fail("1002#宽带信息不存在") : ok(json("bandwidths", bandwidths));
            }
            case "memberpanel/speedEnd":
                return account(form.get("username"), form.get("password")) == null ? fail("1001#用户名或密码错误") : ok("\"停止提速成功\"");
            case "user/newsetUserInfo":
                if (account(arg1, arg2) == null) {
                    return "<html><body>用户名或密码错误</body></html>";
                }
                return "<html><body><script>document.cookie='cs_user=" + arg1 + "';</script></body></html>";
            case "newthread/newsaveThread":
                if (account(form.get("userid"), form.get("pwd")) == null) {
                    return "用户验证失败";
                }
                if (form.getOrDefault("content", "").isEmpty()) {
                    return "内容不能为空";
                }
                threads.add(form.get("userid") + " (QQ " + form.get("email") + "): " + form.get("content"));
                return "1";
            default:
                return null;
        }
    }

    static String[] account(String name, String password) {
        String[] account = accounts.get(name);
        return account != null && account[0].equals(password) ? account : null;
    }

    static String ok(String msg) {
        return "{\"id\":\"1\",\"msg\":" + msg + "}";
    }

    static String fail(String msg) {
        return json("id", "0", "msg", msg);
    }

    /** An object of the given names and values; strings are quoted, Raw values written as they are. */
    static String json(Object... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append(i == 0 ? "" : ",").append(value(pairs[i])).append(':').append(value(pairs[i + 1]));
        }
        return out.append('}').toString();
    }

    static String value(Object value) {
        if (value instanceof Raw) {
            return ((Raw) value).json();
        }
        StringBuilder out = new StringBuilder("\"");
        for (char c : String.valueOf(value).toCharArray()) {
            out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return out.append('"').toString();
    }

    static Raw strings(String... items) {
        List<String> values = new ArrayList<>();
        for (String item : items) {
            values.add(value(item));
        }
        return new Raw("[" + String.join(",", values) + "]");
    }

    /** The entries prefix.<id> = field|field... as objects; a numeric field is written as a number. */
    static Raw objects(String prefix, String... names) {
        List<String> items = new ArrayList<>();
        for (String key : data.stringPropertyNames().stream().sorted().toList()) {
            if (key.startsWith(prefix + ".")) {
                String[] fields = (key.substring(prefix.length() + 1) + ":" + data.getProperty(key)).split(":", -1);
                Object[] pairs = new Object[names.length * 2];
                for (int i = 0; i < names.length; i++) {
                    pairs[2 * i] = names[i];
                    pairs[2 * i + 1] = i > 0 && fields[i].matches("\\d+") ? new Raw(fields[i]) : fields[i];
                }
                items.add(json(pairs));
            }
        }
        return new Raw("[" + String.join(",", items) + "]");
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
