/*
 * Integration tests that run a PgmqListener against a live database and check when it calls its
 * handler. Each test creates a fresh queue with PgmqQueue, starts the listener with a callback,
 * and waits on latches for that callback to fire after pushes, polls, reconnects or handler
 * failures. before() must run first so that the queue exists and the field holds a default
 * listener. Tests needing other delays replace that field, and after() closes whichever listener
 * it holds last. The callback gets no message, so tests that need the payload read it themselves
 * through queue.next.
 */
package net.ixralia.pgqueue.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.pgqueue.IQueueListener;
import net.ixralia.pgqueue.pgmq.PgmqListener;
import net.ixralia.pgqueue.pgmq.PgmqQueue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class PgmqListenerTests {

	private static final String QUEUE_NAME = "listener_test";
	private static final int TIMEOUT_SECONDS = 5;
	private static final int RECONNECT_DELAY_MILISECONDS = 5000;
	private static final int MSG_MAX_POLLING_MILISECONDS = 5000;
	private static final int VT_SECONDS = 30;

	private PgmqQueue queue;
	private IQueueListener listener;

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		queue = new PgmqQueue(JdbcActivator.getInstance().getDataSource());
		queue.createQueue(QUEUE_NAME);
		listener = new PgmqListener(JdbcActivator.getInstance().getDataSource(), QUEUE_NAME);
	}

	@AfterEach
	void after() throws Exception {
		listener.close();
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void messageIsConsumedOnStartupPoll() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		queue.push(QUEUE_NAME, "hello");
		// The message is pushed before start(), so no notification for it can reach the listener
		// and only the startup poll can deliver it.
		listener.start(() -> latch.countDown());
		assertTrue(latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS),
				"Startup poll must drain messages already in the queue before LISTEN was established");
	}

	@Test
	void messageIsConsumedByPeriodicPollWithoutNotify() throws InterruptedException {
		listener = new PgmqListener(JdbcActivator.getInstance().getDataSource(), QUEUE_NAME,
				RECONNECT_DELAY_MILISECONDS, MSG_MAX_POLLING_MILISECONDS);

		CountDownLatch startupLatch = new CountDownLatch(1);
		// The startup poll takes one count, so the second count can only come from a later poll
		// that finds the late message.
		CountDownLatch periodicLatch = new CountDownLatch(2);
		listener.start(() -> {
			startupLatch.countDown();
			periodicLatch.countDown();
		});

		assertTrue(startupLatch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS),
				"First poll must run at startup");

		queue.push(QUEUE_NAME, "late-message");

		assertTrue(periodicLatch.await(1, TimeUnit.SECONDS),
				"Periodic poll must consume a message pushed after the first poll");
	}

	@Test
	void listenerReconnectsAfterConnectionLoss() throws Exception {
		listener = new PgmqListener(JdbcActivator.getInstance().getDataSource(), QUEUE_NAME, 200,
				MSG_MAX_POLLING_MILISECONDS);

		CountDownLatch first = new CountDownLatch(1);
		// The first message takes one count, and the second can only come from a callback run on
		// the reconnected listener.
		CountDownLatch afterReconnect = new CountDownLatch(2);
		listener.start(() -> {
			first.countDown();
			afterReconnect.countDown();
		});

		queue.push(QUEUE_NAME, "before-disconnect");
		assertTrue(first.await(TIMEOUT_SECONDS, TimeUnit.SECONDS),
				"Listener must receive first message before disconnect");

		// The connection is captured before the kill so that the loop below can detect a
		// replacement by reference identity.
		Connection oldConnection = ((PgmqListener) listener).currentConnection();
		try (Connection adminConnection = JdbcActivator.getInstance().getDataSource().getConnection();
				PreparedStatement ps = adminConnection.prepareStatement(
						"SELECT pg_terminate_backend(pid) FROM pg_stat_activity"
								+ " WHERE query LIKE ? AND pid != pg_backend_pid()")) {
			// Matches the backend whose query text contains the LISTEN on this queue's insert
			// channel, which is the listener's own connection; the pid filter keeps the admin
			// session alive.
			ps.setString(1, "%LISTEN \"pgmq.q_" + QUEUE_NAME + ".INSERT\"%");
			ps.executeQuery();
		}

		Connection newConnection = null;
		// Polls at most 50 times, 50 ms apart, giving roughly 2.5 seconds for the 200 ms reconnect
		// delay to install a new connection.
		for (int i = 0; i < 50; i++) {
			newConnection = ((PgmqListener) listener).currentConnection();
			if (newConnection != oldConnection) {
				break;
			}
			Thread.sleep(50);
		}
		assertNotSame(oldConnection, newConnection, "Listener must install a fresh connection after reconnect");
		assertFalse(oldConnection.isValid(1), "The previous listener connection must be dead");

		queue.push(QUEUE_NAME, "after-reconnect");

		assertTrue(afterReconnect.await(TIMEOUT_SECONDS, TimeUnit.SECONDS),
				"Listener must reconnect and receive second message after connection loss");
	}

	@Test
	void uncommittedMessageIsRedeliveredUntilCommitted() throws InterruptedException {
		listener = new PgmqListener(JdbcActivator.getInstance().getDataSource(), QUEUE_NAME,
				RECONNECT_DELAY_MILISECONDS, 200);

		CountDownLatch committed = new CountDownLatch(1);
		AtomicInteger processingCount = new AtomicInteger();

		listener.start(() -> {
			// Reading hides the message for VT_SECONDS; a null result means a poll ran while
			// nothing was visible, and it is not counted.
			PgmqQueue.MsgResult msg = queue.next(QUEUE_NAME, VT_SECONDS);
			if (msg == null) {
				return;
			}
			int n = processingCount.incrementAndGet();
			if (n < 3) {
				// A visibility timeout of 0 makes the message visible again right away, so the
				// next poll, at most 200 ms later, redelivers it: runs 1 and 2 reset it and run 3
				// commits.
				queue.setVt(QUEUE_NAME, msg.id(), 0);
			} else {
				queue.commit(QUEUE_NAME, msg.id());
				committed.countDown();
			}
		});

		queue.push(QUEUE_NAME, "retry-me");

		assertTrue(committed.await(25, TimeUnit.SECONDS),
				"Uncommitted message must be redelivered until it is finally committed");
		// The commit removes the message, so no fourth delivery can raise the count above 3.
		assertEquals(3, processingCount.get(), "Message must be delivered exactly three times before commit");
	}

	@Test
	void handlerFailure_listenerGoesOn() throws InterruptedException {
		// Both delays are 200 ms, so a new poll retries the handler soon after the throw even
		// though nothing is pushed.
		listener = new PgmqListener(JdbcActivator.getInstance().getDataSource(), QUEUE_NAME, 200, 200);

		// Count of 2: the first run throws, and only a run after it can take the second.
		CountDownLatch runs = new CountDownLatch(2);
		listener.start(() -> {
			runs.countDown();
			if (runs.getCount() == 1) {
				throw new RuntimeException("handler failed");
			}
		});

		assertTrue(runs.await(TIMEOUT_SECONDS, TimeUnit.SECONDS), "Listener must run the handler again after it threw");
	}

	@Test
	void listenerStopsCleanly() throws InterruptedException {
		CountDownLatch latch = new CountDownLatch(1);
		listener.start(() -> latch.countDown());

		queue.push(QUEUE_NAME, "hello");
		assertTrue(latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS),
				"Listener must receive notification before shutdown");

		// The start() below must fail on the closed listener rather than restart it.
		listener.close();

		assertThrows(IllegalStateException.class, () -> listener.start(() -> {
		}), "start() on a closed listener must throw IllegalStateException");
	}
}
