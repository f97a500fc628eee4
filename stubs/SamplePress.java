/*
 * Stand-in for the Sample Press web app that CreateAuthor tests: signup, dashboard, REST login
 * and the confirmation link, with users, sessions and tokens in memory.
 * Run: java stubs/SamplePress.java 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.*;

/**
 * Serves a small web app over the JDK HTTP server, routing each request by method plus path in one
 * switch. Signup rejects a blank field or an email already in use (ignoring case), then stores the
 * user under a random id with a random confirmation token, opens a cookie session and redirects to
 * the dashboard. The REST login matches email and password exactly and issues a bearer token; a
 * GET with that token returns the user's id and confirmation token, which the confirm-signup link
 * must carry with the userId to mark the user confirmed. Every page shares one layout showing the
 * session user's given name, and all state lives in three in-memory maps.
 */
public class SamplePress
{
    // A user: its signup fields, id, confirmationToken, and "confirmed" once confirmed.
    static final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    static final Map<String, Map<String, String>> sessions = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>();
    static final String[] FIELDS = {"givenNames", "surname", "affiliation", "email", "password"};

    public static void main(String[] args) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", SamplePress::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException
    {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> user;
        switch (ex.getRequestMethod() + " " + ex.getRequestURI().getPath()) {
            case "GET /signup" -> send(ex, 200, page(ex, signupForm("")));
            case "POST /signup" -> {
                Map<String, String> form = parse(body, "&");
                String error = Arrays.stream(FIELDS).filter(f -> form.getOrDefault(f, "").isBlank()).findFirst().map(f -> "Please fill in " + f + ".")
                        .orElseGet(() -> find(u -> u.get("email").equalsIgnoreCase(form.get("email"))) == null ? null : "This email is already in use.");
                if (error != null) {
                    send(ex, 400, page(ex, signupForm(error)));
                    return;
                }
                user = new HashMap<>(form);
                user.keySet().retainAll(List.of(FIELDS));
                user.put("id", random());
                user.put("confirmationToken", random());
                users.put(user.get("id"), user);
                String session = random();
                sessions.put(session, user);
                ex.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
                redirect(ex, "/dashboard");
            }
            case "GET /dashboard" -> {
                if (signedIn(ex) == null) {
                    redirect(ex, "/signup");
                } else {
                    send(ex, 200, page(ex, "<button data-test=\"new-manuscript\">New manuscript</button>"));
                }
            }
            case "POST /api/users/authenticate" -> {
                String username = jsonString(body, "username"), password = jsonString(body, "password");
                user = find(u -> u.get("email").equals(username) && u.get("password").equals(password));
                if (user == null) {
                    send(ex, 401, "{\"message\": \"Wrong username or password\"}");
                    return;
                }
                String token = random();
                tokens.put(token, user);
                send(ex, 200, "{\"token\": \"" + token + "\"}");
            }
            case "GET /api/users/authenticate" -> {
                String auth = Objects.toString(ex.getRequestHeaders().getFirst("Authorization"), "");
                user = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                if (user == null) {
                    send(ex, 401, "{\"message\": \"Unauthorized\"}");
                } else {
                    send(ex, 200, "{\"id\": \"" + user.get("id") + "\", \"confirmationToken\": \"" + user.get("confirmationToken") + "\"}");
                }
            }
            case "GET /confirm-signup" -> {
                Map<String, String> query = parse(ex.getRequestURI().getRawQuery(), "&");
                user = users.get(query.getOrDefault("userId", ""));
                if (user == null || !user.get("confirmationToken").equals(query.get("confirmationToken"))) {
                    send(ex, 400, page(ex, "This confirmation link is not valid."));
                    return;
                }
                user.put("confirmed", "true");
                send(ex, 200, page(ex, "<div><div>Your account has been successfully confirmed. Welcome to Sample Press!</div>"
                        + "<button onclick=\"location.href='/dashboard'\">Go to Dashboard</button></div>"));
            }
            default -> send(ex, 404, "Not found");
        }
    }

    // The one layout: header div[1] shows the signed-in given name, content div[2].
    static String page(HttpExchange ex, String content)
    {
        Map<String, String> user = signedIn(ex);
        return "<!DOCTYPE html><title>Sample Press</title><div id=\"root\"><div><div><div><div><div>Sample Press</div>"
                + "<div><div><span>Signed in as</span><span>" + (user == null ? "" : escape(user.get("givenNames"))) + "</span></div></div></div></div>"
                + "<div>" + content + "</div></div></div></div>";
    }

    static String signupForm(String error)
    {
        StringBuilder form = new StringBuilder("<div>" + escape(error) + "</div><form method=\"post\" action=\"/signup\">");
        for (String field : FIELDS) {
            form.append("<input name=\"" + field + "\" type=\"" + (field.equals("password") ? "password" : "text") + "\">");
        }
        return form.append("<button type=\"submit\">Sign up</button></form>").toString();
    }

    static Map<String, String> find(java.util.function.Predicate<Map<String, String>> test)
    {
        return users.values().stream().filter(test).findFirst().orElse(null);
    }

    static Map<String, String> signedIn(HttpExchange ex)
    {
        String session = parse(ex.getRequestHeaders().getFirst("Cookie"), ";\\s*").get("session");
        return session == null ? null : sessions.get(session);
    }

    static Map<String, String> parse(String text, String separator)
    {
        Map<String, String> values = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split(separator)) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    // Reads a string member of a flat JSON object.
    static String jsonString(String json, String key)
    {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    static String escape(String text)
    {
        return text.replace("&", "&amp;").replace("<", "&lt;");
    }

    static String random()
    {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static void redirect(HttpExchange ex, String location) throws IOException
    {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 303, "");
    }

    static void send(HttpExchange ex, int status, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", (body.startsWith("{") ? "application/json" : "text/html") + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
