/*
 * Stand-in for the school's parents API server, which can't be had here. A small in-process HTTP server on
 * 127.0.0.1 (a free port) that does the real work over a JSON data file (school.json): it checks and changes
 * passwords, sets up accounts, answers each list for the account or student asked, stores saved leaves, PTM
 * requests and comments, builds the voucher and date-sheet PDFs from the stored data and answers a Blinq payment
 * as unpaid. SMS messages (new passwords) are printed to System.out.
 *
 * ApiServer.start() points the app at it through the "api.server" system property. Picture and file URLs are
 * stored relative ("files/ayesha.png") and made absolute with base() in every reply.
 */
package schoolapi;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    private static final String PREFIX = "/api/parents/";
    private static final String DATE = "\\d{4}-\\d{2}-\\d{2}";
    private static final String JSON = "application/json; charset=utf-8";
    /** The start of an MP4 file (an "ftyp" box): the app only needs the video's URL. */
    private static final byte[] MP4 = {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
            'i', 's', 'o', 'm'};

    /** The live data; tests may change it. */
    public JSONObject data;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Integer> hits = new HashMap<>();
    private final Random random = new Random();
    /** Ids of saved leaves, PTM requests and comments count up from here. */
    private int lastId = 1000;

    private record Reply(int code, String type, byte[] body) {}

    /** A refusal: answered as {"Status":"Error","Message":...}. */
    private static class Refusal extends Exception {
        Refusal(String message) { super(message); }
    }

    private ApiServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX, this::handle);
        server.setExecutor(executor);
    }

    /** Loads school.json, starts on a free port and sets the "api.server" property to base(). */
    public static ApiServer start() {
        try (InputStream in = ApiServer.class.getResourceAsStream("/schoolapi/school.json")) {
            ApiServer api = new ApiServer(new JSONObject(new String(in.readAllBytes(), UTF_8)));
            api.server.start();
            System.setProperty("api.server", api.base());
            return api;
        } catch (Exception e) {
            throw new IllegalStateException("The API server stand-in could not start", e);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    /** How many requests a process (e.g. "students.php" or "files/ayesha.png") has had. */
    public synchronized int hits(String process) {
        return hits.getOrDefault(process, 0);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), params);
            reply = answer(exchange.getRequestURI().getPath().substring(PREFIX.length()), params);
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.code(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    /** Adds the pairs of a form-encoded text (a body or a query string) to the map. */
    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            into.put(URLDecoder.decode(key, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    private synchronized Reply answer(String process, Map<String, String> p) throws Exception {
        hits.merge(process, 1, Integer::sum);
        try {
            return route(process, p);
        } catch (Refusal refusal) {
            return json(new JSONObject().put("Status", "Error").put("Message", refusal.getMessage()));
        }
    }

    private Reply route(String process, Map<String, String> p) throws Exception {
        switch (process) {
            case "version.php": return ok(pick(data.getJSONObject("Version"), "Version", "Code"));
            case "login.php": return login(p);
            case "setup-account.php": return setupAccount(p);
            case "reset-password.php": return resetPassword(p);
            case "update-password.php": return updatePassword(p);
            case "students.php": return ok(new JSONObject().put("Students", studentsOf(account(p))));
            case "facebook.php": account(p); return ok(new JSONObject().put("Posts", data.getJSONArray("Posts")));
            case "leaves.php": return leaves(p);
            case "save-leave.php": return saveLeave(p);
            case "ptm-requests.php": return ptmRequests(p);
            case "save-ptm-request.php": return savePtmRequest(p);
            case "ptm-comments.php":
                return ok(new JSONObject().put("Comments", ptmRequest(account(p), p).getJSONArray("Comments")));
            case "save-ptm-comments.php": return savePtmComment(p);
            case "exams.php": return exams(p);
            case "billing.php": return billing(p);
            case "download-fee.php": return feeVoucherPdf(param(p, "FeeId"));
            case "download-datesheet.php": return dateSheetPdf(param(p, "ExamId"));
            case "pay-blinq.php": return blinqPage(param(p, "VoucherNo"));
            default: return process.startsWith("files/") ? file(process.substring(6)) : notFound();
        }
    }

    // ---- accounts

    private Reply login(Map<String, String> p) throws Exception {
        JSONObject account = find("Accounts", "Username", param(p, "Username"));
        check(account != null, "Invalid Username or Password");
        check(active(account), "Your account is not set up yet, please set up your account first");
        check(account.optString("Password").equals(param(p, "Password")), "Invalid Username or Password");
        account.put("TokenId", param(p, "TokenId"));
        JSONObject reply = pick(account, "Username", "Type", "AccountId", "Blog", "Events", "Facebook", "Edit");
        return ok(reply.put("Students", studentsOf(account)));
    }

    private Reply setupAccount(Map<String, String> p) throws Exception {
        JSONObject account = find("Accounts", "Username", param(p, "Username"));
        check(account != null, "This mobile number is not registered with the school");
        check(!active(account), "An account already exists for this number, please login");
        account.put("Active", "Y");
        sendPassword(account, "Your account has been set up. Your password is ");
        return ok(new JSONObject()
                .put("Message", "Your account has been set up, your password has been sent to you by SMS"));
    }

    private Reply resetPassword(Map<String, String> p) throws Exception {
        JSONObject account = find("Accounts", "Username", param(p, "Username"));
        check(account != null && active(account), "No account found for this mobile number");
        sendPassword(account, "Your new password is ");
        return ok(new JSONObject().put("Message", "A new password has been sent to you by SMS"));
    }

    private Reply updatePassword(Map<String, String> p) throws Exception {
        JSONObject account = account(p);
        check(account.optString("Username").equals(param(p, "Username"))
                && account.optString("Password").equals(param(p, "OldPassword")), "Your Current Password is incorrect");
        check(param(p, "NewPassword").length() >= 5, "Invalid New Password, please enter a valid Password");
        account.put("Password", param(p, "NewPassword"));
        return ok(new JSONObject());
    }

    /** Gives the account a new 6-digit password and "sends" it by SMS (printed: the stand-in for the SMS gateway). */
    private void sendPassword(JSONObject account, String text) throws JSONException {
        String password = String.format("%06d", random.nextInt(1_000_000));
        account.put("Password", password);
        System.out.println("SMS to " + account.optString("Username") + ": " + text + password);
    }

    private static boolean active(JSONObject account) {
        return account.optString("Active").equals("Y");
    }

    /** The active account named by the AccountId parameter. */
    private JSONObject account(Map<String, String> p) throws Exception {
        JSONObject account = find("Accounts", "AccountId", param(p, "AccountId"));
        check(account != null && active(account), "Invalid Account");
        return account;
    }

    /** The account's student with this id. */
    private JSONObject student(JSONObject account, String id) throws Exception {
        check(owns(account, id), "Invalid Student");
        return find("Students", "Id", id);
    }

    private static boolean owns(JSONObject account, String studentId) throws JSONException {
        JSONArray ids = account.getJSONArray("Students");
        for (int i = 0; i < ids.length(); i++) if (ids.optString(i).equals(studentId)) return true;
        return false;
    }

    private JSONArray studentsOf(JSONObject account) throws Exception {
        JSONArray ids = account.getJSONArray("Students"), students = new JSONArray();
        for (int i = 0; i < ids.length(); i++) students.put(find("Students", "Id", ids.optString(i)));
        return students;
    }

    // ---- leaves and PTM requests

    private Reply leaves(Map<String, String> p) throws Exception {
        JSONObject account = account(p);
        JSONArray leaves = new JSONArray();
        for (JSONObject leave : list("Leaves")) {
            if (owns(account, leave.optString("StudentId"))) leaves.put(leaveView(leave));
        }
        return ok(new JSONObject().put("Leaves", leaves));
    }

    private Reply saveLeave(Map<String, String> p) throws Exception {
        JSONObject account = account(p);
        List<JSONObject> students = new ArrayList<>();
        for (String id : param(p, "Students").split(",")) students.add(student(account, id.trim()));
        String from = param(p, "FromDate"), to = param(p, "ToDate"), details = param(p, "Details");
        check(from.matches(DATE) && to.matches(DATE) && from.compareTo(to) <= 0, "Invalid Leave Dates");
        check(!details.isEmpty(), "Please write the details of the leave");
        JSONArray saved = new JSONArray();
        for (JSONObject student : students) {
            JSONObject leave = new JSONObject().put("Id", ++lastId).put("StudentId", student.getInt("Id"))
                    .put("FromDate", from).put("ToDate", to).put("Details", details).put("Status", "Pending")
                    .put("Attachments", new JSONArray());
            data.getJSONArray("Leaves").put(leave);
            saved.put(leaveView(leave));
        }
        return ok(new JSONObject().put("Leaves", saved));
    }

    private JSONObject leaveView(JSONObject leave) throws Exception {
        JSONObject student = find("Students", "Id", leave.optString("StudentId"));
        return pick(leave, "Id", "FromDate", "ToDate", "Details", "Status", "Attachments")
                .put("Student", student.optString("Name")).put("Class", classOf(student));
    }

    private Reply ptmRequests(Map<String, String> p) throws Exception {
        JSONObject account = account(p);
        JSONArray requests = new JSONArray();
        for (JSONObject request : list("PtmRequests")) {
            if (owns(account, request.optString("StudentId"))) requests.put(ptmRequestView(request));
        }
        return ok(new JSONObject().put("Requests", requests));
    }

    private Reply savePtmRequest(Map<String, String> p) throws Exception {
        JSONObject student = student(account(p), param(p, "Student"));
        String dateTime = param(p, "DateTime"), details = param(p, "Details");
        check(dateTime.matches(DATE + " \\d{2}:\\d{2}:\\d{2}"), "Please choose the date and time of the meeting");
        check(!details.isEmpty(), "Please write the details of the meeting");
        JSONObject request = new JSONObject().put("Id", ++lastId).put("StudentId", student.getInt("Id"))
                .put("DateTime", dateTime).put("Details", details).put("Status", "Pending")
                .put("Comments", new JSONArray());
        data.getJSONArray("PtmRequests").put(request);
        return ok(new JSONObject().put("Request", ptmRequestView(request)));
    }

    private JSONObject ptmRequestView(JSONObject request) throws Exception {
        JSONObject student = find("Students", "Id", request.optString("StudentId"));
        return pick(request, "Id", "Details", "DateTime", "Status")
                .put("Student", student.optString("Name")).put("Class", classOf(student));
    }

    /** The account's PTM request named by the Request parameter. */
    private JSONObject ptmRequest(JSONObject account, Map<String, String> p) throws Exception {
        JSONObject request = find("PtmRequests", "Id", param(p, "Request"));
        check(request != null && owns(account, request.optString("StudentId")), "Invalid Request");
        return request;
    }

    private Reply savePtmComment(Map<String, String> p) throws Exception {
        JSONObject account = account(p), request = ptmRequest(account, p);
        check(!param(p, "Comments").isEmpty(), "Please write your comments");
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        request.getJSONArray("Comments").put(new JSONObject().put("Id", ++lastId).put("Type", "P")
                .put("User", account.optString("Name")).put("DateTime", now).put("Comments", param(p, "Comments")));
        return ok(new JSONObject());
    }

    // ---- exams and billing

    private Reply exams(Map<String, String> p) throws Exception {
        JSONObject student = student(account(p), param(p, "Student"));
        JSONArray exams = new JSONArray();
        for (JSONObject exam : list("Exams")) {
            if (exam.optString("StudentId").equals(student.optString("Id"))) {
                exams.put(withClass(pick(exam, "Id", "Title", "Session", "Total", "Marks", "Status", "Comments",
                        "Subjects", "Published", "DateSheet", "Syllabus"), student));
            }
        }
        return ok(new JSONObject().put("Exams", exams));
    }

    private Reply billing(Map<String, String> p) throws Exception {
        JSONObject student = student(account(p), param(p, "Student"));
        JSONArray vouchers = new JSONArray();
        for (JSONObject voucher : list("Vouchers")) {
            if (voucher.optString("StudentId").equals(student.optString("Id"))) {
                vouchers.put(withClass(pick(voucher, "Id", "VoucherNo", "Title", "Session", "IssueDate", "DueDate",
                        "PaidDate", "Concession", "Amount", "Fine", "Defaulter", "FeeDetails"), student));
            }
        }
        return ok(new JSONObject().put("Vouchers", vouchers));
    }

    private static JSONObject withClass(JSONObject view, JSONObject student) throws JSONException {
        return view.put("School", student.optString("School")).put("Class", student.optString("Class"))
                .put("Section", student.optString("Section"));
    }

    private static String classOf(JSONObject student) {
        return student.optString("Class") + " (" + student.optString("Section") + ")";
    }

    // ---- documents: PDFs, the Blinq page and stored files

    private Reply feeVoucherPdf(String voucherNo) throws Exception {
        JSONObject voucher = find("Vouchers", "VoucherNo", voucherNo);
        if (voucher == null) return notFound();
        JSONObject student = find("Students", "Id", voucher.optString("StudentId"));
        String paid = voucher.optString("PaidDate");
        List<String> lines = new ArrayList<>(List.of(
                "Voucher No: " + voucherNo, "School: " + student.optString("School"),
                "Student: " + student.optString("Name") + " (" + student.optString("RegistrationNo") + ")",
                "Class: " + classOf(student) + "    Session: " + voucher.optString("Session"),
                "Issue Date: " + voucher.optString("IssueDate"), "Due Date: " + voucher.optString("DueDate"),
                "Paid Date: " + (paid.isEmpty() ? "Unpaid" : paid), "", "Category\tDetails\tAmount"));
        for (int i = 0; i < voucher.getJSONArray("FeeDetails").length(); i++) {
            JSONObject fee = voucher.getJSONArray("FeeDetails").getJSONObject(i);
            lines.add(fee.optString("Category") + "\t" + fee.optString("Comments") + "\tRs " + fee.optString("Amount"));
        }
        lines.add("");
        if (!voucher.optString("Concession").isEmpty()) lines.add("Concession: " + voucher.optString("Concession"));
        if (!voucher.optString("Fine").equals("0")) lines.add("Fine: Rs " + voucher.optString("Fine"));
        lines.add("Total Amount: Rs " + voucher.optString("Amount"));
        return pdf("Fee Voucher - " + voucher.optString("Title"), lines);
    }

    private Reply dateSheetPdf(String examId) throws Exception {
        JSONObject exam = find("Exams", "Id", examId);
        if (exam == null || !exam.has("Schedule")) return notFound();
        JSONObject student = find("Students", "Id", exam.optString("StudentId"));
        List<String> lines = new ArrayList<>(List.of("Session: " + exam.optString("Session"),
                "Class: " + classOf(student), "", "Date\tSubject\tTime"));
        JSONArray schedule = exam.getJSONArray("Schedule");
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject row = schedule.getJSONObject(i);
            lines.add(row.optString("Date") + "\t" + row.optString("Subject") + "\t" + row.optString("Time"));
        }
        return pdf("Date Sheet - " + exam.optString("Title"), lines);
    }

    /** The Blinq payment page: online payment can't be made here, so a voucher stays as it is. */
    private Reply blinqPage(String voucherNo) throws Exception {
        JSONObject voucher = find("Vouchers", "VoucherNo", voucherNo);
        if (voucher == null) return notFound();
        String paid = voucher.optString("PaidDate");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>Blinq Payment</title></head><body><h2>Blinq Payment</h2>"
                + "<p>Voucher No: " + escape(voucherNo) + "</p><p>Amount: Rs " + escape(voucher.optString("Amount"))
                + "</p><p>Due Date: " + escape(voucher.optString("DueDate")) + "</p><p>Status: "
                + (paid.isEmpty() ? "Unpaid" : "Paid on " + escape(paid)) + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A stored picture, a PDF built from data.Files[name], or a placeholder video. */
    private Reply file(String name) throws Exception {
        if (!name.matches("[\\w.-]+")) return notFound();
        try (InputStream in = ApiServer.class.getResourceAsStream("/schoolapi/files/" + name)) {
            if (in != null) return new Reply(200, "image/png", in.readAllBytes());
        }
        JSONObject files = data.getJSONObject("Files");
        if (name.endsWith(".pdf") && files.has(name)) {
            JSONArray text = files.getJSONArray(name);
            List<String> lines = new ArrayList<>();
            for (int i = 1; i < text.length(); i++) lines.add(text.optString(i));
            return pdf(text.optString(0), lines);
        }
        return name.endsWith(".mp4") ? new Reply(200, "video/mp4", MP4) : notFound();
    }

    /**
     * A PDF 1.4 document: A4 pages of Helvetica text, the title (16 pt) on top of the first page, then the lines
     * (11 pt), with tab-separated cells set in columns.
     */
    private static Reply pdf(String title, List<String> lines) {
        List<String> pages = new ArrayList<>();
        StringBuilder page = new StringBuilder(text(50, 790, 16, title));
        int y = 760;
        for (String line : lines) {
            if (y < 50) {
                pages.add(page.toString());
                page = new StringBuilder();
                y = 790;
            }
            String[] cells = line.split("\t");
            for (int i = 0; i < cells.length; i++) page.append('\n').append(text(50 + 170 * i, y, 11, cells[i]));
            y -= 16;
        }
        pages.add(page.toString());
        // Objects: 1 catalog, 2 page tree, 3 font, then for each page its page object and its content stream.
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) kids.append(4 + 2 * i).append(" 0 R ");
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages.size(); i++) {
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> "
                    + "/Contents " + (5 + 2 * i) + " 0 R >>");
            String content = pages.get(i);
            int length = content.getBytes(ISO_8859_1).length;
            objects.add("<< /Length " + length + " >>\nstream\n" + content + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("%PDF-1.4\n".getBytes(ISO_8859_1));
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(ISO_8859_1));
        }
        int xrefOffset = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n"
                + xrefOffset + "\n%%EOF\n").getBytes(ISO_8859_1));
        return new Reply(200, "application/pdf", out.toByteArray());
    }

    private static String text(int x, int y, int size, String text) {
        String escaped = text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        return "BT /F1 " + size + " Tf " + x + " " + y + " Td (" + escaped + ") Tj ET";
    }

    // ---- replies and data helpers

    /** {"Status":"OK", ...the reply's fields}, with stored relative file URLs made absolute. */
    private Reply ok(JSONObject reply) throws JSONException {
        return json(reply.put("Status", "OK"));
    }

    private Reply json(JSONObject reply) throws JSONException {
        Object absolute = absolute(new JSONObject(reply.toString()));
        return new Reply(200, JSON, absolute.toString().getBytes(UTF_8));
    }

    private Object absolute(Object value) throws JSONException {
        if (value instanceof JSONObject object) {
            List<String> keys = new ArrayList<>();
            for (Iterator<String> it = object.keys(); it.hasNext(); ) keys.add(it.next());
            for (String key : keys) object.put(key, absolute(object.get(key)));
        } else if (value instanceof JSONArray array) {
            for (int i = 0; i < array.length(); i++) array.put(i, absolute(array.get(i)));
        } else if (value instanceof String text && text.startsWith("files/")) {
            return base() + text;
        }
        return value;
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
    }

    private static void check(boolean condition, String message) throws Refusal {
        if (!condition) throw new Refusal(message);
    }

    private static String param(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    /** A new object holding the source's values for these keys. */
    private static JSONObject pick(JSONObject source, String... keys) throws JSONException {
        JSONObject picked = new JSONObject();
        for (String key : keys) picked.put(key, source.get(key));
        return picked;
    }

    private List<JSONObject> list(String name) throws JSONException {
        JSONArray array = data.getJSONArray(name);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) items.add(array.getJSONObject(i));
        return items;
    }

    /** The first item of the data list whose key has this value (numbers compare as text), or null. */
    private JSONObject find(String name, String key, String value) throws JSONException {
        for (JSONObject item : list(name)) if (item.optString(key).equals(value)) return item;
        return null;
    }
}
