/*
 * Checks that SimpleHttpClient returns null from both its stream and bitmap GETs for a missing
 * image, and that after repeated failures it still returns a served file byte for byte and decodes
 * it as a bitmap.
 */
package ie.velvinor.lx.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import lxstub.LXStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleHttpClientTest {

	/**
	 * The timeout turns a request that blocks after the failures into a test failure instead of a
	 * hang.
	 */
	@Test(timeout = 30000)
	public void getsTheBodyAndKeepsWorkingAfterErrors() throws Exception {
		String base = LXStubServer.startDefault().base();
		SimpleHttpClient client = SimpleHttpClient.createSimpleHttpClient();
		// more failed requests than the pool has connections for one host
		for (int i = 0; i < 4; i++) {
			assertNull(client.streamHttpGet(base + "/images/none.png"));
			assertNull(client.downloadBitmap(base + "/images/none.png"));
		}
		InputStream in = client.streamHttpGet(base + "/images/logo.png");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		// The streamed body must equal the file the stub server serves from disk.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/images/logo.png")), out.toByteArray());
		assertNotNull(client.downloadBitmap(base + "/images/logo.png"));
	}
}
