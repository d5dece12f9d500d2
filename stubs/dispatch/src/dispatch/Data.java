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
 * Records are built under the field names of the Wire layouts.
 */
final class Data {
    final List<Map<String, String>> sections = new ArrayList<>();
    final List<Taxi> taxis = new ArrayList<>();
    final List<Order> orders = new ArrayList<>();
    final List<String> audioToDispatcher = new ArrayList<>();   // "taxi: file" of the audio messages taxis sent the dispatcher
    final List<String> pictures = new ArrayList<>();   // "taxi: link" of the photos taxis sent (86), with "verification" when asked for
    final long started = System.currentTimeMillis();
    long nextOrderId = 90001;

    static final class Taxi {
        Map<String, String> acc;
        int licence, pin, number, state, previousState, gpsAreaId, manualAreaId, destinationAreaId, standId, speed, driver, flowStep, logins;
        double lat, lon, balance;
        long stateSince, positionTime, freeSince, standSince, atWorkConfirmed;   // atWorkConfirmed: when the driver last said he is still at work (135)
        boolean initialized, panic;
        String destination, streetAddress;   // the last destination address, the last order-from-the-street address the taxi sent
        final Set<Integer> preferences = new HashSet<>();
        final Set<Long> shifts = new HashSet<>();
        final List<Double> amounts = new ArrayList<>();   // the amounts the driver sent from the balance screen (154)
        final List<String> log = new ArrayList<>();   // the lines the app logs at the server (178)
        DispatchServer.Session session;
        Order order, offered;

        int areaId() {
            return manualAreaId != 0 ? manualAreaId : gpsAreaId;
        }
    }

    static final class Order {
        Map<String, String> d;
        long id;
        String kind;   // waiting | stock | reservation | street
        int status;    // 0 waiting, 1 offered, 2 accepted, 3 arrived, 4 customer in car, 5 finished, 6 cancelled, 7 reserved by its taxi
        Taxi taxi;
        double price, discount;
        int paymentMethod, mileage, cancelReason;
        long pickup, created, finished, inCar, stockUntil;   // stockUntil: end of the time to turn a new stock order down
        final Set<Integer> rejectedBy = new HashSet<>();
        final List<Object> vias = new ArrayList<>(), viaPassengers = new ArrayList<>();

        /** Sets the price; a discount key in percent applies to it. */
        void price(double value) {
            price = value;
            if ("1".equals(d.get("discountType"))) discount = price * f(d, "discountValue") / 100;
        }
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
            if (d.containsKey("taxi")) {
                o.taxi = taxi(i(d, "taxi"));
                o.status = 7;
            }
            if (d.containsKey("finished")) {
                o.status = 5;
                o.finished = time(d.get("finished"));
            }
            orders.add(o);
        }
        for (Map<String, String> v : all("via")) {   // stops (kind 0); targetLatitude: the km from the stop before
            Order o = order(m("orderId", Long.parseLong(v.get("order"))));
            Map<String, Object> a = address(v.get("address"), 0), before = o.vias.isEmpty() ? address(o.d.get("from"), 0) : point(o.vias.get(o.vias.size() - 1));
            o.vias.add(m("id", Long.parseLong(v.get("id")), "orderId", o.id, "city", a.get("city"), "zoneId", a.get("areaId"), "street", a.get("street"),
                    "latitude", a.get("lat"), "longitude", a.get("lng"), "number", o.vias.size() + 1, "kind", 0, "passengerCount", i(v, "wait"),
                    "name", text(v.get("address")), "targetLatitude", km(before, a)));
        }
        for (Map<String, String> p : all("passenger"))
            order(m("orderId", Long.parseLong(p.get("order")))).viaPassengers.add(m("id", Long.parseLong(p.get("id")),
                    "startPlaceId", Long.parseLong(p.get("on")), "endPlaceId", Long.parseLong(p.get("off")), "fullName", p.get("name"), "phone", p.get("phone")));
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

    /** "+10" / "-90": minutes from the server's start (a pushed message's or bill's to the ms: "0.25"); empty: 0 (no date). */
    long time(String v) {
        return v == null || v.isEmpty() ? 0 : started + Math.round(Double.parseDouble(v) * 60000);
    }

    /** The moment as time reads it, to the ms. */
    String date(long at) {
        return String.valueOf((at - started) / 60000.0);
    }

    Taxi taxi(int number) {
        for (Taxi t : taxis) if (t.number == number) return t;
        return null;
    }

    Order order(Object orderIdRecord) {
        long id = ((Number) ((Map<?, ?>) orderIdRecord).get("orderId")).longValue();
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

    /** The id of the first stand whose place ("at: lat lon km") holds the point, 0 if none. */
    int standAt(double lat, double lon) {
        for (Map<String, String> s : all("stand")) {
            String[] p = s.getOrDefault("at", "").trim().split("\\s+");
            if (lat != 0 && p.length == 3 && km(m("lat", lat, "lng", lon), m("lat", Double.parseDouble(p[0]), "lng", Double.parseDouble(p[1]))) <= Double.parseDouble(p[2]))
                return i(s, "id");
        }
        return 0;
    }

    Map<String, String> area(int id) {
        for (Map<String, String> a : all("area")) if (i(a, "id") == id) return a;
        return null;
    }

    /** Free taxis of an area in the order they got free there; taxis on a stand in the order they joined it. */
    List<Taxi> queue(int areaId, int standId) {
        List<Taxi> q = new ArrayList<>();
        for (Taxi t : taxis)
            if (t.session != null && (standId != 0 ? t.standId == standId : t.state == 2 && t.areaId() == areaId && areaId != 0)) q.add(t);
        q.sort((a, b) -> Long.compare(standId != 0 ? a.standSince : a.freeSince, standId != 0 ? b.standSince : b.freeSince));
        return q;
    }

    // ---- records ----

    /** "Zlota 44a, Warszawa @ 52.2305 21.0010" */
    Map<String, Object> address(String text, long id) {
        Map<String, Object> a = m("addressId", id);
        if (text == null) return a;
        String[] p = text.split("@");
        String[] sc = p[0].split(",");
        String street = sc[0].trim();
        java.util.regex.Matcher no = java.util.regex.Pattern.compile("^(.*) (\\d+)(\\S*)$").matcher(street);
        if (no.matches()) {
            street = no.group(1);
            a.put("streetNumber", Integer.parseInt(no.group(2)));
            a.put("streetNumberMore", no.group(3));
        }
        a.put("street", street);
        a.put("city", sc.length > 1 ? sc[1].trim() : "");
        if (p.length > 1) {
            String[] ll = p[1].trim().split("\\s+");
            a.put("lat", Double.parseDouble(ll[0]));
            a.put("lng", Double.parseDouble(ll[1]));
            a.put("areaId", areaAt(Double.parseDouble(ll[0]), Double.parseDouble(ll[1])));
        }
        return a;
    }

    static String text(String address) {
        return address == null ? "" : address.split("@")[0].trim();
    }

    int fromArea(Order o) {
        return Dispatcher.i(address(o.d.get("from"), 0), "areaId");
    }

    double estimate(Map<String, Object> from, Map<String, Object> to) {
        double km = km(from, to);
        return km == 0 ? 0 : Math.round((Double.parseDouble(server("tariff_start", "0")) + Double.parseDouble(server("tariff_km", "0")) * km) * 100) / 100.0;
    }

    Map<String, Object> orderRecord(Order o) {
        if (o == null) return null;
        Map<String, Object> from = address(o.d.get("from"), o.id * 10 + 1), to = address(o.d.get("to"), o.id * 10 + 2);
        return m("orderId", m("orderId", o.id), "riseDate", o.created, "pickupDate", o.pickup, "from", from, "to", to,
                "state", o.kind.equals("stock") ? 2 : 0, "customerName", o.d.get("customer"), "phoneNumber", o.d.get("phone"),
                "orderComment", o.d.get("comment"), "customerCompanyName", o.d.get("company"), "paymentMethod", o.paymentMethod,
                "espagoClientId", o.d.get("card"), "source", i(o.d, "source"), "taximeterSetup", o.d.get("tariff"), "qrcode", o.d.get("voucher"),
                "fixedPrice", o.d.containsKey("price") ? Data.f(o.d, "price") : 0, "price", o.price - o.discount,
                "priceBeforeDiscount", o.price, "discountValue", o.d.containsKey("discountValue") ? f(o.d, "discountValue") : o.discount, "discountPrice", o.price - o.discount,
                "discountKey", o.d.get("discountKey"), "discountType", o.d.containsKey("discountType") ? i(o.d, "discountType") : 0,
                "estimatedPrice", estimate(from, to), "vias", o.vias, "viaPassengers", o.viaPassengers, "taxisQuantity", 1,
                "customerInCar", o.status == 4, "isTermReserved", o.kind.equals("reservation"), "lastUpdate", Math.max(o.stockUntil, System.currentTimeMillis()),
                "waitTime", o.kind.equals("reservation") ? Integer.parseInt(server("reservation_lead", "15")) * 60 : 0);   // s before pickup a reservation becomes its taxi's order
    }

    Map<String, Object> orderShortRecord(Order o) {
        return m("orderId", m("orderId", o.id), "pickupDate", o.pickup, "address", address(o.d.get("from"), o.id * 10 + 1), "state", 2,
                "pickupNote", o.d.get("comment"), "price", o.price, "dueDate", o.pickup, "count", 1, "extraInfo", text(o.d.get("to")));
    }

    /** A via record's place as an address record has it (for km). */
    static Map<String, Object> point(Object via) {
        return via == null ? m() : m("lat", ((Map<?, ?>) via).get("latitude"), "lng", ((Map<?, ?>) via).get("longitude"));
    }

    /** The via of an order with this id, or null. */
    static Object via(Order o, Object id) {
        for (Object v : o.vias) if (((Map<?, ?>) v).get("id").equals(id)) return v;
        return null;
    }

    /** Straight-line km between two address records (haversine). */
    static double km(Map<String, Object> a, Map<String, Object> b) {
        double la1 = num(a.get("lat")), lo1 = num(a.get("lng")), la2 = num(b.get("lat")), lo2 = num(b.get("lng"));
        if (la1 == 0 || la2 == 0) return 0;
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double h = Math.sin(dl / 2) * Math.sin(dl / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dn / 2) * Math.sin(dn / 2);
        return Math.round(6371 * 2 * Math.asin(Math.sqrt(h)) * 100) / 100.0;
    }

    static double num(Object x) {
        return x instanceof Number ? ((Number) x).doubleValue() : 0;
    }

    Map<String, Object> taxiShortRecord(Taxi t) {
        return m("number", t.number, "group", t.state, "colorRed", t.areaId() == 0 ? 255 : t.areaId(), "colorGreen", t.standId == 0 ? 65535 : t.standId,
                "alpha", t.destinationAreaId == 0 ? 255 : t.destinationAreaId, "sortOrder", t.destinationAreaId == 0 ? 255 : t.destinationAreaId);   // the area named beside the number
    }

    Map<String, Object> taxiInfoRecord(Taxi t) {
        return m("vehicle", taxiShortRecord(t), "createdAt", t.stateSince, "updatedAt", t.positionTime, "latitude", t.lat, "longitude", t.lon,
                "lastSeen", t.positionTime, "rating", t.speed);
    }

    Map<String, Object> taxiPositionRecord(Taxi t) {
        return m("index", t.number, "lat", t.lat, "lng", t.lon, "accuracy", t.state, "label", t.acc.get("plate"));
    }

    Map<String, Object> baseInfoRecord(Taxi t) {
        String[] name = t.acc.getOrDefault("driver", "").split(" ", 2), car = t.acc.getOrDefault("car", "").split("[ ,]+", 3);
        Map<String, Object> driver = m("id", t.driver != 0 ? t.driver : t.licence, "firstName", name[0], "lastName", name.length > 1 ? name[1] : "",
                "phoneNumber", t.acc.get("phone"), "login", t.acc.get("login"), "licenseNumber", String.valueOf(t.licence));
        List<Object> own = preferenceRecords(t), drivers = new ArrayList<>();   // "drivers: id First Last, ...": the drivers who share the car
        own.removeIf(p -> !(Boolean) ((Map<?, ?>) p).get("active"));   // the taxi's own preferences
        for (String d : t.acc.getOrDefault("drivers", "").split(",\\s*"))
            if (!d.isEmpty()) drivers.add(m("id", Integer.parseInt(d.split(" ")[0]), "firstName", d.split(" ", 3)[1], "lastName", d.split(" ", 3)[2]));
        return m("infoId", t.number, "driver", driver, "plateNumber", t.acc.get("plate"), "label", String.valueOf(t.number),
                "online", t.session != null, "busy", t.state == 4 || t.state == 5, "preferences", own, "drivers", drivers,
                "brand", car[0], "car", car.length > 1 ? car[1] : "", "color", car.length > 2 ? car[2] : "", "seats", 4, "luggage", 2,
                "baseCode", String.valueOf(t.number));
    }

    List<Object> preferenceRecords(Taxi t) {
        List<Object> r = new ArrayList<>();
        for (Map<String, String> p : all("preference"))
            r.add(m("id", i(p, "id"), "name", p.get("name"), "active", t.preferences.contains(i(p, "id")), "visible", true, "editable", true,
                    "order", i(p, "group")));
        return r;
    }

    /** Text sections (message, instruction, notice) for a taxi: "taxi: 0" or no taxi key means everybody. */
    List<Object> textRecords(String section, Taxi t) {
        List<Object> r = new ArrayList<>();
        for (Map<String, String> s : all(section))
            if (i(s, "taxi") == 0 || i(s, "taxi") == t.number)
                r.add(m("messageId", i(s, "id"), "senderId", i(s, "from"), "recipientId", t.number, "date", time(s.getOrDefault("date", "+0")),
                        "text", s.get("text"), "read", "yes".equals(s.get("read")), "visible", true, "delivered", true));
        return r;
    }
}
