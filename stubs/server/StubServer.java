// Stand-in for the game's backend server: https://backend.example/api/settings and
// .../trivia_questions, every call under the settings' endpoint_url (https://api-host.example/api/)
// and the images under the settings' cdn_url (https://backend.example/images/).
// JDK only: java stubs/server/StubServer.java KEYSTORE.p12 PORT MAX_SECONDS [DATA_DIR]
// Content (settings, games, trivia questions, ratings, dialogs, known users) is read from DATA_DIR
// (default stubs/server/data) in the JSON the app's models parse; users, hints, owned games and
// progress live in memory only. It stops by itself after MAX_SECONDS.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  /** The ids the app treats as owned by every user (UserManager.startFreeGames). */
  static final Set<String> FREE_IDS = Set.of("1", "2", "3", "4", "46", "47", "48", "49", "107", "109");
  /** Hints of one daily bonus (the settings' daily_bonus texts say the same). */
  static final int DAILY_BONUS = 3;
  static final long DAY = 86400000L;

  static Map<String, Object> settings, trivia, ratings, dialogs;
  static final Map<String, Map<String, Object>> games = new LinkedHashMap<>();
  static final Map<String, Integer> levels = new HashMap<>();
  static final Map<String, User> users = new HashMap<>();
  static final Map<String, String> devices = new HashMap<>();  // device_id -> user id
  static final Map<String, String> socials = new HashMap<>();  // "vk:123" -> user id
  static final Map<String, Integer> triviaCursor = new HashMap<>();

  static class User {
    String id;
    int num;
    int hints;
    int triviaCorrect;
    long lastBonus;
    long dailyDate;
    String fcmToken;
    Map<String, Object> social;
    List<Object> games = new ArrayList<>();
    List<Object> dailyPrev = new ArrayList<>();
    List<Object> dailyCurrent = new ArrayList<>();
    Map<String, Object> progress = new TreeMap<>();
  }

  public static void main(String[] args) throws Exception {
    System.setProperty("java.awt.headless", "true");
    Path data = Paths.get(args.length > 3 ? args[3] : "stubs/server/data");
    settings = obj(parse(Files.readString(data.resolve("settings.json"))));
    trivia = obj(parse(Files.readString(data.resolve("trivia.json"))));
    ratings = obj(parse(Files.readString(data.resolve("ratings.json"))));
    dialogs = obj(parse(Files.readString(data.resolve("dialogs.json"))));
    // Players known from before (another device), each bound to its social account.
    for (Object o : list(parse(Files.readString(data.resolve("users.json"))))) {
      User u = new User();
      u.num = users.size() + 1;
      u.id = (String) obj(o).get("_id");
      u.hints = (int) num(obj(o).get("hints_count"));
      u.social = obj(obj(o).get("social_user"));
      users.put(u.id, u);
      socials.put(u.social.get("network_id") + ":" + u.social.get("id"), u.id);
    }
    for (Object o : list(parse(Files.readString(data.resolve("games.json"))))) {
      Map<String, Object> game = obj(o);
      Map<String, Object> content = obj(parse((String) game.get("data")));
      String type = content.get("crosswordType") == null ? null : (String) content.get("crosswordType");
      int level = "scan".equals(game.get("type")) ? (int) num(content.get("level"))
          : "quick".equals(type) ? 1 : ("speedy".equals(type) || "cryptic".equals(type) || "everyman".equals(type)) ? 2 : 3;
      games.put((String) game.get("id"), game);
      levels.put((String) game.get("id"), level);
    }

    char[] pw = "changeit".toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pw); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(ks, pw);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", ex -> {
      try {
        handle(ex);
      } catch (Exception e) {
        e.printStackTrace();
        send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
      }
    });
    server.start();
    System.out.println("[stub-server] listening on 127.0.0.1:" + args[1] + " for " + args[2] + " s");
    Thread.sleep(Long.parseLong(args[2]) * 1000);  // never outlives the build by much
    server.stop(0);
    System.exit(0);
  }

  static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    if (path.startsWith("/images/")) {
      // Every name under /images/ is answered here with a drawn picture, so no picture path is
      // ever missing. Only the name's hash picks the colour, and the name's prefix picks the
      // shape.
      send(ex, 200, "image/png", png(path.substring("/images/".length())));
      return;
    }
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    Map<String, Object> request = body.isBlank() ? new HashMap<>() : obj(parse(body));
    Map<String, Object> response = path.startsWith("/api/") ? answer(path.substring("/api/".length()), request) : null;
    System.out.println("[stub-server] " + ex.getRequestMethod() + " " + path + " user=" + request.get("user_id")
        + " -> " + (response == null ? "404" : "complete=" + response.get("complete")));
    if (response == null) {
      send(ex, 404, "text/plain", "no such call".getBytes(StandardCharsets.UTF_8));
    } else {
      send(ex, 200, "application/json; charset=utf-8", write(response).getBytes(StandardCharsets.UTF_8));
    }
  }

  /** One backend call: the answer's JSON object, or null for an unknown call. */
  static synchronized Map<String, Object> answer(String call, Map<String, Object> req) {
    User u = find(req);
    Map<String, Object> r = new LinkedHashMap<>();
    r.put("complete", true);
    switch (call) {
      case "init": {
        // A known user (same user or device id) comes back whole with update=true; a new one
        // keeps the hints it already has, and the answer's hints_count (0) is added to them.
        boolean known = u != null;
        if (!known) {
          u = new User();
          u.num = users.size() + 1;
          u.id = String.format("5a%022x", u.num);
          u.hints = Math.max(0, (int) num(req.get("hints_count")));
          users.put(u.id, u);
        }
        devices.put(str(req.get("device_id")), u.id);
        Map<String, Object> user = userJson(u);
        user.put("update", known);
        if (!known) user.put("hints_count", 0);
        r.put("user", user);
        r.put("games", new ArrayList<>());
        return r;
      }
      case "settings": {
        r = obj(copy(settings));
        r.put("complete", true);
        obj(r.get("daily_bonus")).put("time", u == null ? -1 : Math.max(0, (u.lastBonus + DAY - System.currentTimeMillis()) / 1000));
        if (u != null) r.put("user", userJson(u));
        return r;
      }
      case "login_social": {
        if (u == null) return fail(r);
        Map<String, Object> social = obj(req.get("social_user"));
        // An account seen first is bound to the asking user; later logins answer with its owner.
        String key = social.get("network_id") + ":" + social.get("id");
        socials.putIfAbsent(key, u.id);
        String owner = socials.get(key);
        User o = users.get(owner);
        o.social = social;
        Map<String, Object> answer = new LinkedHashMap<>(social);
        answer.put("db_user_id", owner);
        r.put("social_user", answer);
        r.put("user", userJson(o));
        // A fresh random token is handed out at each social login. No later call here reads it or
        // checks it.
        r.put("token", UUID.randomUUID().toString());
        return r;
      }
      case "trivia_questions": {
        // Each user (or device) walks through the questions in order, starting over at the end.
        List<Object> all = list(trivia.get("questions"));
        String key = u != null ? u.id : str(req.get("device_id"));
        int at = triviaCursor.getOrDefault(key, 0);
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < Math.min(num(req.get("count")), all.size()); i++) out.add(all.get((at + i) % all.size()));
        triviaCursor.put(key, (at + out.size()) % all.size());
        r.put("questions", out);
        return r;
      }
      // Events are answered with complete=true and dropped, so nothing about them is kept.
      case "event":
        return r;
      case "fcm_token":
        if (u == null) return fail(r);
        u.fcmToken = str(req.get("token"));
        return r;
      case "rating": {
        // The tables of ratings.json with the asking user put in by points: 10 per finished game
        // of the type, or one per right trivia answer.
        int type = (int) num(req.get("type_code"));
        r.putAll(obj(copy(ratings)));
        r.put("type_code", type);
        for (Object t : list(r.get("ratings_list"))) {
          Map<String, Object> table = obj(t);
          List<Object> rows = list(table.get("rating"));
          Map<String, Object> mine = null;
          if (u != null) {
            mine = new LinkedHashMap<>();
            mine.put("name", u.social != null ? u.social.get("name") : "Вы");
            mine.put("points", points(u, type));
            mine.put("avatar_url", u.social != null ? u.social.get("avatar_url") : null);
            mine.put("id", u.id);
            rows.add(mine);
            table.put("user_rating", mine);
          }
          rows.sort((a, b) -> Long.compare(num(obj(b).get("points")), num(obj(a).get("points"))));
          for (int i = 0; i < rows.size(); i++) obj(rows.get(i)).put("place", i + 1);
        }
        return r;
      }
      case "request_games": {
        List<Object> out = new ArrayList<>();
        if (req.get("games_ids") != null) {
          for (Object id : list(req.get("games_ids"))) if (games.containsKey(str(id))) out.add(games.get(str(id)));
        } else {
          if (u == null) return fail(r);
          for (Object o : list(req.get("games"))) {
            Map<String, Object> base = obj(o);
            String id = str(base.get("id"));
            int type = (int) num(base.get("type"));
            for (long n = Math.max(1, num(base.get("count"))); n > 0; n--) {
              if (id == null || !games.containsKey(id)) id = unowned(u, type, (int) num(base.get("level")));
              if (id == null) id = unowned(u, type, -1);
              if (id == null) break;
              if (!owned(u, id)) u.games.add(id);
              out.add(games.get(id));
              id = null;
            }
          }
          if (out.isEmpty()) return fail(r);
        }
        r.put("games", out);
        if (u != null) r.put("user", userJson(u));
        return r;
      }
      case "unlock_game": {
        // The game's cost (its type's variant for its level) is taken from the user's hints.
        String id = str(req.get("game_id"));
        if (u == null || !games.containsKey(id) || u.hints < cost(id)) return fail(r);
        u.hints -= cost(id);
        u.dailyPrev.remove(id);
        if (!u.games.contains(id)) u.games.add(id);
        r.put("user", userJson(u));
        return r;
      }
      case "process_purchase": {
        List<Object> out = new ArrayList<>();
        for (Object o : list(req.get("purchases"))) {
          Map<String, Object> purchase = obj(parse(str(obj(o).get("original_json"))));
          for (Object p : list(obj(settings.get("shop")).get("products"))) {
            if (obj(p).get("product_id").equals(purchase.get("productId"))) {
              Map<String, Object> product = obj(copy(p));
              product.put("purchaseToken", purchase.get("purchaseToken"));
              out.add(product);
              // The purchased hints are the user's on the server too (the app adds them on its side
              // and reports its total), so a settings reply that overtakes that report agrees.
              if (u != null) u.hints += (int) num(obj(p).get("product_count"));
            }
          }
        }
        r.put("purchases", out);
        return r;
      }
      case "request_free_games": {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> game : games.values()) {
          if (num(game.get("type_code")) == num(req.get("type_code")) && FREE_IDS.contains(game.get("id"))) out.add(game);
        }
        r.put("games", out);
        return r;
      }
      case "daily_bonus": {
        // Once a day; the answer's user.hints_count is the bonus itself, plus one new game of the
        // main type while there is one.
        long now = System.currentTimeMillis();
        if (u == null || now < u.lastBonus + DAY) return fail(r);
        int amount = Boolean.TRUE.equals(req.get("doubled")) ? 2 * DAILY_BONUS : DAILY_BONUS;
        u.hints += amount;
        u.lastBonus = now;
        List<Object> out = new ArrayList<>();
        String id = unowned(u, mainType(), -1);
        if (id != null) {
          u.games.add(id);
          out.add(games.get(id));
        }
        Map<String, Object> user = userJson(u);
        user.put("hints_count", amount);
        r.put("games", out);
        r.put("user", user);
        return r;
      }
      case "request_daily_games": {
        // A new day moves the current daily games to the previous ones and picks a new one.
        if (u == null) return fail(r);
        if (u.dailyDate != today()) {
          u.dailyPrev.addAll(u.dailyCurrent);
          u.dailyCurrent = new ArrayList<>();
          String id = unowned(u, mainType(), -1);
          if (id != null) u.dailyCurrent.add(id);
          u.dailyDate = today();
        }
        r.put("user", userJson(u));
        return r;
      }
      case "ads_dialog":
        r.putAll(obj(copy(dialogs)));
        return r;
      case "user_stat": {
        if (u == null) return fail(r);
        if (req.get("hint_events") != null && req.get("hints_count") != null) u.hints = (int) num(req.get("hints_count"));
        if (req.get("trivia_events") != null) {
          for (Object e : list(req.get("trivia_events"))) if (Boolean.TRUE.equals(obj(e).get("correct"))) u.triviaCorrect++;
        }
        if (req.get("games_progress") != null) {
          List<Object> hashes = new ArrayList<>();
          for (Object p : list(req.get("games_progress"))) {
            u.progress.put(str(obj(p).get("id")), p);
            Map<String, Object> hash = new LinkedHashMap<>();
            hash.put("id", obj(p).get("id"));
            hash.put("hash", obj(p).get("hash"));
            hashes.add(hash);
          }
          r.put("update_progress", false);
          r.put("games_progress", hashes);
          r.put("user", userJson(u));
        }
        return r;
      }
      case "restore_progress": {
        if (u == null) return fail(r);
        List<Object> started = new ArrayList<>(), finished = new ArrayList<>();
        for (Object p : u.progress.values()) (Boolean.TRUE.equals(obj(p).get("finished")) ? finished : started).add(p);
        Map<String, Object> progress = new LinkedHashMap<>();
        if (!started.isEmpty()) progress.put("started", started);
        if (!finished.isEmpty()) progress.put("finished", finished);
        r.put("progress", progress);
        r.put("user", userJson(u));
        return r;
      }
      default:
        return null;
    }
  }

  static User find(Map<String, Object> req) {
    User u = users.get(str(req.get("user_id")));
    return u != null ? u : users.get(devices.get(str(req.get("device_id"))));
  }

  static Map<String, Object> fail(Map<String, Object> r) {
    r.put("complete", false);
    return r;
  }

  static Map<String, Object> userJson(User u) {
    Map<String, Object> current = new LinkedHashMap<>();
    current.put("date", u.dailyDate);
    current.put("games_ids", u.dailyCurrent);
    Map<String, Object> daily = new LinkedHashMap<>();
    daily.put("prev_games_ids", u.dailyPrev);
    daily.put("update", u.dailyDate != today());
    daily.put("current", current);
    Map<String, Object> user = new LinkedHashMap<>();
    user.put("_id", u.id);
    user.put("hints_count", u.hints);
    user.put("user_num", u.num);
    user.put("games_ids", u.games);
    // These are fixed values: no user here ever has premium games or a premium end, and the user's
    // update and temp flags are always false.
    user.put("premium_ids", new ArrayList<>());
    user.put("premium_end", 0);
    user.put("update", false);
    user.put("temp", false);
    user.put("daily", daily);
    return user;
  }

  static long today() {
    return LocalDate.now(ZoneOffset.UTC).toEpochDay() * DAY;
  }

  static boolean owned(User u, String id) {
    return FREE_IDS.contains(id) || u.games.contains(id) || u.dailyPrev.contains(id) || u.dailyCurrent.contains(id);
  }

  /** The first game of the type (and level, unless -1) that the user does not own yet. */
  static String unowned(User u, int type, int level) {
    for (Map<String, Object> game : games.values()) {
      String id = (String) game.get("id");
      if (num(game.get("type_code")) == type && (level < 0 || levels.get(id) == level) && !owned(u, id)) return id;
    }
    return null;
  }

  static int mainType() {
    for (Object t : list(settings.get("game_types"))) if (Boolean.TRUE.equals(obj(t).get("main"))) return (int) num(obj(t).get("type_code"));
    return 2;
  }

  static int cost(String id) {
    String[] variants = {"easy", "medium", "hard"};
    int level = levels.get(id);
    for (Object t : list(settings.get("game_types"))) {
      if (num(obj(t).get("type_code")) == num(games.get(id).get("type_code")) && level >= 1 && level <= 3) {
        return (int) num(obj(obj(obj(t).get("variants")).get(variants[level - 1])).get("cost"));
      }
    }
    return 5;
  }

  static int points(User u, int type) {
    for (Object t : list(settings.get("game_types"))) {
      if (num(obj(t).get("type_code")) == type && "trivia".equals(obj(t).get("type_model_code"))) return u.triviaCorrect;
    }
    int points = 0;
    for (Object p : u.progress.values()) {
      Map<String, Object> game = games.get(str(obj(p).get("id")));
      if (game != null && num(game.get("type_code")) == type && Boolean.TRUE.equals(obj(p).get("finished"))) points += 10;
    }
    return points;
  }

  /** A placeholder picture: one solid shape on white, a circle for avatars, else a square. */
  static byte[] png(String name) throws IOException {
    BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, 64, 64);
    g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 255f, 0.7f, 0.8f));
    if (name.startsWith("avatar")) g.fillOval(8, 8, 48, 48); else g.fillRect(12, 12, 40, 40);
    g.dispose();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(img, "png", out);
    return out.toByteArray();
  }

  static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  // A small JSON reader and writer: objects become LinkedHashMap, arrays ArrayList, numbers Long
  // or Double.

  @SuppressWarnings("unchecked")
  static Map<String, Object> obj(Object o) {
    return (Map<String, Object>) o;
  }

  @SuppressWarnings("unchecked")
  static List<Object> list(Object o) {
    return o == null ? new ArrayList<>() : (List<Object>) o;
  }

  static long num(Object o) {
    return o == null ? 0 : ((Number) o).longValue();
  }

  static String str(Object o) {
    return o == null ? null : o.toString();
  }

  static Object copy(Object o) {
    return parse(write(o));
  }

  static Object parse(String s) {
    return value(s, new int[] {0});
  }

  static Object value(String s, int[] p) {
    skip(s, p);
    char c = s.charAt(p[0]);
    if (c == '{' || c == '[') {
      boolean isObject = c == '{';
      Map<String, Object> m = new LinkedHashMap<>();
      List<Object> l = new ArrayList<>();
      p[0]++;
      skip(s, p);
      if (s.charAt(p[0]) == (isObject ? '}' : ']')) {
        p[0]++;
      } else {
        do {
          if (isObject) {
            String key = (String) value(s, p);
            skip(s, p);
            p[0]++;  // ':'
            m.put(key, value(s, p));
          } else {
            l.add(value(s, p));
          }
          skip(s, p);
        } while (s.charAt(p[0]++) == ',');
      }
      return isObject ? m : l;
    }
    if (c == '"') {
      StringBuilder b = new StringBuilder();
      p[0]++;
      while ((c = s.charAt(p[0]++)) != '"') {
        if (c == '\\') {
          c = s.charAt(p[0]++);
          if (c == 'u') {
            b.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16));
            p[0] += 4;
          } else {
            b.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c);
          }
        } else {
          b.append(c);
        }
      }
      return b.toString();
    }
    for (String word : new String[] {"true", "false", "null"}) {
      if (s.startsWith(word, p[0])) {
        p[0] += word.length();
        return word.equals("null") ? null : Boolean.valueOf(word);
      }
    }
    int start = p[0];
    while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
    String n = s.substring(start, p[0]);
    return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
  }

  static void skip(String s, int[] p) {
    while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
  }

  static String write(Object v) {
    StringBuilder b = new StringBuilder();
    write(v, b);
    return b.toString();
  }

  static void write(Object v, StringBuilder b) {
    if (v instanceof Map) {
      b.append('{');
      String sep = "";
      for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
        b.append(sep);
        write(e.getKey().toString(), b);
        b.append(':');
        write(e.getValue(), b);
        sep = ",";
      }
      b.append('}');
    } else if (v instanceof List) {
      b.append('[');
      String sep = "";
      for (Object o : (List<?>) v) {
        b.append(sep);
        write(o, b);
        sep = ",";
      }
      b.append(']');
    } else if (v instanceof String) {
      b.append('"');
      for (char c : ((String) v).toCharArray()) {
        if (c == '"' || c == '\\') b.append('\\').append(c);
        else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
        else b.append(c);
      }
      b.append('"');
    } else if (v instanceof Double && (Double) v == Math.rint((Double) v) && !((Double) v).isInfinite()) {
      b.append(((Double) v).longValue());
    } else {
      b.append(v);
    }
  }
}
