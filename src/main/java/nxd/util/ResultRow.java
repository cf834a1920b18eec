package nxd.util;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rows of one query result: a cursor over a JDBC ResultSet. next() moves to the next row; the
 * getters read a column of the current row and throw no checked exception. close() also closes
 * the statement.
 */
public class ResultRow implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(ResultRow.class);

	private final Statement stmt;
	private final ResultSet rs;

	public ResultRow(Statement stmt, ResultSet rs) {
		this.stmt = stmt;
		this.rs = rs;
	}

	public boolean next() {
		try {
			return rs != null && rs.next();
		} catch (Exception e) {
			logger.error("RR, next, {}", e.toString());
			return false;
		}
	}

	/** The column as text; "" for NULL. */
	public String getString(String column) {
		try {
			String s = rs.getString(column);
			return s == null ? "" : s;
		} catch (Exception e) {
			logger.error("RR, getString {}, {}", column, e.toString());
			return "";
		}
	}

	public int getInt(String column) {
		try {
			return rs.getInt(column);
		} catch (Exception e) {
			logger.error("RR, getInt {}, {}", column, e.toString());
			return 0;
		}
	}

	public long getLong(String column) {
		try {
			return rs.getLong(column);
		} catch (Exception e) {
			logger.error("RR, getLong {}, {}", column, e.toString());
			return 0;
		}
	}

	public boolean getBoolean(String column) {
		try {
			return rs.getBoolean(column);
		} catch (Exception e) {
			logger.error("RR, getBoolean {}, {}", column, e.toString());
			return false;
		}
	}

	public void close() {
		try {
			if (stmt != null)
				stmt.close();
		} catch (SQLException e) {
			logger.error("RR, close, {}", e.toString());
		}
	}
}
