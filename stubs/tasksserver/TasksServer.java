// Stand-in for the Google Tasks service (not reachable here): the REST calls of the Tasks v1 client
// on the JDK's HTTP server, bound to 127.0.0.1, state in memory. Any bearer token is accepted.
// Start: mvn -q compile exec:java@tasks-server -Dtasks.port=PORT
package tasksserver;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.tasks.model.Task;
import com.google.api.services.tasks.model.TaskList;
import com.google.api.services.tasks.model.TaskLists;
import com.google.api.services.tasks.model.Tasks;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TasksServer {
    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    /**
     * Only listing and inserting task lists are served; getting, updating or deleting a single
     * list answers 404 here, while the Tasks API supports them.
     */
    private static final Pattern LISTS = Pattern.compile("/tasks/v1/users/@me/lists/?");
    /**
     * The move call's path has an extra segment and does not match, so it answers 404 here, though
     * the Tasks API serves it.
     */
    private static final Pattern TASKS = Pattern.compile("/tasks/v1/lists/([^/]+)/tasks/?([^/]*)");

    private final Map<String, TaskList> taskLists = new LinkedHashMap<>();
    private final Map<String, Map<String, Task>> tasks = new LinkedHashMap<>();
    private final HttpServer server;

    public TasksServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        TasksServer server = new TasksServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("Tasks stand-in on " + server.rootUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL that the Tasks client takes. */
    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The tasks of a list as a client would see them, deleted ones included. */
    public synchronized List<Task> tasksOf(String taskListId) {
        return new ArrayList<>(tasks.getOrDefault(taskListId, new LinkedHashMap<>()).values());
    }

    public synchronized List<TaskList> taskLists() {
        return new ArrayList<>(taskLists.values());
    }

    /** Adds or changes a task as another device would, and returns it. */
    public synchronized Task put(String taskListId, Task task) throws IOException {
        Map<String, Task> list = tasks.get(taskListId);
        if (list == null) {
            throw new IOException("No task list " + taskListId);
        }
        return store(list, task.getId() == null ? newId() : task.getId(), task);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher lists = LISTS.matcher(path);
            Matcher tasksPath = TASKS.matcher(path);
            if (lists.matches() && method.equals("GET")) {
                reply(exchange, 200, new TaskLists().setKind("tasks#taskLists").setItems(taskLists()));
            } else if (lists.matches() && method.equals("POST")) {
                TaskList list = read(exchange, TaskList.class).setId(newId()).setKind("tasks#taskList")
                        .setUpdated(new DateTime(System.currentTimeMillis()));
                taskLists.put(list.getId(), list);
                tasks.put(list.getId(), new LinkedHashMap<>());
                reply(exchange, 200, list);
            } else if (tasksPath.matches() && tasks.containsKey(tasksPath.group(1))) {
                handleTasks(exchange, method, tasks.get(tasksPath.group(1)), tasksPath.group(2));
            } else {
                error(exchange, 404, "notFound", "Not Found");
            }
        } catch (IllegalArgumentException e) {
            error(exchange, 400, "invalid", e.getMessage());
        } catch (RuntimeException e) {
            error(exchange, 500, "backendError", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void handleTasks(HttpExchange exchange, String method, Map<String, Task> list, String taskId)
            throws IOException {
        if (taskId.isEmpty()) {
            if (method.equals("GET")) {
                String query = String.valueOf(exchange.getRequestURI().getQuery());
                // Only showDeleted is read; showCompleted, showHidden and the due, completed and
                // updated bounds are ignored, unlike the Tasks API.
                boolean showDeleted = query.contains("showDeleted=true");
                List<Task> items = new ArrayList<>();
                for (Task task : list.values()) {
                    if (showDeleted || !Boolean.TRUE.equals(task.getDeleted())) {
                        items.add(task);
                    }
                }
                // A page at a time, 20 tasks unless maxResults says otherwise; the page token is
                // where the next page starts.
                int start = Integer.parseInt(param(query, "pageToken", "0"));
                // maxResults is not capped here, whereas the Tasks API allows at most 100.
                int end = Math.min(items.size(), start + Integer.parseInt(param(query, "maxResults", "20")));
                reply(exchange, 200, new Tasks().setKind("tasks#tasks").setItems(items.subList(start, end))
                        .setNextPageToken(end < items.size() ? String.valueOf(end) : null));
            } else if (method.equals("POST")) {
                // The parent and previous query parameters are ignored and no position is
                // assigned, so tasks keep their insertion order.
                reply(exchange, 200, store(list, newId(), read(exchange, Task.class)));
            } else {
                error(exchange, 405, "badMethod", "Method not allowed");
            }
            return;
        }
        Task stored = list.get(taskId);
        if (stored == null || Boolean.TRUE.equals(stored.getDeleted())) {
            error(exchange, 404, "notFound", "Not Found");
        } else if (method.equals("GET")) {
            reply(exchange, 200, stored);
        } else if (method.equals("PUT") || method.equals("PATCH")) {
            Task task = read(exchange, Task.class);
            if (method.equals("PATCH")) {
                Task merged = stored.clone();
                merged.putAll(task);
                task = merged;
            }
            reply(exchange, 200, store(list, taskId, task));
        } else if (method.equals("DELETE")) {
            store(list, taskId, stored.clone().setDeleted(true));
            exchange.sendResponseHeaders(204, -1);
        } else {
            error(exchange, 405, "badMethod", "Method not allowed");
        }
    }

    private static String param(String query, String name, String otherwise) {
        Matcher matcher = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
        return matcher.find() ? matcher.group(1) : otherwise;
    }

    private static Task store(Map<String, Task> list, String id, Task task) {
        Task stored = task.clone().setId(id).setKind("tasks#task").setUpdated(new DateTime(System.currentTimeMillis()));
        if (stored.getStatus() == null) {
            stored.setStatus("needsAction");
        }
        list.put(id, stored);
        return stored;
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        java.io.InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        byte[] body = in.readAllBytes();
        if (body.length == 0) {
            throw new IllegalArgumentException("A body is required");
        }
        return JSON.fromString(new String(body, StandardCharsets.UTF_8), type);
    }

    private static void reply(HttpExchange exchange, int status, GenericJson json) throws IOException {
        json.setFactory(JSON);
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        GenericJson detail = new GenericJson();
        detail.set("domain", "global").set("reason", reason).set("message", message);
        GenericJson error = new GenericJson();
        error.set("errors", List.of(detail)).set("code", code).set("message", message);
        GenericJson body = new GenericJson();
        body.set("error", error);
        reply(exchange, code, body);
    }
}
