package net.ixralia.core.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Gives each test a fresh pgmq: the extension is dropped with all its queues and created again
 * before the test, and dropped after it.
 */
public final class JdbcTestHelper {

	private static final JdbcTestHelper INSTANCE = new JdbcTestHelper();

	private JdbcTestHelper() {
	}

	public static JdbcTestHelper getInstance() {
		return INSTANCE;
	}

	public void beforeTest() throws SQLException {
		execute("DROP EXTENSION IF EXISTS pgmq CASCADE", "CREATE EXTENSION pgmq");
	}

	public void afterTest() throws SQLException {
		execute("DROP EXTENSION IF EXISTS pgmq CASCADE");
	}

	private void execute(String... statements) throws SQLException {
		try (Connection con = JdbcActivator.getInstance().getDataSource().getConnection();
				var st = con.createStatement()) {
			for (String sql : statements) {
				st.execute(sql);
			}
		}
	}
}
