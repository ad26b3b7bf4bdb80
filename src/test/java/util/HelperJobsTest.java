/*
 * Runs each HelperClient job, sign, verify, verifyCertificate (directly and by chain) and
 * parseCertificate, through one shared client connected to a HelperStub server. That server runs
 * on a daemon thread started once before all tests. Tests sign afresh through the client rather
 * than share signatures. tampered() builds a signature that must fail by flipping one bit of the
 * signed text inside the CMS.
 */
package util;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;

/** One test per job, through HelperClient against the helper stand-in. */
public class HelperJobsTest {

	static final String TEXT = "pay 100 to Alice";
	/**
	 * Shared by every test and connected once in start().
	 */
	static final HelperClient client = new HelperClient();

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// HelperStub.accept loops forever, so its exceptions are dropped, and the daemon flag lets
		// the JVM exit while it still waits.
		Thread helper = new Thread(() -> {
			try {
				HelperStub.accept(server);
			} catch (Exception e) {
			}
		});
		helper.setDaemon(true);
		helper.start();
		// init can run before the thread reaches accept, because the bound ServerSocket already
		// queues the connection.
		assertTrue(client.init(server.getInetAddress().getHostAddress(), server.getLocalPort(), 10000));
	}

	static String sign() {
		StringBuffer sig = new StringBuffer();
		// sig receives the signature as base64 text, which tampered() decodes.
		assertTrue(client.sign(TEXT.getBytes(), sig));
		return sig.toString();
	}

	/** The same CMS with one byte of the signed text changed. */
	static byte[] tampered(String sig) {
		byte[] cms = Base64.getDecoder().decode(sig);
		// ISO_8859_1 maps each byte to one char, so the index of TEXT in the string equals its
		// byte offset in the CMS. The text is there because the CMS carries its content. XOR 1
		// flips the lowest bit of the first byte, turning 'p' (0x70) into 'q' (0x71).
		cms[new String(cms, StandardCharsets.ISO_8859_1).indexOf(TEXT)] ^= 1;
		return Base64.getEncoder().encode(cms);
	}

	@Test
	public void signThenVerify() {
		String sig = sign();
		assertTrue(client.verify(sig.getBytes()));
		assertFalse(client.verify(tampered(sig)));
	}

	@Test
	public void verifyCertificate() {
		String sig = sign();
		HelperResult result = new HelperResult();
		assertEquals(Const.CODE_SUCCESS, client.verifyCertificate(sig.getBytes(), result, false));
		// "Helper" is the CN of the certificate the server signs with.
		assertEquals("Helper", result.getCN());
		assertEquals(TEXT, result.getContent());

		// The tampered CMS still parses and its certificate is still valid, so it fails only at
		// the signature check. That check comes before the trust check, so the code is
		// SIGN_NOT_TRUSTED rather than BADCERT_NOT_TRUSTED.
		assertEquals(Const.CODE_SIGN_NOT_TRUSTED, client.verifyCertificate(tampered(sig), result, false));
	}

	@Test
	public void verifyCertificateByChain() throws Exception {
		// Builds a chain from the trusted root through "Intermediate" to "Signer"; the CMS carries
		// both the signer and intermediate certificates.
		KeyPair caKey = HelperStub.keyPair();
		X509Certificate ca = HelperStub.issue("CN=Intermediate", caKey.getPublic(), HelperStub.CA, HelperStub.CA_KEY.getPrivate(), true);
		KeyPair key = HelperStub.keyPair();
		X509Certificate cert = HelperStub.issue("CN=Signer", key.getPublic(), ca, caKey.getPrivate(), false);
		byte[] sig = Base64.getEncoder().encode(HelperStub.cms(TEXT.getBytes(), key.getPrivate(), cert, ca));

		// A direct check tests the signer only against the root key and fails, because
		// Intermediate signed it. By chain, the intermediate taken from the CMS completes the path
		// to the root.
		assertEquals(Const.CODE_BADCERT_NOT_TRUSTED, client.verifyCertificate(sig, new HelperResult(), false));
		assertEquals(Const.CODE_SUCCESS, client.verifyCertificate(sig, new HelperResult(), true));
	}

	@Test
	public void parseCertificate() {
		HelperResult verified = new HelperResult();
		assertEquals(Const.CODE_SUCCESS, client.verifyCertificate(sign().getBytes(), verified, false));
		HelperResult parsed = new HelperResult();
		// The base64 certificate returned by verifyCertificate must parse to the same serial, CN
		// and DN.
		assertTrue(client.parseCertificate(verified.getCert().getBytes(), parsed));
		assertEquals(verified.getSerial(), parsed.getSerial());
		assertEquals(verified.getCN(), parsed.getCN());
		assertEquals(verified.getDn(), parsed.getDn());
	}
}
