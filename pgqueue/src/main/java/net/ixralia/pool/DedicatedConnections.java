package net.ixralia.pool;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Opens connections that one owner keeps for itself, such as a LISTEN session, instead of
 * borrowing them for a single statement.
 */
public final class DedicatedConnections {

	private DedicatedConnections() {
	}

	/**
	 * Opens a new connection from {@code dataSource} and names it, so it shows under
	 * {@code applicationName} in {@code pg_stat_activity}. The caller closes it.
	 */
	public static Connection open(DataSource dataSource, String applicationName) throws SQLException {
		Connection conn = dataSource.getConnection();
		try {
			conn.setClientInfo("ApplicationName", applicationName);
		} catch (SQLException e) {
			conn.close();
			throw e;
		}
		return conn;
	}
}
