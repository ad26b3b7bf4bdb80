/*
 * Carries the fields read back from one helper reply: a result code, serial, CN, DN, certificate,
 * signed content and signature. Getters are public but setters are package-private, so only
 * classes in util can fill it.
 */
package util;

/**
 * Holds what HelperClient.verifyCertificate and HelperClient.parseCertificate read from the helper.
 */
public class HelperResult {

	/**
	 * Starts as CODE_REQ_DATA_ERROR and the other fields start null, so a HelperResult that was
	 * never filled reads as a data error, not success.
	 */
	private int result = Const.CODE_REQ_DATA_ERROR;
	private String serial = null;
	private String cn = null;
	private String dn = null;
	private String cert = null;
	private String content = null;
	private byte[] signature = null;

	public int getResult() {
		return this.result;
	}

	void setResult(int result) {
		this.result = result;
	}

	public String getSerial() {
		return this.serial;
	}

	void setSerial(String serial) {
		this.serial = serial;
	}

	public String getCN() {
		return this.cn;
	}

	void setCN(String cn) {
		this.cn = cn;
	}

	public String getDn() {
		return this.dn;
	}

	void setDn(String dn) {
		this.dn = dn;
	}

	public String getCert() {
		return this.cert;
	}

	void setCert(String cert) {
		this.cert = cert;
	}

	public String getContent() {
		return this.content;
	}

	void setContent(String content) {
		this.content = content;
	}

	public byte[] getSignature() {
		return this.signature;
	}

	void setSignature(byte[] signature) {
		this.signature = signature;
	}
}
