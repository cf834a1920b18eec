package nxd.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One JDBC connection to an H2 database. No method throws a checked exception except the two
 * that hand out JDBC itself (prepareStatement, commit): a failed query logs the error and gives
 * an empty result, a failed write gives false.
 */
public class DbConnection implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(DbConnection.class);

	private Connection conn = null;

	/** Opens the JDBC URL (e.g. "jdbc:h2:file:./db/config") as user "sa"; isBroken() tells whether it failed. */
	public DbConnection(String url) {
		try {
			// On failure conn stays null. prepare then throws, so query, queryValue and execute
			// take their error paths.
			conn = DriverManager.getConnection(url, "sa", "");
		} catch (SQLException e) {
			logger.error("DBC, Can't open {}, {}", url, e.toString());
		}
	}

	/** True when the connection could not be opened. */
	public boolean isBroken() {
		return conn == null;
	}

	private PreparedStatement prepare(String sql, Object[] params) throws SQLException {
		PreparedStatement ps = conn.prepareStatement(sql);
		// JDBC parameters count from 1. A null params array sets none.
		for (int i = 0; params != null && i < params.length; i++)
			ps.setObject(i + 1, params[i]);
		return ps;
	}

	/** A cursor over the rows; empty (next() is false) on error. */
	public ResultRow query(String sql, Object... params) {
		try {
			PreparedStatement ps = prepare(sql, params);
			return new ResultRow(ps, ps.executeQuery());
		} catch (Exception e) {
			logger.error("DBC, query {}, {}", sql, e.toString());
			// An empty cursor is returned, so callers can loop over next() without a null test.
			return new ResultRow(null, null);
		}
	}

	/** The first row, already positioned on it; null when there is no row. */
	public ResultRow queryOne(String sql, Object... params) {
		ResultRow row = query(sql, params);
		// A row that is returned must be closed by the caller; an empty one is closed here.
		if (row.next())
			return row;
		row.close();
		return null;
	}

	private Object queryValue(String sql, Object[] params) {
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		} catch (Exception e) {
			logger.error("DBC, query {}, {}", sql, e.toString());
			return null;
		}
	}

	/** The first column of the first row as int; 0 when there is no row. */
	public int queryInt(String sql, Object... params) {
		Object v = queryValue(sql, params);
		// Numbers of any JDBC type are narrowed with intValue. Anything else goes through
		// StringUtil.toInt.
		return v instanceof Number ? ((Number) v).intValue() : StringUtil.toInt(v == null ? null : v.toString());
	}

	/** The first column of the first row as boolean; false when there is no row. */
	public boolean queryBool(String sql) {
		Object v = queryValue(sql, null);
		return v instanceof Boolean ? (Boolean) v : StringUtil.parseBoolean(v);
	}

	/** The first column of the first row as text; "" when there is no row or it is NULL. */
	public String queryString(String sql) {
		return StringUtil.null2str(queryValue(sql, null));
	}

	/** Runs an update or DDL statement; false on error. */
	public boolean execute(String sql, Object... params) {
		try (PreparedStatement ps = prepare(sql, params)) {
			ps.execute();
			return true;
		} catch (Exception e) {
			logger.error("DBC, execute {}, {}", sql, e.toString());
			return false;
		}
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException {
		return conn.prepareStatement(sql);
	}

	public void commit() throws SQLException {
		// JDBC throws when commit is called in auto-commit mode, so commit is only called when
		// that mode is off.
		if (!conn.getAutoCommit())
			conn.commit();
	}

	public void close() {
		try {
			// A connection that never opened has nothing to close.
			if (conn != null)
				conn.close();
		} catch (SQLException e) {
			logger.error("DBC, close, {}", e.toString());
		}
	}
}
