package dispatch;

import static dispatch.Wire.m;

import dispatch.Data.Order;
import dispatch.Data.Taxi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the server does with each request. Opcodes and payloads: Wire.REQUESTS / Wire.REPLIES, named after what
 * app.connection.MessageHandler and ConnectionService make of them. Callers hold the data lock.
 */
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
            case 116: { // initialization: contour timestamp, order flow steps, then this taxi's details
                t.initialized = true;
                s.send(85, m("timestamp", data.started));
                List<Object> reasons = new ArrayList<>();
                for (Map<String, String> x : data.all("reason")) reasons.add(m("from", i(x, "id"), "to", i(x, "type"), "label", x.get("text")));
                s.send(117, m("reasons", reasons));
                s.send(59, m("steps", list(data.server("flow_active", "1,2,3,4,5,6,7,8"), data.server("flow_inactive", "4,8"))));
                s.send(77, m("success", t.logins++ > 0, "baseInfo", data.baseInfoRecord(t), "taxiInfo", data.taxiInfoRecord(t)));
            } break;
            case 2: setState(t, i(r, "state")); break;
            case 0: { // position report, every 5 s: answered with the status
                t.lat = num(r, "latitude");
                t.lon = num(r, "longitude");
                t.speed = i(r, "speed");
                t.positionTime = now;
                int area = data.areaAt(t.lat, t.lon);
                if (area != 0 && area != t.gpsAreaId) {
                    t.gpsAreaId = area;
                    if (t.manualAreaId == 0) t.freeSince = now;
                }
                s.send(1, status(t));
            } break;
            case 254: { // offer answered
                if (o == null || t.offered != o) break;
                t.offered = null;
                boolean reservation = o.kind.equals("reservation");
                if (i(r, "accepted") == 1 && reservation) {
                    o.status = 7;
                    s.send(223, m("order", data.orderRecord(o), "accepted", true, "text", "Reservation " + o.id + " is yours",
                            "termReservation", o.d.containsKey("term")));
                } else if (i(r, "accepted") == 1) {
                    assign(t, o);
                } else {
                    o.status = 0;
                    o.taxi = null;
                    o.rejectedBy.add(t.number);
                    o.cancelReason = i(r, "timeout") == 1 ? -1 : i(r, "reasonId");
                }
            } break;
            case 156: // arrived; for someone else's stock order: turned down
                if (o != null && o.taxi == t) o.status = 3;
                else if (o != null) o.rejectedBy.add(t.number);
                break;
            case 60: // customer in car (the server asks when the ride ends: tick)
                if (o != null && o.taxi == t) o.status = 4;
                if (o != null && o.taxi == t) o.inCar = now;
                s.send(61, m("order", data.orderRecord(o)));
                break;
            case 36: // order price; a discount key in percent applies to it
                if (o != null) o.price(num(r, "price"));
                s.send(37, m("accepted", o != null ? 1 : 0, "price", o == null ? 0 : o.price - o.discount, "priceBeforeDiscount", r.get("price"),
                        "orderId", r.get("orderId"), "action", r.get("action")));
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
                s.send(139, null);
                break;
            case 148: { // discount key
                Map<String, String> c = null;
                for (Map<String, String> x : data.all("coupon")) if (x.get("code").equals(r.get("code"))) c = x;
                if (c != null && o != null) {
                    o.discount = "percent".equals(c.get("type")) ? o.price * Data.f(c, "value") / 100 : Data.f(c, "value");
                    o.d.put("discountKey", c.get("code"));
                    o.d.put("discountType", "percent".equals(c.get("type")) ? "1" : "2");
                    o.d.put("discountValue", c.get("value"));
                }
                s.send(149, m("enabled", c != null ? 1 : 0, "text", c != null ? c.get("name") : "Unknown discount key", "orderId", r.get("orderId"),
                        "discount", c == null ? null : m("value", Data.f(c, "value"), "label", c.get("name"), "valueType", "percent".equals(c.get("type")) ? 1 : 2)));
                if (c != null && o != null) s.send(61, m("order", data.orderRecord(o)));  // the order with its discount
            } break;
            case 222: // bad order: closed as not OK, like a cancel
            case 12: { // cancel the current order (wrong address, no customer) or hand it over to another taxi (0: any)
                Order x = t.order;
                boolean handOver = Boolean.TRUE.equals(r.get("handOver")), ok = x != null && (!handOver || i(r, "taxiId") == 0 || data.taxi(i(r, "taxiId")) != null);
                if (ok) {
                    t.order = null;
                    if (handOver) {
                        x.status = 0;
                        x.taxi = null;
                        x.rejectedBy.add(t.number);
                        x.d.put("handedTo", String.valueOf(i(r, "taxiId")));
                    } else {
                        x.status = 6;
                        x.cancelReason = i(r, "reasonId");
                        x.finished = now;
                        x.d.put("closedAs", op == 222 ? "bad order" : Boolean.TRUE.equals(r.get("wrongAddress")) ? "wrong address"
                                : Boolean.TRUE.equals(r.get("noCustomer")) ? "no customer" : "cancelled");
                    }
                }
                s.send(13, m("accepted", ok ? 1 : 0, "state", ok ? 2 : t.state, "response", x == null ? "No order to cancel"
                        : !ok ? "No taxi " + i(r, "taxiId") : "Order " + x.id + (handOver ? " handed over" : " closed: " + x.d.get("closedAs"))));
                if (ok) setState(t, 2);
                if (ok) log(t, x, "Order " + x.id + (handOver ? " handed over" : " closed: " + x.d.get("closedAs")), 0);
            } break;
            case 44: { // stock orders within range km (0: all), but those this taxi turned down
                List<Object> l = new ArrayList<>();
                for (Order x : data.orders)
                    if (x.kind.equals("stock") && x.status == 0 && !x.rejectedBy.contains(t.number) && (i(r, "range") == 0 || t.lat == 0
                            || Data.km(m("lat", t.lat, "lng", t.lon), data.address(x.d.get("from"), 0)) <= i(r, "range")))
                        l.add(data.orderShortRecord(x));
                s.send(45, m("orders", l));
            } break;
            case 14: { // take from stock; a term order taken becomes this taxi's reservation
                boolean term = o != null && o.kind.equals("reservation") && o.status == 0;
                boolean ok = o != null && o.kind.equals("stock") && o.status == 0 && t.order == null;
                s.send(15, m("flag", ok || term ? 1 : 0, "text", ok || term ? "Order " + o.id + " is yours" : "Order not available"));
                if (term) {
                    o.taxi = t;
                    o.status = 7;
                }
                if (ok) {
                    assign(t, o);
                    pushStock();
                }
            } break;
            case 10: { // term orders: this taxi's reservations, then the ones nobody has yet
                List<Object> mine = new ArrayList<>(), others = new ArrayList<>();
                for (Order x : data.orders)
                    if (x.kind.equals("reservation") && x.status == 7 && x.taxi == t) mine.add(data.orderRecord(x));
                    else if (x.kind.equals("reservation") && x.status == 0) others.add(data.orderRecord(x));
                s.send(11, m("mine", mine, "others", others));
            } break;
            case 38: // cancel reservation
            case 96: // cancel term reservation
            case 180: { // close reservation
                boolean ok = o != null && o.taxi == t && o.status == 7;
                if (ok) {
                    o.status = op == 180 ? 5 : 6;
                    o.cancelReason = op == 180 ? 0 : i(r, "reasonId");
                    o.finished = now;
                }
                String text = o == null ? "No such reservation" : "Reservation " + o.id + (ok ? op == 180 ? " closed" : " cancelled" : " cannot be changed");
                if (op == 96) s.send(97, m("flag", ok ? 1 : 0, "text", text));
                else s.send(op + 1, m("flag", ok ? 1 : 0, "orderId", r.get("orderId"), "note", text, "text", text));
                if (ok && op != 96) setState(t, t.state);   // the state with the reservations left
            } break;
            case 34: { // areas (all, or the one asked for)
                List<Object> l = new ArrayList<>();
                for (Map<String, String> a : data.all("area"))
                    if ((Boolean) r.get("all") || i(a, "id") == i(r, "areaId")) l.add(areaInfo(i(a, "id")));
                s.send(35, m("areas", l));
            } break;
            case 32: { // areas (the ids 34 answers by), their taxis and queues of free taxis
                List<Object> l = new ArrayList<>();
                for (Map<String, String> a : data.all("area")) {
                    int id = i(a, "id");
                    if (!(Boolean) r.get("all") && id != i(r, "areaId")) continue;
                    List<Object> taxis = new ArrayList<>();
                    int free = 0;
                    for (Taxi x : data.taxis) if (x.session != null && x.areaId() == id) {
                        taxis.add(data.taxiShortRecord(x));
                        if (x.state == 2) free++;
                    }
                    l.add(m("zoneIds", list(id), "freeCount", free, "occupiedCount", taxis.size() - free, "taxis", taxis, "totalCount", taxis.size(),
                            "queueCount", data.queue(id, 0).size(), "queueLimit", i(a, "limit")));
                }
                s.send(33, m("stands", l));
            } break;
            case 74: { // one area outline (255: the first); codes list every area id in download order
                List<Object> ids = new ArrayList<>();
                for (Map<String, String> a : data.all("area")) ids.add(i(a, "id"));
                Map<String, String> a = i(r, "areaId") == 255 ? data.all("area").get(0) : data.area(i(r, "areaId"));
                if (a == null) break;
                List<Object> pts = new ArrayList<>();
                for (double[] p : Data.outline(a)) pts.add(m("latitude", p[0], "longitude", p[1]));
                s.send(75, m("codes", ids, "timestamp", data.started, "area", m("sequence", i(a, "id"), "points", pts)));
            } break;
            case 118: { // log into an area by hand (0: back to the GPS area)
                Map<String, String> a = data.area(i(r, "areaId"));
                boolean ok = a != null || i(r, "areaId") == 0;
                if (ok) {
                    t.manualAreaId = i(r, "areaId");
                    t.freeSince = now;
                }
                s.send(119, m("accepted", ok ? 1 : 0, "areaId", a(t.areaId()), "destinationAreaId", a(t.destinationAreaId), "gpsAreaId", a(t.gpsAreaId),
                        "reason", a != null ? "Area " + a.get("name") : ok ? "GPS area" : "Unknown area"));
            } break;
            case 78: t.destinationAreaId = i(r, "areaId"); break;
            case 106: { // join (or with 0xFFFF, the app's "no stand", or 0 leave) a stand
                int stand = i(r, "standId") == 0xFFFF ? 0 : i(r, "standId");
                boolean ok = stand == 0 || data.all("stand").stream().anyMatch(x -> i(x, "id") == stand);
                if (ok) {
                    t.standId = stand;
                    t.standSince = now;
                }
                s.send(107, m("valid", ok ? 1 : 0, "standId", t.standId == 0 ? 0xFFFF : t.standId));
            } break;
            case 108: { // destination address; the reply echoes the action asked for (0 set, 1 the state change, 2 closing, 3 navigate)
                int area = data.areaAt(num(r, "latitude"), num(r, "longitude"));
                if (area != 0) t.destinationAreaId = area;
                t.destination = r.get("street") + " " + r.get("houseNumber") + ", " + r.get("city") + " @ " + r.get("latitude") + " " + r.get("longitude");
                if (t.order != null)
                    t.order.d.put("to", t.destination);
                s.send(109, m("accepted", area != 0 ? 1 : 0, "orderId", m("orderId", t.order == null ? 0 : t.order.id), "action", r.get("type"),
                        "lat", r.get("latitude"), "lon", r.get("longitude")));
            } break;
            case 120: { // area pause
                Map<String, String> a = data.area(t.areaId());
                s.send(121, m("text", a == null ? "Not in an area" : a.getOrDefault("pause", "No pause in " + a.get("name"))));
            } break;
            case 28: // bell: the driver has arrived and the customer is called
                if (t.order != null && t.order.status == 2) t.order.status = 3;
                s.send(29, m("label", data.server("bell", "The dispatcher has been called")));
                break;
            case 16: s.send(17, m("messages", data.textRecords("instruction", t))); break;
            case 226: s.send(253, m("messages", data.textRecords("message", t))); break;
            case 104: s.send(105, m("notices", data.textRecords("notice", t))); break;
            case 82:
                for (Map<String, String> x : data.all("message")) if (i(x, "id") == ((Number) r.get("messageId")).intValue()) x.put("read", "yes");
                s.send(83, null);
                break;
            case 98: s.send(99, null); break;
            case 18: { // a text message: kept, and handed to the recipients connected now ("all": every other taxi)
                String to = String.valueOf(r.get("recipient")).trim();
                String text = String.valueOf(((Map<String, Object>) r.get("message")).get("text"));
                List<String> numbers = new ArrayList<>();
                if (to.equals("all")) { for (Taxi x : data.taxis) if (x != t) numbers.add(String.valueOf(x.number)); }
                else numbers.addAll(Arrays.asList(to.split("[ ,]+")));
                for (String n : numbers) message(t.number, Integer.parseInt(n), text);
            } break;
            case 46: { // shifts starting in the month "offset" months from now
                java.util.Calendar month = java.util.Calendar.getInstance(), start = java.util.Calendar.getInstance();
                month.add(java.util.Calendar.MONTH, i(r, "offset"));
                List<Map<String, String>> all = new ArrayList<>();
                for (Map<String, String> x : data.all("shift")) {
                    start.setTimeInMillis(data.time(x.get("start")));
                    if (start.get(java.util.Calendar.YEAR) == month.get(java.util.Calendar.YEAR) && start.get(java.util.Calendar.MONTH) == month.get(java.util.Calendar.MONTH))
                        all.add(x);
                }
                List<Object> page = new ArrayList<>();
                for (int k = 0; k < all.size(); k++) {
                    Map<String, String> x = all.get(k);
                    long id = i(x, "id");
                    int assigned = 0;
                    for (Taxi y : data.taxis) if (y.shifts.contains(id)) assigned++;
                    page.add(m("id", id, "startTime", data.time(x.get("start")), "endTime", data.time(x.get("end")), "stopCount", assigned,
                            "rideCount", i(x, "limit"), "closed", t.shifts.contains(id)));
                }
                s.send(47, m("total", all.size(), "pageNumber", 0, "index", 0, "shifts", page));
            } break;
            case 48: {
                long id = ((Number) r.get("shiftId")).longValue();
                Map<String, String> x = null;
                for (Map<String, String> y : data.all("shift")) if (i(y, "id") == id) x = y;
                int assigned = 0;
                for (Taxi y : data.taxis) if (y.shifts.contains(id)) assigned++;
                boolean assign = (Boolean) r.get("assign"), ok = x != null && (!assign || t.shifts.contains(id) || assigned < i(x, "limit"));
                if (ok && assign) t.shifts.add(id); else if (ok) t.shifts.remove(id);
                s.send(49, m("ok", ok, "message", x == null ? "No such shift" : !ok ? "Shift " + id + " is full" : (assign ? "Assigned to shift " : "Left shift ") + id));
            } break;
            case 131: s.send(132, m("flag", true, "amount", t.balance, "description", t.acc.get("priority"))); break;
            case 52: { // last orders
                List<Object> l = new ArrayList<>();
                for (Order x : data.orders)
                    if (x.taxi == t && (x.status == 5 || x.status == 6))
                        l.add(m("createdAt", x.created, "closedAt", x.finished, "comment", Data.text(x.d.get("from")), "ticketNumber", (int) (x.id % 65536),
                                "stateCode", stateCode(x)));
                s.send(53, m("lastOrders", l));
            } break;
            case 114: { // orders history: finished by the driver, not finished, handed over
                List<Object> l = new ArrayList<>();
                int ok = 0, street = 0, nok = 0, resigned = 0;   // not OK: closed as a bad order, wrong address, no customer
                double sum = 0;
                for (Order x : data.orders)
                    if (x.taxi == t && (x.status == 5 || x.status == 6) && between(x.finished, r)) {
                        l.add(m("orderId", m("orderId", x.id), "pickupDate", x.pickup, "from", Data.text(x.d.get("from")), "state", stateCode(x)));
                        if (x.status == 5) {
                            if (x.kind.equals("street")) street++; else ok++;
                            sum += x.price - x.discount;
                        } else if (x.d.getOrDefault("closedAs", "cancelled").equals("cancelled")) resigned++;
                        else nok++;
                    }
                s.send(115, m("okSystem", ok, "okDriver", street, "notOk", nok, "byResignation", resigned, "orders", l, "amount", sum));
            } break;
            case 54: { // statements
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("statement"))
                    if (between(data.time(x.get("date")), r))
                        l.add(m("created", data.time(x.get("date")), "number", x.get("number"), "name", x.get("title"), "value", Data.f(x, "amount")));
                s.send(55, m("items", l));
            } break;
            case 152: { // bills
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("bill"))
                    if (between(data.time(x.get("date")), r))
                        l.add(m("created", data.time(x.get("date")), "addressFrom", x.get("from"), "billNumber", x.get("number"), "price", Data.f(x, "amount"),
                                "addressTo", x.get("to"), "customerPhoneNumber", x.get("phone"), "customerNip", x.get("nip"), "hash", x.get("number"),
                                "partOfCollectiveInvoice", "true".equals(x.get("collective"))));
                s.send(153, m("bills", l));
            } break;
            case 92: s.send(93, m("preferences", data.preferenceRecords(t), "selected", new ArrayList<>(t.preferences))); break;
            case 94:
                t.preferences.clear();
                for (Object p : (List<Object>) r.get("preferences"))
                    if ((Boolean) ((Map<String, Object>) p).get("active")) t.preferences.add(i((Map<String, Object>) p, "id"));
                s.send(95, m("flag", true, "preferences", data.preferenceRecords(t)));
                break;
            case 110: {
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("questionnaire"))
                    l.add(m("questionnaireId", i(x, "id"), "status", i(x, "status"), "startDate", data.time(x.get("start")),
                            "endDate", data.time(x.get("end")), "title", x.get("title"), "scale", i(x, "scale")));
                s.send(111, m("questionnaires", l));
            } break;
            case 112: { // an answer (scale: 0 not sure, 1 yes, 2 no; 3 none yet), kept with the questionnaire
                boolean found = false;
                for (Map<String, String> x : data.all("questionnaire")) if (i(x, "id") == i(r, "questionnaireId")) { x.put("scale", String.valueOf(i(r, "answer"))); found = true; }
                s.send(113, m("result", found));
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
            case 6: { // a taxi's details (81) and base info (7)
                Taxi x = data.taxi(i(r, "taxiId"));
                s.send(81, m("success", x != null, "taxiInfo", x == null ? null : data.taxiInfoRecord(x)));
                s.send(7, m("found", x != null ? 1 : 0, "taxi", x == null ? null : data.baseInfoRecord(x)));
            } break;
            case 8: { // panic switch: echoed, and the other taxis are told
                s.send(9, m("enabled", r.get("enabled")));
                panic(t, (Boolean) r.get("enabled"));
            } break;
            case 176: { // driver login
                Taxi x = null;
                for (Taxi y : data.taxis) if (y.acc.getOrDefault("login", "").equals(r.get("login"))) x = y;
                boolean ok = x != null && x.acc.getOrDefault("password", "").equals(r.get("password"));
                s.send(177, m("success", ok, "token", ok ? "token-" + x.licence + "-" + now : "", "username", ok ? x.acc.get("driver") : "",
                        "reason", ok ? "" : "Wrong login or password", "remember", r.get("remember")));
            } break;
            case 178: // the app sends its log lines here (MainActivity.sendLog), not a phone number
                t.log.add((String) r.get("phoneNumber"));
                s.send(179, null);
                break;
            case 100: s.send(101, m("approved", t.order == null, "message", t.order == null ? "" : "Finish order " + t.order.id + " first")); break;
            case 22: { // customer by phone or NIP; the reply names the lookup it answers (phone, NIP, company and group ids)
                Map<String, String> c = null;
                String phone = (String) r.get("phone"), nip = (String) r.get("nip");
                for (Map<String, String> x : data.all("customer"))
                    if (!phone.isEmpty() && x.get("phone").equals(phone) || !nip.isEmpty() && nip.equals(x.get("nip"))) c = x;
                s.send(23, c == null ? m("active", false, "name", phone, "address", nip, "points", i(r, "billCompanyId"), "rank", i(r, "billGroupId"))
                        : m("active", true, "name", phone, "address", nip, "points", i(r, "billCompanyId"), "rank", i(r, "billGroupId"),
                        "customer", m("id", i(c, "id"), "name", c.get("name"), "phoneNumber", c.get("phone"), "email", c.get("email"),
                                "street", c.get("address"), "company", c.get("company"), "nip", c.get("nip")),
                        "bill", m("name", c.get("company"), "street", c.get("address"), "nip", c.get("nip"), "customerId", i(c, "id"),
                                "email", c.get("email"))));
            } break;
            case 26: { // order info: the order and its route (m, s at 30 km/h)
                double km = o == null ? 0 : Data.km(data.address(o.d.get("from"), 0), data.address(o.d.get("to"), 0));
                s.send(27, m("order", data.orderRecord(o), "summary", m("pendingCount", (int) (km * 1000), "completedCount", (int) (km * 120))));
            } break;
            case 68: // time to free, kept with the current order
                if (t.order != null) t.order.d.put("timeToFree", String.valueOf(i(r, "minutes")));
                s.send(69, m("valid", t.order != null ? 1 : 0, "date", now + i(r, "minutes") * 60000L));
                break;
            case 56:
                if (o != null) o.pickup = now + i(r, "minutes") * 60000L;
                s.send(57, m("confirmed", o != null ? 1 : 0, "date", now + i(r, "minutes") * 60000L, "order", data.orderRecord(o)));
                break;
            case 50: { // a customer taken from the street
                t.streetAddress = r.get("address") + " @ " + r.get("latitude") + " " + r.get("longitude");
                boolean ok = t.order == null;
                if (ok) {
                    Order x = new Order();
                    x.id = data.nextOrderId++;
                    x.kind = "street";
                    x.d = new java.util.HashMap<>();
                    x.d.put("from", r.get("address") + " @ " + r.get("latitude") + " " + r.get("longitude"));
                    x.created = x.pickup = now;
                    x.status = 4;
                    data.orders.add(x);
                    assign(t, x);
                }
                // the action echoes the chain the app resumes with the reply (zoneId: 1 the state change, 2 closing, 0 none)
                s.send(51, m("taken", ok, "action", i(r, "zoneId")));
            } break;
            case 164: { // an order for a taxi at an address: waits for a free taxi like any other
                Order x = new Order();
                x.id = data.nextOrderId++;
                x.kind = "waiting";
                x.d = new java.util.HashMap<>();
                x.d.put("from", r.get("street") + " " + r.get("houseNumber") + ", " + r.get("city") + " @ " + r.get("latitude") + " " + r.get("longitude"));
                x.d.put("comment", (String) r.get("comment"));
                x.d.put("phone", (String) r.get("phone"));
                x.created = x.pickup = now;
                data.orders.add(x);
            } break;
            case 140: { // route estimate: tariff start + per km, the distance in m (as the app keeps it), 30 km/h
                Map<String, Object> from = (Map<String, Object>) r.get("from"), to = (Map<String, Object>) r.get("to");
                double km = Data.km(from, to);
                s.send(141, m("valid", km > 0, "price", data.estimate(from, to), "distance", km * 1000, "duration", (int) Math.round(km * 2)));
            } break;
            case 122: { // the voucher's price; a discount key in percent applies to it
                double price = num((Map<String, Object>) r.get("price"), "balance");
                if (t.order != null) t.order.price(price);
                s.send(123, m("ok", t.order != null ? 1 : 0, "text", t.order != null ? "Price " + price + " confirmed" : "No current order"));
            } break;
            case 126: { // a via point: one with a known id replaces it; a new one gets an id and its place (start first, end last)
                Map<String, Object> v = (Map<String, Object>) r.get("via");
                if (o != null && Data.via(o, v.get("id")) != null) o.vias.set(o.vias.indexOf(Data.via(o, v.get("id"))), v);
                else if (o != null) {
                    v.put("id", o.id * 100 + o.vias.size() + 1);
                    v.put("number", i(v, "kind") == 1 ? 0 : i(v, "kind") == 2 ? o.vias.size() + 1 : i(v, "number"));
                    o.vias.add(v);
                }
                s.send(127, m("success", o != null, "order", data.orderRecord(o)));
            } break;
            case 128: { // a via passenger, kept in the order in place of the one with its id: the changed order goes back (245);
                        // a drop-off with its code is put to the passenger to confirm: km between the stops, seconds at 30 km/h
                Map<String, Object> p = (Map<String, Object>) r.get("passenger");
                if (o == null) break;
                o.viaPassengers.replaceAll(x -> ((Map<?, ?>) x).get("id").equals(p.get("id")) ? p : x);
                if (!o.viaPassengers.contains(p)) o.viaPassengers.add(p);
                s.send(245, m("order", data.orderRecord(o), "confirmed", false));
                double km = Data.km(Data.point(Data.via(o, p.get("startPlaceId"))), Data.point(Data.via(o, p.get("endPlaceId"))));
                if (Data.via(o, p.get("endPlaceId")) != null && !"".equals(p.get("note")))
                    s.send(129, m("accepted", 1, "passenger", p, "order", data.orderRecord(o), "distance", km, "fare", (int) Math.round(km * 120)));
            } break;
            case 158: { // the passenger typed the drop-off code: confirmed when it is the code the server holds
                Map<String, Object> p = (Map<String, Object>) r.get("passenger");
                for (Object x : o == null ? new ArrayList<>() : o.viaPassengers)
                    if (((Map<?, ?>) x).get("id").equals(p.get("id")) && p.get("note").equals(((Map<?, ?>) x).get("note")))
                        ((Map<String, Object>) x).put("confirmed", true);
            } break;
            case 154:
                t.amounts.add(num(r, "amount"));
                s.send(155, m("text", "Amount " + r.get("amount") + " saved"));
                break;
            case 133: { // a bill: kept with the others, so the history lists it
                Map<String, Object> b = (Map<String, Object>) r.get("bill");
                Map<String, String> x = new LinkedHashMap<>();
                x.put("_", "bill");
                x.put("date", data.date(now));
                x.put("number", "BILL-" + ((Map<String, Object>) r.get("orderId")).get("orderId") + "-" + now);
                x.put("from", (String) r.get("from"));
                x.put("to", (String) r.get("to"));
                x.put("phone", (String) r.get("phone"));
                x.put("nip", (String) b.get("nip"));
                x.put("name", (String) b.get("name"));
                x.put("amount", String.valueOf(r.get("price")));
                x.put("collective", String.valueOf(r.get("collective")));
                data.sections.add(x);
                s.send(134, m("valid", true, "token", x.get("number")));
            } break;
            case 102: {
                List<Object> l = new ArrayList<>();
                for (Map<String, String> x : data.all("blocked"))
                    l.add(m("number", i(x, "taxi"), "blockedSince", data.time(x.get("since")), "note", x.get("reason")));
                s.send(103, m("flag", true, "taxis", l));
            } break;
            case 24: t.flowStep = i(r, "step"); break;
            case 135: t.atWorkConfirmed = now; break;
            case 166: t.driver = i(r, "driver"); break;
            case 124: // logout
                t.previousState = t.state;
                t.state = 0;
                t.initialized = false;
                break;
            case 62: { // an audio message (its file on the communication server): 1 to the dispatcher, kept; 2 to a taxi, pushed
                if (i(r, "channel") == 1) data.audioToDispatcher.add(t.number + ": " + r.get("audioId"));
                else audio(t.number, i(r, "taxiId"), String.valueOf(r.get("audioId")));
            } break;
            case 86: data.pictures.add(t.number + ": " + r.get("fileName") + ((Boolean) r.get("verification") ? " verification" : "")); break;
            default: // 84 reminder, 87 keep-alive, 89 ping,
                     // 224, 232, 236, 250 pong: noted in the log only
                break;
        }
    }

    /** Keeps a text message ([message] record) and pushes it (253) to its recipient when connected. */
    void message(int from, int to, String text) {
        Map<String, String> x = new java.util.LinkedHashMap<>();
        x.put("_", "message");
        x.put("id", String.valueOf(data.all("message").stream().mapToInt(y -> Data.i(y, "id")).max().orElse(0) + 1));
        x.put("from", String.valueOf(from));
        x.put("taxi", String.valueOf(to));
        x.put("date", data.date(System.currentTimeMillis()));
        x.put("text", text);
        data.sections.add(x);
        Taxi r = data.taxi(to);
        if (r != null && r.session != null && r.initialized) {
            List<Object> l = new ArrayList<>();
            for (Object y : data.textRecords("message", r)) if (((Map<?, ?>) y).get("messageId").toString().equals(x.get("id"))) l.add(y);
            r.session.send(253, m("messages", l));
        }
    }

    /** A taxi's panic alarm on or off; when on, the other signed-in taxis are told (163) where it is. */
    void panic(Taxi t, boolean on) {
        t.panic = on;
        if (t.panic)
            for (Taxi x : data.taxis)
                if (x != t && x.session != null && x.initialized)
                    x.session.send(163, m("taxiId", t.number, "lat", t.lat, "lng", t.lon, "description", t.acc.get("car") + ", " + t.acc.get("plate")));
    }

    /** An entry of the taxi's info log (162) about one of its orders: what happened, the amount taken, the balance. */
    private void log(Taxi t, Order o, String text, double amount) {
        t.session.send(162, m("infoLog", m("type", 0, "text", text, "orderId", m("orderId", o.id), "amount", amount, "balance", t.balance,
                "timestamp", System.currentTimeMillis())));
    }

    /** Pushes an audio message (237) to a signed-in taxi: from is the number that recorded it (65535 the dispatcher). */
    void audio(int from, int to, String file) {
        Taxi r = data.taxi(to);
        if (r != null && r.session != null && r.initialized)
            r.session.send(237, m("channel", from == 65535 ? 1 : 2, "taxiId", to, "audio", m("label", file, "count", from, "date", System.currentTimeMillis())));
    }

    /** Accepts any state 0-7 and echoes it (3); a free state ends a running order. */
    void setState(Taxi t, int state) {
        long now = System.currentTimeMillis();
        if (state >= 0 && state <= 7 && state != t.state) {
            if ((state == 1 || state == 2) && t.order != null && t.order.status >= 2) {
                t.order.status = 5;
                t.order.finished = now;
                t.balance -= Double.parseDouble(data.server("fee", "0"));
                log(t, t.order, "Order " + t.order.id + " finished, fee " + data.server("fee", "0"), -Double.parseDouble(data.server("fee", "0")));
                t.order = null;
            }
            if (state == 2) t.freeSince = now;
            t.previousState = t.state;
            t.state = state;
            t.stateSince = now;
        }
        List<Object> reserved = new ArrayList<>();
        for (Order x : data.orders) if (x.taxi == t && x.status == 7) reserved.add(data.orderRecord(x));
        // fromStreet: no dispatched order (none yet, or one taken on the street), so the app asks where the ride came from
        t.session.send(3, m("fromStreet", t.order == null || t.order.kind.equals("street") ? 1 : 0, "state", t.state, "previousState", t.previousState,
                "order", data.orderRecord(t.order), "arrivalTime", t.stateSince, "destinationAreaId", a(t.destinationAreaId),
                "orders", reserved));
    }

    private void assign(Taxi t, Order o) {
        o.taxi = t;
        o.status = Math.max(o.status == 7 ? 0 : o.status, 2);
        t.order = o;
        setState(t, 4);
        if (o.kind.equals("waiting") && o.pickup <= System.currentTimeMillis()) t.session.send(150, null); // due now: when can the taxi be there?
    }

    /**
     * Once a second, for each free taxi free for offer_after seconds: its own reservation once the pickup is within
     * reservation_lead minutes becomes its order; otherwise the next waiting order (own area first) or reservation is offered.
     */
    void tick() {
        long now = System.currentTimeMillis();
        long after = Long.parseLong(data.server("offer_after", "5")) * 1000, lead = Long.parseLong(data.server("reservation_lead", "15")) * 60000;
        for (Taxi t : data.taxis) {
            if (t.session != null && t.order != null && t.order.inCar > 0 && now - t.order.inCar >= Long.parseLong(data.server("when_end_after", "3")) * 1000
                    && !t.order.d.containsKey("timeToFree") && t.order.d.put("whenEndAsked", "yes") == null)
                t.session.send(130, null); // the customer is in the car: when does the ride end?
            if (t.session == null || !t.initialized || t.state != 2 || t.order != null || t.offered != null || now - t.freeSince < after) continue;
            Order best = null;
            for (Order o : data.orders) {
                if (o.taxi == t && o.status == 7 && o.pickup - now <= lead) {
                    assign(t, o);
                    best = null;
                    break;
                }
                boolean fits = o.status == 0 && !o.rejectedBy.contains(t.number) && (o.kind.equals("waiting") || o.kind.equals("reservation"));
                if (fits && (best == null || t.areaId() != 0 && data.fromArea(o) == t.areaId() && data.fromArea(best) != t.areaId())) best = o;
            }
            if (best == null) continue;
            best.status = 1;
            best.taxi = t;
            t.offered = best;
            t.session.send(255, m("reservation", best.kind.equals("reservation"), "order", data.orderRecord(best), "termReservation", best.d.containsKey("term")));
        }
    }

    void disconnected(Taxi t) {
        if (t.offered != null) {
            t.offered.status = 0;
            t.offered.taxi = null;
            t.offered = null;
        }
        t.initialized = false;
    }

    /** The answer to each position report: areas, queue and stand positions, the area's info, the current order; the taximeter
     * zone of the area the taxi is in (zoneCode, 0: none) and the stand at the taxi's position (routeCode, 0xFFFF: none). */
    private Map<String, Object> status(Taxi t) {
        List<Object> termIds = new ArrayList<>();
        for (Order x : data.orders) if (x.kind.equals("reservation") && (x.status == 0 || x.taxi == t && x.status == 7)) termIds.add(m("orderId", x.id));
        int position = data.queue(t.areaId(), 0).indexOf(t), standPosition = data.queue(0, t.standId).indexOf(t); // zero-based, 998: none
        if (position < 0) position = 998;
        List<Object> zones = new ArrayList<>(); // per area: its id, then the state of each taxi in it
        for (Map<String, String> x : data.all("area")) {
            List<Object> states = new ArrayList<>();
            for (Taxi y : data.taxis) if (y.session != null && y.areaId() == i(x, "id")) states.add(y.state);
            zones.add(m("count", i(x, "id"), "ids", states));
        }
        Order o = t.order;
        Map<String, String> here = data.area(data.areaAt(t.lat, t.lon));
        int stand = data.standAt(t.lat, t.lon);
        return m("zoneCode", here == null ? 0 : i(here, "zone"), "routeCode", stand == 0 ? 0xFFFF : stand, "tariffZones", zones, "areaId", a(t.areaId()), "destinationAreaId", a(t.destinationAreaId), "gpsAreaId", a(t.gpsAreaId), "queuePosition", position,
                "queuePositionByTime", position, "standId", t.standId == 0 ? 0xFFFF : t.standId, "standQueuePosition", t.standId == 0 || standPosition < 0 ? 998 : standPosition,
                "areaInfo", areaInfo(t.areaId()), "termOrderIds", termIds, "order", data.orderRecord(o), "orderId", m("orderId", o == null ? 0 : o.id),
                "paymentType", o == null ? 0 : o.paymentMethod, "price", o == null ? 0 : o.price - o.discount);
    }

    private Map<String, Object> areaInfo(int id) {
        List<Object> taxis = new ArrayList<>();
        int free = 0, busy = 0;
        for (Taxi x : data.taxis)
            if (x.session != null && x.areaId() == id && id != 0) {
                taxis.add(data.taxiInfoRecord(x));
                if (x.state == 2) free++;
                if (x.state == 4 || x.state == 5) busy++;
            }
        return m("zoneIds", id == 0 ? list() : list(id), "taxis", taxis, "freeCount", free, "occupiedCount", busy, "totalCount", taxis.size(),
                "enabled", data.area(id) != null);
    }

    private List<Object> stock() {
        List<Object> l = new ArrayList<>();
        for (Order x : data.orders) if (x.kind.equals("stock") && x.status == 0) l.add(data.orderRecord(x));
        return l;
    }

    void pushStock() {
        for (Taxi t : data.taxis) if (t.session != null && t.initialized) t.session.send(160, m("orders", stock()));
    }

    private static boolean between(long time, Map<String, Object> r) {
        return time >= ((Number) r.get("from")).longValue() && time <= ((Number) r.get("to")).longValue();
    }

    /** A finished or closed order's state as the app reads it (OrderStateResources): 6 done, 9 cancelled, 7 closed as not OK. */
    private static int stateCode(Order x) {
        return x.status == 5 ? 6 : x.d.getOrDefault("closedAs", "cancelled").equals("cancelled") ? 9 : 7;
    }

    /** The app's "no area" is 255. */
    private static int a(int areaId) {
        return areaId == 0 ? 255 : areaId;
    }

    private static List<Object> list(Object... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    private static double num(Map<String, ?> r, String k) {
        return Data.num(r.get(k));
    }

    static int i(Map<String, ?> r, String k) {
        Object v = r.get(k);
        return v instanceof Number ? ((Number) v).intValue() : v instanceof String && !((String) v).isEmpty() ? Integer.parseInt((String) v) : 0;
    }
}
