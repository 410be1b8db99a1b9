/*
 * Stand-in for the servers the app talks to (none can be had): the API at
 * https://streaming.example/api/<action>.json, the ad server https://zentevia.ir and the http hosts
 * named in the code (images, help page, captcha, programme schedules, streams) and the bank's payment
 * page that data.json's bank option names. Answers are computed
 * from data.json and the request; accounts, comments, votes, favourites and purchases live in
 * memory for the run.
 *   java stubs/server/Server.java [--root DIR] [--parent PID] [--http 80] [--https 443]
 * --root: the project root (default .); the key and the trust store go to <root>/target/server.
 * --parent PID > 0: exit once that process is gone.
 */

import com.sun.net.httpserver.*;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.*;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "serial"})
public class Server {
  /** A JSON object (data.json's and the answers'). */
  static final class Obj extends LinkedHashMap<String, Object> { }

  static Obj data;
  static byte[] trust;
  static final Map<String, Obj> tokens = new HashMap<>();
  static final Set<String> paid = new HashSet<>();
  static final Map<String, String> captchas = new HashMap<>();
  static final Map<String, Integer> adViews = new HashMap<>();
  static int nextId = 100, adTurn;
  static final List<String> AUTH = List.of("getprofile", "editprofile", "changepass", "logout", "getusersubs",
      "sendproductfavorite/add", "sendproductfavorite/delete", "sendcomment", "sendcommentrate", "sendcommentreport",
      "sendpersonlike", "googlepay", "bazaarpay", "myketpay", "jhubpay");
  static final String[] DAYS = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};
  static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
      "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111"};

  public static void main(String[] args) throws Exception {
    Map<String, String> opt = new HashMap<>();
    for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i].substring(2), args[i + 1]);
    Path root = Path.of(opt.getOrDefault("root", ".")).toAbsolutePath().normalize(), dir = root.resolve("target/server");
    data = (Obj) new Json(Files.readString(root.resolve("stubs/server/data.json"))).read();
    for (Obj c : list("categories")) for (Obj s : list(c, "subcats")) s.putAll(map("parent", c.get("id"), "provider", c.get("provider")));
    // Bind first: a second instance fails here, before it touches the key of the running one.
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getOrDefault("http", "80"))), 64);
    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt.getOrDefault("https", "443"))), 64);
    KeyStore ks = keys(dir);
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, "changeit".toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    for (HttpServer s : List.of(http, https)) {
      s.createContext("/", Server::handle);
      s.setExecutor(Executors.newFixedThreadPool(8));
      s.start();
    }
    System.out.println("stand-in server up: http " + http.getAddress() + ", https " + https.getAddress() + ", root " + root);
    long parent = Long.parseLong(opt.getOrDefault("parent", "0"));
    while (true) {
      Thread.sleep(1500);
      if (parent > 0 && !ProcessHandle.of(parent).map(ProcessHandle::isAlive).orElse(false)) {
        System.out.println("parent " + parent + " gone, stopping");
        System.exit(0);
      }
      // A clean of target/ must not leave the app's JVMs without the trust store of this key.
      Path t = dir.resolve("truststore.p12");
      if (!Files.exists(t) || !Arrays.equals(Files.readAllBytes(t), trust)) {
        Files.createDirectories(dir);
        Files.write(t, trust);
      }
    }
  }

  /** The https key, made once with keytool (RSA, SAN streaming.example and zentevia.ir); the trust store and server.crt come from it. */
  static KeyStore keys(Path dir) throws Exception {
    Files.createDirectories(dir);
    File ks = dir.resolve("keystore.p12").toFile();
    if (!ks.exists()) {
      Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
          "-keysize", "2048", "-validity", "3650", "-dname", "CN=streaming.example", "-ext", "SAN=dns:streaming.example,dns:zentevia.ir", "-keystore", ks.toString(),
          "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").redirectErrorStream(true).start();
      String out = new String(p.getInputStream().readAllBytes());
      if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }
    KeyStore k = KeyStore.getInstance(ks, "changeit".toCharArray()), t = KeyStore.getInstance("PKCS12");
    t.load(null, null);
    t.setCertificateEntry("server", k.getCertificate("server"));
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    t.store(b, "changeit".toCharArray());
    trust = b.toByteArray();
    Files.write(dir.resolve("truststore.p12"), trust);
    Files.writeString(dir.resolve("server.crt"), "-----BEGIN CERTIFICATE-----\n"
        + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(k.getCertificate("server").getEncoded()) + "\n-----END CERTIFICATE-----\n");
    return k;
  }

  // ---------------------------------------------------------------- http: dispatch by path, any host

  static void handle(HttpExchange x) {
    try {
      String path = x.getRequestURI().getPath(), type = "text/html; charset=utf-8", page = null;
      String[] part = path.split("/");
      Map<String, String> p = params(x);
      byte[] body = null;
      if (path.startsWith("/api/") && path.endsWith(".json")) {
        type = "application/json; charset=utf-8";
        page = json(api(path.substring(5, path.length() - 5), p));
      } else if (path.equals("/test/paid")) {
        synchronized (Server.class) { paid.add(g(p, "token")); }
        page = "paid";
      } else if (path.equals("/test/truststore")) { // base64, for start.sh when another root's server runs
        page = Base64.getEncoder().encodeToString(trust) + "\n";
      } else if (path.equals("/test/captcha")) {
        synchronized (Server.class) { page = captchas.get(p.get("captkey")); }
      } else if (path.equals("/api.php")) {
        type = "text/plain";
        page = ad(p);
      } else if (path.equals("/pay")) { // the bank option's payment page: not paid unless /test/paid named its token
        synchronized (Server.class) { page = "<html><head><title>Bank card payment</title></head><body><p>"
            + (paid.remove(g(p, "token")) ? "The payment was made." : "The payment was not made.") + "</p></body></html>"; }
      } else if (path.equals("/faq.php")) {
        page = faq(g(p, "lang"));
      } else if (path.startsWith("/schedule/") && part.length == 4) {
        page = schedule(part[2], part[3], p.get("day"), x.getRequestHeaders().getFirst("Cookie"));
      } else if (path.startsWith("/live/") || path.startsWith("/media/")) {
        // An .m3u8 path gets a playlist holding only the header and EXT-X-ENDLIST, so it lists no
        // segment and declares itself finished, unlike a live HLS playlist; any other media path
        // gets a line of text, though it is typed audio/mpeg or video/mp4.
        boolean m3u = path.endsWith(".m3u8");
        type = m3u ? "application/vnd.apple.mpegurl" : path.endsWith(".mp3") ? "audio/mpeg" : "video/mp4";
        page = m3u ? "#EXTM3U\n#EXT-X-ENDLIST\n" : "stand-in media " + path;
      } else if (path.equals("/captcha")) {
        type = "image/png";
        body = captcha(g(p, "captkey"));
      } else if (path.matches(".*\\.(png|jpg|jpeg|gif)")) {
        // Every image path, .jpg and .gif included, answers a 64 by 64 PNG of one colour taken
        // from the path's hash, so the bytes are never the format a .jpg or .gif name asks for.
        type = "image/png";
        int[] px = new int[64 * 64];
        Arrays.fill(px, path.hashCode() & 0x7f7f7f | 0x404040); // one colour per path
        body = png(64, 64, px);
      }
      int code = body == null && page == null ? 404 : 200;
      if (body == null) body = (page == null ? "not found" : page).getBytes(UTF_8);
      x.getResponseHeaders().set("Content-Type", type);
      x.sendResponseHeaders(code, body.length);
      x.getResponseBody().write(body);
    } catch (Exception e) {
      e.printStackTrace();
      try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) { }
    } finally {
      x.close();
    }
  }

  /** The query string and the url-encoded form body, together. */
  static Map<String, String> params(HttpExchange x) throws Exception {
    Map<String, String> p = new HashMap<>();
    String q = x.getRequestURI().getRawQuery();
    for (String kv : ((q == null ? "" : q) + "&" + new String(x.getRequestBody().readAllBytes(), UTF_8)).split("&")) {
      int e = kv.indexOf('=');
      if (e > 0) p.put(URLDecoder.decode(kv.substring(0, e), UTF_8), URLDecoder.decode(kv.substring(e + 1), UTF_8));
    }
    return p;
  }

  // ---------------------------------------------------------------- the API

  static synchronized Obj api(String action, Map<String, String> p) {
    Obj u = user(p), pr = find("products", "id", p.get("product")), pv = find("providers", "id", p.get("id")),
        pe = find("persons", "person_id", p.getOrDefault("person", p.get("id")));
    List<Object> l = new ArrayList<>();
    Obj noProduct = fail("Product not found"), noPerson = fail("Person not found");
    switch (action) {
      case "getallcats": return categories(p);
      case "getproducts":
        if (u == null && ("1".equals(p.get("owned")) || "1".equals(p.get("favorite")))) return needLogin();
        for (Obj o : query(p, u)) l.add(product(o, u, false, p.get("person")));
        return list(page(l, p), "list");
      case "getproduct":
        pr = find("products", "id", p.get("id"));
        if (pr == null) return noProduct;
        pr.put("visit", num(pr, "visit") + 1);
        return ok("product", product(pr, u, true, null));
      case "gethome": return home(p, u);
      case "getproviders":
        for (Obj o : list("providers"))
          if (str(o, "type").equals(g(p, "type"))) l.add(pick(o, "id", "name", "avatar"));
        return list(l, "list");
      case "getprovider": return pv == null ? fail("Provider not found") : ok("provider", provider(pv, u));
      case "getintro":
        if (pr == null) return noProduct;
        Object intro = find("providers", "id", prov(pr)).get("intro");
        return intro == null ? fail("") : ok("intro", intro);
      case "getstreamdata":
        Obj c = channel(p.get("table"), p.get("id"));
        return c == null ? fail("Channel not found") : ok("streamdata", List.of(channel(c, true, "1".equals(p.get("onlyLinks")))));
      case "getstreamlist":
        if (!List.of("tv", "radio", "webcam").contains(g(p, "table"))) return fail("Unknown channel table");
        for (Obj o : list("channels"))
          if (str(o, "table").equals(p.get("table")) && (p.getOrDefault("cat", "0").equals("0") || str(o, "cat").equals(p.get("cat"))))
            l.add(channel(o, false, false));
        return list(l, "streamlist");
      case "getgenres":
        for (Map.Entry<String, Object> g : ((Obj) data.get("genres")).entrySet()) {
          Map<String, String> q = new HashMap<>(Map.of("tag", g.getKey()));
          if (p.containsKey("provider")) q.put("provider", p.get("provider"));
          l.add(map("id", Long.valueOf(g.getKey()), "name", g.getValue(), "count", query(q, u).size()));
        }
        return ok("genres", l);
      case "getpersonsinproduct":
        if (pr == null) return noProduct;
        for (Obj o : list("persons")) {
          String role = role(str(o, "person_id"), p.get("product"));
          if (role != null) l.add(person(o, u, role));
        }
        return list(l, "list");
      case "getperson":
        return pe == null ? noPerson : ok("person", person(pe, u, null));
      case "getpersonphotos":
        if (pe == null) return noPerson;
        for (int i = 1; i <= 3; i++) l.add(map("uri", image("persons/" + pe.get("person_id") + "-" + i), "image", image("persons/" + pe.get("person_id") + "-" + i + "s")));
        return ok("list", l);
      case "getcomments":
        if (pr == null) return noProduct;
        for (Obj o : list("comments"))
          if (str(o, "product").equals(p.get("product")) && !str(o, "text").isEmpty()) l.add(0, pick(o, "id", "name", "rate", "obtained_rate", "text", "time"));
        return list(page(l, p), "comments");
      case "getrates":
        if (pr == null) return noProduct;
        int[] counts = new int[5];
        int sum = 0, total = 0;
        for (Obj o : list("comments"))
          if (str(o, "product").equals(p.get("product")) && num(o, "rate") > 0) {
            counts[(int) num(o, "rate") - 1]++;
            sum++;
            total += num(o, "rate");
          }
        return ok("rates", map("sum", sum, "avg", String.format(Locale.US, "%.1f", sum == 0 ? 0.0 : (double) total / sum),
            "counts", Arrays.stream(counts).boxed().toList()));
      case "getpaymentmethods": return ok("list", data.get("payments"));
      case "getiabproducts": return ok("list", data.get("iab"));
      case "getsubscriptions": // plans of provider id (0: the full subscription), one per subscription sku, 10%/20% off for 3/12 months
        String id = p.getOrDefault("id", "43629");
        if (pv == null && !id.equals("0")) return fail("Provider not found");
        long price = pv == null ? num(data, "fullsub_price") : num(pv, "price");
        if (price <= 0) return fail("This provider is free");
        for (Obj s : list("iab"))
          if (num(s, "months") > 0) {
            long months = num(s, "months"), t = price * months * (months >= 12 ? 80 : months >= 3 ? 90 : 100) / 100;
            l.add(map("sku", s.get("sku"), "count", months, "total", t, "label", String.format(Locale.US, "%,d", t)));
          }
        return ok("provider", pv == null ? map("id", 0, "name", "Full subscription") : provider(pv, u), "list", l);
      case "register": case "login": case "forgotpass": return account(action, p);
    }
    // the actions below act on the account of the token
    if (!AUTH.contains(action)) return fail("Unknown action " + action);
    if (u == null) return needLogin();
    switch (action) {
      case "getprofile": return ok("user", userJson(u));
      case "editprofile":
        for (String k : List.of("name", "mobile", "gender")) if (p.containsKey(k)) u.put(k, p.get(k));
        if (p.containsKey("birthyear")) u.put("birthyear", Long.valueOf(p.get("birthyear")));
        return ok("msg", "Profile saved", "user", userJson(u));
      case "changepass":
        if (!str(u, "password").equals(p.get("oldpass"))) return fail("The current password is wrong");
        if (g(p, "newpass").isEmpty()) return fail("Enter a new password");
        u.put("password", p.get("newpass"));
        return ok("msg", "Password changed");
      case "logout":
        tokens.remove(p.get("token"));
        return ok("msg", "You are logged out");
      case "getusersubs":
        for (Obj s : list(u, "subs")) {
          Obj o = find("providers", "id", str(s, "provider"));
          l.add(map("id", l.size() + 1, "name", o.get("name"), "avatar", o.get("avatar"), "startdate", s.get("start"), "enddate", s.get("end"),
              "price", o.get("price"), "channelprice", o.get("channelprice"), "providerId", o.get("id")));
        }
        Obj r = list(l, "sub");
        r.put("hasFullSub", Boolean.TRUE.equals(u.get("fullsub")));
        return r;
      case "sendproductfavorite/add":
      case "sendproductfavorite/delete":
        if (pr == null) return noProduct;
        boolean add = action.endsWith("add");
        lst(u, "favorites").removeIf(v -> String.valueOf(v).equals(p.get("product")));
        if (add) add(u, "favorites", p.get("product"));
        return ok("msg", add ? "Added to your favourites" : "Removed from your favourites", "favorite", add);
      case "sendcomment": // one review per user and product: a later call changes the rate and/or text sent
        if (pr == null) return noProduct;
        String text = g(p, "text").trim();
        long rate = p.containsKey("rate") ? Math.round(Double.parseDouble(p.get("rate"))) : 0;
        if (text.isEmpty() && (rate < 1 || rate > 5)) return fail("Write a review or give a rating from 1 to 5");
        Obj cm = null;
        for (Obj o : list("comments"))
          if (str(o, "product").equals(p.get("product")) && str(o, "user").equals(str(u, "id"))) cm = o;
        if (cm == null) list("comments").add(cm = map("id", nextId++, "product", pr.get("id"), "user", u.get("id"), "name", u.get("name"), "obtained_rate", 0));
        if (rate >= 1 && rate <= 5) cm.put("rate", rate);
        if (!text.isEmpty()) cm.put("text", text);
        cm.put("time", LocalDateTime.now().toString().replace('T', ' ').substring(0, 16));
        return ok("msg", "Your review was saved", "comment", pick(cm, "id", "name", "rate", "obtained_rate", "text", "time"));
      case "sendcommentreport":
      case "sendcommentrate":
        cm = find("comments", "id", p.get("comment"));
        if (cm == null) return fail("Review not found");
        if (action.equals("sendcommentreport")) {
          if (!has(lst(cm, "reports"), str(u, "id"))) add(cm, "reports", u.get("id"));
          return ok("msg", "Thank you, the review was reported");
        }
        long vote = Long.signum(Long.parseLong(p.getOrDefault("rate", "0")));
        if (vote == 0) return fail("A vote is 1 or -1");
        Object old = ((Obj) cm.computeIfAbsent("votes", k -> new Obj())).put(str(u, "id"), vote);
        cm.put("obtained_rate", num(cm, "obtained_rate") + vote - (old == null ? 0 : (Long) old));
        return ok("msg", "Thank you for your vote", "obtained_rate", cm.get("obtained_rate"));
      case "sendpersonlike":
        if (pe == null) return noPerson;
        if (has(lst(pe, "likers"), str(u, "id"))) return fail("You already like this person");
        add(pe, "likers", u.get("id"));
        pe.put("likes", num(pe, "likes") + 1);
        return ok("msg", "Liked", "likes", pe.get("likes"), "liked", true);
    }
    return verify(p, u, pr); // googlepay, bazaarpay, myketpay, jhubpay
  }

  static Obj account(String action, Map<String, String> p) {
    String email = g(p, "email").trim();
    if (action.equals("register")) {
      if (!email.contains("@") || g(p, "password").isEmpty()) return fail("Enter an email and a password");
      if (find("users", "email", email) != null) return fail("This email is already registered");
      Obj u = map("id", String.valueOf(nextId++), "email", email, "password", p.get("password"), "name", g(p, "name"),
          "mobile", g(p, "mobile"), "level", 0, "credit", 0, "gender", p.getOrDefault("gender", "0"),
          "birthyear", Long.valueOf(p.getOrDefault("birthyear", "0")));
      list("users").add(u);
      return ok("msg", "Your account was made, you can log in now", "user", userJson(u));
    }
    if (action.equals("login")) {
      String name = g(p, "username").trim();
      Obj u = find("users", "email", name);
      if (u == null) u = find("users", "mobile", name);
      if (u == null || !str(u, "password").equals(p.get("password"))) return fail("Wrong email or password");
      String token = UUID.randomUUID().toString().replace("-", "");
      tokens.put(token, u);
      return ok("msg", "Welcome " + u.get("name"), "token", token, "user", userJson(u));
    }
    // forgotpass: the key must name a captcha image this server served (one try), and the text must match it
    String code = captchas.remove(g(p, "captkey"));
    if (code == null) return fail("The security code has expired, load a new one");
    if (!code.equals(g(p, "captcha").trim())) return fail("Wrong security code");
    if (find("users", "email", email) == null) return fail("No account has this email");
    return ok("msg", "A link to set a new password was sent to " + email);
  }

  /**
   * Payment verification: unpaid unless a test posted /test/paid?token=T before, T being the
   * purchasetoken sent (used once). Paid: product=ID makes it owned; a credit sku adds credit;
   * a subscription sku extends the subscription to provider id (0: the full subscription).
   */
  static Obj verify(Map<String, String> p, Obj u, Obj pr) {
    String token = g(p, "purchasetoken"), id = p.getOrDefault("id", "43629");
    Obj sku = find("iab", "sku", p.get("sku"));
    if (pr == null && sku == null) return fail("Unknown item");
    if (pr == null && num(sku, "credit") == 0 && !id.equals("0") && find("providers", "id", id) == null) return fail("Provider not found");
    if (!paid.remove(token)) return fail("The payment was not completed");
    long credit = pr == null ? num(sku, "credit") : 0, gift = pr == null ? num(sku, "gift") : 0;
    if (pr != null) add(u, "owns", str(pr, "id"));
    else if (credit > 0) u.put("credit", num(u, "credit") + credit + gift);
    else if (id.equals("0")) u.put("fullsub", true);
    else {
      Obj s = sub(u, id);
      LocalDate now = LocalDate.now(), end = s == null ? now : LocalDate.parse(str(s, "end"));
      if (s == null) add(u, "subs", s = map("provider", Long.valueOf(id), "start", now.toString()));
      s.put("end", (end.isBefore(now) ? now : end).plusMonths(num(sku, "months")).toString());
    }
    return ok("msg", "Payment verified", "receipt", map("sku", g(p, "sku"), "payload", p.getOrDefault("payload", "0"), "token", token,
        "finalStatus", 1, "creditBuyed", credit, "giftCredit", gift, "newCreditAmount", num(u, "credit")), "user", userJson(u));
  }

  /** Top categories of provider and type (learning or none), or the one category cat. */
  static Obj categories(Map<String, String> p) {
    List<Object> l = new ArrayList<>();
    if (p.containsKey("cat")) {
      Obj c = cat(p.get("cat"));
      return c == null ? fail("Category not found") : ok("cats", List.of(category(c)));
    }
    for (Obj c : list("categories"))
      if ((!p.containsKey("provider") || str(c, "provider").equals(p.get("provider"))) && str(c, "type").equals(g(p, "type")))
        l.add(category(c));
    return list(l, "cats");
  }

  static Obj category(Obj c) {
    Obj j = map("id", c.get("id"), "name", c.get("name"), "provider", find("providers", "id", str(c, "provider")).get("name"),
        "count", query(Map.of("cat", str(c, "id")), null).size());
    if (c.containsKey("subcats")) {
      List<Object> subs = new ArrayList<>();
      for (Obj s : list(c, "subcats")) subs.add(category(s));
      j.put("subcats", subs);
    }
    return j;
  }

  /** A category or subcategory by id; subcategories know their parent (and provider) from the start. */
  static Obj cat(String id) {
    for (Obj c : list("categories")) {
      if (str(c, "id").equals(id)) return c;
      for (Obj s : list(c, "subcats")) if (str(s, "id").equals(id)) return s;
    }
    return null;
  }

  /** The products matching the filters the app sends (ProductsParams.FILTER_NAMES but group), sorted. */
  static List<Obj> query(Map<String, String> p, Obj u) {
    List<Obj> r = new ArrayList<>();
    Obj pack = find("products", "id", p.get("productsinpack"));
    for (Obj pr : list("products")) {
      String id = str(pr, "id");
      long price = num(pr, "price");
      if (p.containsKey("provider") && !prov(pr).equals(p.get("provider"))
          || p.containsKey("cat") && !inCat(pr, p.get("cat"))
          || p.containsKey("nocat") && inCat(pr, p.get("nocat"))
          || p.containsKey("tag") && !has(lst(pr, "genres"), p.get("tag")) && !has(lst(pr, "tags"), p.get("tag"))
          || p.containsKey("search") && !(str(pr, "name") + " " + str(pr, "text")).toLowerCase().contains(p.get("search").toLowerCase())
          || "1".equals(p.get("owned")) && !owns(u, pr)
          || "1".equals(p.get("favorite")) && (u == null || !has(lst(u, "favorites"), id))
          || p.containsKey("productsinpack") && (pack == null || !has(lst(pack, "pack"), id))
          || p.containsKey("packsofproduct") && !has(lst(pr, "pack"), p.get("packsofproduct"))
          || p.containsKey("minprice") && price < Long.parseLong(p.get("minprice"))
          || p.containsKey("maxprice") && price > Long.parseLong(p.get("maxprice"))
          || p.containsKey("person") && role(p.get("person"), id) == null)
        continue;
      r.add(pr);
    }
    String sort = g(p, "sort");
    if (sort.equals("name")) r.sort(Comparator.comparing(o -> str(o, "name")));
    else if (List.of("newest", "new", "allvisit", "highprice").contains(sort)) // newest: the highest ids
      r.sort(Comparator.comparingLong(o -> -num(o, sort.equals("allvisit") ? "visit" : sort.equals("highprice") ? "price" : "id")));
    return r;
  }

  /** cat: a category id (with its subcategories), or module:free, module:featured, module:packs. */
  static boolean inCat(Obj pr, String cat) {
    if (cat.startsWith("module:"))
      return cat.equals("module:free") ? num(pr, "price") <= 0 : cat.equals("module:featured") ? pr.get("featured") == Boolean.TRUE : !lst(pr, "pack").isEmpty();
    return str(pr, "cat").equals(cat) || str(cat(str(pr, "cat")), "parent").equals(cat);
  }

  static Obj product(Obj pr, Obj u, boolean full, String person) {
    String id = str(pr, "id");
    boolean owns = owns(u, pr);
    Obj j = map("id", pr.get("id"), "name", pr.get("name"), "category", cat(str(pr, "cat")).get("name"), "thumb", image("products/" + id),
        "price", num(pr, "price"), "owns", owns, "is_pack", !lst(pr, "pack").isEmpty(), "favorite", u != null && has(lst(u, "favorites"), id));
    if (person != null) j.put("occupation", role(person, id));
    if (!full) return j;
    Object text = pr.getOrDefault("text", pr.get("name"));
    j.putAll(map("text", text, "shorttext", text, "category_id", pr.get("cat"),
        "oldprice", num(pr, "oldprice"), "year", pr.get("year"), "provider", Long.valueOf(prov(pr)), "provider_name", find("providers", "id", prov(pr)).get("name"),
        "image", image("products/" + id + "-large"), "visit", pr.get("visit"), "length", num(pr, "length"), "featured", pr.get("featured") == Boolean.TRUE,
        "teaser", pr.get("teaser") == Boolean.TRUE ? "http://live.example/media/" + id + "-teaser.mp4" : ""));
    for (String k : List.of("tags", "genres")) {
      Obj names = new Obj();
      for (Object t : lst(pr, k)) names.put(String.valueOf(t), ((Obj) data.get(k)).get(String.valueOf(t)));
      j.put(k, names);
    }
    if (pr.containsKey("pack")) j.put("pack", pr.get("pack"));
    if (num(pr, "price") <= 0 || owns) { // media links only for those who may play them
      List<Object> files = new ArrayList<>();
      for (Obj f : list(pr, "files")) {
        Obj fj = new Obj();
        fj.putAll(f);
        fj.put("file", "http://live.example/media/" + id + "-" + files.size() + "-q" + f.get("quality") + ".mp4");
        files.add(fj);
      }
      j.put("files", files);
    }
    return j;
  }

  /** Slides and sections of home.main or home.learning (type=learning); a section's list is its query's products. */
  static Obj home(Map<String, String> p, Obj u) {
    Obj h = (Obj) ((Obj) data.get("home")).get("learning".equals(p.get("type")) ? "learning" : "main");
    List<Object> sections = new ArrayList<>();
    for (Obj s : list(h, "sections")) {
      Map<String, String> q = new HashMap<>((Map<String, String>) s.get("query"));
      if (p.containsKey("provider")) q.put("provider", p.get("provider"));
      List<Object> items = new ArrayList<>();
      for (Obj pr : query(q, u)) if (items.size() < 10) items.add(product(pr, u, false, null));
      Obj j = new Obj();
      j.putAll(s);
      j.remove("query");
      j.put("list", items);
      sections.add(j);
    }
    return ok("slides", h.get("slides"), "sections", sections, "slidetime", h.get("slidetime"));
  }

  /** A person; role: the occupation in one product. */
  static Obj person(Obj pe, Obj u, String role) {
    Obj j = pick(pe, "person_id", "name_fa", "name_en", "likes", "occupation", "birthday", "birthplace", "nationality", "biography");
    j.putAll(map("photo", image("persons/" + pe.get("person_id")), "liked", u != null && has(lst(pe, "likers"), str(u, "id"))));
    if (role != null) j.put("occupation", role);
    return j;
  }

  static Obj provider(Obj pv, Obj u) {
    Obj j = pick(pv, "id", "name", "avatar", "headerbg", "info", "website", "email", "phone", "price"),
        s = u == null ? null : sub(u, str(pv, "id"));
    boolean active = s != null && !LocalDate.parse(str(s, "end")).isBefore(LocalDate.now());
    j.put("owns", u != null && (active || u.get("fullsub") == Boolean.TRUE));
    j.put("endDate", active ? s.get("end") : "");
    return j;
  }

  /** A channel of the list, or with details and links (links only: onlyLinks=1); links on live.example. */
  static Obj channel(Obj c, boolean full, boolean linksOnly) {
    String base = "live.example/live/" + c.get("table") + "-" + c.get("_id");
    Obj j = map("_id", c.get("_id"), "name", c.get("name"), "icon", c.getOrDefault("icon", str(c, "_id")));
    if (!full) return j;
    if (!linksOnly) j.putAll(pick(c, "about", "freq", "intro", "programs_url", "programs_select", "programs_flags", "programs_cookie"));
    j.put("m3u8", "http://" + base + ".m3u8");
    for (Object q : lst(c, "q")) j.put("q" + q, "http://" + base + "-" + q + ".m3u8");
    List<Object> servers = lst(c, "s");
    for (int i = 1; i <= servers.size(); i++) j.put("s" + i, servers.get(i - 1) + "://" + base + "-s" + i + ".mp3");
    return j;
  }

  // ---------------------------------------------------------------- other hosts

  /**
   * The page ChannelProgramsFragment scrapes: one table per weekday (id d0..d6 numbered from
   * Saturday, as the app reads them: Saturday d0, Sunday d1 … Friday d6; ?day=N, Sunday 0: that
   * day only) with rows start, name, length, description. A channel with programs_cookie
   * "name|value" lists nothing unless that cookie is sent.
   */
  static String schedule(String table, String id, String day, String cookie) {
    Obj c = channel(table, id);
    if (c == null) return null;
    StringBuilder h = new StringBuilder("<html><head><title>" + c.get("name") + "</title></head><body><h1>" + c.get("name") + "</h1>");
    String need = str(c, "programs_cookie").replace('|', '=');
    if (!need.isEmpty() && (cookie == null || !cookie.contains(need))) return h.append("<p>Choose your region first.</p></body></html>").toString();
    List<Object> names = lst(data, "programs");
    for (int d = 0; d < 7; d++) {
      if (day != null && !day.equals(String.valueOf(d))) continue;
      h.append("<h2>").append(DAYS[d]).append("</h2><table class=\"programs\" id=\"d").append((d + 1) % 7).append("\"><tbody>");
      for (int k = 0; k < 6; k++) {
        Object name = names.get((int) ((num(c, "_id") + d + k) % names.size()));
        h.append(String.format("<tr><td>%02d:00</td><td>%s</td><td>%d</td><td>%s on %s, %s</td></tr>", 6 + 3 * k, name, 30 + 30 * (k % 3), name, c.get("name"), DAYS[d]));
      }
      h.append("</tbody></table>");
    }
    return h.append("</body></html>").toString();
  }

  /** zentevia.ir/api.php: type=ad answers adId|imageUrl|target (the ads in turn), type=count counts a view of id. */
  static synchronized String ad(Map<String, String> p) {
    if ("count".equals(p.get("type"))) return String.valueOf(adViews.merge(g(p, "id"), 1, Integer::sum));
    Obj a = list("ads").get(adTurn++ % list("ads").size());
    return a.get("id") + "|" + a.get("image") + "|" + a.get("target");
  }

  static String faq(String lang) {
    StringBuilder h = new StringBuilder("<html lang=\"" + lang + "\"><head><title>Help</title></head><body><h1>Questions and answers</h1>");
    for (Object qa : lst(data, "faq")) h.append("<h3>").append(((List<?>) qa).get(0)).append("</h3><p>").append(((List<?>) qa).get(1)).append("</p>");
    return h.append("</body></html>").toString();
  }

  /** The 5-digit code of the key (made on first request, kept until forgotpass checks it), drawn as blocks. */
  static byte[] captcha(String key) throws Exception {
    String code;
    synchronized (Server.class) { code = captchas.computeIfAbsent(key, k -> String.format("%05d", new Random().nextInt(100000))); }
    int s = 5, w = 12 + code.length() * 4 * s, h = 12 + 5 * s;
    int[] px = new int[w * h];
    Arrays.fill(px, 0xf0f0e0);
    for (int d = 0; d < code.length(); d++)
      for (int b = 0; b < 15; b++)
        if (DIGITS[code.charAt(d) - '0'].charAt(b) == '1')
          for (int y = 0; y < s; y++) for (int x = 0; x < s; x++) px[(6 + b / 3 * s + y) * w + 6 + d * 4 * s + b % 3 * s + x] = 0x203060;
    return png(w, h, px);
  }

  static byte[] png(int w, int h, int[] rgb) throws Exception {
    ByteArrayOutputStream raw = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
    try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
      for (int y = 0; y < h; y++) {
        z.write(0); // no filter
        for (int x = 0; x < w; x++) z.write(new byte[]{(byte) (rgb[y * w + x] >> 16), (byte) (rgb[y * w + x] >> 8), (byte) rgb[y * w + x]});
      }
    }
    out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
    chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[]{8, 2, 0, 0, 0}).array());
    chunk(out, "IDAT", raw.toByteArray());
    chunk(out, "IEND", new byte[0]);
    return out.toByteArray();
  }

  static void chunk(ByteArrayOutputStream out, String type, byte[] b) {
    CRC32 crc = new CRC32();
    crc.update(type.getBytes());
    crc.update(b);
    out.writeBytes(ByteBuffer.allocate(4).putInt(b.length).array());
    out.writeBytes(type.getBytes());
    out.writeBytes(b);
    out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
  }

  // ---------------------------------------------------------------- data helpers

  /** The account of the token (and of user, when not 0); null when anonymous or unknown. */
  static Obj user(Map<String, String> p) {
    Obj u = tokens.get(g(p, "token"));
    String id = p.getOrDefault("user", "0");
    return u != null && (id.equals("0") || id.equals(str(u, "id"))) ? u : null;
  }

  static Obj userJson(Obj u) {
    return pick(u, "id", "name", "email", "mobile", "level", "credit", "gender", "birthyear");
  }

  /** Owned: bought (itself or a pack holding it), or a running subscription to its provider, or the full one. */
  static boolean owns(Obj u, Obj pr) {
    if (u == null) return false;
    if (has(lst(u, "owns"), str(pr, "id")) || u.get("fullsub") == Boolean.TRUE) return true;
    for (Object o : lst(u, "owns")) if (has(lst(find("products", "id", String.valueOf(o)), "pack"), str(pr, "id"))) return true;
    Obj s = sub(u, prov(pr));
    return s != null && !LocalDate.parse(str(s, "end")).isBefore(LocalDate.now());
  }

  static Obj sub(Obj u, String provider) {
    for (Obj s : list(u, "subs")) if (str(s, "provider").equals(provider)) return s;
    return null;
  }

  static String prov(Obj pr) {
    return pr.containsKey("provider") ? str(pr, "provider") : "43629";
  }

  static String role(String person, String product) {
    Obj pe = find("persons", "person_id", person);
    return pe == null ? null : (String) ((Obj) pe.get("roles")).get(product);
  }

  static Obj channel(String table, String id) {
    for (Obj c : list("channels")) if (str(c, "table").equals(table) && str(c, "_id").equals(id)) return c;
    return null;
  }

  static String image(String name) {
    return "http://dl.media-app.example/app/" + name + ".png";
  }

  static List<Object> page(List<Object> l, Map<String, String> p) {
    int per = Integer.parseInt(p.getOrDefault("perpage", "24")), from = (Integer.parseInt(p.getOrDefault("page", "1")) - 1) * per;
    return from >= l.size() || from < 0 ? List.of() : l.subList(from, Math.min(l.size(), from + per));
  }

  static Obj find(String listName, String key, String value) {
    for (Obj m : list(listName)) if (str(m, key).equals(value)) return m;
    return null;
  }

  static List<Obj> list(String name) {
    return (List<Obj>) data.get(name);
  }

  static List<Obj> list(Obj m, String key) {
    return (List<Obj>) (List<?>) lst(m, key);
  }

  static List<Object> lst(Obj m, String key) {
    return m != null && m.get(key) instanceof List ? (List<Object>) m.get(key) : new ArrayList<>();
  }

  static void add(Obj m, String key, Object value) {
    ((List<Object>) m.computeIfAbsent(key, k -> new ArrayList<>())).add(value);
  }

  static boolean has(List<Object> l, String id) {
    for (Object o : l) if (String.valueOf(o).equals(id)) return true;
    return false;
  }

  static String str(Obj m, String key) {
    return m == null || m.get(key) == null ? "" : String.valueOf(m.get(key));
  }

  static long num(Obj m, String key) {
    Object v = m.get(key);
    return v instanceof Number ? ((Number) v).longValue() : v == null ? 0 : Long.parseLong(v.toString());
  }

  static Obj pick(Obj m, String... keys) {
    Obj j = new Obj();
    for (String k : keys) if (m.containsKey(k)) j.put(k, m.get(k));
    return j;
  }

  static Obj map(Object... kv) {
    Obj m = new Obj();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  static Obj ok(Object... kv) {
    Obj m = map("status", true);
    m.putAll(map(kv));
    return m;
  }

  static String g(Map<String, String> p, String key) {
    return p.getOrDefault(key, "");
  }

  static Obj fail(String msg) {
    return map("status", false, "msg", msg);
  }

  static Obj needLogin() {
    return map("status", false, "needlogin", true, "msg", "Please log in first");
  }

  /** A list answer; an empty one is status false without msg, which the app's list screens show as empty. */
  static Obj list(List<Object> l, String key) {
    return l.isEmpty() ? map("status", false) : ok(key, l);
  }

  // ---------------------------------------------------------------- JSON

  static String json(Object o) {
    if (o instanceof Map || o instanceof Collection) {
      boolean m = o instanceof Map;
      StringJoiner j = new StringJoiner(",", m ? "{" : "[", m ? "}" : "]");
      for (Object v : m ? ((Map<?, ?>) o).entrySet() : (Collection<?>) o)
        j.add(m ? json(((Map.Entry<?, ?>) v).getKey()) + ":" + json(((Map.Entry<?, ?>) v).getValue()) : json(v));
      return j.toString();
    }
    if (!(o instanceof String)) return String.valueOf(o);
    StringBuilder b = new StringBuilder("\"");
    for (char c : ((String) o).toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
    return b.append('"').toString();
  }

  /** A small JSON reader: objects become Obj, arrays ArrayLists, numbers Long or Double. */
  static final class Json {
    final String s;
    int i;

    Json(String s) { this.s = s; }

    Object read() {
      ws();
      char c = s.charAt(i++);
      if (c == '{' || c == '[') {
        Obj m = new Obj();
        List<Object> l = new ArrayList<>();
        for (ws(); s.charAt(i) != (c == '{' ? '}' : ']'); ws()) {
          if (c == '[') l.add(read());
          else {
            String k = (String) read();
            ws();
            i++; // the colon
            m.put(k, read());
          }
          ws();
          if (s.charAt(i) == ',') i++;
        }
        i++;
        return c == '{' ? m : l;
      }
      if (c == '"') {
        StringBuilder b = new StringBuilder();
        for (char d; (d = s.charAt(i++)) != '"'; b.append(d))
          if (d == '\\') d = (d = s.charAt(i++)) == 'n' ? '\n' : d == 't' ? '\t' : d == 'u' ? (char) Integer.parseInt(s.substring(i, i += 4), 16) : d;
        return b.toString();
      }
      int start = --i;
      while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
      String t = s.substring(start, i);
      return t.equals("true") || t.equals("false") ? Boolean.valueOf(t) : t.equals("null") ? null : t.contains(".") ? (Object) Double.valueOf(t) : (Object) Long.valueOf(t);
    }

    void ws() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }
  }
}
