// A stand-in for Discord's gateway, REST, voice servers and Spotify's public playlist page, for
// local runs and tests: it plays Discord's part for one guild so the bot's JDA code runs unchanged.
// Run from the repository root: java stubs/discord/DiscordStandIn.java [--control PORT] [--files DIR]
// The bot resolves names with stubs/discord/hosts and trusts stubs/discord/truststore.p12.

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;
import javax.net.ssl.*;
import static java.nio.charset.StandardCharsets.*;

public class DiscordStandIn {
    static final String DIR = "stubs/discord", PASS = "changeit", VOICE_HOST = "voice.discord.test";
    static final String KEYSTORE = DIR + "/standin-keystore.p12", TRUSTSTORE = DIR + "/truststore.p12";
    static final String ALL_PERMS = Long.toString((1L << 50) - 1); // every permission, ADMINISTRATOR included
    static final AtomicLong idSeq = new AtomicLong(), packets = new AtomicLong();
    static final SecureRandom RND = new SecureRandom();
    static final Object L = new Object(); // guards the state below
    static final long GUILD = snow(), TEXT = snow(), VOICE = snow(), HUMAN = snow();
    static int control = 8765;
    static Path files;
    static long botId, touch;
    static Gw gw; // the gateway session that identified last
    static Long humanChannel = VOICE, botChannel;
    static String presence = "";
    static final List<String> record = new ArrayList<>();
    static final Map<String, Map<String, Object>> globalCmds = new LinkedHashMap<>(), guildCmds = new LinkedHashMap<>();
    static final Map<Long, Map<String, Object>> messages = new LinkedHashMap<>();
    static final Map<Long, Long> touched = new HashMap<>(); // message id -> order of last send/edit
    static final Map<String, Long> originals = new HashMap<>(); // interaction token -> its original message
    static final Set<WS> voices = ConcurrentHashMap.newKeySet();
    static DatagramSocket udp;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < args.length; i += 2) {
            if (args[i].equals("--control")) control = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("--files")) files = Path.of(args[i + 1]);
            else throw new IllegalArgumentException("usage: [--control PORT] [--files DIR]");
        }
        files = (files == null ? Files.createTempDirectory("discord-standin") : files).toAbsolutePath().normalize();
        makeCerts();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(KEYSTORE))) { ks.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASS.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        ServerSocket tls = ctx.getServerSocketFactory().createServerSocket(443, 50, lo), ctl = new ServerSocket(control, 50, lo);
        udp = new DatagramSocket(0, lo);
        Thread.ofPlatform().daemon().start(DiscordStandIn::udpLoop);
        Thread.ofPlatform().start(() -> acceptLoop(tls, true));
        Thread.ofPlatform().start(() -> acceptLoop(ctl, false));
        log("files " + files + ", voice UDP port " + udp.getLocalPort());
        System.out.println("Discord stand-in ready: control http://127.0.0.1:" + control);
    }

    /** Self-signed certificate for the stand-in's names, and a trust store holding it for the bot. */
    static void makeCerts() throws Exception {
        String kt = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        if (!Files.exists(Path.of(KEYSTORE))) {
            Files.deleteIfExists(Path.of(TRUSTSTORE));
            keytool(kt, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=Discord stand-in", "-ext", "SAN=dns:discord.com,dns:gateway.discord.gg,dns:open.spotify.com,dns:"
                            + VOICE_HOST + ",dns:localhost,ip:127.0.0.1", "-keystore", KEYSTORE, "-storetype", "PKCS12",
                    "-storepass", PASS, "-keypass", PASS);
        }
        if (!Files.exists(Path.of(TRUSTSTORE))) {
            Path cer = Files.createTempFile("standin", ".cer");
            keytool(kt, "-exportcert", "-rfc", "-alias", "standin", "-keystore", KEYSTORE, "-storepass", PASS, "-file", cer.toString());
            keytool(kt, "-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(), "-keystore", TRUSTSTORE,
                    "-storetype", "PKCS12", "-storepass", PASS);
            Files.delete(cer);
        }
    }

    static void keytool(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    // ---- helpers
    static long snow() { return ((System.currentTimeMillis() - 1420070400000L) << 22) | (idSeq.incrementAndGet() & 0x3FFFFF); }
    static String s(long id) { return Long.toUnsignedString(id); }
    static Long id(Object o) { return o == null ? null : Long.valueOf(String.valueOf(o)); }
    static String now() { return OffsetDateTime.now(ZoneOffset.UTC).toString(); }
    static String hex(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return HexFormat.of().formatHex(b); }
    static void log(String m) { System.out.println(LocalTime.now().toString().substring(0, 8) + " " + (m.length() > 300 ? m.substring(0, 300) + "..." : m)); }
    static void rec(String line) { synchronized (record) { record.add(line.replace("\r", "\\r").replace("\n", "\\n")); } }
    static int num(Object o, int def) { return o instanceof Number n ? n.intValue() : o instanceof String t && !t.isEmpty() ? Integer.parseInt(t) : def; }
    @SuppressWarnings("unchecked") static Map<String, Object> map(Object o) { return o instanceof Map<?, ?> m ? (Map<String, Object>) m : null; }
    @SuppressWarnings("unchecked") static List<Object> list(Object o) { return o instanceof List<?> l ? (List<Object>) l : new ArrayList<>(); }
    static List<Object> arr(Object... v) { return new ArrayList<>(Arrays.asList(v)); }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** A bot token starts with the Base64 of the bot's user id; any other token gets a fixed id. */
    static void botFromToken(String token) {
        // Discord answers a bad token with 401 and closes the gateway with code 4004. Here every
        // token is accepted, and a token whose first part is not a user id gets this fixed id.
        botId = 1100000000000000001L;
        try {
            String first = new String(Base64.getDecoder().decode(token.split("\\.")[0].replace('-', '+').replace('_', '/')), UTF_8);
            if (first.matches("\\d{1,19}")) botId = Long.parseLong(first);
        } catch (RuntimeException ignored) { }
    }

    // ---- entities (fields JDA reads)
    static Map<String, Object> botUser() { return obj("id", s(botId), "username", "MusicBot", "discriminator", "0000", "bot", true); }
    static Map<String, Object> humanUser() { return obj("id", s(HUMAN), "username", "tester", "global_name", "Tester", "discriminator", "0"); }
    static Map<String, Object> member(Map<String, Object> user) { return obj("user", user, "roles", arr(), "joined_at", "2024-01-01T00:00:00Z"); }
    static Map<String, Object> textChannel() { return obj("id", s(TEXT), "type", 0, "guild_id", s(GUILD), "name", "general", "position", 0); }

    static Map<String, Object> voiceState(long user, Long channel, String session) {
        return obj("guild_id", s(GUILD), "channel_id", channel == null ? null : s(channel), "user_id", s(user),
                "member", member(user == HUMAN ? humanUser() : botUser()), "session_id", session, "self_mute", false, "self_deaf", false);
    }

    static Map<String, Object> guild() {
        List<Object> states = arr();
        if (humanChannel != null) states.add(voiceState(HUMAN, humanChannel, "human-voice-session"));
        return obj("id", s(GUILD), "name", "Stand-in Guild", "owner_id", s(HUMAN), "unavailable", false, "member_count", 2, "afk_timeout", 300,
                "roles", arr(obj("id", s(GUILD), "name", "@everyone", "permissions", ALL_PERMS, "position", 0, "colors", obj("primary_color", 0))),
                "channels", arr(textChannel(), obj("id", s(VOICE), "type", 2, "guild_id", s(GUILD), "name", "Music", "position", 1, "bitrate", 64000)),
                "members", arr(member(botUser()), member(humanUser())), "voice_states", states,
                "threads", arr(), "guild_scheduled_events", arr(), "emojis", arr(), "stickers", arr());
    }

    static String fileUrl(String name) { return "http://127.0.0.1:" + control + "/files/" + URLEncoder.encode(name, UTF_8).replace("+", "%20"); }

    static Map<String, Object> attachment(String name, long size, String url) {
        return obj("id", s(snow()), "filename", name, "size", size, "url", url, "proxy_url", url, "content_type", mime(name));
    }

    static Map<String, Object> fileAttachment(String name) {
        long size = 0;
        try { size = Files.size(files.resolve(name)); } catch (IOException | InvalidPathException ignored) { }
        return attachment(name, size, fileUrl(name));
    }

    static String mime(String name) {
        return switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "wav" -> "audio/wav"; case "mp3" -> "audio/mpeg"; case "ogg", "opus" -> "audio/ogg"; case "flac" -> "audio/flac";
            case "m4a", "mp4" -> "audio/mp4"; case "webm" -> "audio/webm"; case "csv" -> "text/csv"; case "txt" -> "text/plain";
            default -> "application/octet-stream";
        };
    }

    // ---- messages the bot sends
    static Map<String, Object> newMessage(long ch, Map<String, Object> data, Map<String, Part> upl) {
        long id = snow();
        Map<String, Object> m = obj("id", s(id), "type", 0, "channel_id", s(ch), "guild_id", s(GUILD), "author", botUser(),
                "content", "", "embeds", arr(), "components", arr(), "attachments", arr(), "mentions", arr(), "mention_roles", arr(),
                "timestamp", now(), "flags", 0);
        apply(m, data, upl, false);
        messages.put(id, m);
        return m;
    }

    /** Copies what the bot sent (content, embeds, components, flags, kept and uploaded attachments) into message m. */
    static void apply(Map<String, Object> m, Map<String, Object> data, Map<String, Part> upl, boolean edit) {
        if (data == null) data = obj();
        if (data.containsKey("content")) m.put("content", Objects.requireNonNullElse(data.get("content"), ""));
        if (data.containsKey("embeds")) {
            List<Object> embeds = list(data.get("embeds"));
            embeds.forEach(e -> map(e).putIfAbsent("type", "rich"));
            m.put("embeds", embeds);
        }
        if (data.containsKey("components")) m.put("components", Objects.requireNonNullElse(data.get("components"), arr()));
        if (data.get("poll") != null) m.put("poll", data.get("poll"));
        if (data.get("flags") != null) m.put("flags", data.get("flags"));
        else if (edit) m.put("flags", num(m.get("flags"), 0) & ~128); // an edit ends a deferred reply's "thinking"
        if (data.containsKey("attachments") || !upl.isEmpty()) {
            List<Object> old = list(m.get("attachments")), out = data.containsKey("attachments") ? arr() : old;
            for (Object o : list(data.get("attachments"))) { // new uploads name files[n] by id n, kept ones by their id
                Part p = upl.remove("files[" + map(o).get("id") + "]");
                if (p != null) out.add(attachment(String.valueOf(map(o).getOrDefault("filename", p.filename)), p.data.length, cdn(p)));
                else old.stream().filter(x -> String.valueOf(map(x).get("id")).equals(String.valueOf(map(o).get("id")))).forEach(out::add);
            }
            for (Part p : upl.values()) out.add(attachment(p.filename, p.data.length, cdn(p)));
            m.put("attachments", out);
        }
        if (edit) m.put("edited_timestamp", now());
        touched.put(id(m.get("id")), ++touch);
    }

    static String cdn(Part p) { return "https://cdn.discordapp.com/attachments/" + TEXT + "/" + snow() + "/" + p.filename; }

    static boolean hasButton(Object node, String id) {
        if (node instanceof Map<?, ?> m && num(m.get("type"), -1) == 2 && id.equals(m.get("custom_id"))) return true;
        Collection<?> kids = node instanceof Map<?, ?> m ? m.values() : node instanceof List<?> l ? l : List.of();
        return kids.stream().anyMatch(k -> hasButton(k, id));
    }

    // ---- HTTP
    record Part(String filename, byte[] data) { }

    static class Req {
        String method, target, path, query = "";
        final Map<String, String> h = new HashMap<>();
        byte[] body = new byte[0];
        String host() { return h.getOrDefault("host", "").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT); }
    }

    record Resp(int code, String type, byte[] body, String... headers) {
        static Resp text(int code, String t) { return new Resp(code, "text/plain; charset=utf-8", t.getBytes(UTF_8)); }
        static Resp json(int code, Object o) { return new Resp(code, "application/json", Json.write(o).getBytes(UTF_8)); }
        static final Resp NONE = new Resp(204, "", new byte[0]);
    }

    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') b.write(c);
        return c == -1 && b.size() == 0 ? null : b.toString(ISO_8859_1);
    }

    static Req readReq(InputStream in) throws IOException {
        String line = readLine(in);
        while (line != null && line.isEmpty()) line = readLine(in);
        if (line == null) return null;
        Req r = new Req();
        String[] p = (line + " /").split(" "), t = p[1].split("\\?", 2);
        r.method = p[0];
        r.target = p[1];
        r.path = t[0];
        r.query = t.length > 1 ? t[1] : "";
        for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
            int c = h.indexOf(':');
            if (c > 0) r.h.put(h.substring(0, c).trim().toLowerCase(Locale.ROOT), h.substring(c + 1).trim());
        }
        if (r.h.containsKey("content-length")) r.body = in.readNBytes(Integer.parseInt(r.h.get("content-length")));
        else if ("chunked".equalsIgnoreCase(r.h.get("transfer-encoding"))) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) b.write(in.readNBytes(n));
            while (!Objects.requireNonNullElse(readLine(in), "").isEmpty()) { } // trailers
            r.body = b.toByteArray();
        }
        return r;
    }

    static void write(OutputStream out, Resp r, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder("HTTP/1.1 " + r.code + (r.code == 101 ? " Switching Protocols" : r.code < 300 ? " OK" : " Error") + "\r\n");
        if (r.code != 101) sb.append(r.code == 204 ? "" : "Content-Type: " + r.type + "\r\n").append("Content-Length: ").append(r.body.length).append("\r\n");
        for (String h : r.headers) sb.append(h).append("\r\n");
        out.write(sb.append("\r\n").toString().getBytes(ISO_8859_1));
        if (!head) out.write(r.body);
        out.flush();
    }

    static void acceptLoop(ServerSocket ss, boolean tls) {
        while (true) {
            try {
                Socket s = ss.accept();
                Thread.ofVirtual().start(() -> serve(s, tls));
            } catch (IOException e) { log("accept: " + e); }
        }
    }

    /** One connection: HTTP/1.1 requests (keep-alive) until a WebSocket upgrade hands it to the gateway or voice server. */
    static void serve(Socket s, boolean tls) {
        try (s) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            for (Req r; (r = readReq(in)) != null; ) {
                if (tls && "websocket".equalsIgnoreCase(r.h.get("upgrade"))) {
                    String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                            (r.h.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(ISO_8859_1)));
                    write(out, new Resp(101, "", new byte[0], "Upgrade: websocket", "Connection: Upgrade", "Sec-WebSocket-Accept: " + accept), false);
                    WS ws = new WS(in, out);
                    if (r.host().equals(VOICE_HOST)) new Vc(ws).run(); else new Gw(ws).run();
                    return;
                }
                Resp resp;
                try {
                    resp = !tls ? control(r) : r.host().equals("open.spotify.com") ? spotify(r)
                            : r.path.startsWith("/api/v10/") ? rest(r) : Resp.json(404, obj("message", "404: Not Found", "code", 0));
                } catch (Exception e) {
                    log("error on " + r.method + " " + r.target + ": " + e);
                    // Any exception becomes a 400 with code 50035, whatever its cause. Discord
                    // uses that code only for an invalid form body.
                    resp = Resp.json(400, obj("message", String.valueOf(e), "code", 50035));
                }
                write(out, resp, r.method.equals("HEAD"));
                if ("close".equalsIgnoreCase(r.h.get("connection"))) return;
            }
        } catch (Exception e) {
            if (!(e instanceof SocketException || e instanceof SSLException)) log("connection: " + e);
        }
    }

    // ---- WebSocket (server side)
    static class WS {
        final InputStream in; final OutputStream out; volatile boolean open = true;
        WS(InputStream in, OutputStream out) { this.in = in; this.out = out; }

        synchronized void frame(int op, byte[] data) {
            if (!open) return;
            try {
                out.write(0x80 | op);
                if (data.length < 126) out.write(data.length);
                else if (data.length < 65536) out.write(new byte[]{126, (byte) (data.length >> 8), (byte) data.length});
                else { out.write(127); for (int i = 7; i >= 0; i--) out.write(i > 3 ? 0 : data.length >> (8 * i)); }
                out.write(data);
                out.flush();
            } catch (IOException e) { open = false; }
        }

        void send(Object msg) { frame(1, Json.write(msg).getBytes(UTF_8)); }
        void close(int code) { frame(8, new byte[]{(byte) (code >> 8), (byte) code}); open = false; }

        /** Next whole message as {opcode, bytes} (1 text, 2 binary), answering pings; null once closed. */
        Object[] read() throws IOException {
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            for (int msgOp = 0; ; ) {
                int b0 = in.read(), b1 = in.read(), op = b0 & 0x0F;
                if (b0 < 0 || b1 < 0) return null;
                long len = b1 & 0x7F;
                for (int i = 0, n = len == 126 ? 2 : len == 127 ? 8 : 0; i < n; i++) len = (i == 0 ? 0 : len << 8) | (in.read() & 0xFF);
                byte[] mask = (b1 & 0x80) != 0 ? in.readNBytes(4) : null, data = in.readNBytes((int) len);
                for (int i = 0; mask != null && i < data.length; i++) data[i] ^= mask[i & 3];
                if (op == 8) { frame(8, Arrays.copyOf(data, Math.min(2, data.length))); open = false; return null; }
                if (op == 9) frame(10, data);
                if (op >= 8) continue;
                if (op != 0) msgOp = op;
                msg.write(data);
                if ((b0 & 0x80) != 0) return new Object[]{msgOp, msg.toByteArray()};
            }
        }
    }

    // ---- gateway
    static void dispatch(String t, Map<String, Object> d) {
        Gw g = gw;
        if (g == null) throw new IllegalStateException("no gateway session");
        g.dispatch(t, d);
    }

    static class Gw {
        final WS ws; int seq; String session;
        Gw(WS ws) { this.ws = ws; }

        synchronized void dispatch(String t, Map<String, Object> d) {
            log("[gw] -> " + t);
            ws.send(obj("op", 0, "t", t, "s", ++seq, "d", d));
        }

        void run() throws IOException {
            log("[gw] connected");
            ws.send(obj("op", 10, "d", obj("heartbeat_interval", 41250)));
            for (Object[] m; (m = ws.read()) != null; ) {
                if ((int) m[0] != 1) continue;
                Map<String, Object> msg = map(Json.parse(new String((byte[]) m[1], UTF_8)));
                int op = num(msg.get("op"), -1);
                Map<String, Object> d = map(msg.get("d"));
                // Heartbeats are acknowledged but never required. Discord closes a connection
                // whose heartbeats stop, while this session stays open however long the client is
                // silent.
                if (op == 1) { ws.send(obj("op", 11)); continue; }
                String line = op + " " + Json.write(msg.get("d"));
                rec("GATEWAY " + line);
                log("[gw] <- " + line);
                // Any other op, such as 8 (request guild members), gets no answer here, where
                // Discord would send member chunks.
                synchronized (L) {
                    if (op == 2) identify(d);
                    else if (op == 3) presence = Json.write(d);
                    else if (op == 4) voiceUpdate(id(d.get("channel_id")), Boolean.TRUE.equals(d.get("self_mute")), Boolean.TRUE.equals(d.get("self_deaf")));
                    else if (op == 6) ws.send(obj("op", 9, "d", false)); // resume refused: JDA identifies anew
                }
            }
            synchronized (L) { if (gw == this) gw = null; }
            log("[gw] closed");
        }

        /** Each IDENTIFY starts afresh: bot out of voice, human wherever he is now. */
        void identify(Map<String, Object> d) {
            botFromToken(String.valueOf(d.get("token")));
            session = hex(16);
            gw = this;
            botChannel = null;
            dispatch("READY", obj("v", 10, "user", botUser(), "session_id", session, "resume_gateway_url", "wss://gateway.discord.gg",
                    "guilds", arr(obj("id", s(GUILD), "unavailable", true)), "private_channels", arr(),
                    "application", obj("id", s(botId), "flags", 0)));
            dispatch("GUILD_CREATE", guild());
        }

        void voiceUpdate(Long ch, boolean mute, boolean deaf) {
            boolean changed = !Objects.equals(botChannel, ch);
            botChannel = ch;
            Map<String, Object> vs = voiceState(botId, ch, session);
            vs.putAll(obj("self_mute", mute, "self_deaf", deaf));
            dispatch("VOICE_STATE_UPDATE", vs);
            if (ch != null && changed) dispatch("VOICE_SERVER_UPDATE", obj("token", hex(8), "guild_id", s(GUILD), "endpoint", VOICE_HOST + ":443"));
        }
    }

    // ---- voice server
    static class Vc {
        final WS ws;
        Vc(WS ws) { this.ws = ws; }

        void run() throws IOException {
            log("[voice] connected");
            voices.add(ws);
            ws.send(obj("op", 8, "d", obj("heartbeat_interval", 13750, "v", 8)));
            for (Object[] m; (m = ws.read()) != null; ) {
                byte[] raw = (byte[]) m[1];
                if ((int) m[0] == 2) { rec("VOICE " + (raw.length > 0 ? raw[0] & 0xFF : -1) + " <binary " + raw.length + " bytes>"); continue; }
                Map<String, Object> msg = map(Json.parse(new String(raw, UTF_8)));
                int op = num(msg.get("op"), -1);
                Object d = msg.get("d");
                if (op == 3) { ws.send(obj("op", 6, "d", d)); continue; } // heartbeat ACK echoes {t, seq_ack}
                rec("VOICE " + op + " " + Json.write(d));
                log("[voice] <- " + op + " " + Json.write(d));
                if (op == 0) ws.send(obj("op", 2, "d", obj("ssrc", 1 + RND.nextInt(1 << 30), "ip", "127.0.0.1", "port", udp.getLocalPort(),
                        "modes", arr("aead_aes256_gcm_rtpsize", "aead_xchacha20_poly1305_rtpsize"))));
                else if (op == 1) {
                    List<Object> key = arr();
                    // The secret key is random and never used. The UDP loop counts packets that
                    // look like RTP but decrypts nothing, so audio that was encrypted wrongly
                    // still counts.
                    for (int i = 0; i < 32; i++) key.add(RND.nextInt(256));
                    ws.send(obj("op", 4, "d", obj("mode", map(map(d).get("data")).get("mode"), "secret_key", key,
                            "dave_protocol_version", 0, "audio_codec", "opus", "media_session_id", hex(16))));
                } else if (op == 7) ws.send(obj("op", 9, "d", null));
            }
            voices.remove(ws);
            log("[voice] closed");
        }
    }

    /** Answers IP discovery (74 bytes: type, length, ssrc, address, big-endian port) and counts RTP audio packets. */
    static void udpLoop() {
        byte[] buf = new byte[2048];
        while (true) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (p.getLength() == 74 && buf[1] == 1) {
                    byte[] r = new byte[74], ip = p.getAddress().getHostAddress().getBytes(US_ASCII);
                    r[1] = 2; r[3] = 70;
                    System.arraycopy(buf, 4, r, 4, 4);
                    System.arraycopy(ip, 0, r, 8, ip.length);
                    r[72] = (byte) (p.getPort() >> 8); r[73] = (byte) p.getPort();
                    udp.send(new DatagramPacket(r, 74, p.getSocketAddress()));
                } else if (p.getLength() > 12 && (buf[0] & 0xC0) == 0x80) packets.incrementAndGet();
            } catch (IOException e) { log("udp: " + e); }
        }
    }

    // ---- REST
    static Map<String, Part> multipart(Req r) {
        Map<String, Part> parts = new LinkedHashMap<>();
        String ct = r.h.get("content-type");
        for (String seg : new String(r.body, ISO_8859_1).split(Pattern.quote("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")))) {
            int he = seg.indexOf("\r\n\r\n");
            if (he < 0) continue;
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(seg.substring(0, he)), fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(seg.substring(0, he));
            if (name.find()) parts.put(name.group(1), new Part(fn.find() ? fn.group(1) : null, seg.substring(he + 4, Math.max(he + 4, seg.length() - 2)).getBytes(ISO_8859_1)));
        }
        return parts;
    }

    /**
     * No rate-limit headers are sent and no request is refused with 429, unlike Discord's REST
     * API.
     */
    static Resp rest(Req r) {
        String p = r.path.substring(8), m = r.method;
        String[] s = p.substring(1).split("/");
        boolean multi = r.h.getOrDefault("content-type", "").startsWith("multipart/");
        Map<String, Part> upl = multi ? multipart(r) : new LinkedHashMap<>();
        Part pj = upl.remove("payload_json");
        String text = new String(multi ? (pj == null ? new byte[0] : pj.data) : r.body, UTF_8);
        Map<String, Object> body = text.isBlank() ? null : map(Json.parse(text));
        List<String> names = upl.values().stream().map(Part::filename).toList();
        rec("REST " + m + " " + r.target.substring(8) + (text.isEmpty() ? "" : " " + text) + (multi ? " files=" + names : ""));
        log("[rest] " + m + " " + p);
        synchronized (L) {
            if (p.equals("/users/@me")) {
                botFromToken(r.h.getOrDefault("authorization", "").replaceFirst("^Bot ", ""));
                return Resp.json(200, botUser());
            }
            if (s[0].equals("applications") && s[s.length - 1].equals("commands")) {
                Map<String, Map<String, Object>> cmds = s.length == 5 ? guildCmds : globalCmds;
                if (m.equals("PUT")) {
                    cmds.clear();
                    for (Object o : list(Json.parse(text))) {
                        map(o).putAll(obj("id", s(snow()), "application_id", s(botId), "version", s(snow())));
                        if (cmds == guildCmds) map(o).put("guild_id", s(GUILD));
                        cmds.put(String.valueOf(map(o).get("name")), map(o));
                    }
                }
                return Resp.json(200, new ArrayList<>(cmds.values()));
            }
            if (s[0].equals("interactions") && s.length == 4) return callback(s[1], s[2], body, upl);
            if (s[0].equals("webhooks") && s.length == 3 && m.equals("POST")) return Resp.json(200, newMessage(TEXT, body, upl));
            if (s[0].equals("webhooks") && s.length == 5) {
                Long mid = s[4].equals("@original") ? originals.get(s[2]) : id(s[4]);
                if (mid != null || !m.equals("PATCH")) return messageOp(m, mid, body, upl);
                Map<String, Object> msg = newMessage(TEXT, body, upl);
                originals.put(s[2], id(msg.get("id")));
                return Resp.json(200, msg);
            }
            if (s[0].equals("channels") && s.length >= 3 && s[2].equals("messages")) {
                if (s.length == 4) return messageOp(m, id(s[3]), body, upl);
                if (m.equals("POST")) return Resp.json(200, newMessage(Long.parseLong(s[1]), body, upl));
                List<Object> out = arr();
                // Every message in the channel comes back, newest first, and the query's limit,
                // before and after are ignored. Discord returns at most 100 messages per request,
                // 50 by default.
                messages.values().stream().filter(x -> x.get("channel_id").equals(s[1])).forEach(out::addFirst);
                return Resp.json(200, out);
            }
        }
        // An unknown route gets 404 only for GET; any other method gets an empty 204, where
        // Discord answers 404 for routes it does not have.
        return m.equals("GET") ? Resp.json(404, obj("message", "404: Not Found", "code", 0)) : Resp.NONE;
    }

    static Resp messageOp(String method, Long id, Map<String, Object> body, Map<String, Part> upl) {
        Map<String, Object> msg = id == null ? null : messages.get(id);
        if (msg == null) return Resp.json(404, obj("message", "Unknown Message", "code", 10008));
        if (method.equals("DELETE")) { messages.remove(id); return Resp.NONE; }
        if (method.equals("PATCH")) apply(msg, body, upl, true);
        return Resp.json(200, msg);
    }

    /** Interaction responses: 4 reply, 5 deferred reply ("thinking" message), 6 deferred update, 7 update, 9 modal (nothing kept). */
    static Resp callback(String iid, String tok, Map<String, Object> body, Map<String, Part> upl) {
        int type = num(body.get("type"), 0);
        Map<String, Object> data = map(body.get("data")), msg = null;
        Long orig = originals.get(tok);
        if (type == 7 && orig != null && messages.containsKey(orig)) apply(msg = messages.get(orig), data, upl, true);
        else if (type == 4 || type == 5 || type == 7) {
            msg = newMessage(TEXT, type == 5 ? obj("flags", 128 | num(data == null ? null : data.get("flags"), 0)) : data, upl);
            originals.put(tok, id(msg.get("id")));
        }
        return Resp.json(200, obj("interaction", obj("id", iid, "response_message_id", msg == null ? null : msg.get("id")),
                "resource", msg == null ? obj("type", type) : obj("type", type, "message", msg)));
    }

    // ---- Spotify's public playlist page
    static Resp spotify(Req r) throws IOException {
        String id = r.path.replaceFirst("^/playlist/", "");
        log("[spotify] GET " + r.path);
        if (!id.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(files.resolve(id + ".csv"))) return Resp.text(404, "Not found");
        List<Object> items = arr();
        List<String> lines = new ArrayList<>(Files.readAllLines(files.resolve(id + ".csv")));
        lines.removeIf(String::isBlank);
        if (!lines.isEmpty() && lines.get(0).replace(" ", "").equalsIgnoreCase("artist,title")) lines.remove(0);
        for (String line : lines) {
            List<String> f = csvRow(line);
            Map<String, Object> track = obj("__typename", "Track", "name", f.get(f.size() > 1 ? 1 : 0),
                    "artists", obj("items", arr(obj("profile", obj("name", f.size() > 1 ? f.get(0) : "")))));
            items.add(obj("itemV2", obj("data", track)));
        }
        String state = Json.write(obj("entities", obj("items", obj("spotify:playlist:" + id,
                obj("__typename", "Playlist", "name", id, "content", obj("totalCount", items.size(), "items", items))))));
        String html = "<!DOCTYPE html><html><head><title>" + id + "</title></head><body><script id=\"initialState\" type=\"text/plain\">"
                + Base64.getEncoder().encodeToString(state.getBytes(UTF_8)) + "</script></body></html>";
        return new Resp(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    static List<String> csvRow(String line) { // commas inside "quoted" fields stay
        return Arrays.stream(line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")).map(f -> f.trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"")).toList();
    }

    // ---- control port
    static String interaction(int type, Map<String, Object> data, Map<String, Object> message) {
        long id = snow();
        String tok = "itok-" + id + "-" + hex(8);
        Map<String, Object> i = obj("id", s(id), "application_id", s(botId), "type", type, "token", tok, "version", 1,
                "guild_id", s(GUILD), "guild", obj("id", s(GUILD), "locale", "en-US", "features", arr()), "channel_id", s(TEXT),
                "channel", textChannel(), "member", member(humanUser()), "locale", "en-US", "app_permissions", ALL_PERMS,
                "context", 0, "authorizing_integration_owners", obj("0", s(GUILD)), "data", data);
        if (message != null) {
            i.put("message", message);
            originals.put(tok, id(message.get("id")));
        }
        dispatch("INTERACTION_CREATE", i);
        return s(id);
    }

    static Resp control(Req r) throws IOException {
        if (r.path.startsWith("/files/")) return serveFile(r);
        Map<String, String> q = new LinkedHashMap<>();
        for (String kv : r.query.split("&"))
            if (!kv.isEmpty()) q.put(URLDecoder.decode(kv.replaceAll("=.*", ""), UTF_8), URLDecoder.decode(kv.contains("=") ? kv.substring(kv.indexOf('=') + 1) : "", UTF_8));
        log("[control] " + r.method + " " + r.target);
        synchronized (L) {
            switch (r.path) {
                case "/record": synchronized (record) { return Resp.text(200, record.isEmpty() ? "" : String.join("\n", record) + "\n"); }
                case "/packets": return Resp.text(200, String.valueOf(packets.get()));
                case "/presence": return Resp.text(200, presence);
                case "/reset":
                    synchronized (record) { record.clear(); }
                    packets.set(0);
                    botChannel = null;
                    humanChannel = VOICE;
                    if (gw != null) dispatch("VOICE_STATE_UPDATE", voiceState(HUMAN, VOICE, "human-voice-session"));
                    return Resp.text(200, "ok");
                case "/slash", "/message", "/button", "/modal", "/voice":
                    if (gw == null) return Resp.text(503, "no gateway session");
                    break;
                default: return Resp.text(404, "unknown endpoint");
            }
            switch (r.path) {
                case "/slash": {
                    String name = q.remove("name");
                    if (name == null) return Resp.text(400, "name missing");
                    Map<String, Object> cmd = guildCmds.getOrDefault(name, globalCmds.get(name)), atts = obj();
                    List<Object> opts = arr();
                    for (var e : q.entrySet()) { // option types as the bot registered them; unknown options are strings
                        int type = list(cmd == null ? null : cmd.get("options")).stream().filter(o -> e.getKey().equals(map(o).get("name")))
                                .mapToInt(o -> num(map(o).get("type"), 3)).findFirst().orElse(3);
                        Object v = switch (type) {
                            case 4 -> Long.parseLong(e.getValue());
                            case 5 -> Boolean.parseBoolean(e.getValue());
                            case 10 -> Double.parseDouble(e.getValue());
                            case 11 -> { Map<String, Object> a = fileAttachment(e.getValue()); atts.put((String) a.get("id"), a); yield a.get("id"); }
                            default -> e.getValue();
                        };
                        opts.add(obj("name", e.getKey(), "type", type, "value", v));
                    }
                    Map<String, Object> data = obj("id", cmd == null ? s(snow()) : cmd.get("id"), "name", name, "type", 1, "options", opts);
                    if (!atts.isEmpty()) data.put("resolved", obj("attachments", atts));
                    if (cmd != null && cmd.containsKey("guild_id")) data.put("guild_id", s(GUILD));
                    return Resp.text(200, interaction(2, data, null));
                }
                case "/message": {
                    long id = snow();
                    Map<String, Object> mem = member(null);
                    mem.remove("user");
                    dispatch("MESSAGE_CREATE", obj("id", s(id), "type", 0, "channel_id", s(TEXT), "guild_id", s(GUILD), "author", humanUser(),
                            "member", mem, "content", q.getOrDefault("content", ""), "attachments", q.containsKey("attach") ? arr(fileAttachment(q.get("attach"))) : arr(),
                            "embeds", arr(), "components", arr(), "mentions", arr(), "mention_roles", arr(), "timestamp", now(), "nonce", s(id)));
                    return Resp.text(200, s(id));
                }
                case "/button": {
                    String cid = q.getOrDefault("id", "");
                    Optional<Long> mid = messages.keySet().stream().filter(k -> hasButton(messages.get(k).get("components"), cid))
                            .max(Comparator.comparing(touched::get));
                    if (mid.isEmpty()) return Resp.text(404, "no message with button " + cid);
                    return Resp.text(200, interaction(3, obj("custom_id", cid, "component_type", 2), messages.get(mid.get())));
                }
                case "/modal": { // JDA 6 modals: a label (18) wrapping the text input (4)
                    String cid = q.getOrDefault("id", "");
                    Map<String, Object> input = obj("type", 4, "id", 2, "custom_id", "value", "value", q.getOrDefault("value", ""));
                    return Resp.text(200, interaction(5, obj("custom_id", cid, "components", arr(obj("type", 18, "id", 1, "component", input))), null));
                }
                default: { // /voice
                    if (q.containsKey("human")) {
                        humanChannel = q.get("human").equals("join") ? VOICE : null;
                        dispatch("VOICE_STATE_UPDATE", voiceState(HUMAN, humanChannel, "human-voice-session"));
                    } else if ("drop".equals(q.get("bot"))) { // as Discord does it: voice socket closed (4014), then the state update
                        voices.forEach(v -> v.close(4014));
                        try { Thread.sleep(300); } catch (InterruptedException ignored) { }
                        botChannel = null;
                        dispatch("VOICE_STATE_UPDATE", voiceState(botId, null, gw.session));
                    } else return Resp.text(400, "use human=join|leave or bot=drop");
                    return Resp.text(200, "ok");
                }
            }
        }
    }

    static Resp serveFile(Req r) throws IOException {
        String name = URLDecoder.decode(r.path.substring(7).replace("+", "%2B"), UTF_8);
        Path f = files.resolve(name).normalize();
        if (name.isEmpty() || !f.startsWith(files) || !Files.isRegularFile(f)) return Resp.text(404, "not found");
        byte[] data = Files.readAllBytes(f);
        Matcher rg = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(r.h.getOrDefault("range", "")); // what players ask for
        if (rg.matches()) {
            int n = data.length, from = Integer.parseInt(rg.group(1)), to = rg.group(2).isEmpty() ? n - 1 : Math.min(n - 1, Integer.parseInt(rg.group(2)));
            if (from >= n) return new Resp(416, "text/plain", new byte[0], "Content-Range: bytes */" + n);
            return new Resp(206, mime(name), Arrays.copyOfRange(data, from, to + 1), "Accept-Ranges: bytes", "Content-Range: bytes " + from + "-" + to + "/" + n);
        }
        return new Resp(200, mime(name), data, "Accept-Ranges: bytes");
    }

    // ---- minimal JSON (maps, lists, strings, numbers, booleans, null)
    static class Json {
        final String s; int i;
        Json(String s) { this.s = s; }
        static Object parse(String s) { return new Json(s).value(); }
        char next() { while (Character.isWhitespace(s.charAt(i))) i++; return s.charAt(i); }

        Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == (c == '{' ? '}' : ']')) { i++; return c == '{' ? m : l; }
                while (true) {
                    if (c == '{') { next(); String k = str(); next(); i++; m.put(k, value()); } else l.add(value());
                    if (next() != ',') { i++; return c == '{' ? m : l; }
                    i++;
                }
            }
            if (c == '"') return str();
            for (String w : new String[]{"true", "false", "null"}) if (s.startsWith(w, i)) { i += w.length(); return w.equals("null") ? null : w.equals("true"); }
            int st = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(st, i);
            return n.matches("-?\\d+") ? new java.math.BigInteger(n) : (Object) Double.parseDouble(n);
        }

        String str() {
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') { b.append(c); continue; }
                c = s.charAt(i++);
                if (c == 'u') { b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                else b.append(switch (c) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> c; });
            }
            return b.toString();
        }

        static String write(Object o) { StringBuilder b = new StringBuilder(); write(b, o); return b.toString(); }

        static void write(StringBuilder b, Object o) {
            if (o instanceof String t) {
                b.append('"');
                for (char c : t.toCharArray())
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                b.append('"');
            } else if (o instanceof Map<?, ?> m) {
                b.append('{');
                m.forEach((k, v) -> { write(b.append(b.charAt(b.length() - 1) == '{' ? "" : ","), String.valueOf(k)); write(b.append(':'), v); });
                b.append('}');
            } else if (o instanceof Collection<?> l) {
                b.append('[');
                l.forEach(v -> write(b.append(b.charAt(b.length() - 1) == '[' ? "" : ","), v));
                b.append(']');
            } else b.append(o);
        }
    }
}
