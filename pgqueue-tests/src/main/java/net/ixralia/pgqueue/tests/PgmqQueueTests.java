package net.ixralia.pgqueue.tests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;

import net.ixralia.core.jdbc.JdbcActivator;
import net.ixralia.core.jdbc.JdbcTestHelper;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.pgqueue.pgmq.PgmqQueue.MsgResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Checks visibility-timeout redelivery and commit on PgmqQueue directly, with no listener
 * involved.
 */
public class PgmqQueueTests {

	private static final String QUEUE_VT = "vt_test";
	private static final String QUEUE_COMMIT = "commit_test";
	private static final int VT_SECONDS = 30;

	private PgmqQueue queue;

	@BeforeEach
	void before() throws Exception {
		JdbcTestHelper.getInstance().beforeTest();
		queue = new PgmqQueue(JdbcActivator.getInstance().getDataSource());
	}

	@AfterEach
	void after() throws Exception {
		JdbcTestHelper.getInstance().afterTest();
	}

	@Test
	void uncommittedMessages_redeliveredAfterVtExpiry() {
		queue.createQueue(QUEUE_VT);
		queue.push(QUEUE_VT, "msg-1");
		queue.push(QUEUE_VT, "msg-2");

		// read both messages into in-flight state (VT set)
		MsgResult msg1 = queue.next(QUEUE_VT, VT_SECONDS);
		// This returns msg-2 because msg-1 is now hidden for VT_SECONDS.
		MsgResult msg2 = queue.next(QUEUE_VT, VT_SECONDS);
		assertNotNull(msg1, "msg-1 should be readable");
		assertNotNull(msg2, "msg-2 should be readable");

		// expire the VT to simulate a consumer crash
		queue.setVt(QUEUE_VT, msg1.id(), 0);
		queue.setVt(QUEUE_VT, msg2.id(), 0);

		// both messages should be redeliverable
		MsgResult redelivery1 = queue.next(QUEUE_VT, VT_SECONDS);
		MsgResult redelivery2 = queue.next(QUEUE_VT, VT_SECONDS);

		assertNotNull(redelivery1, "msg-1 should be redelivered after VT expiry");
		assertNotNull(redelivery2, "msg-2 should be redelivered after VT expiry");
		// Compared as sets because the order of redelivery is not asserted.
		assertEquals(Set.of("msg-1", "msg-2"),
				Set.of(stripQuotes(redelivery1.msg()), stripQuotes(redelivery2.msg())),
				"both messages should be redelivered");
	}

	@Test
	void committedMessage_notRedelivered_uncommittedStillRedelivered() {
		queue.createQueue(QUEUE_COMMIT);
		queue.push(QUEUE_COMMIT, "msg-1");
		queue.push(QUEUE_COMMIT, "msg-2");

		// read both messages into in-flight state (VT set)
		MsgResult msg1 = queue.next(QUEUE_COMMIT, VT_SECONDS);
		MsgResult msg2 = queue.next(QUEUE_COMMIT, VT_SECONDS);
		assertNotNull(msg1, "msg-1 should be readable");
		assertNotNull(msg2, "msg-2 should be readable");

		// commit msg-1 — consumer 1 succeeded
		queue.commit(QUEUE_COMMIT, msg1.id());

		// expire VT on msg-2 to simulate consumer 2 crash
		queue.setVt(QUEUE_COMMIT, msg2.id(), 0);

		// only msg-2 should be redeliverable — msg-1 is gone
		MsgResult redelivery = queue.next(QUEUE_COMMIT, VT_SECONDS);
		assertNotNull(redelivery, "msg-2 should be redelivered");
		assertEquals("msg-2", stripQuotes(redelivery.msg()));

		// At this point msg-2 is hidden again for 30 s and msg-1 has been deleted by the commit,
		// so nothing is visible.
		assertNull(queue.next(QUEUE_COMMIT, VT_SECONDS),
				"msg-1 should no longer be in the queue — it was committed");
	}

	@Test
	void messageWithQuotesAndBackslash_readBackAsJsonString() {
		queue.createQueue(QUEUE_VT);
		queue.push(QUEUE_VT, "say \"hi\" C:\\new");

		// msg() is the JSON text, so the quote and the backslash come back escaped.
		assertEquals("\"say \\\"hi\\\" C:\\\\new\"", queue.next(QUEUE_VT, VT_SECONDS).msg());
	}

	private String stripQuotes(String s) {
		// msg() returns the payload wrapped in double quotes. Every quote character is removed,
		// including any inside the payload.
		return s.replaceAll("\"", "");
	}
}
