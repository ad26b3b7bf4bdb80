/*
 * Command-line demo that connects to host args[0] on port args[1], signs the bytes of args[2], and
 * passes each output into the next call: the base64 signature goes to verify and
 * verifyCertificate, and the certificate that verifyCertificate stored goes to parseCertificate;
 * cleanup closes the client at the end.
 */
import util.HelperClient;
import util.HelperResult;

/**
 * Runs every HelperClient call against a helper: java Example host port text
 */
public class Example {

	public static void main(String[] args) {
		HelperClient client = new HelperClient();
		if (!client.init(args[0], Integer.parseInt(args[1]), 5000)) {
			System.out.println("cannot connect to " + args[0] + ":" + args[1]);
			return;
		}
		StringBuffer sig = new StringBuffer();
		System.out.println("sign: " + client.sign(args[2].getBytes(), sig));
		System.out.println("verify: " + client.verify(sig.toString().getBytes()));
		HelperResult result = new HelperResult();
		System.out.println("verifyCertificate by chain: " + client.verifyCertificate(sig.toString().getBytes(), result, true)
				+ ", cn " + result.getCN() + ", dn " + result.getDn() + ", serial " + result.getSerial() + ", content " + result.getContent());
		HelperResult parsed = new HelperResult();
		// result.getCert() stays null unless the verifyCertificate call above filled result, so
		// this step depends on that call's order and outcome.
		System.out.println("parseCertificate: " + client.parseCertificate(result.getCert().getBytes(), parsed)
				+ ", cn " + parsed.getCN() + ", dn " + parsed.getDn() + ", serial " + parsed.getSerial());
		client.cleanup();
	}
}
