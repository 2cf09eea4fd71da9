/*
 * Stands in for Azure blob storage: azurite (the npm package of stubs/package.json, installed with npm ci when
 * stubs/node_modules lacks it) on 127.0.0.1:10000 (system property stubs.azurePort) over a folder, with the
 * emulator's account devstoreaccount1. jclouds' azureblob provider reaches it through its own endpoint setting,
 * the system property azureblob.endpoint = ENDPOINT. Azurite 2 is used: azurite 3 checks only SharedKey
 * signatures and jclouds signs SharedKeyLite.
 */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.Socket;

public class AzureStandIn {

	public static final int PORT = Integer.getInteger("stubs.azurePort", 10000);
	public static final String ACCOUNT = "devstoreaccount1";
	public static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	public static final String ENDPOINT = "http://127.0.0.1:" + PORT + "/" + ACCOUNT;

	/** stubsDir: the stubs module (its package.json); dataDir: azurite's folder. */
	public static void start(File stubsDir, File dataDir) throws Exception {
		File azurite = new File(stubsDir, "node_modules/azurite/bin/blob");
		if (!azurite.exists()) {
			// no share in the JVM's stdin or stdout: under surefire they are its command channel
			Process install = new ProcessBuilder("npm", "ci", "--no-audit", "--no-fund").directory(stubsDir).redirectErrorStream(true)
					.redirectOutput(new File(dataDir.getParentFile(), "npm-ci.log")).start();
			if (install.waitFor() != 0) {
				throw new IllegalStateException("npm ci failed in " + stubsDir);
			}
		}
		dataDir.mkdirs();
		Process process = new ProcessBuilder("node", azurite.getAbsolutePath(), "-l", dataDir.getAbsolutePath(),
				"--blobPort", String.valueOf(PORT)).redirectErrorStream(true)
				.redirectOutput(new File(dataDir.getParentFile(), "azurite.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		for (int i = 0; i < 600 && process.isAlive(); i++) {
			try (Socket socket = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("azurite did not start on port " + PORT);
	}
}
