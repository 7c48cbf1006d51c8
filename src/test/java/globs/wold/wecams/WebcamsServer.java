package globs.wold.wecams;

import java.io.IOException;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Runs the stand-in for the webcams.example server (see stubs/README.md): Python's file server
 * on 127.0.0.1:80 over stubs/webcams.example, from before the tests until after them.
 */
public class WebcamsServer extends ExternalResource {

	private Process server;

	@Override
	protected void before() throws Exception {
		server = new ProcessBuilder("python3", "-m", "http.server", "80", "--bind", "127.0.0.1",
				"--directory", "stubs/webcams.example")
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// It connects every 100 ms for up to 101 tries, about 10 s, and fails early if python3
		// exits.
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", 80)) {
				return;
			} catch (IOException e) {
				if (i == 100 || !server.isAlive()) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	@Override
	protected void after() {
		server.destroy();
		try {
			// It waits for the process to exit, so port 80 is free before the next class starts
			// its server.
			server.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
