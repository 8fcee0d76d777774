/*
 * Runs the real service against live PostgreSQL and MariaDB servers and checks each endpoint end
 * to end: connecting, querying with row limits and cancellation, disconnecting, metadata in
 * standard and jdbc_compat modes, and explain. setUp first rebuilds a small table and view on each
 * database through plain JDBC, then starts the service, so every test can open its own session
 * with pgSession or mariadbSession and read known rows. Connection settings come from
 * JDBC_PROXY_TEST_* environment variables with local defaults, read once when the class loads.
 */
package com.renravik.jdbcproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The service against PostgreSQL and MariaDB; each database needs a database named test. */
class ProxyServiceTest extends ProxyTestSupport {

    /**
     * Nothing here skips the class when a server is unreachable; the connection error then fails
     * setUp and with it every test.
     */
    static final String PG_URL = env("JDBC_PROXY_TEST_PG_URL", "jdbc:postgresql://localhost:5432/test");
    static final String PG_USER = env("JDBC_PROXY_TEST_PG_USER", "postgres");
    static final String PG_PASSWORD = env("JDBC_PROXY_TEST_PG_PASSWORD", "");
    static final String MARIADB_URL = env("JDBC_PROXY_TEST_MARIADB_URL", "jdbc:mariadb://localhost:3306/test");
    static final String MARIADB_USER = env("JDBC_PROXY_TEST_MARIADB_USER", "root");
    static final String MARIADB_PASSWORD = env("JDBC_PROXY_TEST_MARIADB_PASSWORD", "");

    private static String base;

    @BeforeAll
    static void setUp() throws Exception {
        // CASCADE also drops proxy_test_items_v, so the CREATE VIEW below succeeds on a rerun; the
        // rows hold a price with trailing zeros, a zero price with a NULL label and an integer
        // price to check number formatting.
        try (Connection c = DriverManager.getConnection(PG_URL, PG_USER, PG_PASSWORD);
             Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS proxy_test_items CASCADE");
            st.execute("CREATE TABLE proxy_test_items (id INT PRIMARY KEY, price NUMERIC(10,3), label TEXT)");
            st.execute("INSERT INTO proxy_test_items VALUES (1, 12.500, 'a'), (2, 0.000, NULL), (3, 7, 'c')");
            st.execute("COMMENT ON COLUMN proxy_test_items.price IS 'unit price'");
            st.execute("CREATE VIEW proxy_test_items_v AS SELECT id FROM proxy_test_items");
        }
        try (Connection c = DriverManager.getConnection(MARIADB_URL, MARIADB_USER, MARIADB_PASSWORD);
             Statement st = c.createStatement()) {
            // The view is dropped before its table so that both can be recreated on a rerun; the
            // column and table comments feed the metadata tests.
            st.execute("DROP VIEW IF EXISTS proxy_test_orders_v");
            st.execute("DROP TABLE IF EXISTS proxy_test_orders");
            st.execute("CREATE TABLE proxy_test_orders (id INT PRIMARY KEY, total DECIMAL(10,2) COMMENT 'order total')"
                    + " COMMENT 'orders'");
            st.execute("INSERT INTO proxy_test_orders VALUES (1, 3.50)");
            st.execute("CREATE VIEW proxy_test_orders_v AS SELECT id FROM proxy_test_orders");
        }
        // Started only after the fixtures exist, and in real rather than mock mode.
        base = startService(false);
    }

    /**
     * metadataMode is sent only when given, so null lets the service choose from the URL; a failed
     * connect puts the answer's JSON in the assertion message.
     */
    private static String connect(String url, String user, String password, String driver, String mode) {
        JsonObject body = json("jdbcUrl", url, "user", user, "password", password, "driverClass", driver);
        if (mode != null) {
            body.addProperty("metadataMode", mode);
        }
        Answer a = post(base, "/connect", body);
        assertEquals(200, a.status(), String.valueOf(a.json()));
        return a.json().get("sessionId").getAsString();
    }

    private static String pgSession() {
        return connect(PG_URL, PG_USER, PG_PASSWORD, "org.postgresql.Driver", null);
    }

    private static String mariadbSession(String mode) {
        return connect(MARIADB_URL, MARIADB_USER, MARIADB_PASSWORD, "org.mariadb.jdbc.Driver", mode);
    }

    /**
     * Object elements contribute their name field and others their string value; a JSON null
     * element would throw, so rows holding NULL are checked cell by cell instead.
     */
    private static List<String> strings(JsonArray arr) {
        List<String> out = new ArrayList<>();
        for (JsonElement e : arr) {
            out.add(e.isJsonObject() ? e.getAsJsonObject().get("name").getAsString() : e.getAsString());
        }
        return out;
    }

    /** Posts to /metadata/{kind} and returns the answer's array of the same name. */
    private static JsonArray metadata(String kind, Object... kv) {
        return post(base, "/metadata/" + kind, json(kv)).json().getAsJsonArray(kind);
    }

    /**
     * Scans by name, so the order of the answer does not matter; an absent table fails with the
     * whole list in the message.
     */
    private static JsonObject tableEntry(JsonArray tables, String name) {
        for (JsonElement e : tables) {
            if (name.equals(e.getAsJsonObject().get("name").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        throw new AssertionError(name + " not in " + tables);
    }

    @Test
    void healthAnswersVersionAndRejectsPost() throws Exception {
        // Sent as a GET because post only sends POST; the body must equal the expected object
        // exactly, so an extra field fails it.
        HttpResponse<String> get = HTTP.send(HttpRequest.newBuilder(URI.create(base + "/health")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, get.statusCode());
        assertEquals(json("ok", true, "version", "0.4.1"), GSON.fromJson(get.body(), JsonObject.class));
        assertEquals(405, post(base, "/health", new JsonObject()).status());
    }

    @Test
    void connectToPostgresAnswersSession() {
        Answer a = post(base, "/connect", json("jdbcUrl", PG_URL, "user", PG_USER, "password", PG_PASSWORD,
                "driverClass", "org.postgresql.Driver"));
        assertEquals(200, a.status());
        assertFalse(a.json().get("sessionId").getAsString().isEmpty());
        assertEquals("standard", a.json().get("metadataMode").getAsString());
        assertEquals("PostgreSQL", a.json().get("productName").getAsString());
    }

    @Test
    void connectErrors() {
        // Expected codes: a missing jdbcUrl or driverClass is 400 BAD_REQUEST, a driver class that
        // cannot be loaded 503 NO_DRIVER, and a database that cannot be reached 502
        // CONNECT_FAILED.
        Answer noUrl = post(base, "/connect", new JsonObject());
        assertEquals(400, noUrl.status());
        assertEquals("BAD_REQUEST", noUrl.code());
        Answer noDriverClass = post(base, "/connect", json("jdbcUrl", PG_URL));
        assertEquals(400, noDriverClass.status());
        assertEquals("BAD_REQUEST", noDriverClass.code());
        Answer missingDriver = post(base, "/connect", json("jdbcUrl", PG_URL, "driverClass", "com.example.NoSuchDriver"));
        assertEquals(503, missingDriver.status());
        assertEquals("NO_DRIVER", missingDriver.code());
        String noDb = PG_URL.substring(0, PG_URL.lastIndexOf('/') + 1) + "proxy_test_no_such_db";
        Answer failed = post(base, "/connect", json("jdbcUrl", noDb, "user", PG_USER, "password", PG_PASSWORD,
                "driverClass", "org.postgresql.Driver"));
        assertEquals(502, failed.status());
        assertEquals("CONNECT_FAILED", failed.code());
    }

    @Test
    void queryAnswersRowsAsPlainStrings() {
        JsonObject res = post(base, "/query", json("sessionId", pgSession(),
                "sql", "SELECT id, price, label FROM proxy_test_items ORDER BY id")).json();
        assertEquals(List.of("id", "price", "label"), strings(res.getAsJsonArray("columns")));
        JsonArray rows = res.getAsJsonArray("rows");
        assertEquals(3, rows.size());
        // Values come back as strings with trailing zeros stripped: NUMERIC 12.500 reads 12.5 and
        // 0.000 reads 0.
        assertEquals(List.of("1", "12.5", "a"), strings(rows.get(0).getAsJsonArray()));
        assertEquals("0", rows.get(1).getAsJsonArray().get(1).getAsString());
        // SQL NULL becomes JSON null, and truncated stays false when every row fits.
        assertTrue(rows.get(1).getAsJsonArray().get(2).isJsonNull());
        assertFalse(res.get("truncated").getAsBoolean());
    }

    @Test
    void maxRowsCutsResultAndSetsTruncated() {
        String sid = pgSession();
        String sql = "SELECT id FROM proxy_test_items ORDER BY id";
        // With maxRows 2 of 3 rows the answer holds 2 and truncated is true; maxRows 3, equal to
        // the row count, is not truncated, and maxRows 0 means no limit.
        JsonObject cut = post(base, "/query", json("sessionId", sid, "sql", sql, "maxRows", 2)).json();
        assertEquals(2, cut.getAsJsonArray("rows").size());
        assertTrue(cut.get("truncated").getAsBoolean());
        JsonObject exact = post(base, "/query", json("sessionId", sid, "sql", sql, "maxRows", 3)).json();
        assertEquals(3, exact.getAsJsonArray("rows").size());
        assertFalse(exact.get("truncated").getAsBoolean());
        JsonObject unlimited = post(base, "/query", json("sessionId", sid, "sql", sql, "maxRows", 0)).json();
        assertEquals(3, unlimited.getAsJsonArray("rows").size());
        assertFalse(unlimited.get("truncated").getAsBoolean());
    }

    @Test
    void updateAnswersEmptyResult() {
        // The update changes nothing, so reruns leave the fixture intact; a statement without a
        // result set answers empty columns and rows.
        JsonObject res = post(base, "/query", json("sessionId", pgSession(),
                "sql", "UPDATE proxy_test_items SET label = label WHERE id = 3")).json();
        assertEquals(0, res.getAsJsonArray("columns").size());
        assertEquals(0, res.getAsJsonArray("rows").size());
    }

    @Test
    void queryErrors() {
        // A SQL error gives 500 QUERY_FAILED, while an unknown session id gives 400 NO_SESSION.
        Answer bad = post(base, "/query", json("sessionId", pgSession(), "sql", "SELEC nonsense"));
        assertEquals(500, bad.status());
        assertEquals("QUERY_FAILED", bad.code());
        Answer unknown = post(base, "/query", json("sessionId", "no-such-session", "sql", "SELECT 1"));
        assertEquals(400, unknown.status());
        assertEquals("NO_SESSION", unknown.code());
    }

    @Test
    void cancelStopsRunningQuery() throws Exception {
        String sid = pgSession();
        // Cancelling an idle session reports hadQuery false.
        assertFalse(post(base, "/query/cancel", json("sessionId", sid)).json().get("hadQuery").getAsBoolean());
        CompletableFuture<Answer> running = postAsync(base, "/query", json("sessionId", sid, "sql", "SELECT pg_sleep(30)"));
        JsonObject cancel = null;
        // The async query may not have reached the server yet, so cancel is retried every 100 ms
        // up to 100 times, about ten seconds, until an answer reports hadQuery true; the body runs
        // at least once, so cancel is not null afterwards.
        for (int i = 0; i < 100 && (cancel == null || !cancel.get("hadQuery").getAsBoolean()); i++) {
            Thread.sleep(100);
            cancel = post(base, "/query/cancel", json("sessionId", sid)).json();
        }
        assertTrue(cancel.get("cancelRequested").getAsBoolean(), String.valueOf(cancel));
        // The 30 second sleep is expected to end early and answer as a failed query.
        Answer cancelled = running.join();
        assertEquals(500, cancelled.status());
        assertEquals("QUERY_FAILED", cancelled.code());
    }

    @Test
    void disconnectEndsSession() {
        String sid = pgSession();
        assertTrue(post(base, "/disconnect", json("sessionId", sid)).json().get("ok").getAsBoolean());
        assertEquals("NO_SESSION", post(base, "/query", json("sessionId", sid, "sql", "SELECT 1")).code());
    }

    @Test
    void standardMetadataOnPostgres() {
        String sid = pgSession();
        // On PostgreSQL both catalogs and databases list the database test, while namespaces list
        // schemas such as public, which the database parameter then names.
        assertTrue(strings(metadata("catalogs", "sessionId", sid)).contains("test"));
        assertTrue(strings(metadata("databases", "sessionId", sid)).contains("test"));
        assertTrue(strings(metadata("namespaces", "sessionId", sid)).contains("public"));
        JsonArray tables = metadata("tables", "sessionId", sid, "database", "public");
        assertEquals("TABLE", tableEntry(tables, "proxy_test_items").get("type").getAsString());
        assertEquals("VIEW", tableEntry(tables, "proxy_test_items_v").get("type").getAsString());
        JsonArray cols = metadata("columns", "sessionId", sid, "database", "public", "table", "proxy_test_items");
        assertEquals(List.of("id", "price", "label"), strings(cols));
        JsonObject price = cols.get(1).getAsJsonObject();
        // Standard mode gives numeric without precision, and price, the second column, has
        // position 1, so positions count from zero.
        assertEquals("numeric", price.get("dataType").getAsString());
        assertEquals("unit price", price.get("comment").getAsString());
        assertEquals(1, price.get("position").getAsInt());
    }

    @Test
    void standardMetadataOnMariadb() {
        String sid = mariadbSession(null);
        // On MariaDB, standard mode lists the database test as a namespace and takes it as the
        // database parameter.
        assertTrue(strings(metadata("namespaces", "sessionId", sid)).contains("test"));
        JsonArray tables = metadata("tables", "sessionId", sid, "database", "test");
        assertEquals("TABLE", tableEntry(tables, "proxy_test_orders").get("type").getAsString());
        assertEquals("VIEW", tableEntry(tables, "proxy_test_orders_v").get("type").getAsString());
        JsonArray cols = metadata("columns", "sessionId", sid, "database", "test", "table", "proxy_test_orders");
        assertEquals(List.of("id", "total"), strings(cols));
        assertEquals("order total", cols.get(1).getAsJsonObject().get("comment").getAsString());
    }

    @Test
    void compatMetadataOnMariadb() {
        String sid = mariadbSession("jdbc_compat");
        // In jdbc_compat mode MariaDB lists no catalogs, and dataType keeps its precision as
        // decimal(10,2).
        assertEquals(0, metadata("catalogs", "sessionId", sid).size());
        assertTrue(strings(metadata("databases", "sessionId", sid)).contains("test"));
        assertTrue(strings(metadata("namespaces", "sessionId", sid)).contains("test"));
        assertTrue(strings(metadata("tables", "sessionId", sid, "database", "test")).contains("proxy_test_orders"));
        JsonArray cols = metadata("columns", "sessionId", sid, "database", "test", "table", "proxy_test_orders");
        assertEquals(List.of("id", "total"), strings(cols));
        assertEquals("decimal(10,2)", cols.get(1).getAsJsonObject().get("dataType").getAsString());
        // A database name containing a hyphen is refused with 400 BAD_REQUEST.
        Answer invalid = post(base, "/metadata/tables", json("sessionId", sid, "database", "te-st"));
        assertEquals(400, invalid.status());
        assertEquals("BAD_REQUEST", invalid.code());
    }

    @Test
    void explainAnswersPlanText() {
        Answer a = post(base, "/explain", json("sessionId", pgSession(), "sql", "SELECT * FROM proxy_test_items"));
        assertEquals(200, a.status());
        // Only checks that the plan names the queried table, since the wording of the plan comes
        // from the database.
        assertTrue(a.json().get("text").getAsString().contains("proxy_test_items"), String.valueOf(a.json()));
    }
}
