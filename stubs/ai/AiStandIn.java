/*
 * AiStandIn — a stand-in for Anthropic's Messages API (and the offline engine's OpenAI-style API),
 * for running and testing Eagle Mail's AI features on this machine with no outside service.
 *
 * It is no model: it answers from the request's own text. Plain requests get text built from the
 * user content (the mails in <email> tags, the draft, the question); a request with
 * output_config.format gets JSON in the shape of that schema, filled from the input; a request
 * that offers tools gets tool_use turns (search for the mail the user names, then read, send,
 * trash or move it as asked) and a closing answer from the tool results.
 *
 * Start:  java stubs/ai/AiStandIn.java 8089      (JDK 17+, nothing else; port 0 = any free port)
 * Point the program at it:  -Deaglemail.ai.baseUrl=http://127.0.0.1:8089
 *
 *   POST /v1/messages            Messages API (Authorization: Bearer KEY or x-api-key: KEY)
 *   POST /v1/chat/completions    offline engine (OpenAI-style), GET /health
 *
 * API keys it refuses or treats specially, by how they start:
 *   "bad"   401 authentication_error        "busy"  429 rate_limit_error
 *   "broke" 400 "credit balance is too low" "shy"   stop_reason "refusal"
 *   "mute"  an answer with no text          "odd"   JSON that does not follow the asked schema
 * Any other non-empty key is accepted.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AiStandIn {
    private static final AtomicLong ids = new AtomicLong();
    private static final Set<String> cache = Collections.synchronizedSet(new HashSet<>());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("AI stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1:[port] (0 = a free port) and returns it. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", AiStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/health")) { send(ex, 200, Map.of("status", "ok")); return; }
            if (!ex.getRequestMethod().equals("POST")) { send(ex, 405, error("invalid_request_error", "POST only")); return; }
            Map<String, Object> req = obj(Json.parse(body));
            if (path.equals("/v1/chat/completions")) { send(ex, 200, chat(req)); return; }
            if (!path.equals("/v1/messages")) { send(ex, 404, error("not_found_error", "No " + path)); return; }
            String key = Optional.ofNullable(ex.getRequestHeaders().getFirst("x-api-key"))
                .orElse(Optional.ofNullable(ex.getRequestHeaders().getFirst("Authorization")).orElse("")
                    .replaceFirst("^Bearer\\s+", "")).trim();
            if (key.isEmpty() || key.startsWith("bad")) { send(ex, 401, error("authentication_error", "invalid x-api-key")); return; }
            if (key.startsWith("busy")) { send(ex, 429, error("rate_limit_error", "Number of requests has exceeded your rate limit")); return; }
            if (key.startsWith("broke")) { send(ex, 400, error("invalid_request_error", "Your credit balance is too low to access the Anthropic API.")); return; }
            send(ex, 200, messages(req, key));
        } catch (RuntimeException e) {
            send(ex, 400, error("invalid_request_error", String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    // ---- Messages API -------------------------------------------------------------------------

    static Map<String, Object> messages(Map<String, Object> req, String key) {
        List<Object> msgs = list(req.get("messages"));
        String system = text(req.get("system"));
        String user = lastUserText(msgs);
        List<Object> content = new ArrayList<>();
        String stop = "end_turn";
        Map<String, Object> format = obj(obj(req.get("output_config")).get("format"));
        if (key.startsWith("mute")) {
            // nothing said
        } else if (!format.isEmpty()) {
            Object json = key.startsWith("odd") ? Map.of("answer", firstSentence(user))
                : fill(obj(format.get("schema")), "", source(user));
            content.add(textBlock(Json.write(json)));
        } else if (!list(req.get("tools")).isEmpty()) {
            Map<String, Object> use = agent(msgs);
            if (use.get("type").equals("tool_use")) stop = "tool_use";
            content.add(use);
        } else {
            content.add(textBlock(answer(system, user)));
        }
        if (key.startsWith("shy")) stop = "refusal";
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", "msg_standin_" + ids.incrementAndGet());
        out.put("type", "message");
        out.put("role", "assistant");
        out.put("model", req.getOrDefault("model", "claude"));
        out.put("content", content);
        out.put("stop_reason", stop);
        out.put("stop_sequence", null);
        // A system block marked cache_control is "cached": written the first time, read after that.
        long cachedSystem = 0;
        for (Object b : list(req.get("system")))
            if (obj(b).get("cache_control") != null) cachedSystem += text(List.of(b)).length() / 4 + 1;
        boolean seen = cachedSystem > 0 && !cache.add(system);
        Map<String, Object> usage = map("input_tokens", (system.length() + Json.write(msgs).length()) / 4 + 1 - cachedSystem,
            "output_tokens", Json.write(content).length() / 4 + 1);
        if (cachedSystem > 0) usage.put(seen ? "cache_read_input_tokens" : "cache_creation_input_tokens", cachedSystem);
        out.put("usage", usage);
        return out;
    }

    /** A plain-text answer to the request, shaped by what the prompt asks for. */
    static String answer(String system, String user) {
        String u = user.toLowerCase(Locale.ROOT);
        List<Map<String, String>> mails = mails(user);
        Map<String, String> m = mails.isEmpty() ? Map.of("from", "", "subject", "", "body", plain(user)) : mails.get(0);
        if (u.contains("reply with the word ok")) return "OK";
        if (u.contains("triage these emails")) {
            List<String> allowed = new ArrayList<>();
            Matcher lm = Pattern.compile("Labels allowed: ([^\\n]*)\\.").matcher(user);
            if (lm.find()) for (String l : lm.group(1).split(",\\s*")) allowed.add(l.trim());
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < mails.size(); i++) {
                String all = (mails.get(i).get("subject") + " " + mails.get(i).get("body")).toLowerCase(Locale.ROOT);
                String p = all.matches("(?s).*\\b(urgent|asap|today|deadline|overdue|payment|invoice)\\b.*") ? "HIGH"
                    : all.matches("(?s).*\\b(newsletter|unsubscribe|receipt|offer)\\b.*") ? "LOW" : "NORMAL";
                List<Object> labels = new ArrayList<>();
                for (String l : allowed) if (!l.isEmpty() && all.contains(l.toLowerCase(Locale.ROOT))) labels.add(l);
                out.add(map("n", i + 1, "priority", p, "labels", labels, "why", words(mails.get(i).get("subject"), 6)));
            }
            return Json.write(out);
        }
        if (u.contains("into search fields")) return Json.write(search(between(user, "Request:", null), between(user, "Today is ", ".")));
        if (u.contains("fill these template fields")) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (String f : between(user, "from the thread: ", ". Use").split(",\\s*")) {
                Matcher fm = Pattern.compile("(?im)^\\s*" + Pattern.quote(f.trim()) + "\\s*[:=]\\s*(.+)$").matcher(plain(user));
                if (!f.isBlank() && fm.find()) out.put(f.trim(), fm.group(1).trim());
            }
            return Json.write(out);
        }
        if (u.contains("phishing, genuine or unsure")) {
            String signs = between(user, "noticed: ", ".\n");
            String verdict = signs.equals("nothing definite") ? (u.matches("(?s).*(password|bank details|verify your account).*") ? "UNSURE" : "GENUINE") : "PHISHING";
            return verdict + "\n" + (verdict.equals("GENUINE") ? "Nothing in the mail from " + m.get("from") + " asks for money or data in an odd way."
                : "The mail from " + m.get("from") + " shows: " + signs + ".");
        }
        if (u.contains("answer exactly: nothing to fix")) {
            String draft = plain(between(user, "<draft>", "</draft>"));
            List<String> points = new ArrayList<>();
            if (draft.contains("[")) points.add("- Fill in the part in square brackets before sending.");
            if (draft.toLowerCase(Locale.ROOT).contains("attached")) points.add("- The mail says something is attached: check the file is there.");
            if (between(user, "Subject: ", "\n").isBlank()) points.add("- The subject is empty.");
            return points.isEmpty() ? "Nothing to fix." : String.join("\n", points);
        }
        if (u.contains("answer exactly: reads well")) {
            String draft = plain(between(user, "<draft>", "</draft>"));
            List<String> points = new ArrayList<>();
            for (String w : List.of("ASAP", "soon", "urgently")) if (draft.contains(w)) points.add("\"" + w + "\" → a date, e.g. \"by Friday 12:00\"");
            return points.isEmpty() ? "Reads well." : String.join("\n", points);
        }
        if (u.contains("suggest short replies")) {
            String s = m.get("subject").isBlank() ? "this" : m.get("subject");
            return "Thank you, noted: " + s + ".\nI will come back to you on " + s + " tomorrow.\nCould you send more details on " + s + "?";
        }
        Matcher tr = Pattern.compile("(?i)translate this email into ([\\p{L} ]+)\\.").matcher(user);
        if (tr.find()) return "[" + tr.group(1).trim() + "] " + m.get("subject") + "\n\n" + m.get("body");
        if (u.contains("draft my reply")) {
            String me = between(user, "I am ", ".").replaceAll("\\s*<.*", "").replaceAll(",.*", "");
            String note = between(user, "What I want the reply to say: ", "\n");
            return "Dear " + name(m.get("from")) + ",\n\nThank you for your email about " + m.get("subject") + ". "
                + (note.isBlank() ? "[Your answer]" : note.trim()) + "\n\nBest regards,\n" + me;
        }
        if (u.contains("fill in this json")) {
            Object template = Json.parse(between(user, "JSON:\n", "\n\n"));
            return Json.write(fillTemplate(template, plain(between(user, "<email>", "</email>"))));
        }
        if (mails.isEmpty()) return outline(user);
        // Summaries, briefs, catch-ups, explanations: one line a mail, with its source number.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mails.size(); i++) {
            Map<String, String> x = mails.get(i);
            sb.append("- ").append(name(x.get("from"))).append(": ").append(x.get("subject")).append(" — ")
                .append(firstSentence(x.get("body"))).append(mails.size() > 1 || u.contains("[n]") ? " [" + (i + 1) + "]" : "").append('\n');
        }
        return sb.toString().trim();
    }

    /** A short answer from material that is not mail: a line per tagged part, the listed points, or the material itself. */
    static String outline(String user) {
        List<String> lines = new ArrayList<>();
        Matcher m = Pattern.compile("(?s)<([a-z_]+)((?:\\s[^>]*)?)>(.*?)</\\1>").matcher(user);
        while (m.find()) {
            Matcher h = Pattern.compile("(?:heading|name)=\"([^\"]*)\"").matcher(m.group(2));
            String inner = m.group(3), before = between(inner, "<before>", "</before>"), after = between(inner, "<after>", "</after>");
            lines.add("- " + (h.find() ? h.group(1) : m.group(1).replace('_', ' ')) + ": " + (before.isEmpty() && after.isEmpty()
                ? firstSentence(inner) : (before.isEmpty() ? "new" : firstSentence(before)) + " → " + (after.isEmpty() ? "removed" : firstSentence(after))));
        }
        Matcher p = Pattern.compile("(?m)^- .+$").matcher(user.replaceAll("(?s)<([a-z_]+)(?:\\s[^>]*)?>.*?</\\1>", ""));
        while (p.find()) lines.add(p.group());
        if (lines.isEmpty()) {
            String material = user.contains("\n\n") ? user.substring(user.indexOf("\n\n")).trim() : firstSentence(user);
            for (String l : plain(material).split("\n")) if (!l.isBlank() && lines.size() < 6) lines.add(l.trim());
        }
        return String.join("\n", lines);
    }

    /** Search fields from a request in plain words. */
    static Map<String, Object> search(String request, String today) {
        String r = plain(request).toLowerCase(Locale.ROOT).trim();
        Map<String, Object> out = new LinkedHashMap<>();
        String from = null;
        Matcher fm = Pattern.compile("\\bfrom ([\\w.@-]+)").matcher(r);
        if (fm.find()) from = fm.group(1);
        String since = null;
        Matcher dm = Pattern.compile("\\b(?:since|after) (\\d{4}-\\d{2}-\\d{2})").matcher(r);
        if (dm.find()) since = dm.group(1);
        else if (r.contains("last week") && today.matches("\\d{4}-\\d{2}-\\d{2}")) since = java.time.LocalDate.parse(today).minusDays(7).toString();
        List<Object> words = new ArrayList<>();
        Set<String> skip = Set.of("find", "show", "me", "the", "a", "an", "mail", "mails", "email", "emails", "from", "about", "with",
            "since", "after", "last", "week", "unread", "flagged", "attachment", "attachments", "files", "file", "my", "all", "that", "have", "has", "and", "of");
        for (String w : r.replaceAll("\\b(?:since|after) \\d{4}-\\d{2}-\\d{2}", "").split("[^\\p{L}\\p{N}@.-]+"))
            if (!w.isEmpty() && !skip.contains(w) && !w.equals(from)) words.add(w);
        out.put("words", words);
        out.put("from", from);
        out.put("since", since);
        out.put("until", null);
        out.put("withFiles", r.matches(".*\\b(attachment|attachments|files?)\\b.*"));
        out.put("unreadOnly", r.contains("unread"));
        out.put("flaggedOnly", r.contains("flagged"));
        return out;
    }

    /** The assistant's next turn when tools are offered: a tool call or a closing answer. */
    static Map<String, Object> agent(List<Object> msgs) {
        String goal = lastUserText(msgs).toLowerCase(Locale.ROOT);
        Map<String, Object> last = obj(msgs.get(msgs.size() - 1));
        Map<String, Object> result = null;
        for (Object b : list(last.get("content"))) if ("tool_result".equals(obj(b).get("type"))) result = obj(b);
        if (result == null) {
            // A new question: look for the mail it names, or send the mail it asks for.
            Matcher to = Pattern.compile("[\\w.+-]+@[\\w.-]+\\.\\w+").matcher(goal);
            if (goal.matches("(?s).*\\b(send|write to)\\b.*") && to.find() && !goal.matches("(?s).*\\b(mail|email) (from|about)\\b.*"))
                return toolUse("send", map("to", to.group(), "subject", cap(between(goal + "\n", "about ", "\n").replaceAll("\\s*saying.*", "")),
                    "body", cap(between(goal + "\n", "saying ", "\n"))));
            Matcher about = Pattern.compile("(?:mail|email|message)s? (?:from ([\\w.@-]+))?\\s*(?:about ([\\p{L}\\p{N} -]+?))?(?:\\s+(?:and|saying|says?)\\b|[.,?!]|$)").matcher(goal);
            if (about.find() && (about.group(1) != null || about.group(2) != null)) {
                Map<String, Object> in = new LinkedHashMap<>();
                if (about.group(2) != null) in.put("words", new ArrayList<Object>(Arrays.asList(about.group(2).trim().split("\\s+"))));
                if (about.group(1) != null) in.put("from", about.group(1));
                return toolUse("search", in);
            }
            if (goal.matches("(?s).*\\b(new|recent|latest)\\b.*")) return toolUse("recent", map("limit", 10));
            return textBlock("Name a mail for me to look for, for example \"the mail from the agent about the ETA\".");
        }
        String got = text(result.get("content"));
        String tool = "";
        Map<String, Object> prev = obj(msgs.get(msgs.size() - 2));
        for (Object b : list(prev.get("content")))
            if (obj(b).get("id") != null && obj(b).get("id").equals(result.get("tool_use_id"))) tool = String.valueOf(obj(b).get("name"));
        if (Boolean.TRUE.equals(result.get("is_error"))) return textBlock("That did not work: " + got);
        if (got.contains("declined") || got.contains("not done")) return textBlock("All right, I left it as it is.");
        if (tool.equals("search") || tool.equals("recent")) {
            List<Object> refs = new ArrayList<>();
            Matcher rm = Pattern.compile("(?m)^(m\\d+):").matcher(got);
            while (rm.find()) refs.add(rm.group(1));
            if (refs.isEmpty()) return textBlock("I found no mail like that.");
            if (goal.matches("(?s).*\\b(trash|delete|bin)\\b.*")) return toolUse("trash", map("mails", refs));
            Matcher mv = Pattern.compile("\\bmove (?:it|them)? ?to ([\\w/ -]+)").matcher(goal);
            if (mv.find() && !mv.group(1).trim().equals("trash")) return toolUse("move", map("mails", refs, "folder", cap(mv.group(1).trim())));
            if (goal.contains("unsubscribe")) return toolUse("unsubscribe", map("mail", refs.get(0)));
            if (goal.matches("(?s).*\\b(read|reply|say|says|summar\\w*|what)\\b.*")) return toolUse("read", map("mail", refs.get(0)));
            return textBlock("I found " + refs.size() + " mail(s):\n" + got);
        }
        if (tool.equals("read")) {
            Matcher from = Pattern.compile("[\\w.+-]+@[\\w.-]+\\.\\w+").matcher(between(got, "From: ", "\n"));
            if (goal.contains("reply") && from.find())
                return toolUse("send", map("to", from.group(), "subject", "Re: " + between(got, "Subject: ", "\n"),
                    "body", cap(between(goal + "\n", "saying ", "\n").isBlank() ? "Thank you, noted." : between(goal + "\n", "saying ", "\n"))));
            List<Map<String, String>> ms = mails(got);
            return textBlock(ms.isEmpty() ? firstSentence(got) : name(ms.get(0).get("from")) + " writes about " + ms.get(0).get("subject") + ": " + firstSentence(ms.get(0).get("body")));
        }
        return textBlock("Done: " + got);
    }

    // ---- JSON shaped by a schema ------------------------------------------------------------

    static Object fill(Map<String, Object> schema, String name, String text) {
        Object t = schema.get("type");
        String type = t instanceof List<?> l ? l.stream().map(String::valueOf).filter(x -> !x.equals("null")).findFirst().orElse("string") : String.valueOf(t);
        if (schema.get("enum") instanceof List<?> options) {
            for (Object o : options) if (o != null && text.toLowerCase(Locale.ROOT).contains(String.valueOf(o).toLowerCase(Locale.ROOT))) return o;
            return options.isEmpty() ? null : options.get(0);
        }
        switch (type) {
            case "object": {
                Map<String, Object> out = new LinkedHashMap<>();
                for (Map.Entry<String, Object> p : obj(schema.get("properties")).entrySet())
                    out.put(p.getKey(), fill(obj(p.getValue()), p.getKey(), text));
                return out;
            }
            case "array": {
                Map<String, Object> items = obj(schema.get("items"));
                List<Object> out = new ArrayList<>();
                if (!"object".equals(items.get("type"))) out.addAll(found(name, text));
                else for (String record : records(text)) out.add(fill(items, name, record));
                return out;
            }
            case "integer": case "number": {
                Matcher n = Pattern.compile("-?\\d+(?:\\.\\d+)?").matcher(text);
                if (!n.find()) return 0;
                return type.equals("integer") ? (Object) (long) Double.parseDouble(n.group()) : (Object) Double.parseDouble(n.group());
            }
            case "boolean":
                return text.toLowerCase(Locale.ROOT).contains(name.replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT));
            default: {
                List<String> f = found(name, text);
                return f.isEmpty() ? "" : f.get(0);
            }
        }
    }

    /** The numbered parts of a request ("--- n=2" blocks), each starting with its number; else the whole text. */
    static List<String> records(String text) {
        List<String> out = new ArrayList<>();
        String[] parts = text.split("(?m)^--- n=");
        for (int i = 1; i < parts.length; i++) out.add("n=" + parts[i].trim());
        // Else a listed point ("- ...") a record.
        Matcher points = Pattern.compile("(?m)^- (.+)$").matcher(text);
        if (out.isEmpty()) while (points.find()) out.add(points.group(1));
        if (out.isEmpty() && !text.isBlank()) out.add(text);
        return out;
    }

    /** The values in [text] a field called [name] asks for. */
    static List<String> found(String name, String text) {
        String n = name.toLowerCase(Locale.ROOT);
        String re = n.matches(".*(date|due|eta|when|time|day).*") ? "\\b\\d{4}-\\d{2}-\\d{2}" + (n.contains("date") ? "" : "(?:[ T]\\d{2}:\\d{2})?") + "\\b|\\b\\d{1,2} (?:Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\w* \\d{4}\\b"
            : n.matches(".*(amount|price|total|cost|sum).*") ? "\\b(?:USD|EUR|GBP|\\$|€)\\s?\\d[\\d,]*(?:\\.\\d+)?\\b"
            : n.matches(".*(email|address|sender|from|to)$") ? "[\\w.+-]+@[\\w.-]+\\.\\w+"
            : n.matches(".*(vessel|ship).*") ? "\\b(?:MV|M/V|MT|M/T) [A-Z][\\w-]*(?: [A-Z][\\w-]*)?"
            : n.matches(".*(ask|question|request).*") ? "[^.!?\\n]*(?:\\?|\\bplease\\b[^.!?\\n]*)"
            : null;
        List<String> out = new ArrayList<>();
        if (n.matches("start|end|begin|finish|time")) {
            // A period's ends: the first and the second time of day written.
            List<String> times = new ArrayList<>();
            Matcher t = Pattern.compile("\\b\\d{1,2}:\\d{2}\\b").matcher(text);
            while (t.find()) times.add(t.group());
            int k = n.matches("start|begin|time") ? 0 : 1;
            if (times.size() > k) out.add(times.get(k));
        } else if (re != null) {
            Matcher m = Pattern.compile(re, Pattern.CASE_INSENSITIVE).matcher(text);
            while (m.find() && out.size() < 6) if (!out.contains(m.group().trim())) out.add(m.group().trim());
        } else {
            // A value written after the field's name ("Position 51N 003E,", "Speed: 12.5 kn"), else the first sentence.
            String label = name.replaceAll("([a-z])([A-Z])", "$1 $2");
            Matcher m = Pattern.compile("(?i)\\b" + Pattern.quote(label) + "\\b\\s*[:=]?\\s*(.+?)(?=[,;\\n]|\\.(?:\\s|$)|$)").matcher(text);
            if (!label.isBlank() && m.find()) out.add(m.group(1).trim());
            else if (!text.isBlank()) out.add(firstSentence(text.replaceAll("(?m)^((--- )?n=\\d+|(From|To|Subject|Attachments|Account|Reply-To|Auth): .*)$", "").replaceAll("(?m)^Text: ", "")));
        }
        return out;
    }

    /** A JSON template with its keys filled from "key: value" lines of [text]. */
    static Object fillTemplate(Object template, String text) {
        if (!(template instanceof Map<?, ?> t)) return template;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : t.entrySet()) {
            String k = String.valueOf(e.getKey());
            Matcher m = Pattern.compile("(?im)^\\s*" + Pattern.quote(k.replaceAll("([a-z])([A-Z])", "$1 $2")) + "\\s*[:=]\\s*(.+)$").matcher(text);
            Object v = e.getValue();
            if (v instanceof Map) out.put(k, fillTemplate(v, text));
            else if (!m.find()) out.put(k, v);
            else if (v instanceof Number) out.put(k, Double.valueOf(m.group(1).replaceAll("[^\\d.]", "").isEmpty() ? "0" : m.group(1).replaceAll("[^\\d.]", "")).longValue());
            else if (v instanceof Boolean) out.put(k, m.group(1).trim().toLowerCase(Locale.ROOT).matches("yes|true|x|ticked|signed"));
            else out.put(k, m.group(1).trim());
        }
        return out;
    }

    // ---- offline engine (OpenAI-style) --------------------------------------------------------

    static Map<String, Object> chat(Map<String, Object> req) {
        String system = "", user = "";
        for (Object o : list(req.get("messages"))) {
            if ("system".equals(obj(o).get("role"))) system = text(obj(o).get("content"));
            if ("user".equals(obj(o).get("role"))) user = text(obj(o).get("content"));
        }
        return map("id", "chatcmpl-standin-" + ids.incrementAndGet(), "object", "chat.completion",
            "choices", List.of(map("index", 0, "message", map("role", "assistant", "content", answer(system, user)), "finish_reason", "stop")));
    }

    // ---- reading the request ------------------------------------------------------------------

    /** The text of the last user turn that has text (tool results are skipped). */
    static String lastUserText(List<Object> msgs) {
        for (int i = msgs.size() - 1; i >= 0; i--) {
            Map<String, Object> m = obj(msgs.get(i));
            if (!"user".equals(m.get("role"))) continue;
            String t = text(m.get("content"));
            if (!t.isBlank()) return t;
        }
        return "";
    }

    /** Text of a string, a list of blocks (text and documents) or a tool result's content. */
    static String text(Object content) {
        if (content == null) return "";
        if (content instanceof String s) return s;
        StringBuilder sb = new StringBuilder();
        for (Object b : list(content)) {
            Map<String, Object> block = obj(b);
            if ("text".equals(block.get("type"))) sb.append(block.get("text")).append('\n');
            if ("document".equals(block.get("type"))) sb.append(document(obj(block.get("source")))).append('\n');
        }
        return sb.toString().trim();
    }

    /** The readable text of a base64 PDF: the strings in its text operators, or its raw bytes. */
    static String document(Map<String, Object> source) {
        String data = String.valueOf(source.getOrDefault("data", ""));
        String raw = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.ISO_8859_1);
        StringBuilder sb = new StringBuilder();
        Matcher m = Pattern.compile("\\(((?:[^()\\\\]|\\\\.)*)\\)\\s*Tj").matcher(raw);
        while (m.find()) sb.append(m.group(1)).append('\n');
        return "<document>\n" + (sb.length() > 0 ? sb : raw.replaceAll("[^\\p{Print}\\n]", " ")) + "\n</document>";
    }

    /** The mails inside <email> tags, with sender, subject and body. */
    static List<Map<String, String>> mails(String text) {
        List<Map<String, String>> out = new ArrayList<>();
        Matcher m = Pattern.compile("(?s)<email(?:\\s[^>]*)?>\\s*(.*?)</email>").matcher(text);
        while (m.find()) {
            String e = m.group(1);
            int split = e.indexOf("\n\n");
            String head = split < 0 ? e : e.substring(0, split);
            out.add(Map.of("from", between(head + "\n", "From: ", "\n"), "subject", between(head + "\n", "Subject: ", "\n"),
                "body", split < 0 ? "" : e.substring(split + 2).trim()));
        }
        return out;
    }

    /** What a structured answer is read from: the mails when there are any, else the whole request. */
    static String source(String user) {
        List<Map<String, String>> ms = mails(user);
        if (ms.isEmpty()) return plain(user.replaceAll("(?m)^Today is .*$", "").replaceAll("<\\w+ n=\"(\\d+)\"[^>]*>", "--- n=$1"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ms.size(); i++) {
            Map<String, String> m = ms.get(i);
            sb.append("--- n=").append(i + 1).append("\nFrom: ").append(m.get("from")).append("\nSubject: ")
                .append(m.get("subject")).append("\n\n").append(m.get("body")).append("\n\n");
        }
        return plain(sb.toString());
    }

    static String plain(String s) { return s.replaceAll("</?[a-z]+(?: [^>]*)?>", "").trim(); }

    static String firstSentence(String s) {
        String t = plain(s).replaceAll("\\s+", " ").trim();
        Matcher m = Pattern.compile("^.{3,}?[.!?](?=\\s|$)").matcher(t);
        String out = m.find() ? m.group() : t;
        return out.length() > 160 ? out.substring(0, 160) : out;
    }

    static String words(String s, int n) {
        String[] w = s.trim().split("\\s+");
        return String.join(" ", Arrays.copyOf(w, Math.min(n, w.length)));
    }

    static String name(String from) {
        String n = from.replaceAll("<.*?>", "").replace("\"", "").trim();
        if (n.isEmpty()) n = from.replaceAll("[<>]", "").replaceAll("@.*", "");
        return n.split("\\s+")[0];
    }

    static String cap(String s) { return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }

    static String between(String s, String start, String end) {
        int i = s.indexOf(start);
        if (i < 0) return "";
        i += start.length();
        int j = end == null ? -1 : s.indexOf(end, i);
        return (j < 0 ? s.substring(i) : s.substring(i, j)).trim();
    }

    // ---- small helpers ------------------------------------------------------------------------

    static Map<String, Object> textBlock(String t) { return map("type", "text", "text", t); }

    static Map<String, Object> toolUse(String name, Map<String, Object> input) {
        return map("type", "tool_use", "id", "toolu_standin_" + ids.incrementAndGet(), "name", name, "input", input);
    }

    static Map<String, Object> error(String type, String message) {
        return map("type", "error", "error", map("type", type, "message", message));
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) { return o instanceof Map ? (Map<String, Object>) o : Map.of(); }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return o instanceof List ? (List<Object>) o : List.of(); }

    static void send(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = Json.write(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("request-id", "req_standin_" + ids.incrementAndGet());
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    /** Just enough JSON: objects, arrays, strings, numbers, true, false, null. */
    static final class Json {
        private final String s;
        private int i;
        private Json(String s) { this.s = s; }

        static Object parse(String s) {
            Json j = new Json(s);
            Object v = j.value();
            j.ws();
            if (j.i != s.length()) throw new IllegalArgumentException("Trailing text in JSON at " + j.i);
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("Unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++; ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws(); String k = string(); ws(); expect(':');
                    m.put(k, value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}'); return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++; ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value()); ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']'); return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return true; }
            if (s.startsWith("false", i)) { i += 5; return false; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw new IllegalArgumentException("Bad JSON at " + i);
            String n = s.substring(start, i);
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw new IllegalArgumentException("Expected " + c + " at " + i);
            i++;
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            i++;
            return sb.toString();
        }

        static String write(Object v) {
            StringBuilder sb = new StringBuilder();
            write(v, sb);
            return sb.toString();
        }

        private static void write(Object v, StringBuilder sb) {
            if (v == null) sb.append("null");
            else if (v instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (v instanceof Collection<?> c) {
                sb.append('[');
                boolean first = true;
                for (Object o : c) { if (!first) sb.append(','); first = false; write(o, sb); }
                sb.append(']');
            } else if (v instanceof String s) {
                sb.append('"');
                for (char c : s.toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else sb.append(v);
        }
    }
}
