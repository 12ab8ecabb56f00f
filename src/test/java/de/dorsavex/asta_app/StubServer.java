package de.dorsavex.asta_app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the stand-in for the app's servers (stubs/AppServer.java) once per test JVM, as a process of its own, and
 * waits for the app's background work. The build makes its certificate and the hosts file that the test JVM uses.
 */
final class StubServer {
	private static Process process;

	private StubServer() {
	}

	static synchronized void start() throws Exception {
		if (process != null || listening())
			return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		File keystore = new File(System.getProperty("stub.keystore"));
		process = new ProcessBuilder(java, "stubs/AppServer.java", keystore.getPath(), System.getProperty("stub.password"))
				.redirectErrorStream(true)
				.redirectOutput(new File(keystore.getParentFile(), "server.log"))
				.start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		long end = System.currentTimeMillis() + 60_000;
		while (!listening()) {
			if (!process.isAlive() || System.currentTimeMillis() > end)
				throw new IllegalStateException("stand-in did not start, see " + keystore.getParent() + "/server.log");
			Thread.sleep(200);
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 500);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Runs the main looper, its clock going on with the real one, until the condition holds (background tasks post
	 * their results there).
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20_000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for the app");
			Thread.sleep(50);
		}
	}
}
