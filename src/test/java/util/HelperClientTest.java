/*
 * Checks the ways HelperClient refuses work without a real helper answering: content one byte over
 * MAX_DATASIZE, a reply whose length prefix is out of bounds, and init against a port nobody
 * listens on.
 */
package util;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Error paths that need no helper. */
public class HelperClientTest {

	@Test
	public void oversizedContentIsRefused() {
		HelperClient client = new HelperClient();
		byte[] content = new byte[HelperMessage.MAX_DATASIZE + 1];
		// The client is never initialised, so all four calls run with no connection and must still
		// return their refusal values.
		assertEquals(Const.CODE_REQ_DATA_ERROR, client.verifyCertificate(content, new HelperResult(), false));
		assertFalse(client.sign(content, new StringBuffer()));
		assertFalse(client.verify(content));
		assertFalse(client.parseCertificate(content, new HelperResult()));
	}

	@Test
	public void replyLengthOutsideBoundsIsRefused() throws Exception {
		// Port 0 lets the system choose a free port, and the loopback address keeps the test on
		// the local host.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// Each length lies one past a bound: one byte short of a header, or one byte over
			// header plus maximum content.
			for (int length : new int[] {HelperMessage.HEADLENGTH - 1, HelperMessage.HEADLENGTH + HelperMessage.MAX_DATASIZE + 1}) {
				HelperClient client = new HelperClient();
				assertTrue(client.init(server.getInetAddress().getHostAddress(), server.getLocalPort(), 5000));
				try (Socket socket = server.accept()) {
					DataOutputStream reply = new DataOutputStream(socket.getOutputStream());
					reply.writeInt(length);
					HelperMessage late = new HelperMessage(HelperMessage.TYPE_CERTVERIFY);
					late.setContent("{\"ret\":5}".getBytes());
					// A complete, well-formed reply frame follows the bad prefix, so a client that
					// kept reading after the bad length would find a real answer waiting.
					reply.write(late.writeMessage());
					// The late reply must not answer the second call.
					for (int call = 0; call < 2; call++) {
						assertEquals(Const.CODE_REQ_DATA_ERROR, client.verifyCertificate(new byte[1], new HelperResult(), false));
					}
				}
				client.cleanup();
			}
		}
	}

	@Test
	public void initFailsWhereNothingListens() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// Binding and then closing leaves a loopback port with no listener, so init must return
		// false rather than throw.
		server.close();
		assertFalse(new HelperClient().init(server.getInetAddress().getHostAddress(), server.getLocalPort(), 5000));
	}
}
