package net.ixralia.core.jdbc;

import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Holds the one PostgreSQL {@link DataSource} of the tests, pointed at the database named by
 * the system property {@code jdbc.url}.
 */
public final class JdbcActivator {

	private static final JdbcActivator INSTANCE = new JdbcActivator();
	private final PGSimpleDataSource dataSource = new PGSimpleDataSource();

	private JdbcActivator() {
		dataSource.setUrl(System.getProperty("jdbc.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
	}

	public static JdbcActivator getInstance() {
		return INSTANCE;
	}

	public DataSource getDataSource() {
		return dataSource;
	}
}
