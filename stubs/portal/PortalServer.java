/*
 * Runs an HTTP handler on the loopback address (port from the first argument, else 8765) that
 * keeps users, sessions and scores in memory only. Each request body is TEA-decrypted (16 rounds,
 * chained 8-byte blocks) and read as a length-prefixed parameter packet. URL query pairs are
 * merged into the same map, and a leading "/" or "/dev/" is stripped from the path. The remaining
 * name is dispatched under a lock on the handler. A user is created at their first login, and a
 * request counts as logged in only when its _sid maps to its own _uid. Stored scores only ever
 * rise, and the ranking lists users with positive scores, highest first. Each answer is a JSON
 * array of one-key objects built by Page and is sent with status 200; any exception becomes a
 * single text element.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * STAND-IN for the online portal server (QQ game portal) the game's portal
 * client talks to. It is NOT part of the game: it runs on Java SE on this
 * machine so the client (GameContext/GameScreen2/NetController ...) can be
 * used and tested without the real service.
 * <p>
 * It listens on localhost (port from the first argument, default 8765),
 * accepts the client's POST bodies (built by NetworkManager.encodeRequest and
 * TEA-encrypted with the key "&lt;ENCRYPTION_KEY&gt;"), decrypts them, and keeps
 * real state in memory: users (registered at their first login), sessions,
 * uploaded scores and PK data, a leaderboard sorted from them, and opponents
 * taken from the other users. It answers in the text format JsonParser reads:
 * a JSON array of one-key objects {"tag":{fields}} with the tags NetController
 * handles (cache, a, input, button, br, partline, return, struct ...).
 * The pay path (invoke/pay.m) always answers unpaid.
 * <p>
 * Start: java -cp &lt;classes&gt; portal.PortalServer [port]; the MIDlet's
 * "Portal-Server" property must then be http://localhost:&lt;port&gt;.
 */
public final class PortalServer implements HttpHandler {
    private static final byte[] KEY = "<ENCRYPTION_KEY>".getBytes(StandardCharsets.ISO_8859_1);

    /** A portal user. */
    static final class User {
        String uid;
        String password;
        String nickName;
        int score;
        /** PK data the client uploads: role,level,attack,defence,hp. */
        String pkData = "";
        String dataKey = "";
        String dataValue = "";
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Random random = new Random();
    private int nextSession = 1;
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new PortalServer());
        server.start();
        System.out.println("portal stand-in listening on http://localhost:" + port);
    }

    /** Stops the server main started (its port is free again). */
    public static void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, String> params = body.length == 0 ? new HashMap<String, String>() : decodeRequest(body);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            String name = path.replaceFirst("^/(dev/)?", "");
            synchronized (this) {
                answer = answer(name, params);
            }
            System.out.println(name + " " + params + " -> " + answer);
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Page().text("请求无法识别").toString();
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    // ---- the portal's pages and calls ----

    String answer(String name, Map<String, String> p) {
        User me = sessionUser(p);
        switch (name) {
            case "loginInput.m":
                return loginForm(p.getOrDefault("_uid", ""), null).toString();
            case "login.m":
                return login(p);
            case "logout.m":
                sessions.remove(p.get("_sid"));
                return new Page().cache("_sid", "").text("已退出登录").ret(1, 2, "已退出登录").toString();
            case "scoreTop.m":
                return scoreTop(me).toString();
            case "invoke/uploadData.m":
                if (me == null) {
                    return new Page().ret(1, 1, "请先登录QQ").toString();
                }
                return upload(me, p);
            case "invoke/getOppUserInfo.m":
                if (me == null) {
                    return new Page().ret(1, 1, "请先登录QQ").toString();
                }
                return opponent(me);
            case "invoke/getUserInfo.m":
                if (me == null) {
                    return new Page().ret(1, 1, "请先登录QQ").toString();
                }
                return new Page().struct(7, me).ret(7, 0, "").toString();
            case "invoke/pay.m":
                return new Page().ret(3, 1, "未完成支付").toString();
            case "index.m":
                return index(me).toString();
            default:
                return new Page().title("游戏专区").text("该功能暂未开放").br().link("返回首页", "index.m").toString();
        }
    }

    private User sessionUser(Map<String, String> p) {
        String sid = p.get("_sid");
        String uid = sid == null ? null : sessions.get(sid);
        if (uid == null || !uid.equals(p.get("_uid"))) {
            return null;
        }
        return users.get(uid);
    }

    private Page loginForm(String qq, String error) {
        Page page = new Page().title("QQ登录");
        if (error != null) {
            page.text(error).br();
        }
        page.text("请输入QQ号码和密码").br();
        page.input("qq", "QQ号:", qq, "number").br();
        page.input("pwd", "密码:", "", "password").br();
        page.button("登录", "login.m");
        return page;
    }

    private String login(Map<String, String> p) {
        String qq = p.getOrDefault("qq", "").trim();
        String pwd = p.getOrDefault("pwd", "");
        if (qq.length() == 0 || pwd.length() == 0) {
            return loginForm(qq, "QQ号码和密码不能为空").ret(1, 1, "请输入QQ号码和密码").toString();
        }
        User user = users.get(qq);
        if (user == null) {
            user = new User();
            user.uid = qq;
            user.password = pwd;
            user.nickName = "QQ" + qq;
            users.put(qq, user);
        } else if (!user.password.equals(pwd)) {
            return loginForm(qq, "密码错误").ret(1, 1, "密码错误, 请重新输入").toString();
        }
        String sid = "S" + (nextSession++) + "-" + Integer.toHexString(random.nextInt());
        sessions.put(sid, qq);
        return new Page().cache("_uid", qq).cache("_sid", sid).title("QQ登录").text("登录成功, 欢迎 " + user.nickName)
                .ret(1, 0, "登录成功").toString();
    }

    private List<User> ranking() {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) {
            if (u.score > 0) {
                list.add(u);
            }
        }
        Collections.sort(list, new Comparator<User>() {
            public int compare(User a, User b) {
                return b.score - a.score;
            }
        });
        return list;
    }

    private Page scoreTop(User me) {
        Page page = new Page().title("ST游戏排行榜");
        List<User> list = ranking();
        if (list.isEmpty()) {
            page.text("暂无排名").br();
        }
        for (int i = 0; i < list.size() && i < 20; ++i) {
            User u = list.get(i);
            page.text((i + 1) + ". " + u.nickName + "  " + u.score).br();
        }
        page.partline();
        if (me != null) {
            int rank = list.indexOf(me) + 1;
            page.text("我的积分: " + me.score + (rank > 0 ? "  第" + rank + "名" : "  未上榜")).br();
        } else {
            page.link("登录QQ", "loginInput.m").br();
        }
        page.link("刷新", "scoreTop.m");
        return page;
    }

    private String upload(User me, Map<String, String> p) {
        int score = Integer.parseInt(p.getOrDefault("_score", "0"));
        if (score > me.score) {
            me.score = score;
        }
        String ext = p.getOrDefault("_extInfo", "");
        if (ext.length() > 0) {
            me.pkData = ext;
        }
        if (p.getOrDefault("_dataKey", "").length() > 0) {
            me.dataKey = p.get("_dataKey");
            me.dataValue = p.getOrDefault("_dataValue", "");
        }
        int rank = ranking().indexOf(me) + 1;
        return new Page().ret(6, 0, "上传成功! 积分" + me.score + ", 排名第" + rank).toString();
    }

    private String opponent(User me) {
        List<User> others = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && u.pkData.length() > 0) {
                others.add(u);
            }
        }
        if (others.isEmpty()) {
            return new Page().ret(8, 1, "暂时没有可挑战的对手, 请稍后再来").toString();
        }
        User opp = others.get(random.nextInt(others.size()));
        return new Page().struct(8, opp).ret(8, 0, "").toString();
    }

    private Page index(User me) {
        Page page = new Page().title("游戏专区");
        page.text(me == null ? "您还没有登录" : "欢迎 " + me.nickName).br();
        page.link("ST游戏排行榜", "scoreTop.m").br();
        if (me == null) {
            page.link("登录QQ", "loginInput.m").br();
        }
        return page;
    }

    // ---- the answer text (JsonParser's format) ----

    static final class Page {
        private final StringBuilder sb = new StringBuilder("[");

        Page element(String tag, String... fields) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append("{\"").append(tag).append("\":{");
            for (int i = 0; i + 1 < fields.length; i += 2) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(quote(fields[i])).append(':').append(quote(fields[i + 1]));
            }
            sb.append("}}");
            return this;
        }

        Page title(String t) {
            return cache("_title", t);
        }

        Page cache(String name, String value) {
            return element("cache", "name", name, "value", value);
        }

        Page text(String t) {
            return element("a", "text", t);
        }

        Page link(String t, String href) {
            return element("a", "text", t, "href", href);
        }

        Page input(String name, String title, String value, String format) {
            return element("input", "name", name, "title", title, "value", value, "format", format, "maxLength", "16");
        }

        Page button(String t, String href) {
            return element("button", "text", t, "href", href);
        }

        Page br() {
            return element("br");
        }

        Page partline() {
            return element("partline");
        }

        Page ret(int id, int code, String msg) {
            return element("return", "id", String.valueOf(id), "code", String.valueOf(code), "subCode", "0", "msg", msg);
        }

        Page struct(int id, User u) {
            String level = u.pkData.split(",").length > 1 ? u.pkData.split(",")[1] : "1";
            return element("struct", "id", String.valueOf(id), "uid", u.uid, "nickName", u.nickName, "score",
                    String.valueOf(u.score), "sex", "0", "age", "0", "level", level, "dataKey", u.dataKey,
                    "dataValue", id == 8 ? u.pkData : u.dataValue);
        }

        public String toString() {
            return sb.toString() + "]";
        }

        private static String quote(String s) {
            StringBuilder q = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\') {
                    q.append('\\').append(c);
                } else if (c < ' ') {
                    q.append(String.format("\\u%04x", (int) c));
                } else {
                    q.append(c);
                }
            }
            return q.append('"').toString();
        }
    }

    // ---- the request body ----

    /** Decrypts a body and reads the packet of NetworkManager.encodeRequest into its parameters. */
    static Map<String, String> decodeRequest(byte[] body) {
        byte[] d = decrypt(body, KEY);
        if (d == null || d[0] != 2) {
            throw new IllegalArgumentException("bad request body");
        }
        Map<String, String> params = new HashMap<>();
        params.put("#clientId", String.valueOf(readInt(d, 11)));
        params.put("#gameId", String.valueOf(readInt(d, 15)));
        params.put("#serverId", String.valueOf(readInt(d, 19)));
        int ptr = 23;
        int secretLen = readShort(d, ptr);
        ptr += 2 + secretLen;
        int uuidLen = readShort(d, ptr);
        ptr += 2 + uuidLen;
        ptr += 4; // reserved
        ptr += 2; // scale
        int count = readShort(d, ptr);
        ptr += 2;
        for (int i = 0; i < count; ++i) {
            int keyLen = d[ptr++] & 0xFF;
            String key = new String(d, ptr, keyLen, StandardCharsets.UTF_8);
            ptr += keyLen;
            int valLen = readShort(d, ptr);
            ptr += 2;
            params.put(key, new String(d, ptr, valLen, StandardCharsets.UTF_8));
            ptr += valLen;
        }
        return params;
    }

    /** Undoes TeaEncryptor.encrypt (TEA, 16 rounds, chained 8-byte blocks, random head padding). */
    static byte[] decrypt(byte[] in, byte[] key) {
        if (in.length < 16 || in.length % 8 != 0) {
            return null;
        }
        int[] k = { readInt(key, 0), readInt(key, 4), readInt(key, 8), readInt(key, 12) };
        byte[] plain = new byte[in.length];
        byte[] prevX = new byte[8];
        byte[] prevC = new byte[8];
        for (int off = 0; off < in.length; off += 8) {
            byte[] block = new byte[8];
            for (int i = 0; i < 8; ++i) {
                block[i] = (byte) (in[off + i] ^ prevX[i]);
            }
            byte[] x = decipher(block, k);
            for (int i = 0; i < 8; ++i) {
                plain[off + i] = (byte) (x[i] ^ prevC[i]);
            }
            prevX = x;
            System.arraycopy(in, off, prevC, 0, 8);
        }
        int pad = plain[0] & 7;
        int start = 1 + pad + 2;
        int length = in.length - pad - 10;
        if (length < 0) {
            return null;
        }
        byte[] out = new byte[length];
        System.arraycopy(plain, start, out, 0, length);
        return out;
    }

    private static byte[] decipher(byte[] block, int[] k) {
        int y = readInt(block, 0);
        int z = readInt(block, 4);
        int delta = 0x9E3779B9;
        int sum = delta * 16;
        for (int i = 0; i < 16; ++i) {
            z -= ((y << 4) + k[2]) ^ (y + sum) ^ ((y >>> 5) + k[3]);
            y -= ((z << 4) + k[0]) ^ (z + sum) ^ ((z >>> 5) + k[1]);
            sum -= delta;
        }
        byte[] out = new byte[8];
        writeInt(out, 0, y);
        writeInt(out, 4, z);
        return out;
    }

    private static int readInt(byte[] b, int o) {
        return (b[o] & 0xFF) << 24 | (b[o + 1] & 0xFF) << 16 | (b[o + 2] & 0xFF) << 8 | (b[o + 3] & 0xFF);
    }

    private static void writeInt(byte[] b, int o, int v) {
        b[o] = (byte) (v >>> 24);
        b[o + 1] = (byte) (v >>> 16);
        b[o + 2] = (byte) (v >>> 8);
        b[o + 3] = (byte) v;
    }

    private static int readShort(byte[] b, int o) {
        return (b[o] & 0xFF) << 8 | (b[o + 1] & 0xFF);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
