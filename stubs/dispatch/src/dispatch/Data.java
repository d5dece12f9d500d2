package dispatch;

import static dispatch.Wire.m;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server's world: the data file (sections "[name]" followed by "key: value" lines, '#' starts a comment)
 * and what the connected taxis have told it since. Times in the file are minutes from the server's start ("+10", "-90").
 */
final class Data {
    final List<Map<String, String>> sections = new ArrayList<>();
    final List<Taxi> taxis = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final long started = System.currentTimeMillis();
    long nextOrderId = 90001;

    static final class Taxi {
        Map<String, String> acc;
        int licence, pin, number, state, previousState, areaId, standId, queuePosition = -1;
        double lat, lon, balance;
        long freeSince, standSince;
        boolean available = true, initialized;
        final Set<Integer> preferences = new HashSet<>();
        final Set<Long> shifts = new HashSet<>();
        DispatchServer.Session session;
        Order order, offered;
    }

    static final class Order {
        Map<String, String> d;
        long id;
        String kind;   // waiting | stock | reservation
        int status;    // 0 waiting, 1 offered, 2 accepted, 3 arrived, 4 customer in car, 5 finished, 6 cancelled
        Taxi taxi;
        double price, discount;
        int paymentMethod, mileage, cancelReason;
        long pickup, created, accepted, finished;
        final Set<Integer> rejectedBy = new HashSet<>();
        final List<Object> vias = new ArrayList<>(), viaPassengers = new ArrayList<>();
    }

    Data(Path file) throws IOException {
        Map<String, String> s = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.replaceAll("\\s+#.*$", "").trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.startsWith("[")) {
                sections.add(s = new LinkedHashMap<>());
                s.put("_", line.substring(1, line.indexOf(']')));
            } else if (s != null && line.indexOf(':') > 0) {
                s.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
            }
        }
        for (Map<String, String> a : all("account")) {
            Taxi t = new Taxi();
            t.acc = a;
            t.licence = (int) Long.parseLong(a.get("licence"));
            t.pin = i(a, "pin");
            t.number = i(a, "taxi");
            t.balance = f(a, "balance");
            t.state = 0;
            for (String p : a.getOrDefault("preferences", "").split("[ ,]+")) if (!p.isEmpty()) t.preferences.add(Integer.parseInt(p));
            taxis.add(t);
        }
        for (Map<String, String> d : all("order")) {
            Order o = new Order();
            o.d = d;
            o.id = Long.parseLong(d.get("id"));
            o.kind = d.getOrDefault("kind", "waiting");
            o.price = f(d, "price");
            o.pickup = time(d.get("pickup"));
            o.created = time(d.getOrDefault("created", "+0"));
            if (d.containsKey("taxi")) o.taxi = taxi(i(d, "taxi"));
            orders.add(o);
        }
    }

    List<Map<String, String>> all(String name) {
        List<Map<String, String>> r = new ArrayList<>();
        for (Map<String, String> s : sections) if (s.get("_").equals(name)) r.add(s);
        return r;
    }

    String server(String key, String def) {
        for (Map<String, String> s : all("server")) if (s.containsKey(key)) return s.get(key);
        return def;
    }

    static int i(Map<String, String> s, String k) {
        String v = s.get(k);
        return v == null || v.isEmpty() ? 0 : Integer.parseInt(v);
    }

    static double f(Map<String, String> s, String k) {
        String v = s.get(k);
        return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
    }

    /** "+10" / "-90": minutes from the server's start; empty: 0 (no date). */
    long time(String v) {
        return v == null || v.isEmpty() ? 0 : started + Long.parseLong(v.replace("+", "")) * 60000;
    }

    Taxi taxi(int number) {
        for (Taxi t : taxis) if (t.number == number) return t;
        return null;
    }

    Order order(Object orderIdRecord) {
        long id = ((Number) ((Map<?, ?>) orderIdRecord).get("id")).longValue();
        for (Order o : orders) if (o.id == id) return o;
        return null;
    }

    // ---- areas and stands ----

    static double[][] outline(Map<String, String> area) {
        String[] pts = area.get("outline").split(",");
        double[][] r = new double[pts.length][];
        for (int k = 0; k < pts.length; k++) {
            String[] ll = pts[k].trim().split("\\s+");
            r[k] = new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])};
        }
        return r;
    }

    /** The id of the first area whose outline holds the point, 0 if none. */
    int areaAt(double lat, double lon) {
        for (Map<String, String> a : all("area")) {
            double[][] p = outline(a);
            boolean in = false;
            for (int k = 0, j = p.length - 1; k < p.length; j = k++)
                if ((p[k][1] > lon) != (p[j][1] > lon) && lat < (p[j][0] - p[k][0]) * (lon - p[k][1]) / (p[j][1] - p[k][1]) + p[k][0]) in = !in;
            if (in) return i(a, "id");
        }
        return 0;
    }

    /** Free taxis of an area in the order they got free there; taxis on a stand in the order they joined it. */
    List<Taxi> queue(int areaId, int standId) {
        List<Taxi> q = new ArrayList<>();
        for (Taxi t : taxis)
            if (t.session != null && (standId != 0 ? t.standId == standId : t.state == 2 && t.areaId == areaId && areaId != 0)) q.add(t);
        q.sort((a, b) -> Long.compare(standId != 0 ? a.standSince : a.freeSince, standId != 0 ? b.standSince : b.freeSince));
        return q;
    }

    // ---- records as the wire layouts name them ----

    /** "Złota 44, Warszawa @ 52.2305 21.0010" */
    Map<String, Object> address(String text, long id) {
        Map<String, Object> a = m("id", id);
        if (text == null) return a;
        String[] p = text.split("@");
        String[] sc = p[0].split(",");
        String street = sc[0].trim();
        int sp = street.lastIndexOf(' ');
        if (sp > 0 && Character.isDigit(street.charAt(sp + 1))) {
            a.put("houseNumber", street.substring(sp + 1));
            street = street.substring(0, sp);
        }
        a.put("street", street);
        a.put("city", sc.length > 1 ? sc[1].trim() : "");
        a.put("description", p[0].trim());
        if (p.length > 1) {
            String[] ll = p[1].trim().split("\\s+");
            a.put("latitude", Double.parseDouble(ll[0]));
            a.put("longitude", Double.parseDouble(ll[1]));
            a.put("zoneId", areaAt(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        }
        return a;
    }

    Map<String, Object> orderRecord(Order o) {
        Map<String, Object> from = address(o.d.get("from"), o.id * 10 + 1), to = address(o.d.get("to"), o.id * 10 + 2);
        return m("orderId", m("id", o.id), "createDate", o.created, "pickupDate", o.pickup, "fromAddress", from, "toAddress", to,
                "status", o.status, "taxiNumber", o.taxi == null ? 0 : o.taxi.number, "areaId", from.get("zoneId"),
                "customerName", o.d.get("customer"), "phoneNumber", o.d.get("phone"), "comment", o.d.get("comment"),
                "passengerName", o.d.get("customer"), "paymentInfo", o.d.get("payment"), "paymentKind", o.paymentMethod,
                "price", o.price, "fixedPrice", o.d.containsKey("price"), "discountName", o.discount != 0 ? "coupon" : "",
                "startLatitude", from.get("latitude"), "startLongitude", from.get("longitude"),
                "endLatitude", to.get("latitude"), "endLongitude", to.get("longitude"),
                "taxiLatitude", o.taxi == null ? 0 : o.taxi.lat, "taxiLongitude", o.taxi == null ? 0 : o.taxi.lon,
                "distance", km(from, to), "passengerCount", Math.max(1, i(o.d, "passengers")),
                "finishDate", o.finished, "cancelReason", o.cancelReason, "acceptDate", o.accepted,
                "vias", o.vias, "viaPassengers", o.viaPassengers);
    }

    Map<String, Object> orderShortRecord(Order o) {
        Map<String, Object> r = orderRecord(o);
        return m("orderId", r.get("orderId"), "date", o.created, "address", r.get("fromAddress"), "status", o.status,
                "kind", o.kind.equals("stock") ? 1 : o.kind.equals("reservation") ? 2 : 0, "phoneNumber", r.get("phoneNumber"),
                "customerName", r.get("customerName"), "comment", r.get("comment"), "price", o.price, "pickupDate", o.pickup,
                "taxiNumber", r.get("taxiNumber"));
    }

    /** Straight-line km between two address records (haversine). */
    static double km(Map<String, Object> a, Map<String, Object> b) {
        double la1 = num(a.get("latitude")), lo1 = num(a.get("longitude")), la2 = num(b.get("latitude")), lo2 = num(b.get("longitude"));
        if (la1 == 0 || la2 == 0) return 0;
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return Math.round(6371 * 2 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
    }

    static double num(Object x) {
        return x instanceof Number ? ((Number) x).doubleValue() : 0;
    }

    String symbol(Taxi t) {
        return String.valueOf((char) ('0' + t.state));
    }

    Map<String, Object> taxiInfoRecord(Taxi t) {
        long now = System.currentTimeMillis();
        return m("taxiNumber", t.number, "state", t.state, "areaId", t.areaId, "statusDate", now, "positionDate", now,
                "latitude", t.lat, "longitude", t.lon, "standId", t.standId, "available", t.available, "lastSeen", now,
                "statusSymbol", symbol(t), "gpsStatus", t.lat != 0 ? 1 : 0);
    }

    Map<String, Object> taxiPositionRecord(Taxi t) {
        return m("taxiNumber", t.number, "latitude", t.lat, "longitude", t.lon, "areaId", t.areaId, "statusSymbol", symbol(t));
    }

    List<Object> preferenceRecords(Taxi t) {
        List<Object> r = new ArrayList<>();
        for (Map<String, String> p : all("preference"))
            r.add(m("id", i(p, "id"), "name", p.get("name"), "selected", t.preferences.contains(i(p, "id")), "visible", true,
                    "category", i(p, "category")));
        return r;
    }

    /** Messages (section "message", taxi 0 = everybody) or dashboard notices (section "notice") for a taxi. */
    List<Object> textRecords(String section, Taxi t) {
        List<Object> r = new ArrayList<>();
        for (Map<String, String> s : all(section))
            if (i(s, "taxi") == 0 || i(s, "taxi") == t.number)
                r.add(m("id", i(s, "id"), "senderId", i(s, "from"), "receiverId", t.number, "date", time(s.getOrDefault("date", "+0")),
                        "text", s.get("text"), "read", "yes".equals(s.get("read"))));
        return r;
    }
}
