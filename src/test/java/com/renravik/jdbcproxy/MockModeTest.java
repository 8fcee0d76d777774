/*
 * Runs the service in mock mode and checks the canned answer of each endpoint. A session id from
 * /connect is passed to /query, the /metadata endpoints and /explain, and /disconnect invalidates
 * it. One service is shared by all tests through the static base URL, so each test opens its own
 * session and does not depend on another test.
 */
package com.renravik.jdbcproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MockModeTest extends ProxyTestSupport {

    /**
     * Set once in start, which JUnit runs before any test of the class.
     */
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        base = startService(true);
    }

    /**
     * The mock accepts a connect body with only a jdbcUrl, whereas the real service answers 400
     * without a driverClass.
     */
    private static String mockSession() {
        Answer a = post(base, "/connect", json("jdbcUrl", "jdbc:hive2://example:10000"));
        assertEquals(200, a.status());
        return a.json().get("sessionId").getAsString();
    }

    @Test
    void connectAnswersMockSessionWithMetadataModeFromUrlOrBody() {
        // hive2 and clickhouse URLs map to jdbc_compat and a postgresql URL maps to standard; a
        // metadataMode in the body, even the value custom, gives jdbc_compat over what the URL
        // alone would give.
        Answer hive = post(base, "/connect", json("jdbcUrl", "jdbc:hive2://example:10000"));
        assertEquals(200, hive.status());
        assertTrue(hive.json().has("sessionId"));
        assertEquals("mock", hive.json().get("serverInfo").getAsString());
        assertEquals("jdbc_compat", hive.json().get("metadataMode").getAsString());
        assertEquals("jdbc_compat", post(base, "/connect", json("jdbcUrl", "jdbc:clickhouse://h:8123"))
                .json().get("metadataMode").getAsString());
        assertEquals("standard", post(base, "/connect", json("jdbcUrl", "jdbc:postgresql://h/db"))
                .json().get("metadataMode").getAsString());
        assertEquals("jdbc_compat", post(base, "/connect",
                json("jdbcUrl", "jdbc:postgresql://h/db", "metadataMode", "custom"))
                .json().get("metadataMode").getAsString());
    }

    @Test
    void queryAnswersByShapeOfSql() {
        String sid = mockSession();
        // The answer depends on the SQL text: select 1 gives a column named 1 holding the number
        // 1, a literal with AS takes the alias as column name, and anything else gives a msg and
        // sql_preview row whose second cell echoes the SQL.
        JsonObject one = post(base, "/query", json("sessionId", sid, "sql", "select 1")).json();
        assertEquals("1", one.getAsJsonArray("columns").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, one.getAsJsonArray("rows").get(0).getAsJsonArray().get(0).getAsInt());
        JsonObject scalar = post(base, "/query", json("sessionId", sid, "sql", "SELECT 1234 AS num")).json();
        assertEquals("num", scalar.getAsJsonArray("columns").get(0).getAsJsonObject().get("name").getAsString());
        JsonObject table = post(base, "/query", json("sessionId", sid, "sql", "select * from t")).json();
        assertEquals("msg", table.getAsJsonArray("columns").get(0).getAsJsonObject().get("name").getAsString());
        assertEquals("sql_preview", table.getAsJsonArray("columns").get(1).getAsJsonObject().get("name").getAsString());
        assertEquals("select * from t", table.getAsJsonArray("rows").get(0).getAsJsonArray().get(1).getAsString());
    }

    @Test
    void metadataAndExplainAnswerMockLists() {
        String sid = mockSession();
        JsonObject s = json("sessionId", sid);
        // Every call here sends only sessionId, so the mock lists are expected without any
        // database or table parameter.
        assertEquals("default_catalog", post(base, "/metadata/catalogs", s).json().getAsJsonArray("catalogs").get(0).getAsString());
        assertEquals("default", post(base, "/metadata/databases", s).json().getAsJsonArray("databases").get(0).getAsString());
        assertEquals("default", post(base, "/metadata/namespaces", s).json().getAsJsonArray("namespaces").get(0).getAsString());
        assertEquals("sample_table", post(base, "/metadata/tables", s).json().getAsJsonArray("tables")
                .get(0).getAsJsonObject().get("name").getAsString());
        JsonObject cols = post(base, "/metadata/columns", s).json();
        assertEquals("Sample table", cols.get("tableComment").getAsString());
        assertEquals("id", cols.getAsJsonArray("columns").get(0).getAsJsonObject().get("name").getAsString());
        String plan = post(base, "/explain", json("sessionId", sid, "sql", "select 1")).json().get("text").getAsString();
        // The plan text is a fixed prefix followed by the SQL exactly as sent.
        assertTrue(plan.startsWith("Mock EXPLAIN for:\nselect 1"), plan);
    }

    @Test
    void disconnectEndsMockSession() {
        String sid = mockSession();
        Answer bye = post(base, "/disconnect", json("sessionId", sid));
        assertEquals(200, bye.status());
        assertTrue(bye.json().get("ok").getAsBoolean());
        // The same id is refused afterwards with 400 and code NO_SESSION.
        Answer after = post(base, "/query", json("sessionId", sid, "sql", "select 1"));
        assertEquals(400, after.status());
        assertEquals("NO_SESSION", after.code());
    }
}
