// A small replacement for the app's backend (which can't be had), for running and testing the app here.
// It answers the form-encoded POSTs of Api, ApiHelper, DeviceProfileHelper and DataStorage on /api, /security
// and /push, takes multipart uploads on /media and serves media by GET on /v3/apps/<app_id>/media/<name>.
// Its data lives in memory, seeded from seed.json at every start; every answer is computed from that data.
package nl.melbetor.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Each request goes through handle: a GET for media is answered from the files map with no token
 * check, and any other non-POST gets 405. A POST must first carry an accepted X-App-Token. Calls
 * to /api and /media also need an X-App-Session-Token that is in the sessions collection. After
 * that, dispatch picks a handler from module and action, or from action alone on /push. Handlers
 * read and change the JsonArray collections held in the one store object, and col creates a
 * collection on first use. Every JSON reply, failures included, is sent with status 200 and
 * reports a failure in an error field.
 */
public class StubServer {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm");
    private static final Locale DUTCH = new Locale("nl", "NL");

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final JsonObject store;
    private final Map<String, byte[]> files = new HashMap<>();
    private final String appToken;
    private final HttpServer http;

    private StubServer(int port, String appToken) throws IOException {
        this.appToken = appToken;
        this.store = JsonParser.parseString(withDates(new String(resource("seed.json"), StandardCharsets.UTF_8))).getAsJsonObject();
        for (JsonElement name : col("media_files")) {
            files.put(name.getAsString(), resource("media/" + name.getAsString()));
        }
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server with fresh seed data, checking X-App-Token against the app's app_token in src/main/res. */
    public static StubServer start(int port) {
        return start(port, findAppToken());
    }

    /** Starts a server with fresh seed data; a null appToken accepts any token. */
    public static StubServer start(int port, String appToken) {
        try {
            return new StubServer(port, appToken);
        } catch (IOException e) {
            throw new IllegalStateException("Stub server could not start on port " + port, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** A copy of one stored collection (employees, work_orders, plannings, hour_registrations, messages, ...). */
    public synchronized JsonArray collection(String name) {
        return col(name).deepCopy();
    }

    public static void main(String[] args) {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stub server listening on http://localhost:" + server.port() + "/api"
                + (server.appToken == null ? " (no app_token found: any X-App-Token is accepted)" : ""));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        try {
            Matcher media = Pattern.compile("/v3/apps/[^/]+/media/(?:preview/)?([^/]+)").matcher(path);
            if ("GET".equals(ex.getRequestMethod()) && media.matches()) {
                byte[] file;
                synchronized (this) {
                    file = files.get(media.group(1));
                }
                if (file == null) {
                    send(ex, 404, "text/plain", "Niet gevonden".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, contentType(media.group(1)), file);
                }
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", "Alleen POST".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            JsonObject answer;
            String token = ex.getRequestHeaders().getFirst("X-App-Token");
            if (appToken != null ? !appToken.equals(token) : token == null || token.isEmpty()) {
                answer = error("Ongeldige app-token");
            } else {
                synchronized (this) {
                    String session = ex.getRequestHeaders().getFirst("X-App-Session-Token");
                    // Data calls need a session that login handed out and logout has not ended.
                    answer = (path.equals("/api") || path.equals("/media")) && first("sessions", o -> s(o, "token").equals(session)) == null
                            ? error("Geen actieve sessie")
                            : path.equals("/media")
                            ? upload(ex.getRequestHeaders().getFirst("Content-Type"), body)
                            : dispatch(path, form(body), session);
                }
            }
            sendJson(ex, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(ex, error("Er is iets fout gegaan op de server: " + e.getMessage()));
        }
    }

    private void sendJson(HttpExchange ex, JsonObject answer) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private JsonObject dispatch(String path, Map<String, String> p, String session) {
        String call = p.getOrDefault("module", "") + "." + p.getOrDefault("action", "");
        if (path.equals("/security")) {
            switch (call) {
                case "Employee.login": return login(p.getOrDefault("user_name", ""), p.getOrDefault("user_pass", ""));
                case "Employee.logout": return logout(session);
                case "Employee.app_password_reset": return passwordReset(p.getOrDefault("user_name", ""));
            }
        } else if (path.equals("/push")) {
            switch (p.getOrDefault("action", "")) {
                case "registerPushProfile": return registerPushProfile();
                case "appendPushToken": return appendPushToken(p.getOrDefault("push_profile_id", ""), p.getOrDefault("push_token", ""));
                case "updatePushProfile": return updatePushProfile(p.getOrDefault("push_profile_id", ""), p.getOrDefault("push_profile", ""));
            }
        } else if (path.equals("/api")) {
            String id = p.getOrDefault("id", "");
            switch (call) {
                case "AVG.getAllForApp": return items(list("avg", o -> obj("_id", s(o, "_id"), "title", dd("text", s(o, "title")), "description", dd("html", s(o, "description")))));
                case "CodeList.getAllForApp": return items(list("code_list", o -> obj("_id", s(o, "_id"), "code", dd("text", s(o, "code")), "description", dd("text", s(o, "description")))));
                case "Material.getAllForApp": return items(list("materials", o -> obj("_id", s(o, "_id"), "article_number", dd("text", s(o, "article_number")), "description", dd("text", s(o, "description")), "price", price(o))));
                case "Tool.getAllForApp": return items(list("tools", o -> obj("_id", s(o, "_id"), "code", dd("text", s(o, "code")), "description", dd("text", s(o, "description")), "price", price(o))));
                case "Subcontractor.getAllForApp": return items(list("subcontractors", this::subcontractorJson));
                case "WorkOrder.getAllForEmployee": return workOrdersForEmployee(id);
                case "WorkOrder.getAll": return items(list("work_orders", o -> workOrderJson(o, null)));
                case "WorkOrder.getAllForExtraHoursScreen": return extraHoursWorkOrders(id);
                case "WorkOrder.markAsClosed": return markAsClosed(p.getOrDefault("workorder", ""), p.getOrDefault("employee", ""));
                case "WorkOrder.submitStockroomRequest": return stockroomRequest(p.get("material_request"), p.get("tool_request"));
                case "ToolRequest.addFromApp": return stockroomRequest(null, p.get("content"));
                case "HourRegistration.getForApp": return registrationForDate(p.getOrDefault("employee", ""), p.getOrDefault("date", ""), p.getOrDefault("workorder", ""));
                case "HourRegistration.add": return saveRegistration(null, p.getOrDefault("content", ""));
                case "HourRegistration.update": return saveRegistration(id, p.getOrDefault("content", ""));
                case "HourRegistration.getNotedItems": return notedItems(p.getOrDefault("workorder", ""));
                case "HourRegistration.confirmMany": return confirmMany(id, p.getOrDefault("start_date", ""), p.getOrDefault("end_date", ""));
                case "Inbox.getAllForEmployee": return inbox(id);
                case "Inbox.getForApp": return message(id);
                case "Inbox.markAsRead": return markAsRead(id, p.getOrDefault("receiver", ""));
            }
        }
        return error("Onbekende aanroep: " + path + " " + call);
    }

    // ---- Employee (/security) ----

    private JsonObject login(String userName, String passHash) {
        JsonObject employee = first("employees", e -> s(e, "user_name").equalsIgnoreCase(userName.trim()));
        if (employee == null || !s(employee, "password_sha512").equalsIgnoreCase(passHash)) {
            return error("Gebruikersnaam of wachtwoord onjuist");
        }
        String token = newId();
        col("sessions").add(obj("token", token, "employee", s(employee, "_id"), "created", LocalDateTime.now().format(DATE_TIME)));
        return obj("app_session_token", token, "user", employeeJson(employee));
    }

    private JsonObject logout(String token) {
        JsonObject session = first("sessions", o -> s(o, "token").equals(token));
        if (session == null) return error("Geen actieve sessie");
        col("sessions").remove(session);
        return obj("app_session_token", token, "user", employeeJson(byId("employees", s(session, "employee"))));
    }

    private JsonObject passwordReset(String userName) {
        JsonObject employee = first("employees", e -> !userName.isEmpty() && s(e, "user_name").equalsIgnoreCase(userName.trim()));
        if (employee == null) return error("Onbekend e-mailadres");
        col("password_resets").add(obj("employee", s(employee, "_id"), "user_name", s(employee, "user_name"), "time", LocalDateTime.now().format(DATE_TIME)));
        return obj("data", new JsonObject());
    }

    private JsonObject employeeJson(JsonObject e) {
        if (e == null) return new JsonObject();
        JsonObject rateGroup = byId("rate_groups", s(e, "rate_group"));
        return obj("_id", s(e, "_id"), "first_name", dd("text", s(e, "first_name")), "infix", dd("text", s(e, "infix")),
                "last_name", dd("text", s(e, "last_name")),
                "rate_group", dd("select_from_collection", rateGroup == null ? "" : s(rateGroup, "name"), new JsonPrimitive(s(e, "rate_group"))),
                "archived", false, "last_modified", 0);
    }

    private String fullName(String employeeId) {
        JsonObject e = byId("employees", employeeId);
        if (e == null) return "";
        return Stream.of(s(e, "first_name"), s(e, "infix"), s(e, "last_name")).filter(x -> !x.isEmpty()).reduce((a, b) -> a + " " + b).orElse("");
    }

    // ---- Push (/push) ----

    private JsonObject registerPushProfile() {
        String id = newId();
        col("push_profiles").add(obj("_id", id, "tokens", new JsonArray(), "user_id", ""));
        return pushAnswer(id);
    }

    private JsonObject appendPushToken(String profileId, String pushToken) {
        JsonObject profile = byId("push_profiles", profileId);
        if (profile == null) return pushError("Onbekend push-profiel");
        if (pushToken.isEmpty()) return pushError("Geen push-token ontvangen");
        JsonArray tokens = profile.getAsJsonArray("tokens");
        if (!tokens.contains(new JsonPrimitive(pushToken))) tokens.add(pushToken);
        return pushAnswer(profileId);
    }

    private JsonObject updatePushProfile(String profileId, String profileJson) {
        JsonObject profile = byId("push_profiles", profileId);
        if (profile == null) return pushError("Onbekend push-profiel");
        JsonObject update = parseObject(profileJson);
        if (update == null) return pushError("Ongeldig push-profiel");
        for (Map.Entry<String, JsonElement> field : update.entrySet()) {
            if (!field.getKey().equals("_id") && !field.getKey().equals("tokens")) profile.add(field.getKey(), field.getValue());
        }
        return pushAnswer(profileId);
    }

    private static JsonObject pushAnswer(String id) {
        return obj("data", obj("response", "ok", "insertID", id));
    }

    private static JsonObject pushError(String message) {
        JsonObject answer = error(message);
        answer.add("data", obj("response", "error", "insertID", ""));
        return answer;
    }

    // ---- Work orders ----

    private JsonObject workOrdersForEmployee(String employeeId) {
        if (byId("employees", employeeId) == null) return error("Onbekende medewerker");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement p : col("plannings")) {
            if (p.getAsJsonObject().getAsJsonArray("employees").contains(new JsonPrimitive(employeeId))) mine.add(p.getAsJsonObject());
        }
        mine.sort(Comparator.comparing(p -> dateTime(s(p, "start_datetime"))));
        JsonArray normal = new JsonArray();
        JsonArray finished = new JsonArray();
        for (JsonObject p : mine) {
            JsonObject wo = byId("work_orders", s(p, "work_order"));
            if (wo == null) continue;
            JsonObject planning = planningJson(p, wo, employeeId);
            if (closedFor(wo, employeeId)) {
                JsonObject registration = latestRegistration(employeeId, s(wo, "_id"));
                if (registration != null) planning.getAsJsonObject("work_order_data").add("hour_registration_data", registration);
                finished.add(planning);
            } else {
                normal.add(planning);
            }
        }
        JsonArray finishedNewestFirst = new JsonArray();
        for (int i = finished.size() - 1; i >= 0; i--) finishedNewestFirst.add(finished.get(i));
        JsonArray recurring = list("work_orders", wo -> wo.get("recurring").getAsBoolean() ? workOrderJson(wo, employeeId) : null);
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE d MMMM yyyy", DUTCH));
        return obj("data", obj("current_date", today.substring(0, 1).toUpperCase(DUTCH) + today.substring(1),
                "normal", normal, "finished", finishedNewestFirst, "recurring", recurring, "history", history(employeeId)));
    }

    private JsonObject planningJson(JsonObject p, JsonObject wo, String employeeId) {
        JsonArray present = new JsonArray();
        for (JsonElement e : p.getAsJsonArray("employees")) present.add(employeeJson(byId("employees", e.getAsString())));
        return obj("_id", s(p, "_id"), "date", s(p, "date"), "start_datetime", s(p, "start_datetime"), "end_datetime", s(p, "end_datetime"),
                "start_time", time(s(p, "start_datetime")), "end_time", time(s(p, "end_datetime")), "available_time", s(p, "available_time"),
                "work_order_data", workOrderJson(wo, employeeId), "employees_present", present,
                "mandatory_start_datetime", p.get("mandatory_start_datetime").getAsBoolean());
    }

    private boolean closedFor(JsonObject wo, String employeeId) {
        return employeeId != null && wo.getAsJsonArray("closed_by").contains(new JsonPrimitive(employeeId));
    }

    private JsonObject workOrderJson(JsonObject wo, String employeeId) {
        JsonObject project = byId("projects", s(wo, "project"));
        JsonObject contact = byId("contacts", s(wo, "contact"));
        JsonObject rateGroup = byId("rate_groups", s(wo, "rate_group"));
        JsonArray tasks = list("subcontractor_tasks", t -> !s(t, "workorder").equals(s(wo, "_id")) ? null
                : obj("_id", s(t, "_id"), "workorder", s(t, "workorder"), "subcontractor", subcontractorJson(byId("subcontractors", s(t, "subcontractor"))),
                "task", s(t, "task"), "date", s(t, "date")));
        return obj("_id", s(wo, "_id"), "code", dd("text", s(wo, "code")), "customer_bill_number", dd("text", s(wo, "customer_bill_number")),
                "address", dd("text", s(wo, "address")), "zipcode", dd("text", s(wo, "zipcode")), "place", dd("text", s(wo, "place")),
                "description", dd("html", s(wo, "description")), "safety_instructions", dd("html", s(wo, "safety_instructions")),
                "attachments", media(wo.getAsJsonArray("attachments")),
                "project", dd("select_from_collection", project == null ? "" : s(project, "name"), new JsonPrimitive(s(wo, "project"))),
                "project_data", projectJson(project),
                "customer_contact_data", contact == null ? new JsonObject() : obj("_id", s(contact, "_id"), "name", s(contact, "name"), "phone", s(contact, "phone")),
                "required_material_data", requested(s(wo, "_id"), "material"), "required_tool_data", requested(s(wo, "_id"), "tool"),
                "can_close", employeeId != null && wo.getAsJsonArray("closable_by").contains(new JsonPrimitive(employeeId)),
                "closed_for_me", closedFor(wo, employeeId), "subcontractor_tasks", tasks,
                "hour_reg_rate_group", s(wo, "rate_group"),
                "rate_group", dd("select_from_collection", rateGroup == null ? "" : s(rateGroup, "name"), new JsonPrimitive(s(wo, "rate_group"))));
    }

    private JsonObject projectJson(JsonObject project) {
        if (project == null) return new JsonObject();
        JsonObject customer = byId("customers", s(project, "customer"));
        return obj("_id", s(project, "_id"), "project_number_intern", dd("text", s(project, "project_number_intern")),
                "name", dd("text", s(project, "name")),
                "customer_data", customer == null ? new JsonObject() : obj("_id", s(customer, "_id"), "code", dd("text", s(customer, "code")),
                        "logo", dd("text", s(customer, "logo")), "name", dd("text", s(customer, "name"))));
    }

    private JsonObject subcontractorJson(JsonObject sub) {
        return sub == null ? obj("_id", "", "name", dd("text", "")) : obj("_id", s(sub, "_id"), "name", dd("text", s(sub, "name")));
    }

    /** The stockroom requests of one kind (material or tool) on a work order, as RequestedMaterialModel entries. */
    private JsonArray requested(String workOrderId, String kind) {
        return list("stock_requests", r -> {
            if (!s(r, "workorder").equals(workOrderId) || !s(r, "kind").equals(kind)) return null;
            JsonArray lines = itemLines(r.getAsJsonArray("items"), kind);
            if (!s(r, "deviations").isEmpty()) lines.add("Afwijking: " + s(r, "deviations"));
            return lines.size() == 0 ? null : obj("date", s(r, "date"), "employee", fullName(s(r, "employee")), "items", lines);
        });
    }

    private JsonObject extraHoursWorkOrders(String employeeId) {
        if (byId("employees", employeeId) == null) return error("Onbekende medewerker");
        return items(list("work_orders", wo -> {
            if (closedFor(wo, employeeId)) return null;
            JsonObject full = workOrderJson(wo, employeeId);
            JsonObject project = full.getAsJsonObject("project_data");
            return obj("_id", s(wo, "_id"), "code", full.get("code"), "address", full.get("address"), "zipcode", full.get("zipcode"),
                    "place", full.get("place"), "description", full.get("description"), "can_close", full.get("can_close"),
                    "hour_reg_rate_group", s(wo, "rate_group"),
                    "project", obj("_id", s(project, "_id"), "project_number_intern", project.has("_id") ? project.get("project_number_intern") : dd("text", ""),
                            "customer", project.has("_id") ? project.get("customer_data") : new JsonObject()));
        }));
    }

    private JsonObject markAsClosed(String workOrderId, String employeeId) {
        JsonObject wo = byId("work_orders", workOrderId);
        if (wo == null) return error("Werkorder niet gevonden");
        if (byId("employees", employeeId) == null) return error("Onbekende medewerker");
        if (!closedFor(wo, employeeId)) wo.getAsJsonArray("closed_by").add(employeeId);
        return obj("data", new JsonObject());
    }

    private JsonObject stockroomRequest(String materialRequest, String toolRequest) {
        List<JsonObject> stored = new ArrayList<>();
        for (String[] part : new String[][]{{"material", materialRequest}, {"tool", toolRequest}}) {
            if (part[1] == null) continue;
            JsonObject request = parseObject(part[1]);
            if (request == null) return error("Ongeldige aanvraag");
            String workOrderId = dataString(request.get("workorder"));
            if (byId("work_orders", workOrderId) == null) return error("Werkorder niet gevonden");
            JsonElement block = part[0].equals("material") ? dataOf(request.get("materials_requested")) : dataOf(request.get("tools_requested"));
            JsonArray items = block != null && block.isJsonObject() && block.getAsJsonObject().has("items") ? block.getAsJsonObject().getAsJsonArray("items")
                    : block != null && block.isJsonArray() ? block.getAsJsonArray() : new JsonArray();
            String deviations = block != null && block.isJsonObject() ? s(block.getAsJsonObject(), "deviations") : "";
            JsonElement attachments = dataOf(request.get("attachments"));
            stored.add(obj("_id", newId(), "kind", part[0], "workorder", workOrderId, "employee", dataString(request.get("employee")),
                    "date", dataString(request.get("date")), "items", items, "deviations", deviations,
                    "attachments", attachments != null && attachments.isJsonArray() ? attachments : new JsonArray()));
        }
        if (stored.isEmpty()) return error("Geen aanvraag ontvangen");
        stored.forEach(col("stock_requests")::add);
        return obj("data", new JsonObject());
    }

    // ---- Hour registrations ----

    private JsonObject registrationForDate(String employeeId, String date, String workOrderId) {
        JsonObject found = first("hour_registrations", r -> s(r, "employee").equals(employeeId) && s(r, "date").equals(date) && s(r, "workorder").equals(workOrderId));
        JsonObject answer = new JsonObject();
        answer.add("error", JsonNull.INSTANCE);
        answer.add("data", found == null ? JsonNull.INSTANCE : found.deepCopy());
        return answer;
    }

    private JsonObject saveRegistration(String id, String content) {
        JsonObject registration = parseObject(content);
        if (registration == null || s(registration, "employee").isEmpty() || date(s(registration, "date")) == null || s(registration, "workorder").isEmpty()) {
            return error("Ongeldige urenregistratie");
        }
        if (byId("work_orders", s(registration, "workorder")) == null) return error("Werkorder niet gevonden");
        JsonArray all = col("hour_registrations");
        if (id != null) {
            JsonObject old = byId("hour_registrations", id);
            if (old == null) return error("Urenregistratie niet gevonden");
            if (old.get("confirmed").getAsBoolean()) return error("Deze uren zijn al bevestigd");
            all.remove(old);
        }
        String newId = id != null ? id : newId();
        registration.addProperty("_id", newId);
        registration.addProperty("confirmed", false);
        all.add(registration);
        return obj("data", obj("_id", newId));
    }

    private JsonObject latestRegistration(String employeeId, String workOrderId) {
        JsonObject latest = null;
        for (JsonElement e : col("hour_registrations")) {
            JsonObject r = e.getAsJsonObject();
            if (s(r, "employee").equals(employeeId) && s(r, "workorder").equals(workOrderId)
                    && (latest == null || date(s(r, "date")).isAfter(date(s(latest, "date"))))) latest = r;
        }
        return latest == null ? null : latest.deepCopy();
    }

    private JsonObject notedItems(String workOrderId) {
        String[] keys = {"noted_processed_materials", "noted_retour_materials", "noted_tools", "noted_subcontractors", "noted_deviations", "noted_extra_materials"};
        Map<String, JsonArray> noted = new LinkedHashMap<>();
        for (String key : keys) noted.put(key, new JsonArray());
        List<JsonObject> registrations = new ArrayList<>();
        for (JsonElement e : col("hour_registrations")) {
            if (s(e.getAsJsonObject(), "workorder").equals(workOrderId)) registrations.add(e.getAsJsonObject());
        }
        registrations.sort(Comparator.comparing(r -> date(s(r, "date"))));
        for (JsonObject r : registrations) {
            JsonObject material = r.has("material") ? r.getAsJsonObject("material") : new JsonObject();
            JsonObject prepared = material.has("prepared") ? material.getAsJsonObject("prepared") : new JsonObject();
            JsonArray subcontractors = new JsonArray();
            for (JsonElement item : array(r.has("subcontractors") ? r.getAsJsonObject("subcontractors") : null, "items")) {
                subcontractors.add(s(byIdOrEmpty("subcontractors", s(item.getAsJsonObject(), "subcontractor")), "name"));
            }
            JsonArray deviations = new JsonArray();
            String deviation = material.has("deviations") ? s(material.getAsJsonObject("deviations"), "deviations") : "";
            if (!deviation.isEmpty()) deviations.add(deviation);
            JsonArray extra = new JsonArray();
            for (JsonElement item : array(material, "extra")) extra.add(s(item.getAsJsonObject(), "name"));
            JsonArray[] lines = {itemLines(array(prepared, "processed"), "material"), itemLines(array(prepared, "retour"), "material"),
                    itemLines(array(r, "tools"), "tool"), subcontractors, deviations, extra};
            for (int i = 0; i < keys.length; i++) {
                if (lines[i].size() > 0) noted.get(keys[i]).add(obj("date", s(r, "date"), "employee", fullName(s(r, "employee")), "items", lines[i]));
            }
        }
        JsonObject data = new JsonObject();
        noted.forEach(data::add);
        return obj("data", data);
    }

    private JsonObject confirmMany(String employeeId, String startDate, String endDate) {
        LocalDate start = date(startDate);
        LocalDate end = date(endDate);
        if (byId("employees", employeeId) == null) return error("Onbekende medewerker");
        if (start == null || end == null) return error("Ongeldige periode");
        int confirmed = 0;
        for (JsonElement e : col("hour_registrations")) {
            JsonObject r = e.getAsJsonObject();
            LocalDate day = date(s(r, "date"));
            if (s(r, "employee").equals(employeeId) && day != null && !day.isBefore(start) && !day.isAfter(end)) {
                r.addProperty("confirmed", true);
                confirmed++;
            }
        }
        return obj("confirmed", confirmed);
    }

    /** The employee's registrations as WeekState entries, newest week first, days in date order. */
    private JsonArray history(String employeeId) {
        TreeMap<LocalDate, TreeMap<LocalDate, List<JsonObject>>> weeks = new TreeMap<>(Comparator.reverseOrder());
        for (JsonElement e : col("hour_registrations")) {
            JsonObject r = e.getAsJsonObject();
            LocalDate day = date(s(r, "date"));
            if (!s(r, "employee").equals(employeeId) || day == null) continue;
            weeks.computeIfAbsent(day.with(DayOfWeek.MONDAY), k -> new TreeMap<>()).computeIfAbsent(day, k -> new ArrayList<>()).add(r);
        }
        JsonArray history = new JsonArray();
        weeks.forEach((monday, days) -> {
            int weekMinutes = 0;
            boolean canConfirm = false;
            JsonArray dayList = new JsonArray();
            for (Map.Entry<LocalDate, List<JsonObject>> day : days.entrySet()) {
                JsonArray items = new JsonArray();
                for (JsonObject r : day.getValue()) {
                    int minutes = 0;
                    for (JsonElement h : array(r, "hours")) minutes += minutes(s(h.getAsJsonObject(), "value"));
                    weekMinutes += minutes;
                    canConfirm |= !r.get("confirmed").getAsBoolean();
                    JsonObject wo = byId("work_orders", s(r, "workorder"));
                    items.add(obj("total_hours", String.format("%02d:%02d", minutes / 60, minutes % 60), "hour_registration", r.deepCopy(),
                            "work_order", wo == null ? new JsonObject() : workOrderJson(wo, employeeId)));
                }
                dayList.add(obj("date", day.getKey().format(DATE), "items", items));
            }
            history.add(obj("start_date", monday.format(DATE), "end_date", monday.plusDays(6).format(DATE),
                    "total_hours", weekMinutes / 60f, "can_confirm", canConfirm,
                    "week", monday.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR), "year", monday.get(IsoFields.WEEK_BASED_YEAR), "days", dayList));
        });
        return history;
    }

    /** Material or tool rows as text: "2 stuks Schroeven 4x40 (doos)", with the length/width of a specification. */
    private JsonArray itemLines(JsonArray rows, String kind) {
        JsonArray lines = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject row = e.getAsJsonObject();
            JsonObject item = byIdOrEmpty(kind.equals("material") ? "materials" : "tools", s(row, kind));
            if (!item.has("_id")) continue;
            String amount = row.has("amount") ? number(row.get("amount").getAsDouble()) : "0";
            StringBuilder line = new StringBuilder(amount + " " + s(item.getAsJsonObject("price"), "type_display") + " " + s(item, "description"));
            List<String> spec = new ArrayList<>();
            for (JsonElement v : array(row, "specification")) spec.add(number(v.getAsDouble()));
            if (!spec.isEmpty()) line.append(" (").append(String.join(" x ", spec)).append(")");
            lines.add(line.toString());
        }
        return lines;
    }

    // ---- Inbox ----

    private JsonObject inbox(String employeeId) {
        if (byId("employees", employeeId) == null) return error("Onbekende medewerker");
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : col("messages")) {
            if (receiver(e.getAsJsonObject(), employeeId) != null) mine.add(e.getAsJsonObject());
        }
        mine.sort(Comparator.comparing((JsonObject m) -> dateTime(s(m, "time_created"))).reversed());
        JsonArray items = new JsonArray();
        for (JsonObject m : mine) items.add(messageJson(m, receiver(m, employeeId).get("has_read").getAsBoolean()));
        return items(items);
    }

    private JsonObject message(String id) {
        JsonObject m = byId("messages", id);
        if (m == null) return error("Bericht niet gevonden");
        boolean allRead = true;
        for (JsonElement r : m.getAsJsonArray("receivers")) allRead &= r.getAsJsonObject().get("has_read").getAsBoolean();
        return obj("data", messageJson(m, allRead));
    }

    private JsonObject markAsRead(String id, String employeeId) {
        JsonObject m = byId("messages", id);
        JsonObject receiver = m == null ? null : receiver(m, employeeId);
        if (receiver == null) return error("Bericht niet gevonden");
        receiver.addProperty("has_read", true);
        return obj("data", new JsonObject());
    }

    private static JsonObject receiver(JsonObject message, String employeeId) {
        for (JsonElement r : message.getAsJsonArray("receivers")) {
            if (s(r.getAsJsonObject(), "employee").equals(employeeId)) return r.getAsJsonObject();
        }
        return null;
    }

    private JsonObject messageJson(JsonObject m, boolean hasRead) {
        return obj("_id", s(m, "_id"), "has_read", hasRead, "name", dd("text", s(m, "name")), "description", dd("html", s(m, "description")),
                "attachments", media(m.getAsJsonArray("attachments")),
                "message_receivers", dd("receivers", "", m.getAsJsonArray("receivers").deepCopy()), "time_created", dd("datetime", s(m, "time_created")));
    }

    // ---- Media ----

    private JsonObject upload(String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) return error("Geen multipart-formulier ontvangen");
        Map<String, String> fields = new HashMap<>();
        byte[] file = null;
        String fileName = "";
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher original = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
            if (original.find()) {
                file = content;
                fileName = original.group(1);
            } else if (name.find()) {
                fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        if (!"uploadFiles".equals(fields.get("action"))) return error("Onbekende aanroep: /media " + fields.get("action"));
        if (file == null || file.length == 0) return error("Geen bestand ontvangen");
        String name = newId() + extension(file);
        files.put(name, file);
        col("media").add(obj("name", name, "module", fields.getOrDefault("module", ""), "original_name", fileName,
                "content_type", contentType(name), "size", file.length));
        return obj("data", obj("file_path", name));
    }

    /** The extension from the file's first bytes, since the app names every upload autograph.png. */
    private static String extension(byte[] f) {
        if (f.length > 3 && (f[0] & 0xff) == 0x89 && f[1] == 'P' && f[2] == 'N' && f[3] == 'G') return ".png";
        if (f.length > 2 && (f[0] & 0xff) == 0xFF && (f[1] & 0xff) == 0xD8) return ".jpg";
        if (f.length > 3 && f[0] == '%' && f[1] == 'P' && f[2] == 'D' && f[3] == 'F') return ".pdf";
        return ".bin";
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        return "application/octet-stream";
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- JSON helpers ----

    /** A DefaultData field: {"type", "string", "stringarray", "displayarray", "data"} with data the text itself. */
    private static JsonObject dd(String type, String text) {
        return dd(type, text, new JsonPrimitive(text));
    }

    private static JsonObject dd(String type, String text, JsonElement data) {
        return obj("type", type, "string", text, "stringarray", new JsonArray(), "displayarray", new JsonArray(), "data", data);
    }

    /** A media DefaultData field from [{"name", "display"}]: stringarray holds the media names, displayarray their titles. */
    private static JsonObject media(JsonArray attachments) {
        List<String> names = new ArrayList<>();
        JsonArray displays = new JsonArray();
        for (JsonElement a : attachments) {
            JsonObject attachment = a.getAsJsonObject();
            names.add(s(attachment, "name"));
            displays.add(s(attachment, "display").isEmpty() ? s(attachment, "name") : s(attachment, "display"));
        }
        JsonArray nameArray = new JsonArray();
        names.forEach(nameArray::add);
        JsonObject field = dd("media", String.join(", ", names), nameArray);
        field.add("stringarray", nameArray.deepCopy());
        field.add("displayarray", displays);
        return field;
    }

    /** A material's or tool's price as DefaultData: string is the sales price, data the Price object. */
    private static JsonObject price(JsonObject item) {
        JsonObject price = item.getAsJsonObject("price");
        return dd("price", s(price, "export"), price.deepCopy());
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = (String) keyValues[i];
            if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else o.addProperty(k, v == null ? "" : v.toString());
        }
        return o;
    }

    private static JsonObject error(String message) {
        return obj("error", message);
    }

    private static JsonObject items(JsonArray items) {
        return obj("data", obj("items", items));
    }

    private static String s(JsonObject o, String key) {
        if (o == null || !o.has(key) || o.get(key).isJsonNull()) return "";
        JsonElement v = o.get(key);
        return v.isJsonPrimitive() ? v.getAsString() : v.toString();
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    /** The value of a {"type", "data"} field as the app sends it in requests, or the value itself. */
    private static JsonElement dataOf(JsonElement field) {
        return field != null && field.isJsonObject() ? field.getAsJsonObject().get("data") : field;
    }

    private static String dataString(JsonElement field) {
        JsonElement data = dataOf(field);
        return data == null || data.isJsonNull() ? "" : data.isJsonPrimitive() ? data.getAsString() : data.toString();
    }

    private static JsonObject parseObject(String json) {
        try {
            JsonElement parsed = JsonParser.parseString(json);
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private JsonArray col(String name) {
        if (!store.has(name)) store.add(name, new JsonArray());
        return store.getAsJsonArray(name);
    }

    private JsonObject byId(String collection, String id) {
        return first(collection, o -> s(o, "_id").equals(id));
    }

    private JsonObject byIdOrEmpty(String collection, String id) {
        JsonObject found = byId(collection, id);
        return found == null ? new JsonObject() : found;
    }

    private JsonObject first(String collection, Predicate<JsonObject> test) {
        for (JsonElement e : col(collection)) {
            if (test.test(e.getAsJsonObject())) return e.getAsJsonObject();
        }
        return null;
    }

    /** Maps a collection; null results are left out. */
    private JsonArray list(String collection, Function<JsonObject, JsonObject> map) {
        JsonArray out = new JsonArray();
        for (JsonElement e : col(collection)) {
            JsonObject mapped = map.apply(e.getAsJsonObject());
            if (mapped != null) out.add(mapped);
        }
        return out;
    }

    // ---- dates, numbers, files ----

    private static LocalDate date(String text) {
        try {
            return LocalDate.parse(text, DATE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalDateTime dateTime(String text) {
        try {
            return LocalDateTime.parse(text, DATE_TIME);
        } catch (RuntimeException e) {
            return LocalDateTime.MIN;
        }
    }

    private static String time(String dateTime) {
        return dateTime.length() >= 16 ? dateTime.substring(11, 16) : "";
    }

    /** "HH:mm" as minutes; an empty or unreadable value counts as 0. */
    private static int minutes(String value) {
        String[] parts = value.trim().split(":");
        try {
            return parts.length == 2 ? Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String number(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString().replace('.', ',');
    }

    /** Replaces {today}, {today+N} and {today-N} in the seed text by dd-MM-yyyy dates. */
    private static String withDates(String seed) {
        Matcher m = Pattern.compile("\\{today([+-]\\d+)?\\}").matcher(seed);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            long offset = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
            m.appendReplacement(out, LocalDate.now().plusDays(offset).format(DATE));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/" + name)) {
            if (in == null) throw new IOException("Missing resource " + name);
            return in.readAllBytes();
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    /** The app's app_token from src/main/res/values/*.xml, looked for from the working directory upwards. */
    private static String findAppToken() {
        Pattern token = Pattern.compile("<string\\s+name=\"app_token\"[^>]*>([^<]*)</string>");
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
            Path values = dir.resolve("src/main/res/values");
            if (!Files.isDirectory(values)) continue;
            try (Stream<Path> xml = Files.list(values)) {
                for (Path file : (Iterable<Path>) xml.filter(f -> f.toString().endsWith(".xml"))::iterator) {
                    Matcher m = token.matcher(Files.readString(file));
                    if (m.find()) return m.group(1).trim();
                }
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }
}
