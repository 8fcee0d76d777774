/*
 * Lists the catalogs, namespaces, tables and columns of a JDBC connection, and returns tables and
 * columns as Gson JSON. The public methods read DatabaseMetaData and pick a path from the product
 * name or URL. For SQL Server, when a catalog is given, they query sys.schemas or
 * INFORMATION_SCHEMA directly. For MySQL-family products, a namespace is used as the JDBC catalog,
 * and INFORMATION_SCHEMA is queried when getTables or getColumns returns nothing. Failures of
 * these direct queries are swallowed and the next path is tried. Every column entry carries name,
 * dataType, comment and a zero-based position, and the columns are wrapped with an empty
 * tableComment.
 */
package com.renravik.jdbcproxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * JDBC {@link DatabaseMetaData} catalog / schema / table / column listing.
 */
public final class StandardJdbcMetadataService {

	/**
	 * No instances; every member is static.
	 */
	private StandardJdbcMetadataService() {}

	/**
	 * Matches substrings of the lowercased product name, so "MariaDB" or "TiDB" count. These
	 * products expose databases as JDBC catalogs rather than schemas. A null product name gives
	 * false.
	 */
	static boolean databaseNameBelongsInJdbcCatalog(DatabaseMetaData dbmd) throws SQLException {
		final String product = dbmd.getDatabaseProductName();
		if (product == null) return false;
		final String p = product.toLowerCase(Locale.ROOT);
		return p.contains("mysql") || p.contains("mariadb") || p.contains("tidb")
				|| p.contains("doris") || p.contains("starrocks")
				|| p.contains("singlestore") || p.contains("memsql")
				|| p.contains("oceanbase") || p.contains("vitess");
	}

	/**
	 * The Doris and StarRocks check runs first, so a product name mentioning both "starrocks" and
	 * "mysql" still returns false.
	 */
	static boolean mysqlClassicInformationSchemaLayout(DatabaseMetaData dbmd) throws SQLException {
		final String product = dbmd.getDatabaseProductName();
		if (product == null) return false;
		final String p = product.toLowerCase(Locale.ROOT);
		if (p.contains("doris") || p.contains("starrocks")) return false;
		return p.contains("mysql") || p.contains("mariadb") || p.contains("tidb");
	}

	/**
	 * MySQL-family products also get system tables and views; every other product gets only TABLE
	 * and VIEW.
	 */
	static String[] jdbcTableTypeFilter(DatabaseMetaData dbmd) throws SQLException {
		if (databaseNameBelongsInJdbcCatalog(dbmd)) {
			return new String[] {
				"TABLE", "VIEW", "SYSTEM VIEW", "SYSTEM TABLE"
			};
		}
		return new String[] { "TABLE", "VIEW" };
	}

	/**
	 * Normalizes the type: any value containing VIEW, such as "SYSTEM VIEW", becomes "VIEW", and
	 * anything else, including null, becomes "TABLE".
	 */
	static JsonArray listMysqlFamilyTablesFromInformationSchema(Connection c, String tableSchema)
		throws SQLException {
		final JsonArray arr = new JsonArray();
		final String sql =
			"SELECT TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES "
				+ "WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME";
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, tableSchema);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final JsonObject t = new JsonObject();
					t.addProperty("name", rs.getString("TABLE_NAME"));
					final String typ = rs.getString("TABLE_TYPE");
					if (typ != null && typ.toUpperCase(Locale.ROOT).contains("VIEW"))
						t.addProperty("type", "VIEW");
					else t.addProperty("type", "TABLE");
					arr.add(t);
				}
			}
		}
		return arr;
	}

	/**
	 * ORDINAL_POSITION only sets the order; the reported position is a counter from zero, so
	 * ordinals 1, 2, 3 become 0, 1, 2. A null type or comment becomes "".
	 */
	static JsonObject listMysqlFamilyColumnsFromInformationSchema(Connection c, String tableSchema, String tableName)
		throws SQLException {
		final JsonArray arr = new JsonArray();
		final String sql =
			"SELECT COLUMN_NAME, DATA_TYPE, ORDINAL_POSITION, COLUMN_COMMENT "
				+ "FROM INFORMATION_SCHEMA.COLUMNS "
				+ "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION";
		int pos = 0;
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, tableSchema);
			ps.setString(2, tableName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final JsonObject col = new JsonObject();
					col.addProperty("name", rs.getString("COLUMN_NAME"));
					final String dt = rs.getString("DATA_TYPE");
					col.addProperty("dataType", dt != null ? dt : "");
					final String rem = rs.getString("COLUMN_COMMENT");
					col.addProperty("comment", rem != null ? rem : "");
					col.addProperty("position", pos++);
					arr.add(col);
				}
			}
		}
		final JsonObject res = new JsonObject();
		res.addProperty("tableComment", "");
		res.add("columns", arr);
		return res;
	}

	/**
	 * Checks the URL first, ignoring any failure of getURL, and then the product name. A jTDS URL
	 * returns true without reading the product name.
	 */
	static boolean isMicrosoftSqlServer(DatabaseMetaData dbmd) throws SQLException {
		try {
			final String url = dbmd.getURL();
			if (url != null) {
				final String u = url.toLowerCase(Locale.ROOT);
				if (u.contains("jdbc:sqlserver:") || u.contains("jdbc:jtds:sqlserver:")) return true;
			}
		} catch (SQLException | UnsupportedOperationException ignored) {
			/* optional */
		}
		final String product = dbmd.getDatabaseProductName();
		if (product == null) return false;
		final String p = product.toLowerCase(Locale.ROOT);
		return p.contains("microsoft sql server") || p.contains("sql server")
			|| p.contains("azure sql") || p.contains("mssql");
	}

	/**
	 * Doubles every closing bracket so the name cannot end the quoted identifier early: "a]b"
	 * becomes "[a]]b]". Null or empty gives "[]".
	 */
	static String sqlServerBracketQuote(String ident) {
		if (ident == null || ident.isEmpty()) return "[]";
		return "[" + ident.replace("]", "]]") + "]";
	}

	/**
	 * The database is part of the object name and cannot be bound as a parameter, so it is spliced
	 * in bracket-quoted. Names such as "sys" or "INFORMATION_SCHEMA" are dropped by
	 * isJdbcSystemSchema.
	 */
	static List<String> listSqlServerSchemasInDatabase(Connection c, String databaseName) throws SQLException {
		final List<String> out = new ArrayList<>();
		final String db = sqlServerBracketQuote(databaseName);
		/* catalog identifier is bracket-quoted */
		final String sql =
			"SELECT s.name FROM "
				+ db
				+ ".sys.schemas s ORDER BY s.name";
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				final String s = rs.getString(1);
				if (s != null && !s.isEmpty() && !isJdbcSystemSchema(s)) out.add(s);
			}
		}
		return out;
	}

	/**
	 * Second source of schema names, with the same quoting and system-schema filtering as the
	 * sys.schemas query.
	 */
	static List<String> listSqlServerSchemasFromInformationSchema(Connection c, String databaseName)
			throws SQLException {
		final List<String> out = new ArrayList<>();
		final String db = sqlServerBracketQuote(databaseName);
		final String sql =
				"SELECT SCHEMA_NAME FROM "
						+ db
						+ ".INFORMATION_SCHEMA.SCHEMATA ORDER BY SCHEMA_NAME";
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				final String s = rs.getString(1);
				if (s != null && !s.isEmpty() && !isJdbcSystemSchema(s)) out.add(s);
			}
		}
		return out;
	}

	/**
	 * An empty or failing sys.schemas result moves on to INFORMATION_SCHEMA. If that also fails,
	 * an empty list is returned, so query failures never propagate from here.
	 */
	static List<String> listSqlServerSchemasReliable(Connection c, String databaseName) throws SQLException {
		try {
			final List<String> a = listSqlServerSchemasInDatabase(c, databaseName);
			if (!a.isEmpty()) return a;
		} catch (SQLException ignored) {
			/* try fallback */
		}
		try {
			return listSqlServerSchemasFromInformationSchema(c, databaseName);
		} catch (SQLException ignored) {
			return new ArrayList<>();
		}
	}

	/**
	 * Only BASE TABLE and VIEW rows are read. "BASE TABLE" is reported as "TABLE", and other
	 * values keep the server's text.
	 */
	static JsonArray listSqlServerTablesViaInformationSchema(Connection c, String databaseName, String schemaName)
		throws SQLException {
		final JsonArray arr = new JsonArray();
		final String db = sqlServerBracketQuote(databaseName);
		final String sql =
			"SELECT TABLE_NAME, TABLE_TYPE FROM "
				+ db
				+ ".INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE IN ('BASE TABLE', 'VIEW') "
				+ "ORDER BY TABLE_NAME";
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, schemaName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final JsonObject t = new JsonObject();
					t.addProperty("name", rs.getString("TABLE_NAME"));
					final String typ = rs.getString("TABLE_TYPE");
					if ("BASE TABLE".equalsIgnoreCase(typ)) t.addProperty("type", "TABLE");
					else t.addProperty("type", typ != null ? typ : "TABLE");
					arr.add(t);
				}
			}
		}
		return arr;
	}

	/**
	 * No comment column is read, so every column gets an empty comment.
	 */
	static JsonObject listSqlServerColumnsViaInformationSchema(
		Connection c,
		String databaseName,
		String schemaName,
		String tableName)
		throws SQLException {
		final JsonArray arr = new JsonArray();
		final String db = sqlServerBracketQuote(databaseName);
		final String sql =
			"SELECT COLUMN_NAME, DATA_TYPE, ORDINAL_POSITION FROM "
				+ db
				+ ".INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? "
				+ "ORDER BY ORDINAL_POSITION";
		int pos = 0;
		try (PreparedStatement ps = c.prepareStatement(sql)) {
			ps.setString(1, schemaName);
			ps.setString(2, tableName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					final JsonObject col = new JsonObject();
					col.addProperty("name", rs.getString("COLUMN_NAME"));
					final String dt = rs.getString("DATA_TYPE");
					col.addProperty("dataType", dt != null ? dt : "");
					col.addProperty("comment", "");
					col.addProperty("position", pos++);
					arr.add(col);
				}
			}
		}
		final JsonObject res = new JsonObject();
		res.addProperty("tableComment", "");
		res.add("columns", arr);
		return res;
	}

	/**
	 * A LinkedHashSet keeps the driver's order while dropping duplicates and null or empty names.
	 */
	public static List<String> listCatalogs(Connection c) throws SQLException {
		final Set<String> ordered = new LinkedHashSet<>();
		final DatabaseMetaData dbmd = c.getMetaData();
		try (ResultSet rs = dbmd.getCatalogs()) {
			while (rs.next()) {
				final String cat = rs.getString("TABLE_CAT");
				if (cat != null && !cat.isEmpty()) ordered.add(cat);
			}
		}
		return new ArrayList<>(ordered);
	}

	/**
	 * Tries sources in order: the SQL Server direct path (when a catalog is given), getSchemas
	 * filtered by catalog, unfiltered getSchemas, and finally the PostgreSQL namespace query or
	 * the catalog list.
	 */
	public static List<String> listNamespaces(Connection c, String catalog) throws SQLException {
		final List<String> out = new ArrayList<>();
		final DatabaseMetaData dbmd = c.getMetaData();
		// Under JDBC, "" means "objects without a catalog" while null means "do not filter", so an
		// empty argument is mapped to null.
		final String catFilter = catalog == null || catalog.isEmpty() ? null : catalog;
		if (catFilter != null && isMicrosoftSqlServer(dbmd)) {
			return listSqlServerSchemasReliable(c, catFilter);
		}
		try (ResultSet rs = dbmd.getSchemas(catFilter, null)) {
			while (rs.next()) {
				final String s = rs.getString("TABLE_SCHEM");
				if (s != null && !s.isEmpty() && !isJdbcSystemSchema(s)) out.add(s);
			}
		}
		// The retry is unfiltered, so it can return schemas from other catalogs.
		if (out.isEmpty() && catFilter != null) {
			try (ResultSet rs = dbmd.getSchemas(null, null)) {
				while (rs.next()) {
					final String s = rs.getString("TABLE_SCHEM");
					if (s != null && !s.isEmpty() && !isJdbcSystemSchema(s)) out.add(s);
				}
			}
		}
		if (out.isEmpty()) {
			final String product = dbmd.getDatabaseProductName();
			// The PostgreSQL query drops information_schema and every name starting with pg_.
			final boolean pg = product != null && product.toLowerCase(Locale.ROOT).contains("postgresql");
			if (pg) {
				try (Statement st = c.createStatement();
						ResultSet rs = st.executeQuery(
								"SELECT nspname FROM pg_catalog.pg_namespace "
										+ "WHERE nspname <> 'information_schema' AND nspname !~ '^pg_' "
										+ "ORDER BY nspname")) {
					while (rs.next()) {
						final String s = rs.getString(1);
						if (s != null && !s.isEmpty()) out.add(s);
					}
				}
			}
			else {
				/* no schemas reported: list catalogs as namespaces */
				try (ResultSet rs2 = dbmd.getCatalogs()) {
					while (rs2.next()) {
						final String cat = rs2.getString("TABLE_CAT");
						if (cat != null && !cat.isEmpty()) out.add(cat);
					}
				}
			}
		}
		return out;
	}

	/**
	 * The SQL Server path needs both a catalog and a namespace. If its query fails, the standard
	 * getTables path runs instead.
	 */
	public static JsonArray listTablesJson(Connection c, String catalog, String namespace) throws SQLException {
		final DatabaseMetaData dbmd = c.getMetaData();
		final String catArg = catalog == null || catalog.isEmpty() ? null : catalog;
		if (catArg != null && namespace != null && !namespace.isEmpty() && isMicrosoftSqlServer(dbmd)) {
			try {
				return listSqlServerTablesViaInformationSchema(c, catArg, namespace);
			}
			catch (SQLException ignored) {
				/* fall through to JDBC */
			}
		}
		final JsonArray arr = new JsonArray();
		String useCatalog;
		String useSchemaPattern;
		// Example: for MySQL with catalog null and namespace "shop", getTables is called with
		// catalog "shop" and no schema pattern. With a catalog given, the namespace is a LIKE
		// pattern, so "_" and "%" act as wildcards.
		if (catArg != null) {
			useCatalog = catArg;
			useSchemaPattern = namespace;
		}
		else if (namespace != null && !namespace.isEmpty() && databaseNameBelongsInJdbcCatalog(dbmd)) {
			useCatalog = namespace;
			useSchemaPattern = null;
		}
		else {
			useCatalog = null;
			useSchemaPattern = namespace;
		}
		final String[] types = jdbcTableTypeFilter(dbmd);
		try (ResultSet rs =
				dbmd.getTables(useCatalog, useSchemaPattern, "%", types)) {
			while (rs.next()) {
				final JsonObject t = new JsonObject();
				t.addProperty("name", rs.getString("TABLE_NAME"));
				final String typ = rs.getString("TABLE_TYPE");
				// The driver's type text is passed through unchanged, for example "SYSTEM VIEW",
				// unlike the normalized fallback paths.
				t.addProperty("type", typ != null ? typ : "TABLE");
				arr.add(t);
			}
		}
		// Used only when getTables found nothing and a catalog was chosen. An empty or failing
		// fallback leaves the empty getTables result.
		if (arr.size() == 0 && databaseNameBelongsInJdbcCatalog(dbmd) && mysqlClassicInformationSchemaLayout(dbmd)
			&& useCatalog != null && !useCatalog.isEmpty()) {
			try {
				final JsonArray fb = listMysqlFamilyTablesFromInformationSchema(c, useCatalog);
				if (fb.size() > 0) return fb;
			}
			catch (SQLException ignored) {
				/* keep empty from getTables */
			}
		}
		return arr;
	}

	/**
	 * Resolves the catalog and schema the same way as listTablesJson. The table name reaches
	 * getColumns as a LIKE pattern.
	 */
	public static JsonObject listColumnsJson(Connection c, String catalog, String namespace, String table)
			throws SQLException {
		final DatabaseMetaData dbmd = c.getMetaData();
		final String catArg = catalog == null || catalog.isEmpty() ? null : catalog;
		if (catArg != null && namespace != null && !namespace.isEmpty() && table != null && !table.isEmpty()
				&& isMicrosoftSqlServer(dbmd)) {
			try {
				return listSqlServerColumnsViaInformationSchema(c, catArg, namespace, table);
			}
			catch (SQLException ignored) {
				/* fall through to JDBC */
			}
		}
		final JsonArray arr = new JsonArray();
		String useCatalog;
		String useSchemaPattern;
		if (catArg != null) {
			useCatalog = catArg;
			useSchemaPattern = namespace;
		}
		else if (namespace != null && !namespace.isEmpty() && databaseNameBelongsInJdbcCatalog(dbmd)) {
			useCatalog = namespace;
			useSchemaPattern = null;
		}
		else {
			useCatalog = null;
			useSchemaPattern = namespace;
		}
		try (ResultSet rs = dbmd.getColumns(useCatalog, useSchemaPattern, table, "%")) {
			// The position counts rows from zero in the driver's order, not the driver's
			// ORDINAL_POSITION.
			int pos = 0;
			while (rs.next()) {
				final JsonObject col = new JsonObject();
				col.addProperty("name", rs.getString("COLUMN_NAME"));
				final String dt = rs.getString("TYPE_NAME");
				col.addProperty("dataType", dt != null ? dt : "");
				final String rem = rs.getString("REMARKS");
				col.addProperty("comment", rem != null ? rem : "");
				col.addProperty("position", pos++);
				arr.add(col);
			}
		}
		// Needs a non-empty catalog and table name before querying INFORMATION_SCHEMA. If the
		// query fails, the empty getColumns result is returned.
		if (arr.size() == 0 && databaseNameBelongsInJdbcCatalog(dbmd) && mysqlClassicInformationSchemaLayout(dbmd)
			&& useCatalog != null && !useCatalog.isEmpty() && table != null && !table.isEmpty()) {
			try {
				return listMysqlFamilyColumnsFromInformationSchema(c, useCatalog, table);
			}
			catch (SQLException ignored) {
				/* fall through with the empty result below */
			}
		}
		// JDBC metadata gives no table comment here, so it is always empty.
		final JsonObject res = new JsonObject();
		res.addProperty("tableComment", "");
		res.add("columns", arr);
		return res;
	}

	/**
	 * Compares whole names without regard to case, so "pg_temp_1" is not matched. The argument
	 * must be non-null; callers check this first.
	 */
	static boolean isJdbcSystemSchema(String s) {
		final String u = s.toUpperCase(Locale.ROOT);
		return "INFORMATION_SCHEMA".equals(u) || "PG_CATALOG".equals(u) || "PG_TOAST".equals(u)
			|| "SYS".equals(u) || "SYSTEM".equals(u);
	}
}
