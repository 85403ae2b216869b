import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ixralia.pgqueue.pgmq.PgmqListener;
import net.ixralia.pgqueue.pgmq.PgmqQueue;
import net.ixralia.pgqueue.pgmq.PgmqQueue.MsgResult;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * Pushes the messages given on the command line to a queue and prints each one as a listener
 * receives and commits it.
 *
 * <pre>{@code
 * java -cp ... PgmqExample.java <queue> <message>...
 * }</pre>
 */
public class PgmqExample {

	public static void main(String[] args) throws InterruptedException {
		if (args.length < 2) {
			System.err.println("usage: PgmqExample <queue> <message>...");
			System.exit(1);
		}
		String queueName = args[0];
		PGSimpleDataSource dataSource = new PGSimpleDataSource();
		dataSource.setUrl(System.getProperty("jdbc.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
		PgmqQueue queue = new PgmqQueue(dataSource);
		queue.createQueue(queueName);

		CountDownLatch missing = new CountDownLatch(args.length - 1);
		boolean received;
		try (PgmqListener listener = new PgmqListener(dataSource, queueName)) {
			// One notification may stand for several messages, so the handler takes all that are
			// visible. It stops reading once all have come, so close() does not cut a read short.
			listener.start(() -> {
				for (MsgResult msg; missing.getCount() > 0 && (msg = queue.next(queueName, 30)) != null;) {
					System.out.println("received " + msg.id() + ": " + msg.msg());
					queue.commit(queueName, msg.id());
					missing.countDown();
				}
			});
			for (int i = 1; i < args.length; i++) {
				queue.push(queueName, args[i]);
			}
			received = missing.await(10, TimeUnit.SECONDS);
		}
		if (!received) {
			System.err.println(missing.getCount() + " message(s) not received within 10 seconds");
			System.exit(1);
		}
	}
}
