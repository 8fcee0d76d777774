package com.renravik.jdbcproxy;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance, created in main, owns all session maps; handlers are bound as method references,
 * so they run on the server's worker threads and may run at the same time for different or the
 * same session.
 */
public final class JdbcProxyMain {

    /**
     * Reported by GET /health next to ok:true.
     */
    private static final String VERSION = "0.4.1";

    /**
     * Shared by every handler thread for parsing request bodies and writing responses; a Gson
     * instance can be used concurrently.
     */
    private static final Gson GSON = new Gson();

    /** 元数据模式：标准 JDBC metadata | 厂商兼容（Hive/ClickHouse 等 SQL） */
    private static final String META_MODE_JDBC_COMPAT = "jdbc_compat";
    /**
     * These two strings are the only values resolveMetadataMode stores per session; handlers
     * compare against META_MODE_STANDARD and treat any other value as the SHOW/DESCRIBE path.
     */
    private static final String META_MODE_STANDARD = "standard";

    /**
     * When true, no driver is loaded and handlers answer with fixed sample data; sessions still
     * get ids, so unknown-session checks behave as in real mode.
     */
    private final boolean mock;
    /** Mock sessions store a null connection, which a ConcurrentHashMap would reject. */
    private final Map<String, Connection> connections = java.util.Collections.synchronizedMap(new java.util.HashMap<>());
    /** 与 {@link #connections} 同步删除，避免 disconnect 后残留空闲锁 */
    private final Map<String, Object> sessionLocks = new ConcurrentHashMap<>();
    /** 每个 session 同时只允许一个 {@code /query}，避免 {@link Statement#cancel()} 命中错误语句 */
    private Object lockForSession(String sid) {
        // computeIfAbsent is atomic on ConcurrentHashMap, so two requests racing on the same
        // session id receive the same lock object instead of each creating its own.
        return sessionLocks.computeIfAbsent(sid, k -> new Object());
    }
    /** 当前 {@code /query} 正在执行的 Statement，供 {@code POST /query/cancel} 调用 {@link Statement#cancel()} */
    private final Map<String, Statement> activeQueryStatements = new ConcurrentHashMap<>();
    /** 连接时解析确定，供 columns 等接口选路径 */
    private final Map<String, String> sessionMetadataMode = new ConcurrentHashMap<>();

    /**
     * Private; main is the only place an instance is made.
     */
    private JdbcProxyMain(boolean mock) {
        this.mock = mock;
    }

    /**
     * Accepts --port N (default 0) and --mock in any order; unknown arguments and a trailing
     * --port with no value are ignored, and a non-numeric port makes parseInt throw before
     * anything is bound.
     */
    public static void main(String[] args) throws Exception {
        int port = 0;
        boolean mock = false;
        for (int i = 0; i < args.length; i++) {
            if ("--port".equals(args[i]) && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if ("--mock".equals(args[i])) {
                mock = true;
            }
        }
        JdbcProxyMain app = new JdbcProxyMain(mock);
        // Binds only the loopback address; port 0 asks the system for a free port, and backlog 0
        // leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Eight worker threads: a long /query holds one for its whole run, so a /query/cancel for
        // it needs another thread to be free.
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/health", app::health);
        server.createContext("/connect", app::connect);
        server.createContext("/disconnect", app::disconnect);
        // The server routes a request to the context with the longest matching path prefix, so
        // /query/cancel reaches queryCancel even though /query is a prefix of it.
        server.createContext("/query/cancel", app::queryCancel);
        server.createContext("/query", app::query);
        server.createContext("/metadata/catalogs", app::metadataCatalogs);
        server.createContext("/metadata/databases", app::metadataDatabases);
        server.createContext("/metadata/namespaces", app::metadataNamespaces);
        server.createContext("/metadata/tables", app::metadataTables);
        server.createContext("/metadata/columns", app::metadataColumns);
        server.createContext("/explain", app::explain);
        // Read back the real port; with --port 0 this is the one the system chose.
        int bound = server.getAddress().getPort();
        server.start();
        // The port is printed in this fixed KEY=value form and flushed at once, so a process
        // reading stdout sees it without waiting for the buffer to fill.
        System.out.println("JOBC_LISTEN_PORT=" + bound);
        System.out.flush();
    }

    /**
     * Needs no session and answers the same in mock mode.
     */
    private void health(HttpExchange ex) throws IOException {
        if (!"GET".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 405, err("METHOD_NOT_ALLOWED", "use GET"));
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty("version", VERSION);
        sendJson(ex, 200, o);
    }

    /**
     * Validates the body, opens a connection through JdbcConnectionFactory and registers it under
     * a fresh UUID; because the maps are filled only after the connection and its metadata object
     * were obtained, a failure while connecting or reading metadata leaves no session entry
     * behind.
     */
    private void connect(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 405, err("METHOD_NOT_ALLOWED", "use POST"));
            return;
        }
        JsonObject body;
        try {
            // A body Gson cannot parse is answered with 400 and the parser's message.
            body = readJson(ex);
        } catch (Exception e) {
            send(ex, 400, err("BAD_REQUEST", "invalid JSON body: " + e.getMessage()));
            return;
        }
        String jdbcUrl = asString(body, "jdbcUrl");
        // An empty string counts as missing, as does a JSON null, for which asString returns null.
        if (jdbcUrl == null || jdbcUrl.isEmpty()) {
            send(ex, 400, err("BAD_REQUEST", "jdbcUrl required"));
            return;
        }
        String user = asString(body, "user");
        String password = asString(body, "password");
        // Generated before the mock branch, so both modes hand out ids of the same form.
        String sid = UUID.randomUUID().toString();
        // Decided from the request and URL before any connection exists, so mock sessions record a
        // mode too.
        String metaMode = resolveMetadataMode(body, jdbcUrl);

        // Mock sessions map the id to null; handlers therefore test containsKey for existence
        // rather than a non-null value.
        if (mock) {
            connections.put(sid, null);
            sessionMetadataMode.put(sid, metaMode);
            JsonObject res = new JsonObject();
            res.addProperty("sessionId", sid);
            res.addProperty("serverInfo", "mock");
            res.addProperty("metadataMode", metaMode);
            sendJson(ex, 200, res);
            return;
        }

        // An explicit driverClass wins; otherwise only a jdbc:hive2: URL has a built-in default,
        // so any other URL without driverClass is rejected with 400 here.
        String driverClass = resolveDriverClass(body, jdbcUrl);
        if (driverClass == null || driverClass.isEmpty()) {
            send(ex, 400, err("BAD_REQUEST", "driverClass required when URL has no built-in default driver"));
            return;
        }
        // Defaults to 115 seconds when absent and is passed unchanged to the factory.
        int connectTimeoutSec = body.has("connectTimeoutSeconds")
                ? body.get("connectTimeoutSeconds").getAsInt()
                : 115;
        // Absent properties give null here, and that null is handed to the factory as is.
        JsonObject extra = body.getAsJsonObject("properties");
        try {
            // The factory's exceptions are mapped below: class not found to 503, timeout to 504,
            // an ExecutionException by its cause, SQLException to 502 and anything else to 500.
            Connection c = JdbcConnectionFactory.connect(driverClass, jdbcUrl, user, password, extra, connectTimeoutSec);
            DatabaseMetaData meta;
            try {
                meta = c.getMetaData();
            } catch (SQLException e) {
                // The client gets an error and no session id, so the connection is closed here.
                c.close();
                throw e;
            }
            // Both maps get the id before the response is written, so the client's next request
            // finds the session.
            connections.put(sid, c);
            sessionMetadataMode.put(sid, metaMode);
            JsonObject res = new JsonObject();
            res.addProperty("sessionId", sid);
            String dsId = asString(body, "datasourceId");
            // serverInfo echoes datasourceId when it is given and non-empty, else the literal
            // jdbc.
            res.addProperty("serverInfo", dsId != null && !dsId.isEmpty() ? dsId : "jdbc");
            res.addProperty("metadataMode", metaMode);
            // Product and driver names and versions are always present, as empty strings when a
            // getter throws.
            putOptionalJdbcMetaStrings(meta, res);
            try {
                // Left out of the response when the driver returns null or throws.
                String iq = meta.getIdentifierQuoteString();
                if (iq != null) {
                    res.addProperty("identifierQuoteString", iq);
                }
            } catch (SQLException ignored) {
                // optional
            }
            sendJson(ex, 200, res);
        } catch (ClassNotFoundException e) {
            send(ex, 503, err("NO_DRIVER",
                    "JDBC driver class not on classpath: " + driverClass
                            + ". Use --mock or add the driver JAR to classpath."));
        } catch (java.util.concurrent.TimeoutException e) {
            // The message reports the timeout clamped to 5..600 seconds: 2 is shown as 5, 900 as
            // 600, the default 115 as 115.
            send(ex, 504, err("CONNECT_TIMEOUT",
                    "JDBC connect did not finish within "
                            + Math.min(600, Math.max(5, connectTimeoutSec))
                            + " seconds. Check: (1) jdbcUrl host/port (HS2 listening?); "
                            + "(2) from this machine, nc -zv / telnet reachability; (3) firewall/VPN; "
                            + "(4) if Kerberos/LDAP is enabled, set JDBC URL or properties accordingly."));
        } catch (java.util.concurrent.ExecutionException e) {
            // A driver SQLException inside is reported as 502 CONNECT_FAILED with its message; any
            // other cause is printed to stderr and reported as 500.
            Throwable cause = e.getCause();
            if (cause instanceof SQLException) {
                send(ex, 502, err("CONNECT_FAILED", cause.getMessage()));
            } else {
                if (cause != null) {
                    cause.printStackTrace();
                }
                // A cause without a message is described by its toString, and a missing cause by
                // the text null from String.valueOf.
                String msg = (cause != null && cause.getMessage() != null)
                        ? cause.getMessage()
                        : String.valueOf(cause);
                send(ex, 500, err("CONNECT_ERROR", msg));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the worker thread still sees it after the handler
            // returns.
            Thread.currentThread().interrupt();
            send(ex, 500, err("CONNECT_ERROR", "interrupted"));
        } catch (SQLException e) {
            send(ex, 502, err("CONNECT_FAILED", e.getMessage()));
        } catch (Throwable t) {
            // Catches Errors as well as runtime exceptions, so the client still receives a JSON
            // 500 with the best text available.
            t.printStackTrace();
            String msg = t.getMessage() != null ? t.getMessage() : t.toString();
            send(ex, 500, err("CONNECT_ERROR", msg));
        }
    }

    /**
     * Accepts any HTTP method and answers ok:true even for an unknown or missing session id.
     */
    private void disconnect(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        Connection c = null;
        if (sid != null) {
            // Removing under the session lock waits until any query, explain or metadata call
            // holding it for this session has finished, so the connection is not taken away
            // mid-statement.
            Object lock = lockForSession(sid);
            synchronized (lock) {
                c = connections.remove(sid);
            }
            // The two-argument remove drops the entry only if it still maps to this lock object,
            // leaving a replacement created meanwhile untouched.
            sessionLocks.remove(sid, lock);
            sessionMetadataMode.remove(sid);
        }
        // Mock sessions stored null and so have nothing to close; close failures are ignored
        // because the session has already left every map.
        if (c != null) {
            try {
                c.close();
            } catch (SQLException ignored) {
            }
        }
        JsonObject res = new JsonObject();
        res.addProperty("ok", true);
        sendJson(ex, 200, res);
    }

    /**
     * Runs arbitrary SQL on the session's connection and returns columns, string-formatted rows
     * and a truncated flag; the session lock is held through execution and reading, so this
     * handler runs one statement per session at a time.
     */
    private void query(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        String sql = asString(body, "sql");
        // Defaults are 10000 rows, fetch size 500 and a 120-second timeout; a maxRows of 0 or less
        // means no limit.
        int maxRows = body.has("maxRows") ? body.get("maxRows").getAsInt() : 10_000;
        int fetchSize = body.has("fetchSize") ? body.get("fetchSize").getAsInt() : 500;
        int timeoutSec = body.has("queryTimeoutSeconds") ? body.get("queryTimeoutSeconds").getAsInt() : 120;
        if (sid == null || sql == null) {
            send(ex, 400, err("BAD_REQUEST", "sessionId and sql required"));
            return;
        }
        // containsKey, not get, because mock sessions map to null.
        if (!connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        // Mock answers come from mockQuery without taking the lock; the session id must still
        // exist.
        if (mock) {
            JsonObject res = mockQuery(sql, maxRows);
            sendJson(ex, 200, res);
            return;
        }
        boolean unlimited = maxRows <= 0;
        Object lock = lockForSession(sid);
        synchronized (lock) {
            // Read again under the lock: a disconnect between the containsKey check above and here
            // leaves null.
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            try (Statement st = c.createStatement()) {
                // Example: maxRows 3 sets the driver limit to 4, and a fourth row only sets
                // truncated. At Integer.MAX_VALUE adding one would overflow to a negative number,
                // so the limit becomes 0, which JDBC treats as no limit.
                if (unlimited) {
                    st.setMaxRows(0);
                } else {
                    // One row past maxRows is asked for, so the loop below can tell a cut result.
                    st.setMaxRows(maxRows == Integer.MAX_VALUE ? 0 : maxRows + 1);
                }
                // JDBC has setFetchSize throw SQLException for a negative value, which ends the
                // request as QUERY_FAILED.
                st.setFetchSize(fetchSize);
                // Failures from drivers lacking a query timeout are swallowed inside
                // trySetQueryTimeout; other failures abort the query.
                trySetQueryTimeout(st, timeoutSec);
                // Published before execute so queryCancel, which runs on another thread without
                // the session lock, can reach the statement while execute blocks.
                activeQueryStatements.put(sid, st);
                try {
                    // execute instead of executeQuery lets updates and DDL through; only the first
                    // result is read.
                    boolean hasRs = st.execute(sql);
                    // Statements without a result set get empty columns and rows with rowCount 0
                    // and no truncated field; any update count is not reported.
                    if (!hasRs) {
                        JsonObject res = new JsonObject();
                        res.add("columns", new JsonArray());
                        res.add("rows", new JsonArray());
                        res.addProperty("rowCount", 0);
                        sendJson(ex, 200, res);
                        return;
                    }
                    try (ResultSet rs = st.getResultSet()) {
                        ResultSetMetaData md = rs.getMetaData();
                        int cc = md.getColumnCount();
                        JsonArray cols = new JsonArray();
                        // JDBC columns are 1-based; per JDBC the label equals the column name when
                        // no alias is given.
                        for (int i = 1; i <= cc; i++) {
                            JsonObject col = new JsonObject();
                            col.addProperty("name", md.getColumnLabel(i));
                            col.addProperty("type", md.getColumnTypeName(i));
                            cols.add(col);
                        }
                        JsonArray rows = new JsonArray();
                        int n = 0;
                        boolean truncated = false;
                        while (rs.next()) {
                            // A row past maxRows shows that the result was cut; it is not sent.
                            if (!unlimited && n >= maxRows) {
                                truncated = true;
                                break;
                            }
                            JsonArray row = new JsonArray();
                            for (int i = 1; i <= cc; i++) {
                                // Every cell goes through formatResultCell, so numbers, dates and
                                // booleans reach the client as strings and SQL NULL as JSON null.
                                Object v = rs.getObject(i);
                                row.add(formatResultCell(v));
                            }
                            rows.add(row);
                            n++;
                        }
                        JsonObject res = new JsonObject();
                        res.add("columns", cols);
                        res.add("rows", rows);
                        res.addProperty("rowCount", n);
                        res.addProperty("truncated", truncated);
                        sendJson(ex, 200, res);
                    }
                } finally {
                    // Cleared in finally, whether execution succeeded or threw, so a later cancel
                    // for this session finds nothing instead of a finished statement.
                    activeQueryStatements.remove(sid);
                }
            } catch (SQLException e) {
                // 部分驱动可能在 getNextException 中带出真实失败原因
                String detail = formatSqlExceptionChain(e);
                // The full chain goes to stderr as well as into the 500 body.
                System.err.println("JdbcProxyMain QUERY_FAILED: " + detail);
                send(ex, 500, err("QUERY_FAILED", detail));
            }
        }
    }

    /** 拼接 message + SQLState + nextException 链，便于排查 */
    private static String formatSqlExceptionChain(SQLException e) {
        // Joins up to 8 exceptions of the getNextException chain with " || "; each part is the
        // message, or (null), then [sqlState=S, err=N] when a SQLState exists, with err shown only
        // for a non-zero code. Example: message bad, state 42000, code 0 gives bad
        // [sqlState=42000].
        StringBuilder sb = new StringBuilder();
        SQLException cur = e;
        int i = 0;
        // The cap of 8 also ends the walk if a driver links exceptions in a cycle.
        while (cur != null && i < 8) {
            if (i > 0) {
                sb.append(" || ");
            }
            String m = cur.getMessage();
            sb.append(m != null ? m : "(null)");
            String state = cur.getSQLState();
            if (state != null && !state.isEmpty()) {
                sb.append(" [sqlState=").append(state);
                if (cur.getErrorCode() != 0) {
                    sb.append(", err=").append(cur.getErrorCode());
                }
                sb.append(']');
            }
            cur = cur.getNextException();
            i++;
        }
        // Only the top exception's cause is appended, once, in its toString form.
        Throwable c = e.getCause();
        if (c != null) {
            sb.append(" || cause: ").append(c);
        }
        return sb.toString();
    }

    /**
     * Does not take the session lock, since /query holds it for its whole run; it reads
     * activeQueryStatements directly instead.
     */
    private void queryCancel(HttpExchange ex) throws IOException {
        if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
            send(ex, 405, err("METHOD_NOT_ALLOWED", "use POST"));
            return;
        }
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        // An unknown session id is not an error here and simply yields hadQuery false.
        if (sid == null || sid.isEmpty()) {
            send(ex, 400, err("BAD_REQUEST", "sessionId required"));
            return;
        }
        Statement st = activeQueryStatements.get(sid);
        JsonObject res = new JsonObject();
        res.addProperty("ok", true);
        // No registered statement means nothing is running for this session right now; ok stays
        // true.
        if (st == null) {
            res.addProperty("hadQuery", false);
            sendJson(ex, 200, res);
            return;
        }
        try {
            // Called from this thread while execute blocks on the query thread; whether and how
            // the running call ends is up to the driver.
            st.cancel();
            res.addProperty("hadQuery", true);
            res.addProperty("cancelRequested", true);
        } catch (SQLFeatureNotSupportedException e) {
            res.addProperty("hadQuery", true);
            res.addProperty("cancelRequested", false);
            res.addProperty("message", "driver does not support cancel");
        } catch (SQLException e) {
            res.addProperty("hadQuery", true);
            res.addProperty("cancelRequested", false);
            res.addProperty("message", e.getMessage());
        }
        sendJson(ex, 200, res);
    }

    /**
     * Picks one of three canned shapes from the SQL text: exactly select 1, a SELECT without FROM,
     * or anything else; each branch adds one row, so rowCount is always 1.
     */
    private JsonObject mockQuery(String sql, int maxRows) {
        String s = sql.trim();
        JsonObject res = new JsonObject();

        JsonArray cols = new JsonArray();
        JsonArray rows = new JsonArray();
        // Matches case-insensitively with optional spaces and one trailing semicolon, e.g. "
        // SELECT 1; "; select 1 as x does not match and goes to the next branch, which labels its
        // column x.
        if (s.matches("(?is)^\\s*select\\s+1\\s*;?\\s*$")) {
            JsonObject c1 = new JsonObject();
            c1.addProperty("name", "1");
            c1.addProperty("type", "int");
            cols.add(c1);
            JsonArray row = new JsonArray();
            row.add(1);
            rows.add(row);
        } else if (isSelectWithoutFromForMock(s)) {
            String label = guessScalarSelectColumnLabel(s);
            JsonObject c1 = new JsonObject();
            c1.addProperty("name", label);
            c1.addProperty("type", "string");
            cols.add(c1);
            JsonArray row = new JsonArray();
            row.add("(mock scalar query, no cluster)");
            rows.add(row);
        } else {
            JsonObject c1 = new JsonObject();
            c1.addProperty("name", "msg");
            c1.addProperty("type", "string");
            cols.add(c1);
            JsonObject c2 = new JsonObject();
            c2.addProperty("name", "sql_preview");
            c2.addProperty("type", "string");
            cols.add(c2);
            JsonArray row = new JsonArray();
            row.add("mock result");
            // Long SQL is cut to its first 200 characters plus an ellipsis, so 250 characters
            // become 201.
            row.add(s.length() > 200 ? s.substring(0, 200) + "…" : s);
            rows.add(row);
        }

        res.add("columns", cols);
        res.add("rows", rows);
        res.addProperty("rowCount", rows.size());
        // truncated is true when the limit is positive and not above the row count: maxRows 1
        // reports true for the single canned row, while 0 or 2 report false.
        res.addProperty("truncated", maxRows > 0 && rows.size() >= maxRows);
        return res;
    }

    /**
     * 无表的标量 SELECT（如 SELECT 1234 AS num、SELECT now()），用于 mock 列名推断。
     */
    private static boolean isSelectWithoutFromForMock(String sql) {
        // A case-insensitive select prefix must end the keyword at position 6: selection or
        // select_x are rejected, while select( or select followed by a space pass. Literals and --
        // comments are blanked before searching for a whole-word from, so SELECT 'from' AS x still
        // counts as having no FROM.
        String t = sql.trim();
        if (t.length() < 6) {
            return false;
        }
        if (!t.regionMatches(true, 0, "select", 0, 6)) {
            return false;
        }
        // A bare select of exactly six characters is treated as followed by a space and passes;
        // its mock column is then labelled _c0.
        char after = t.length() > 6 ? t.charAt(6) : ' ';
        if (Character.isLetterOrDigit(after) || after == '_') {
            return false;
        }
        String stripped = stripSqlCommentsAndStrings(t);
        // The word boundaries keep names such as from_date or date_from from matching, since
        // underscore is a word character.
        return !Pattern.compile("(?is)\\bfrom\\b").matcher(stripped).find();
    }

    /** 去掉 -- 行注释与单/双引号字符串，便于检测 FROM（mock，非完整解析） */
    private static String stripSqlCommentsAndStrings(String sql) {
        // Each quoted literal collapses to one space and each -- comment to one space; the line
        // break ending a comment is kept because the inner loop stops before it. Example: a 'x' --
        // c, a newline and b becomes a, four spaces, the newline and b. Only -- comments are
        // removed.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                sb.append(' ');
                i = skipSqlStringLiteral(sql, i, c);
                continue;
            }
            if (c == '-' && i + 1 < sql.length() && sql.charAt(i + 1) == '-') {
                while (i < sql.length() && sql.charAt(i) != '\n' && sql.charAt(i) != '\r') {
                    i++;
                }
                sb.append(' ');
                continue;
            }
            sb.append(c);
            i++;
        }
        return sb.toString();
    }

    /**
     * Returns the index just past the closing quote, starting at the opening quote at i. Inside
     * single quotes a doubled quote counts as an escaped quote, so 'it''s' at index 0 returns 7;
     * double-quoted text ends at the next double quote. An unclosed literal runs to the end of the
     * string.
     */
    private static int skipSqlStringLiteral(String sql, int i, char q) {
        i++;
        while (i < sql.length()) {
            char c = sql.charAt(i);
            if (c == q) {
                if (q == '\'' && i + 1 < sql.length() && sql.charAt(i + 1) == '\'') {
                    i += 2;
                    continue;
                }
                return i + 1;
            }
            i++;
        }
        return sql.length();
    }

    /** 从 {@code SELECT <expr> [AS alias]} 推断单列名（mock JDBC 用） */
    private static String guessScalarSelectColumnLabel(String sql) {
        // One trailing semicolon is dropped, then the text after select and its whitespace becomes
        // the expression; with no whitespace after select, as in select(1), the label is _c0.
        String t = sql.trim();
        if (t.endsWith(";")) {
            t = t.substring(0, t.length() - 1).trim();
        }
        Matcher m = Pattern.compile("(?is)^select\\s+(.+)$").matcher(t);
        if (!m.find()) {
            return "_c0";
        }
        String expr = m.group(1).trim();
        // The lazy expression group must still leave an alias reaching the end, so the last AS
        // wins: a AS b AS c gives c, and SELECT 1234 AS num gives num.
        Matcher as = Pattern.compile("(?is)^(.+?)\\s+as\\s+(`[^`]+`|[\"'][^\"']+[\"']|\\w+)\\s*$").matcher(expr);
        if (as.find()) {
            String alias = as.group(2);
            // Surrounding backticks or matching quotes are removed, so AS `my col` gives my col.
            if (alias.startsWith("`") && alias.endsWith("`") && alias.length() >= 2) {
                return alias.substring(1, alias.length() - 1);
            }
            if ((alias.startsWith("'") && alias.endsWith("'"))
                    || (alias.startsWith("\"") && alias.endsWith("\""))) {
                return alias.substring(1, alias.length() - 1);
            }
            return alias;
        }
        // Without an alias the expression itself is the label, cut to 53 characters plus an
        // ellipsis once longer than 56, so a 60-character expression becomes 54 characters.
        if (expr.length() > 56) {
            return expr.substring(0, 53) + "…";
        }
        return expr.isEmpty() ? "_c0" : expr;
    }

    /**
     * Standard mode delegates to StandardJdbcMetadataService.listCatalogs and reports its
     * SQLException as 500; the other mode runs SHOW CATALOGS and answers 200 with an empty list if
     * that statement fails.
     */
    private void metadataCatalogs(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        if (sid == null || !connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        if (mock) {
            JsonArray arr = new JsonArray();
            arr.add("default_catalog");
            JsonObject res = new JsonObject();
            res.add("catalogs", arr);
            sendJson(ex, 200, res);
            return;
        }
        Object lock = lockForSession(sid);
        synchronized (lock) {
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            // A session with no recorded mode falls back to the SHOW path.
            String mode = normalizeMetaMode(sessionMetadataMode.getOrDefault(sid, META_MODE_JDBC_COMPAT));
            if (META_MODE_STANDARD.equals(mode)) {
                try {
                    JsonArray arr = new JsonArray();
                    for (String name : StandardJdbcMetadataService.listCatalogs(c)) {
                        arr.add(name);
                    }
                    JsonObject res = new JsonObject();
                    res.add("catalogs", arr);
                    sendJson(ex, 200, res);
                } catch (SQLException e) {
                    send(ex, 500, err("META_FAILED", e.getMessage()));
                }
                return;
            }
            JsonArray arr = new JsonArray();
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SHOW CATALOGS")) {
                // If reading fails partway, the names gathered so far are still returned; null and
                // empty names are skipped.
                while (rs.next()) {
                    String name = rs.getString(1);
                    if (name != null && !name.isEmpty()) {
                        arr.add(name);
                    }
                }
            } catch (SQLException ignored) {
                // 不支持 SHOW CATALOGS 时返回空列表
            }
            JsonObject res = new JsonObject();
            res.add("catalogs", arr);
            sendJson(ex, 200, res);
        }
    }

    /** catalog 非空且合法时才用 SHOW DATABASES IN */
    private void metadataDatabases(HttpExchange ex) throws IOException {
        // Same session and mock handling as catalogs; the list is returned under databases.
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        String catalog = asString(body, "catalog");
        if (sid == null || !connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        if (mock) {
            JsonArray arr = new JsonArray();
            arr.add("default");
            JsonObject res = new JsonObject();
            res.add("databases", arr);
            sendJson(ex, 200, res);
            return;
        }
        // The catalog is spliced unquoted into SHOW DATABASES IN, so it must be letters, digits
        // and underscores; this check runs before the mode branch and so applies in standard mode
        // too, where the catalog is otherwise unused.
        if (catalog != null && !catalog.isEmpty() && !catalog.matches("[a-zA-Z0-9_]+")) {
            send(ex, 400, err("BAD_REQUEST", "invalid catalog"));
            return;
        }
        Object lock = lockForSession(sid);
        synchronized (lock) {
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            String modeDb = normalizeMetaMode(sessionMetadataMode.getOrDefault(sid, META_MODE_JDBC_COMPAT));
            // In standard mode the names come from listCatalogs, the same source as
            // /metadata/catalogs.
            if (META_MODE_STANDARD.equals(modeDb)) {
                try {
                    JsonArray arr = new JsonArray();
                    for (String n : StandardJdbcMetadataService.listCatalogs(c)) {
                        arr.add(n);
                    }
                    JsonObject res = new JsonObject();
                    res.add("databases", arr);
                    sendJson(ex, 200, res);
                } catch (SQLException e) {
                    send(ex, 500, err("META_FAILED", e.getMessage()));
                }
                return;
            }
            String sql = (catalog != null && !catalog.isEmpty())
                    ? "SHOW DATABASES IN " + catalog
                    : "SHOW DATABASES";
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(sql)) {
                JsonArray arr = new JsonArray();
                while (rs.next()) {
                    // Column 1 is the name; a null name is kept as JSON null.
                    arr.add(rs.getString(1));
                }
                JsonObject res = new JsonObject();
                res.add("databases", arr);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                send(ex, 500, err("META_FAILED", e.getMessage()));
            }
        }
    }

    /**
     * Like /metadata/databases but answered under namespaces; in standard mode the catalog,
     * possibly null or empty, goes unvalidated to listNamespaces.
     */
    private void metadataNamespaces(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        String catalog = asString(body, "catalog");
        if (sid == null || !connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        if (mock) {
            JsonArray arr = new JsonArray();
            arr.add("default");
            JsonObject res = new JsonObject();
            res.add("namespaces", arr);
            sendJson(ex, 200, res);
            return;
        }
        // Read before taking the lock; if a disconnect removes the entry meanwhile, the default
        // applies, but the null-connection check below still ends the request.
        String mode = normalizeMetaMode(sessionMetadataMode.getOrDefault(sid, META_MODE_JDBC_COMPAT));
        Object lock = lockForSession(sid);
        synchronized (lock) {
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            if (META_MODE_STANDARD.equals(mode)) {
                try {
                    JsonArray arr = new JsonArray();
                    for (String n : StandardJdbcMetadataService.listNamespaces(c, catalog)) {
                        arr.add(n);
                    }
                    JsonObject res = new JsonObject();
                    res.add("namespaces", arr);
                    sendJson(ex, 200, res);
                } catch (SQLException e) {
                    send(ex, 500, err("META_FAILED", e.getMessage()));
                }
                return;
            }
            // On this path catalog validation runs only for the SHOW statement.
            if (catalog != null && !catalog.isEmpty() && !catalog.matches("[a-zA-Z0-9_]+")) {
                send(ex, 400, err("BAD_REQUEST", "invalid catalog"));
                return;
            }
            String sql = (catalog != null && !catalog.isEmpty())
                    ? "SHOW DATABASES IN " + catalog
                    : "SHOW DATABASES";
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(sql)) {
                JsonArray arr = new JsonArray();
                while (rs.next()) {
                    arr.add(rs.getString(1));
                }
                JsonObject res = new JsonObject();
                res.add("namespaces", arr);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                send(ex, 500, err("META_FAILED", e.getMessage()));
            }
        }
    }

    /**
     * Standard mode needs a non-empty database and passes an empty catalog to listTablesJson as
     * null; the other path validates both names and runs SHOW TABLES IN on the joined namespace.
     */
    private void metadataTables(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        String catalog = asString(body, "catalog");
        String database = asString(body, "database");
        if (sid == null || !connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        if (mock) {
            JsonArray arr = new JsonArray();
            JsonObject t = new JsonObject();
            t.addProperty("name", "sample_table");
            t.addProperty("type", "TABLE");
            arr.add(t);
            JsonObject res = new JsonObject();
            res.add("tables", arr);
            sendJson(ex, 200, res);
            return;
        }
        String mode = normalizeMetaMode(sessionMetadataMode.getOrDefault(sid, META_MODE_JDBC_COMPAT));
        if (META_MODE_STANDARD.equals(mode)) {
            if (database == null || database.isEmpty()) {
                send(ex, 400, err("BAD_REQUEST", "database (namespace) required"));
                return;
            }
            Object lock = lockForSession(sid);
            synchronized (lock) {
                Connection c = connections.get(sid);
                if (c == null) {
                    send(ex, 400, err("NO_SESSION", "unknown session"));
                    return;
                }
                String catArg = catalog != null && !catalog.isEmpty() ? catalog : null;
                try {
                    JsonArray arr = StandardJdbcMetadataService.listTablesJson(c, catArg, database);
                    JsonObject res = new JsonObject();
                    res.add("tables", arr);
                    sendJson(ex, 200, res);
                } catch (SQLException e) {
                    send(ex, 500, err("META_FAILED", e.getMessage()));
                }
            }
            return;
        }
        // The database is mandatory here: null or any character outside letters, digits and
        // underscore gives 400.
        if (database == null || !database.matches("[a-zA-Z0-9_]+")) {
            send(ex, 400, err("BAD_REQUEST", "invalid database"));
            return;
        }
        if (catalog != null && !catalog.isEmpty() && !catalog.matches("[a-zA-Z0-9_]+")) {
            send(ex, 400, err("BAD_REQUEST", "invalid catalog"));
            return;
        }
        // Example: catalog c and database d give SHOW TABLES IN c.d; without a catalog, SHOW
        // TABLES IN d.
        String inNs = (catalog != null && !catalog.isEmpty()) ? catalog + "." + database : database;
        Object lock = lockForSession(sid);
        synchronized (lock) {
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery("SHOW TABLES IN " + inNs)) {
                JsonArray arr = new JsonArray();
                while (rs.next()) {
                    JsonObject t = new JsonObject();
                    String tn = tableNameFromShowTablesRow(rs, database);
                    t.addProperty("name", tn);
                    // The type is fixed to TABLE; no column of the row is used to tell kinds
                    // apart.
                    t.addProperty("type", "TABLE");
                    arr.add(t);
                }
                JsonObject res = new JsonObject();
                res.add("tables", arr);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                send(ex, 500, err("META_FAILED", e.getMessage()));
            }
        }
    }

    /**
     * SHOW TABLES 多数返回 {@code tab_name}，但也可能先返回库名等列，需按语义取表名。
     */
    private static String tableNameFromShowTablesRow(ResultSet rs, String database) throws SQLException {
        // First choice is the first column whose label, or name when the label is null, equals
        // tab_name, table_name, tablename or table in any case. Failing that, a row whose first
        // column equals the requested database and whose second is non-empty yields the second,
        // e.g. (sales, orders) for database sales gives orders; otherwise column 1.
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        for (int i = 1; i <= n; i++) {
            String label = md.getColumnLabel(i);
            if (label == null) {
                label = md.getColumnName(i);
            }
            if (label == null) {
                continue;
            }
            String l = label.toLowerCase(java.util.Locale.ROOT);
            if ("tab_name".equals(l) || "table_name".equals(l) || "tablename".equals(l) || "table".equals(l)) {
                return rs.getString(i);
            }
        }
        if (n >= 2 && database != null) {
            String c1 = rs.getString(1);
            String c2 = rs.getString(2);
            if (database.equals(c1) && c2 != null && !c2.isEmpty()) {
                return c2;
            }
        }
        return rs.getString(1);
    }

    /** 限定名用反引号拼接：`catalog`.`db`.`table` 或 `db`.`table` */
    private void metadataColumns(HttpExchange ex) throws IOException {
        // Answers tableComment and columns with name, dataType, comment and 0-based position;
        // standard mode delegates to listColumnsJson, the other mode reads DDL or DESCRIBE output
        // for a backtick-quoted name.
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        String catalog = asString(body, "catalog");
        String database = asString(body, "database");
        String table = asString(body, "table");
        if (sid == null || !connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        if (mock) {
            JsonArray arr = new JsonArray();
            JsonObject c1 = new JsonObject();
            c1.addProperty("name", "id");
            c1.addProperty("dataType", "bigint");
            c1.addProperty("comment", "Primary key");
            c1.addProperty("position", 0);
            arr.add(c1);
            JsonObject res = new JsonObject();
            res.addProperty("tableComment", "Sample table");
            res.add("columns", arr);
            sendJson(ex, 200, res);
            return;
        }
        String colMode = normalizeMetaMode(sessionMetadataMode.getOrDefault(sid, META_MODE_JDBC_COMPAT));
        if (META_MODE_STANDARD.equals(colMode)) {
            Object lockStd = lockForSession(sid);
            synchronized (lockStd) {
                Connection c = connections.get(sid);
                if (c == null) {
                    send(ex, 400, err("NO_SESSION", "unknown session"));
                    return;
                }
                // Empty strings count as missing here; checked after the session lookup, so an
                // unknown session is reported first.
                if (database == null || database.isEmpty() || table == null || table.isEmpty()) {
                    send(ex, 400, err("BAD_REQUEST", "database and table required"));
                    return;
                }
                String catArg = (catalog != null && !catalog.isEmpty()) ? catalog : null;
                try {
                    JsonObject res = StandardJdbcMetadataService.listColumnsJson(c, catArg, database, table);
                    sendJson(ex, 200, res);
                } catch (SQLException e) {
                    send(ex, 500, err("META_FAILED", e.getMessage()));
                }
            }
            return;
        }
        Object lock = lockForSession(sid);
        synchronized (lock) {
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            String fq;
            if (catalog != null && !catalog.isEmpty()) {
                // With a catalog, catalog and database must be plain identifiers and table must be
                // non-null; the table name is not pattern-checked.
                if (!catalog.matches("[a-zA-Z0-9_]+") || database == null || !database.matches("[a-zA-Z0-9_]+")) {
                    send(ex, 400, err("BAD_REQUEST", "invalid catalog or database"));
                    return;
                }
                if (table == null) {
                    send(ex, 400, err("BAD_REQUEST", "database and table required"));
                    return;
                }
                // Backticks are deleted from each part before wrapping: catalog c, database d and
                // table t`x give `c`.`d`.`tx`.
                fq = "`" + catalog.replace("`", "") + "`.`" + database.replace("`", "") + "`.`"
                        + table.replace("`", "") + "`";
            } else {
                // Without a catalog only null is rejected; empty names pass and produce empty ``
                // parts.
                if (database == null || table == null) {
                    send(ex, 400, err("BAD_REQUEST", "database and table required"));
                    return;
                }
                fq = "`" + database.replace("`", "") + "`.`" + table.replace("`", "") + "`";
            }
            try {
                JsonObject res = loadTableMetadata(c, fq);
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                send(ex, 500, err("META_FAILED", e.getMessage()));
            }
        }
    }

    /**
     * Prefers the DDL from SHOW CREATE TABLE, parsed by CreateTableDdlParser for the table comment
     * and columns; if that statement fails, returns no row or parses to no columns, DESCRIBE
     * supplies the columns while any DDL comment already found is kept.
     */
    private static JsonObject loadTableMetadata(Connection c, String fq) throws SQLException {
        String createStmt = null;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SHOW CREATE TABLE " + fq)) {
            if (rs.next()) {
                // Only column 1 of the first row is read as the DDL text.
                createStmt = rs.getString(1);
            }
        } catch (SQLException ignored) {
            // try describe fallback
        }
        String tableComment = "";
        JsonArray arr = new JsonArray();
        if (createStmt != null && !createStmt.isEmpty()) {
            CreateTableDdlParser.ParsedTable pt = CreateTableDdlParser.parse(createStmt);
            if (pt.tableComment != null && !pt.tableComment.isEmpty()) {
                tableComment = pt.tableComment;
            }
            int pos = 0;
            for (CreateTableDdlParser.ParsedColumn pc : pt.columns) {
                JsonObject col = new JsonObject();
                col.addProperty("name", pc.name);
                col.addProperty("dataType", pc.dataType);
                col.addProperty("comment", pc.comment != null ? pc.comment : "");
                // Positions count from 0 in parser order.
                col.addProperty("position", pos++);
                arr.add(col);
            }
        }
        if (arr.size() == 0) {
            // DESCRIBE errors are not caught here and reach the caller, which answers META_FAILED.
            arr = describeTableColumns(c, fq);
        }
        JsonObject res = new JsonObject();
        res.addProperty("tableComment", tableComment);
        res.add("columns", arr);
        return res;
    }

    /** 结果集至少有 3 列时才读取第 3 列作为注释 */
    private static JsonArray describeTableColumns(Connection c, String fq) throws SQLException {
        // Reads DESCRIBE rows as name, type and optional comment, dropping rows with a null or
        // blank name, names starting with #, and a col_name/data_type header row; positions count
        // only the rows kept.
        JsonArray arr = new JsonArray();
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("DESCRIBE " + fq)) {
            int pos = 0;
            // The column count is read once, before the loop, to decide whether a third column
            // exists.
            int metaCols = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                String name = rs.getString(1);
                if (name == null) {
                    continue;
                }
                String ntrim = name.trim();
                if (ntrim.isEmpty() || ntrim.startsWith("#")) {
                    continue;
                }
                String dtype = rs.getString(2);
                if (dtype != null && "col_name".equalsIgnoreCase(ntrim) && "data_type".equalsIgnoreCase(dtype.trim())) {
                    continue;
                }
                String comment = "";
                // A missing third column or a null comment leaves the empty string.
                if (metaCols >= 3 && rs.getString(3) != null) {
                    comment = rs.getString(3);
                }
                JsonObject col = new JsonObject();
                col.addProperty("name", ntrim);
                col.addProperty("dataType", dtype != null ? dtype : "");
                col.addProperty("comment", comment);
                col.addProperty("position", pos++);
                arr.add(col);
            }
        }
        return arr;
    }

    /**
     * Prefixes the SQL with EXPLAIN or EXPLAIN FORMATTED and joins every cell of every row, one
     * per line, into a single text field.
     */
    private void explain(HttpExchange ex) throws IOException {
        JsonObject body = readJson(ex);
        String sid = asString(body, "sessionId");
        String sql = asString(body, "sql");
        boolean formatted = body.has("formatted") && body.get("formatted").getAsBoolean();
        if (sql == null) {
            send(ex, 400, err("BAD_REQUEST", "sql required"));
            return;
        }
        // The mock reply is sent before any session check, so mock explain works without a session
        // id.
        if (mock) {
            JsonObject res = new JsonObject();
            res.addProperty("text", "Mock EXPLAIN " + (formatted ? "FORMATTED " : "") + "for:\n" + sql
                    + "\n\n== Physical Plan ==\n*(1) Project [mock]\n+- *(2) Scan mockTable\n");
            sendJson(ex, 200, res);
            return;
        }
        if (sid == null || !connections.containsKey(sid)) {
            send(ex, 400, err("NO_SESSION", "unknown session"));
            return;
        }
        Object lock = lockForSession(sid);
        synchronized (lock) {
            Connection c = connections.get(sid);
            if (c == null) {
                send(ex, 400, err("NO_SESSION", "unknown session"));
                return;
            }
            String prefix = formatted ? "EXPLAIN FORMATTED " : "EXPLAIN ";
            try (Statement st = c.createStatement();
                 ResultSet rs = st.executeQuery(prefix + sql)) {
                StringBuilder sb = new StringBuilder();
                ResultSetMetaData md = rs.getMetaData();
                int cc = md.getColumnCount();
                while (rs.next()) {
                    for (int i = 1; i <= cc; i++) {
                        // StringBuilder.append writes the text null for a null cell.
                        sb.append(rs.getString(i)).append('\n');
                    }
                }
                JsonObject res = new JsonObject();
                res.addProperty("text", sb.toString());
                sendJson(ex, 200, res);
            } catch (SQLException e) {
                send(ex, 500, err("EXPLAIN_FAILED", e.getMessage()));
            }
        }
    }

    /**
     * An empty body becomes an empty object, so handlers can call has and asString on it directly.
     */
    private static JsonObject readJson(HttpExchange ex) throws IOException {
        byte[] raw = readAll(ex.getRequestBody());
        if (raw.length == 0) {
            return new JsonObject();
        }
        return GSON.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns -1; the whole body is held in memory.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) >= 0) {
            buf.write(b, 0, n);
        }
        return buf.toByteArray();
    }

    /** BigDecimal 用 toPlainString 输出，避免 toString() 的科学计数（如 0E-10） */
    private static String formatResultCell(Object v) {
        // Examples: 12.500 gives 12.5, 0E-10 gives 0 and 1E+3 gives 1000; other values use
        // String.valueOf, and null stays null so it is sent as JSON null.
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(v);
    }

    /**
     * 部分驱动不支持 {@link Statement#setQueryTimeout}，会抛 {@code Method not supported}。
     * 不可因此导致整查询失败；可后续仍通过 cancel 接口取消。
     */
    private static void trySetQueryTimeout(Statement st, int seconds) throws SQLException {
        try {
            // JDBC has setQueryTimeout throw for a negative value; that exception is rethrown
            // unless its message contains the phrase tested below, which is matched
            // case-sensitively anywhere in the text.
            st.setQueryTimeout(seconds);
        } catch (SQLFeatureNotSupportedException ignored) {
            // 驱动声明未实现
        } catch (SQLException e) {
            String m = e.getMessage();
            if (m != null && m.contains("Method not supported")) {
                return;
            }
            throw e;
        }
    }

    /** 各项元数据读取失败时填空串 */
    private static void putOptionalJdbcMetaStrings(DatabaseMetaData meta, JsonObject res) {
        // Each property is tried on its own, so one failing getter does not blank the others;
        // Throwable is caught, and a getter returning null adds JSON null.
        try {
            res.addProperty("productName", meta.getDatabaseProductName());
        } catch (Throwable ignored) {
            res.addProperty("productName", "");
        }
        try {
            res.addProperty("productVersion", meta.getDatabaseProductVersion());
        } catch (Throwable ignored) {
            res.addProperty("productVersion", "");
        }
        try {
            res.addProperty("driverName", meta.getDriverName());
        } catch (Throwable ignored) {
            res.addProperty("driverName", "");
        }
        try {
            res.addProperty("driverVersion", meta.getDriverVersion());
        } catch (Throwable ignored) {
            res.addProperty("driverVersion", "");
        }
    }

    /**
     * Null or empty maps to jdbc_compat, standard in any case to standard, hive_compat or
     * jdbc_compat to jdbc_compat; any other string is returned unchanged and, not being standard,
     * sends callers down the SHOW path.
     */
    private static String normalizeMetaMode(String mode) {
        if (mode == null || mode.isEmpty()) {
            return META_MODE_JDBC_COMPAT;
        }
        if (META_MODE_STANDARD.equalsIgnoreCase(mode)) {
            return META_MODE_STANDARD;
        }
        if ("hive_compat".equalsIgnoreCase(mode) || META_MODE_JDBC_COMPAT.equalsIgnoreCase(mode)) {
            return META_MODE_JDBC_COMPAT;
        }
        return mode;
    }

    /**
     * The URL test is case-insensitive and finds jdbc:hive2: anywhere in the string, not only at
     * the start.
     */
    private static String resolveDriverClass(JsonObject body, String jdbcUrl) {
        String dc = asString(body, "driverClass");
        if (dc != null && !dc.isEmpty()) {
            return dc;
        }
        if (jdbcUrl != null && jdbcUrl.toLowerCase(java.util.Locale.ROOT).contains("jdbc:hive2:")) {
            return "org.apache.hive.jdbc.HiveDriver";
        }
        return null;
    }

    /**
     * An explicit metadataMode of standard, or of jdbc_compat, hive_compat or custom, decides
     * alone; any other value is ignored. Then URLs containing jdbc:hive2: or jdbc:clickhouse: get
     * jdbc_compat and all others standard, so metadataMode foo with a jdbc:other: URL gives
     * standard.
     */
    private static String resolveMetadataMode(JsonObject body, String jdbcUrl) {
        String m = asString(body, "metadataMode");
        if (m != null && META_MODE_STANDARD.equalsIgnoreCase(m)) {
            return META_MODE_STANDARD;
        }
        if (m != null && (META_MODE_JDBC_COMPAT.equalsIgnoreCase(m) || "hive_compat".equalsIgnoreCase(m) || "custom".equalsIgnoreCase(m))) {
            return META_MODE_JDBC_COMPAT;
        }
        if (jdbcUrl != null && jdbcUrl.toLowerCase(java.util.Locale.ROOT).contains("jdbc:hive2:")) {
            return META_MODE_JDBC_COMPAT;
        }
        if (jdbcUrl != null && jdbcUrl.toLowerCase(java.util.Locale.ROOT).contains("jdbc:clickhouse:")) {
            return META_MODE_JDBC_COMPAT;
        }
        return META_MODE_STANDARD;
    }

    /**
     * A missing key, a JSON null or a null object give null; a number comes back as its text, so 5
     * gives "5".
     */
    private static String asString(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    /**
     * Returns serialized text, not a JsonObject; with a null message Gson's default settings leave
     * the message key out.
     */
    private static String err(String code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return GSON.toJson(o);
    }

    /**
     * Sets a UTF-8 JSON content type, sends a fixed length equal to the encoded byte count, writes
     * and closes the exchange. Every caller passes serialized JSON of at least two bytes, so the
     * length is never 0, which the server would treat as chunked.
     */
    private static void send(HttpExchange ex, int status, String jsonBody) throws IOException {
        byte[] b = jsonBody.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /**
     * Serializes with the shared Gson and delegates to send.
     */
    private static void sendJson(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, GSON.toJson(o));
    }
}
