package net.ixralia.pgqueue.pgmq;

import com.google.common.annotations.VisibleForTesting;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

import javax.sql.DataSource;

import net.ixralia.pgqueue.IQueueListener;
import net.ixralia.pool.DedicatedConnections;

import org.postgresql.PGConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to PostgreSQL NOTIFY messages on channel
 * {@code "pgmq.q_{queue}.INSERT"}, emitted by pgmq when
 * {@link PgmqQueue#createQueue(String)} enables notify_insert.
 */
public class PgmqListener implements IQueueListener {

	private static final Logger logger = LoggerFactory.getLogger(PgmqListener.class);
	private final DataSource dataSource;
	private final String channel;
	private final int reconnectDelayMs;
	private final int notificationMaxPolling;
	private static int RECONNECT_DELAY_MILLISECONDES = 5000;
	private static int RETRY_MESSAGE_POLLING_MILLISECONDES = 30000;
	private volatile boolean running;
	private volatile boolean closed;
	private Thread thread;
	private final AtomicReference<Connection> currentConnection = new AtomicReference<>();

	public PgmqListener(DataSource source, String queueName) {
		this(source, queueName, RECONNECT_DELAY_MILLISECONDES, RETRY_MESSAGE_POLLING_MILLISECONDES);
	}

	public PgmqListener(DataSource source, String queueName, int maxPolling) {
		this(source, queueName, RECONNECT_DELAY_MILLISECONDES, maxPolling);
	}

	@VisibleForTesting
	public PgmqListener(DataSource dataSource, String queueName, int reconnectDelayMs, int notificationMaxPolling) {
		this.dataSource = dataSource;
		// Queue "jobs" gives channel pgmq.q_jobs.INSERT, the channel pgmq notifies on when a row
		// is inserted.
		this.channel = "pgmq.q_" + queueName + ".INSERT";
		this.reconnectDelayMs = reconnectDelayMs;
		this.notificationMaxPolling = notificationMaxPolling;
	}

	@VisibleForTesting
	public Connection currentConnection() {
		return currentConnection.get();
	}

	/**
	 * Opens a dedicated connection and starts a virtual thread that repeatedly
	 * calls {@code handleNotification}, then waits for a PostgreSQL notification
	 * or the polling timeout.
	 *
	 * <p>
	 * On failure, the listener reconnects automatically after
	 * {@code reconnectDelayMs}.
	 */
	@Override
	public void start(Runnable handleNotification) {
		if (closed) {
			throw new IllegalStateException("Listener is closed");
		}
		running = true;
		try {
			// The connection is opened on the caller's thread, so a failed first connect or LISTEN
			// is thrown from start rather than retried in the background.
			Connection conn = openAndListen();
			this.thread = Thread.ofVirtual().name("pgmq-listener-" + channel).start(() -> {
				Connection current = conn;
				while (running) {
					try {
						var pgConn = current.unwrap(PGConnection.class);
						do {
							// The handler runs before the first wait, so messages queued before
							// LISTEN took effect are still handled.
							handleNotification.run();
							// Blocks up to notificationMaxPolling ms or until a notification
							// arrives. The notifications themselves are discarded, so the call
							// only paces the handler, which runs at least once per timeout.
							pgConn.getNotifications(notificationMaxPolling);
						} while (running);
					} catch (SQLException | RuntimeException e) {
						// A handler that throws is treated as a lost connection, so the listener goes on.
						closeQuietly(current);
						if (running) {
							logger.warn("Listener failed on channel {}, reconnecting in {}ms", channel,
									reconnectDelayMs, e);
							current = reconnect();
							if (current == null) {
								break;
							}
						} else {
							break;
						}
					}
				}
				// Only one of this thread and close() gets the non-null connection from getAndSet,
				// so it is closed once.
				running = false;
				closeQuietly(currentConnection.getAndSet(null));
			});

		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	private Connection openAndListen() throws SQLException {
		Connection conn = DedicatedConnections.open(dataSource, "bm-pgmq-listener " + channel);
		// The connection is stored before LISTEN so that close() can still release it if LISTEN
		// fails.
		currentConnection.set(conn);
		try (var st = conn.createStatement()) {
			// double embedded quotes so the channel stays a single quoted identifier
			st.execute("LISTEN \"" + channel.replace("\"", "\"\"") + "\"");
		}
		return conn;
	}

	private Connection reconnect() {
		while (running) {
			try {
				Thread.sleep(reconnectDelayMs);
			} catch (InterruptedException e) {
				// Interrupted by close(): give up here, and the caller leaves its loop on null.
				Thread.currentThread().interrupt();
				return null;
			}
			try {
				Connection conn = openAndListen();
				logger.info("Listener reconnected on channel {}", channel);
				return conn;
			} catch (SQLException e) {
				// A connection opened before LISTEN failed is released before the next try.
				closeQuietly(currentConnection.getAndSet(null));
				logger.warn("Reconnect failed for channel {}, retrying in {}ms", channel, reconnectDelayMs, e);
			}
		}
		return null;
	}

	private void closeQuietly(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ignore) {
			}
		}
	}

	/** Stops the virtual thread and closes the underlying connection. */
	@Override
	public void close() {
		closed = true;
		running = false;
		// running is cleared first, so a failure caused by closing the connection ends the thread
		// instead of reconnecting. The interrupt cuts a reconnect sleep short.
		closeQuietly(currentConnection.getAndSet(null));
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

}
