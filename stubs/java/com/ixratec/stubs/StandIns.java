// Stand-ins for the AWS hosts: starts the DynamoDB stand-in (DynamoDBStandIn) and the S3 stand-in (org.gaul:s3proxy over the
// in-memory jclouds "transient" blob store, no authentication) on free 127.0.0.1 ports and sets the System properties
// stubs.dynamodb.endpoint and stubs.s3.endpoint that LocalEndpointHandler points the SDK at. Test classpath only.
package com.ixratec.stubs;

import java.lang.reflect.Field;
import java.net.URI;

import org.gaul.s3proxy.AuthenticationType;
import org.gaul.s3proxy.S3Proxy;
import org.jclouds.ContextBuilder;
import org.jclouds.blobstore.BlobStoreContext;

public final class StandIns {

	private static DynamoDBStandIn dynamo;
	private static S3Proxy s3;

	private StandIns() {
	}

	/** Starts both stand-ins once (later calls do nothing) and sets stubs.dynamodb.endpoint / stubs.s3.endpoint. */
	public static synchronized void start() {
		if (dynamo != null) {
			return;
		}
		// started from a daemon thread of its own group, so that the servers' threads neither keep the JVM alive
		// nor are waited for by `mvn exec:java` after the program's main returns
		final Exception[] failure = new Exception[1];
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null) {
			root = root.getParent();
		}
		Thread starter = new Thread(new ThreadGroup(root, "stand-ins"), new Runnable() {
			public void run() {
				try {
					startServers();
				} catch (Exception e) {
					failure[0] = e;
				}
			}
		}, "stand-ins-start");
		starter.setDaemon(true);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (failure[0] != null || dynamo == null) {
			throw new IllegalStateException("stand-ins did not start", failure[0]);
		}
	}

	private static void startServers() throws Exception {
		DynamoDBStandIn db = new DynamoDBStandIn();
		int dbPort = db.start(0);

		BlobStoreContext context = ContextBuilder.newBuilder("transient").credentials("identity", "credential")
				.build(BlobStoreContext.class);
		S3Proxy proxy = S3Proxy.builder().blobStore(context.getBlobStore())
				.awsAuthentication(AuthenticationType.NONE, null, null)
				.endpoint(URI.create("http://127.0.0.1:0")).build();
		daemonThreads(proxy);
		proxy.start();
		while (!"STARTED".equals(proxy.getState())) {
			Thread.sleep(5);
		}
		System.setProperty("stubs.dynamodb.endpoint", "http://127.0.0.1:" + dbPort);
		System.setProperty("stubs.s3.endpoint", "http://127.0.0.1:" + proxy.getPort());
		s3 = proxy;
		dynamo = db;
	}

	/** S3Proxy's Jetty makes non-daemon threads (its pool and the connectors' schedulers); make them daemons before start. */
	private static void daemonThreads(S3Proxy proxy) throws Exception {
		Field field = S3Proxy.class.getDeclaredField("server");
		field.setAccessible(true);
		Object server = field.get(proxy);
		Object pool = server.getClass().getMethod("getThreadPool").invoke(server);
		pool.getClass().getMethod("setDaemon", boolean.class).invoke(pool, true);
		for (Object connector : (Object[]) server.getClass().getMethod("getConnectors").invoke(server)) {
			Object scheduler = connector.getClass().getMethod("getScheduler").invoke(connector);
			Field daemon = scheduler.getClass().getDeclaredField("daemon");
			daemon.setAccessible(true);
			daemon.setBoolean(scheduler, true);
		}
	}
}
