package com.renravik.jdbcproxy;

import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 按驱动类与 JDBC URL 建立连接。
 */
public final class JdbcConnectionFactory {

    private JdbcConnectionFactory() {
    }

    /**
     * @param driverClass      如 com.mysql.cj.jdbc.Driver 或 org.apache.hive.jdbc.HiveDriver
     * @param propertiesJson   可选键值，作为 JDBC Properties；其中可额外出现 user、password，若与顶层重复以此处为准
     * @param connectTimeoutSec 包含 {@link java.sql.DriverManager#getConnection(String, Properties)} 的超时秒数，限制在 5～600 之间
     */
    public static Connection connect(
            String driverClass,
            String jdbcUrl,
            String user,
            String password,
            JsonObject propertiesJson,
            int connectTimeoutSec)
            throws ClassNotFoundException, SQLException, TimeoutException, ExecutionException, InterruptedException {

        // Loads and registers the driver so DriverManager can find it by URL.
        Class.forName(driverClass);

        final Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        if (propertiesJson != null) {
            // Keys from the JSON are applied after the top-level arguments, so user or password
            // there override them; each value must be a JSON primitive for getAsString.
            for (String k : propertiesJson.keySet()) {
                props.setProperty(k, propertiesJson.get(k).getAsString());
            }
        }

        // The timeout is clamped to 5..600 seconds; e.g. 0 becomes 5 and 900 becomes 600.
        int sec = connectTimeoutSec;
        if (sec < 5) {
            sec = 5;
        }
        if (sec > 600) {
            sec = 600;
        }

        // A fresh single-thread executor per call runs getConnection so a hung driver can be
        // abandoned after the timeout.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Future<Connection> fut = null;
        // Settled by whichever comes first: the connect task with its connection, or the timeout.
        AtomicBoolean settled = new AtomicBoolean();
        try {
            fut =
                    pool.submit(
                            () -> {
                                Connection c = DriverManager.getConnection(jdbcUrl, props);
                                if (!settled.compareAndSet(false, true)) {
                                    // The caller has timed out, so nothing else would close it.
                                    c.close();
                                }
                                return c;
                            });
            return fut.get(sec, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            if (fut != null) {
                if (!settled.compareAndSet(false, true)) {
                    // The connection arrived just as the wait ran out.
                    return fut.get();
                }
                // The interrupt may be ignored by the driver; a connection it opens later is
                // closed by the task itself.
                fut.cancel(true);
            }
            throw e;
        } finally {
            // Always shut down so no worker thread outlives the call, whether it succeeds, times
            // out or fails.
            pool.shutdownNow();
        }
    }
}
