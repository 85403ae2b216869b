package net.ixralia.pgqueue;

/**
 * Listens to PostgreSQL NOTIFY messages on a channel and invokes a callback for
 * each notification. Runs on a virtual thread managed internally.
 */
public interface IQueueListener extends AutoCloseable {

	/**
	 * Opens a dedicated connection and starts a virtual thread that calls
	 * {@code handleNotification} for each received PostgreSQL notification.
	 */
	void start(Runnable handleNotification);

	/** Stops the virtual thread and closes the underlying connection. */
	@Override
	void close();
}
