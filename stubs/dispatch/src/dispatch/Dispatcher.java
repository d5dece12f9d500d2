package dispatch;

import static dispatch.Wire.m;

import dispatch.Data.Order;
import dispatch.Data.Taxi;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the server does with each request (opcodes and payloads: Wire.REQUESTS / Wire.REPLIES). Callers hold the data lock. */
final class Dispatcher {
    private final Data data;

    Dispatcher(Data data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    void handle(DispatchServer.Session s, int op, Map<String, Object> r) {
        Taxi t = s.taxi;
        long now = System.currentTimeMillis();
        Order o = r.get("orderId") instanceof Map ? data.order(r.get("orderId")) : null;
        switch (op) {
            case 10: { // initialization: the taxi's own orders and reservations, then the stock
                t.initialized = true;
                List<Object> mine = new ArrayList<>(), reserved = new ArrayList<>();
                for (Order x : data.orders)
                    if (x.taxi == t && x.status < 5) (x.kind.equals("reservation") && x.status == 0 ? reserved : mine).add(data.orderRecord(x));
                s.send(11, m("orders", mine, "reservations", reserved));
                if (!stock().isEmpty()) s.send(160, m("orders", stock()));
            } break;
            case 2: setState(t, i(r, "state")); break;
            case 0: { // position report, every 5 s
                t.lat = num(r, "latitude");
                t.lon = num(r, "longitude");
                int area = data.areaAt(t.lat, t.lon);
                if (area != 0 && area != t.areaId) {
                    t.areaId = area;
                    t.freeSince = now;
                }
                queues();
            } break;
            case 254: { // offer answered
                if (o == null || t.offered != o) break;
                t.offered = null;
                if (i(r, "accepted") == 1) {
                    o.status = 2;
                    o.accepted = now;
                    assign(t, o);
                } else {
                    o.status = 0;
                    o.rejectedBy.add(t.number);
                    if (!o.kind.equals("reservation")) o.taxi = null;
                }
            } break;
            case 60: // arrived at the pickup
            case 156: // customer in car
                if (o != null && o.taxi == t) o.status = op == 60 ? 3 : 4;
                s.send(61, m("order", o == null ? null : data.orderRecord(o)));
                break;
            case 36: // order price
                if (o != null) o.price = num(r, "price");
                s.send(37, m("accepted", o != null ? 1 : 0, "lat", t.lat, "lon", t.lon, "orderId", r.get("orderId"), "action", r.get("action")));
                break;
            case 142: // payment method
                if (o != null) o.paymentMethod = i(r, "method");
                s.send(143, m("ok", o != null ? 1 : 0, "method", r.get("method"), "orderId", r.get("orderId"), "action", r.get("action")));
                break;
            case 136: // car mileage
                if (o != null) o.mileage = i(r, "mileage");
                s.send(137, m("ok", o != null ? 1 : 0, "orderId", r.get("orderId"), "action", r.get("action"),
                        "response", o != null ? "Mileage " + o.mileage + " km saved" : "Unknown order"));
                break;
            case 138: // voucher paid
                if (o != null) o.paymentMethod = 2;
                break;
            case 148: { // coupon
                Map<String, String> c = null;
                for (Map<String, String> x : data.all("coupon")) if (x.get("code").equals(r.get("code"))) c = x;
                if (c != null && o != null) o.discount = Data.f(c, "value");
                s.send(149, m("enabled", c != null ? 1 : 0, "text", c != null ? c.get("name") : "Unknown coupon", "orderId", r.get("orderId"),
                        "discount", c == null ? null : m("value", Data.f(c, "value"), "name", c.get("name"), "code", i(c, "id"))));
            } break;
            case 12: { // cancel the current (or offered) order
                Order x = t.order != null ? t.order : t.offered;
                if (x != null) {
                    x.status = 6;
                    x.cancelReason = i(r, "reasonId");
                    x.finished = now;
                    t.order = t.offered = null;
                }
                s.send(13, m("accepted", x != null ? 1 : 0, "state", x != null ? 2 : t.state,
                        "response", x != null ? "Order " + x.id + " cancelled" : "No order to cancel"));
                if (x != null) setState(t, 2);
            } break;
            case 44: { // stock orders within range km (0: all)
                List<Object> l = new ArrayList<>();
                for (Order x : data.orders)
                    if (x.kind.equals("stock") && x.status == 0 && (i(r, "range") == 0 || t.lat == 0
                            || Data.km(m("latitude", t.lat, "longitude", t.lon), data.address(x.d.get("from"), 0)) <= i(r, "range")))
                        l.add(data.orderShortRecord(x));
                s.send(45, m("orders", l));
            } break;
            case 14: { // take from stock
                boolean ok = o != null && o.kind.equals("stock") && o.status == 0 && t.order == null;
                s.send(15, m("flag", ok ? 1 : 0, "text", ok ? "Order " + o.id + " is yours" : "Order not available"));
                if (ok) {
                    o.status = 2;
                    o.accepted = now;
                    assign(t, o);
                    pushStock();
                }
            } break;
            case 38: // cancel reservation
            case 96: // cancel term reservation
            case 180: { // close reservation
                boolean ok = o != null && o.taxi == t && o.kind.equals("reservation") && o.status < 5;
                if (ok) {
                    o.status = op == 180 ? 5 : 6;
                    o.finished = now;
                    if (t.order == o) t.order = null;
                }
                String text = o == null ? "No such reservation" : "Reservation " + o.id + (ok ? op == 180 ? " closed" : " cancelled" : " cannot be changed");
                if (op == 96) s.send(97, m("flag", ok ? 1 : 0, "text", text));
                else s.send(op + 1, m("flag", ok ? 1 : 0, "orderId", r.get("orderId"), "note", text, "text", text));
            } break;
            case 34: { // areas (all, or one id)
                List<Object> l = new ArrayList<>();
                for (Map<String, String> a : data.all("area")) {
                    int id = i(a, "id");
                    if ((Boolean) r.get("all") || id == i(r, "areaId")) {
                        List<Object> taxis = new ArrayList<>();
                        int free = 0, busy = 0, waiting = 0;
                        for (Taxi x : data.taxis)
                            if (x.session != null && x.areaId == id) {
                                taxis.add(data.taxiInfoRecord(x));
                                if (x.state == 2) free++;
                                if (x.state == 4 || x.state == 5) busy++;
                            }
                        for (Order x : data.orders)
                            if (x.status == 0 && id == i(data.address(x.d.get("from"), 0), "zoneId")) waiting++;
                        l.add(m("zones", list(id), "taxis", taxis, "freeCount", free, "busyCount", busy, "orderCount", waiting, "active", true,
                                "zoneIds", list(id), "occupiedCount", busy, "totalCount", taxis.size(), "enabled", true));
                    }
                }
                s.send(35, m("areas", l));
            } break;
            case 32: { // stands and their queues
                List<Object> l = new ArrayList<>();
                for (Map<String, String> st : data.all("stand")) {
                    int id = i(st, "id");
                    if (!(Boolean) r.get("all") && id != i(r, "standId")) continue;
                    List<Object> taxis = new ArrayList<>();
                    for (Taxi x : data.queue(0, id))
                        taxis.add(m("taxiNumber", x.number, "mode", 0, "substate", 0, "lastState", x.previousState, "state", x.state,
                                "areaId", x.areaId, "available", x.available, "statusSymbol", data.symbol(x)));
                    l.add(m("zoneIds", list(id), "freeCount", taxis.size(), "occupiedCount", 0, "taxis", taxis, "totalCount", taxis.size(),
                            "queueCount", taxis.size(), "queueLimit", i(st, "limit")));
                }
                s.send(33, m("stands", l));
            } break;
            case 74: // area outlines, one message per area (255: all)
                for (Map<String, String> a : data.all("area"))
                    if (i(r, "areaId") == 255 || i(r, "areaId") == i(a, "id")) {
                        List<Object> pts = new ArrayList<>();
                        for (double[] p : Data.outline(a)) pts.add(m("lat", p[0], "lon", p[1]));
                        s.send(75, m("codes", list(i(a, "id")), "timestamp", data.started, "area", m("kind", 0, "points", pts)));
                    }
                break;
            case 106: { // join (or with 0 leave) a stand
                boolean ok = i(r, "standId") == 0 || data.all("stand").stream().anyMatch(x -> i(x, "id") == i(r, "standId"));
                if (ok) {
                    t.standId = i(r, "standId");
                    t.standSince = now;
                }
                s.send(107, m("valid", ok ? 1 : 0, "count", t.standId == 0 ? 0 : data.queue(0, t.standId).indexOf(t) + 1));
            } break;
            case 118: { // log into an area by hand
                Map<String, String> a = null;
                for (Map<String, String> x : data.all("area")) if (i(x, "id") == i(r, "areaId")) a = x;
                if (a != null) {
                    t.areaId = i(a, "id");
                    t.freeSince = now;
                }
                s.send(119, m("accepted", a != null ? 1 : 0, "reason", a != null ? "Area " + a.get("name") : "Unknown area"));
                queues();
            } break;
            case 226:
                t.queuePosition = data.queue(t.areaId, 0).indexOf(t) + 1;
                s.send(227, m("count", t.queuePosition));
                break;
            case 16: s.send(17, m("messages", data.textRecords("message", t))); break;
            case 104: s.send(105, m("notices", data.textRecords("notice", t))); break;
            case 82:
                for (Map<String, String> x : data.all("message")) if (i(x, "id") == ((Number) r.get("messageId")).intValue()) x.put("read", "yes");
                s.send(83, null);
                break;
            case 98: s.send(99, null); break;
            case 18: {
                Map<String, Object> msg = (Map<String, Object>) r.get("message");
                msg.put("date", now);
                s.send(19, m("success", true, "sender", String.valueOf(t.number), "message", msg));
            } break;
            case 46: { // shifts, 10 a page
                List<Map<String, String>> all = data.all("shift");
                List<Object> page = new ArrayList<>();
                for (int k = i(r, "offset"); k < Math.min(all.size(), i(r, "offset") + 10); k++) page.add(shift(all.get(k), t));
                s.send(47, m("total", all.size(), "pageNumber", i(r, "offset") / 10, "index", i(r, "offset"), "shifts", page));
            } break;
            case 48: {
                long id = ((Number) r.get("shiftId")).longValue();
                boolean ok = data.all("shift").stream().anyMatch(x -> i(x, "id") == id);
                if (ok && (Boolean) r.get("assign")) t.shifts.add(id); else t.shifts.remove(id);
                s.send(49, m("ok", ok, "message", !ok ? "No such shift" : ((Boolean) r.get("assign") ? "Assigned to shift " : "Left shift ") + id));
            } break;
            case 131: s.send(132, m("flag", true, "amount", t.balance, "description", t.acc.get("priority"))); break;
            case 114: { // orders history
                List<Object> l = new ArrayList<>();
                int[] within = new int[4];
                long[] spans = {365L * 86400000, 30L * 86400000, 86400000, 3600000};
                double sum = 0;
                for (Order x : data.orders)
                    if (x.taxi == t && x.status >= 5 && between(x.finished, r)) {
                        l.add(m("orderId", m("id", x.id), "date", x.finished, "address", x.d.get("from").split("@")[0].trim(), "status", x.status, "kind", 0));
                        for (int k = 0; k < 4; k++) if (now - x.finished <= spans[k]) within[k]++;
                        if (x.status == 5) sum += x.price - x.discount;
                    }
                s.send(115, m("total", l.size(), "pageSize", l.size(), "yearCount", within[0], "monthCount", within[1], "dayCount", within[2],
                        "hourCount", within[3], "orders", l, "balance", sum));
            } break;
            case 54: { // statements
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("statement"))
                    if (between(data.time(x.get("date")), r))
                        l.add(m("date", data.time(x.get("date")), "number", x.get("number"), "title", x.get("title"),
                                "description", x.get("description"), "amount", Data.f(x, "amount")));
                s.send(55, m("items", l));
            } break;
            case 152: { // bills
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("bill"))
                    if (between(data.time(x.get("date")), r))
                        l.add(m("date", data.time(x.get("date")), "orderNumber", x.get("order"), "description", x.get("description"),
                                "address", x.get("address"), "customerName", x.get("customer"), "number", x.get("number"),
                                "paymentKind", x.get("payment"), "amount", Data.f(x, "amount"), "paid", "yes".equals(x.get("paid"))));
                s.send(153, m("bills", l));
            } break;
            case 92: s.send(93, m("preferences", data.preferenceRecords(t), "selected", new ArrayList<>(t.preferences))); break;
            case 94:
                t.preferences.clear();
                for (Object p : (List<Object>) r.get("preferences"))
                    if ((Boolean) ((Map<String, Object>) p).get("selected")) t.preferences.add(i((Map<String, Object>) p, "id"));
                s.send(95, m("flag", true, "preferences", data.preferenceRecords(t)));
                break;
            case 110: {
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("questionnaire"))
                    l.add(m("id", i(x, "id"), "category", i(x, "category"), "startDate", data.time(x.get("start")),
                            "endDate", data.time(x.get("end")), "title", x.get("title"), "version", i(x, "version")));
                s.send(111, m("questionnaires", l));
            } break;
            case 70: {
                List<Object> l = new ArrayList<>();
                for (Taxi x : data.taxis) if (x.session != null && x.lat != 0) l.add(data.taxiPositionRecord(x));
                s.send(71, m("positions", l));
            } break;
            case 72: {
                Taxi x = data.taxi(i(r, "taxiId"));
                boolean found = x != null && x.session != null && x.lat != 0;
                s.send(73, m("found", found, "position", found ? data.taxiPositionRecord(x) : null));
            } break;
            case 6: {
                Taxi x = data.taxi(i(r, "taxiId"));
                s.send(7, m("found", x != null ? 1 : 0, "taxi", x == null ? null : baseInfo(x)));
            } break;
            case 176: { // driver login
                Taxi x = null;
                for (Taxi y : data.taxis) if (y.acc.getOrDefault("login", "").equals(r.get("login"))) x = y;
                boolean ok = x != null && x.acc.getOrDefault("password", "").equals(r.get("password"));
                s.send(177, m("success", ok, "token", ok ? "token-" + x.licence + "-" + now : "", "username", ok ? x.acc.get("driver") : "",
                        "reason", ok ? "" : "Wrong login or password", "remember", r.get("remember")));
            } break;
            case 178:
                t.acc.put("phone", (String) r.get("phoneNumber"));
                s.send(179, null);
                break;
            case 100: s.send(101, m("approved", t.order == null, "message", t.order == null ? "" : "Finish order " + t.order.id + " first")); break;
            case 232: s.send(233, m("version", Integer.parseInt(data.server("update", "0")), "enabled", false)); break;
            case 22: {
                Map<String, String> c = null;
                for (Map<String, String> x : data.all("customer")) if (x.get("phone").equals(r.get("phone"))) c = x;
                s.send(23, c == null ? m("active", false) : m("active", true, "name", c.get("name"), "address", c.get("address"),
                        "points", i(c, "points"), "rank", i(c, "rank"),
                        "customer", m("id", i(c, "id"), "name", c.get("name"), "phoneNumber", c.get("phone"), "email", c.get("email"),
                                "address", c.get("address"), "company", c.get("company")),
                        "bill", m("name", c.get("company"), "city", c.get("address"), "taxNumber", c.get("nip"), "customerId", i(c, "id"),
                                "email", c.get("email"))));
            } break;
            case 26: s.send(27, m("order", o == null ? null : data.orderRecord(o), "summary", m("total", o == null ? 0 : (int) Math.round(o.price), "count", o == null ? 0 : 1))); break;
            case 8:
                t.available = (Boolean) r.get("available");
                s.send(9, m("enabled", t.available));
                break;
            case 68: s.send(69, m("valid", 1, "date", now + i(r, "minutes") * 60000L)); break;
            case 56:
                if (o != null) o.pickup = now + i(r, "minutes") * 60000L;
                s.send(57, m("confirmed", o != null ? 1 : 0, "date", now + i(r, "minutes") * 60000L, "order", o == null ? null : data.orderRecord(o)));
                break;
            case 50: { // a customer taken from the street
                Order x = new Order();
                x.id = data.nextOrderId++;
                x.kind = "street";
                x.d = new java.util.HashMap<>();
                x.d.put("from", r.get("address") + " @ " + num(r, "latitude") + " " + num(r, "longitude"));
                x.created = x.accepted = x.pickup = now;
                x.status = 4;
                data.orders.add(x);
                s.send(51, m("taken", true, "quantity", (int) x.id));
                assign(t, x);
            } break;
            case 108: { // destination address
                int area = data.areaAt(num(r, "latitude"), num(r, "longitude"));
                if (t.order != null) t.order.d.put("to", r.get("street") + ", " + r.get("city") + " @ " + num(r, "latitude") + " " + num(r, "longitude"));
                s.send(109, m("accepted", 1, "orderId", m("id", t.order == null ? 0 : t.order.id), "areaId", area,
                        "lat", r.get("latitude"), "lon", r.get("longitude")));
            } break;
            case 140: { // route estimate: tariff start + per km, 30 km/h
                double km = Data.km((Map<String, Object>) r.get("from"), (Map<String, Object>) r.get("to"));
                s.send(141, m("valid", km > 0, "price", Math.round((tariff("tariff_start") + tariff("tariff_km") * km) * 100) / 100.0,
                        "distance", km, "duration", (int) Math.round(km * 2)));
            } break;
            case 122: {
                double price = num((Map<String, Object>) r.get("price"), "value");
                if (t.order != null) t.order.price = price;
                s.send(123, m("ok", t.order != null ? 1 : 0, "text", t.order != null ? "Price " + price + " confirmed" : "No current order"));
            } break;
            case 126: // a via point: kept in the order (no reply class in the app)
                if (o != null) o.vias.add(r.get("via"));
                break;
            case 128: // a via passenger: kept in the order, confirmed with 129
                if (o != null) o.viaPassengers.add(r.get("passenger"));
                s.send(129, m("accepted", o != null ? 1 : 0, "passenger", r.get("passenger"), "order", o == null ? null : data.orderRecord(o))); break;
            case 154: s.send(155, m("text", "Amount " + r.get("amount") + " saved")); break;
            case 133: s.send(134, m("valid", true, "token", "BILL-" + ((Map<String, Object>) r.get("orderId")).get("id") + "-" + now)); break;
            case 102: {
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("blocked"))
                    l.add(m("taxiNumber", i(x, "taxi"), "until", data.time(x.get("until")), "reason", x.get("reason"), "statusSymbol", "B"));
                s.send(103, m("flag", true, "taxis", l));
            } break;
            default: // 62 audio, 84 reminder, 86 picture, 87 keep-alive, 158 via passenger, 250 pong: noted in the log only
                break;
        }
    }

    /** Accepts any state 0-7 and echoes it (3); a free state ends a running order. */
    void setState(Taxi t, int state) {
        boolean ok = state >= 0 && state <= 7;
        if (ok) {
            if ((state == 1 || state == 2) && t.order != null && t.order.status >= 2) {
                t.order.status = 5;
                t.order.finished = System.currentTimeMillis();
                t.balance -= Double.parseDouble(data.server("fee", "0"));
                t.order = null;
            }
            if (state == 2 && t.state != 2) t.freeSince = System.currentTimeMillis();
            t.previousState = t.state;
            t.state = state;
        }
        t.session.send(3, m("accepted", ok ? 1 : 0, "state", t.state, "previousState", t.previousState,
                "order", t.order == null ? null : data.orderRecord(t.order)));
        queues();
    }

    private void assign(Taxi t, Order o) {
        o.taxi = t;
        t.order = o;
        setState(t, 4);
    }

    /** Once a second: offer the next waiting order (own area first) to each free taxi that has been free offer_after seconds. */
    void tick() {
        long now = System.currentTimeMillis();
        long after = Long.parseLong(data.server("offer_after", "5")) * 1000, lead = Long.parseLong(data.server("reservation_lead", "15")) * 60000;
        for (Taxi t : data.taxis) {
            if (t.session == null || !t.initialized || t.state != 2 || !t.available || t.order != null || t.offered != null || now - t.freeSince < after) continue;
            Order best = null;
            for (Order o : data.orders) {
                boolean fits = o.status == 0 && !o.rejectedBy.contains(t.number) && (o.kind.equals("waiting") && o.taxi == null
                        || o.kind.equals("reservation") && o.taxi == t && o.pickup - now <= lead);
                if (fits && (best == null || i(data.address(o.d.get("from"), 0), "zoneId") == t.areaId
                        && i(data.address(best.d.get("from"), 0), "zoneId") != t.areaId)) best = o;
            }
            if (best == null) continue;
            best.status = 1;
            best.taxi = t;
            t.offered = best;
            t.session.send(255, m("urgent", false, "order", data.orderRecord(best), "finished", false));
        }
    }

    void disconnected(Taxi t) {
        if (t.offered != null) {
            t.offered.status = 0;
            if (!t.offered.kind.equals("reservation")) t.offered.taxi = null;
            t.offered = null;
        }
        t.initialized = false;
        queues();
    }

    /** Pushes the area queue position (227) to every taxi whose position changed. */
    void queues() {
        for (Taxi t : data.taxis) {
            if (t.session == null || !t.initialized) continue;
            int p = data.queue(t.areaId, 0).indexOf(t) + 1;
            if (p != t.queuePosition) t.session.send(227, m("count", p));
            t.queuePosition = p;
        }
    }

    private List<Object> stock() {
        List<Object> l = new ArrayList<>();
        for (Order x : data.orders) if (x.kind.equals("stock") && x.status == 0) l.add(data.orderRecord(x));
        return l;
    }

    private void pushStock() {
        for (Taxi t : data.taxis) if (t.session != null && t.initialized) t.session.send(160, m("orders", stock()));
    }

    private Map<String, Object> shift(Map<String, String> x, Taxi t) {
        long id = i(x, "id");
        return m("id", id, "start", data.time(x.get("start")), "end", data.time(x.get("end")), "areaId", i(x, "area"),
                "taxiNumber", t.shifts.contains(id) ? t.number : 0, "active", t.shifts.contains(id));
    }

    private Map<String, Object> baseInfo(Taxi x) {
        String[] name = x.acc.getOrDefault("driver", "").split(" ", 2), car = x.acc.getOrDefault("car", "").split("[ ,]+", 3);
        Map<String, Object> driver = m("id", x.licence, "firstName", name[0], "lastName", name.length > 1 ? name[1] : "",
                "phoneNumber", x.acc.get("phone"), "login", x.acc.get("login"), "licenseNumber", String.valueOf(x.licence));
        return m("taxiNumber", x.number, "id", x.licence, "areaId", x.areaId, "driver", driver, "plateNumber", x.acc.get("plate"),
                "statusSymbol", data.symbol(x), "online", x.session != null, "available", x.available,
                "preferences", data.preferenceRecords(x), "brand", car[0], "model", car.length > 1 ? car[1] : "",
                "color", car.length > 2 ? car[2] : "", "phoneNumber", x.acc.get("phone"));
    }

    private double tariff(String key) {
        return Double.parseDouble(data.server(key, "0"));
    }

    private static boolean between(long time, Map<String, Object> r) {
        return time >= ((Number) r.get("from")).longValue() && time <= ((Number) r.get("to")).longValue();
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(java.util.Arrays.asList(items));
    }

    private static double num(Map<String, ?> r, String k) {
        return Data.num(r.get(k));
    }

    static int i(Map<String, ?> r, String k) {
        Object v = r.get(k);
        return v instanceof Number ? ((Number) v).intValue() : v instanceof String && !((String) v).isEmpty() ? Integer.parseInt((String) v) : 0;
    }
}
