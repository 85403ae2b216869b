package net.ixralia.pgqueue.pgmq;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

/**
 * Low-level pgmq client. All methods open and close a connection from the
 * internal {@link DataSource}.
 *
 * <pre>{@code
 * PgmqQueue queue = new PgmqQueue(dataSource);
 * queue.createQueue("my-queue"); // idempotent
 * queue.push("my-queue", "hello");
 * MsgResult msg = queue.next("my-queue", 30);
 * if (msg != null) {
 * 	// process msg.msg()
 * 	queue.commit("my-queue", msg.id());
 * }
 * }</pre>
 */
public class PgmqQueue {

	/**
	 * SqlQuery returns a result, while SqlAction is for statements whose result is ignored.
	 */
	@FunctionalInterface
	private static interface SqlQuery<T> {
		T run(Connection con) throws SQLException;
	}

	@FunctionalInterface
	private static interface SqlAction {
		void run(Connection con) throws SQLException;
	}

	/** Row returned by {@link PgmqQueue#next(String, int)}. */
	public record MsgResult(long id, String msg) {
	}

	private final DataSource dataSource;

	/** @param dataSource PostgreSQL connection pool (must have pgmq installed). */
	public PgmqQueue(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Creates the queue if it does not already exist and enables NOTIFY on INSERT.
	 *
	 * @param queueName target queue name
	 */
	public void createQueue(String queueName) {
		try (Connection con = dataSource.getConnection()) {
			// The NOT EXISTS guard calls pgmq.create only when pgmq.meta has no row for the name,
			// so repeat calls are harmless.
			try (var st = con.prepareStatement("SELECT pgmq.create(?) WHERE NOT EXISTS "
					+ "(SELECT 1 FROM pgmq.meta WHERE queue_name = ?)")) {
				st.setString(1, queueName);
				st.setString(2, queueName);
				st.execute();
			}
			// This runs on every call, also for an existing queue, so that queue gets insert
			// notifications as well.
			try (var st = con.prepareStatement("SELECT pgmq.enable_notify_insert(?)")) {
				st.setString(1, queueName);
				st.execute();
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Publishes a JSON message to the queue.
	 *
	 * @param queueName target queue
	 * @param message   string content, sent as a JSON string
	 */
	public void push(String queueName, String message) {
		exec(con -> {
			try (var st = con.prepareStatement("SELECT pgmq.send(?, to_jsonb(?::text))")) {
				st.setString(1, queueName);
				// to_jsonb makes the message a JSON string, escaping quotes and backslashes: hello is
				// sent as "hello".
				st.setString(2, message);
				st.execute();
			}
		});
	}

	/**
	 * Reads the next available message, hiding it for
	 * {@code visibilityTimeoutSec} seconds.
	 *
	 * @return the message, or {@code null} if the queue is empty
	 */
	public MsgResult next(String queueName, int visibilityTimeoutSec) {
		return query(con -> {
			// The last argument reads at most one message. It stays hidden for
			// visibilityTimeoutSec seconds and becomes readable again unless committed first.
			try (var st = con.prepareStatement("SELECT msg_id, message FROM pgmq.read(?, ?, 1)")) {
				st.setString(1, queueName);
				st.setInt(2, visibilityTimeoutSec);
				try (var rs = st.executeQuery()) {
					// The result is null when no message is visible, whether the queue is empty or
					// all its messages are hidden.
					return rs.next() ? new MsgResult(rs.getLong("msg_id"), rs.getString("message")) : null;
				}
			}
		});
	}

	/** Deletes a processed message permanently. */
	public void commit(String queueName, long msgId) {
		exec(con -> {
			try (var st = con.prepareStatement("SELECT pgmq.delete(?, ?)")) {
				st.setString(1, queueName);
				st.setLong(2, msgId);
				st.execute();
			}
		});
	}

	/**
	 * Updates the visibility timeout of an in-flight message.
	 *
	 * @param vt new timeout in seconds from now (0 = immediately re-fetchable)
	 */
	public void setVt(String queueName, long msgId, int vt) {
		exec(con -> {
			try (var st = con.prepareStatement("SELECT pgmq.set_vt(?, ?, ?)")) {
				st.setString(1, queueName);
				st.setLong(2, msgId);
				st.setInt(3, vt);
				st.execute();
			}
		});
	}

	/**
	 * Each call borrows its own connection and closes it. SQLException is rethrown unchecked.
	 */
	private void exec(SqlAction action) {
		try (Connection con = dataSource.getConnection()) {
			action.run(con);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private <T> T query(SqlQuery<T> supplier) {
		try (Connection con = dataSource.getConnection()) {
			return supplier.run(con);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}
}
