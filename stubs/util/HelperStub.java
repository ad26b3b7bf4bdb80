/*
 * Stand-in for the certificate helper server, which can't be had here. It serves HelperClient's
 * frames on the loopback address and does the real signing and checking with BouncyCastle: at start
 * it makes a CA that it trusts and a certificate CN=Helper issued by that CA, with which it signs.
 */
package util;

import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.*;
import java.util.*;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cms.*;
import org.bouncycastle.cms.jcajce.*;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

public class HelperStub {

	static final KeyPair CA_KEY, KEY;
	static final X509Certificate CA, CERT;
	static {
		try {
			CA_KEY = keyPair();
			CA = issue("CN=Helper CA", CA_KEY.getPublic(), null, CA_KEY.getPrivate(), true);
			KEY = keyPair();
			CERT = issue("CN=Helper", KEY.getPublic(), CA, CA_KEY.getPrivate(), false);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
		System.out.println("helper stand-in listening on " + server.getLocalSocketAddress());
		accept(server);
	}

	static void accept(ServerSocket server) throws IOException {
		while (true) {
			Socket socket = server.accept();
			new Thread(() -> serve(socket)).start();
		}
	}

	/** Answers each frame with one frame of the same type until the client closes. */
	static void serve(Socket socket) {
		try (socket) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				short type = ByteBuffer.wrap(frame).getShort(1);
				HelperMessage msg = new HelperMessage(type);
				msg.readMessage(frame);
				msg.setContent(answer(type, msg.getContent()).toString().getBytes(StandardCharsets.UTF_8));
				socket.getOutputStream().write(msg.writeMessage());
			}
		} catch (Exception e) {
		}
	}

	static JSONObject answer(short type, byte[] content) throws Exception {
		JSONObject reply = new JSONObject();
		switch (type) {
		case HelperMessage.TYPE_SIGN:
			return reply.put("ret", 1).put("sig", base64(cms(content, KEY.getPrivate(), CERT, CA)));
		case HelperMessage.TYPE_VERIFY:
			try {
				CMSSignedData cms = new CMSSignedData(Base64.getDecoder().decode(content));
				return reply.put("ret", verified(cms, signerCertificate(cms)) ? 1 : 0);
			} catch (Exception e) {
				return reply.put("ret", 0);
			}
		case HelperMessage.TYPE_CERTPARSE:
			try {
				return describe(reply, (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(content))));
			} catch (Exception e) {
				return reply.put("ret", Const.CODE_BADCERT);
			}
		default:
			return reply.put("ret", check(content, type == HelperMessage.TYPE_CERTVERIFY_BYCHAIN, reply));
		}
	}

	/** Checks a base64 CMS and its signer certificate; on success fills reply with what it read. */
	static int check(byte[] content, boolean byChain, JSONObject reply) throws Exception {
		CMSSignedData cms;
		X509Certificate cert;
		try {
			cms = new CMSSignedData(Base64.getDecoder().decode(content));
			cert = signerCertificate(cms);
		} catch (Exception e) {
			return Const.CODE_BADCERT;
		}
		try {
			cert.checkValidity();
		} catch (CertificateExpiredException e) {
			return Const.CODE_BADCERT_EXPIRED;
		} catch (CertificateNotYetValidException e) {
			return Const.CODE_BADCERT_FUTURE;
		}
		if (!verified(cms, cert)) {
			return Const.CODE_SIGN_NOT_TRUSTED;
		}
		try {
			if (byChain) {
				X509CertSelector target = new X509CertSelector();
				target.setCertificate(cert);
				PKIXBuilderParameters params = new PKIXBuilderParameters(Set.of(new TrustAnchor(CA, null)), target);
				params.setRevocationEnabled(false);
				params.addCertStore(new JcaCertStoreBuilder().addCertificates(cms.getCertificates()).build());
				CertPathBuilder.getInstance("PKIX").build(params);
			} else {
				cert.verify(CA.getPublicKey());
			}
		} catch (GeneralSecurityException e) {
			return Const.CODE_BADCERT_NOT_TRUSTED;
		}
		describe(reply, cert).put("cert", base64(cert.getEncoded()))
				.put("content", new String((byte[]) cms.getSignedContent().getContent(), StandardCharsets.UTF_8))
				.put("sign", base64(signer(cms).getSignature()));
		return Const.CODE_SUCCESS;
	}

	static SignerInformation signer(CMSSignedData cms) {
		return cms.getSignerInfos().getSigners().iterator().next();
	}

	static X509Certificate signerCertificate(CMSSignedData cms) throws Exception {
		Collection<X509CertificateHolder> matches = cms.getCertificates().getMatches(signer(cms).getSID());
		return new JcaX509CertificateConverter().getCertificate(matches.iterator().next());
	}

	static boolean verified(CMSSignedData cms, X509Certificate cert) {
		try {
			return signer(cms).verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (Exception e) {
			return false;
		}
	}

	static JSONObject describe(JSONObject reply, X509Certificate cert) {
		X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
		return reply.put("serial", cert.getSerialNumber().toString(16))
				.put("cn", subject.getRDNs(BCStyle.CN)[0].getFirst().getValue().toString())
				.put("dn", cert.getSubjectX500Principal().getName());
	}

	/** An attached CMS SignedData by the first certificate of chain, carrying the whole chain. */
	static byte[] cms(byte[] content, PrivateKey key, X509Certificate... chain) throws Exception {
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, chain[0]));
		generator.addCertificates(new JcaCertStore(List.of(chain)));
		return generator.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	/** A certificate valid for a year; a null issuer makes it self-signed. */
	static X509Certificate issue(String subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
				issuer == null ? new X500Principal(subject) : issuer.getSubjectX500Principal(),
				new BigInteger(64, new SecureRandom()), new Date(now - 60000), new Date(now + 365L * 86400000),
				new X500Principal(subject), key);
		if (ca) {
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		}
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	static KeyPair keyPair() throws GeneralSecurityException {
		return KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
