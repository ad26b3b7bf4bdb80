/*
 * Talks to a helper service over one TCP connection. init opens the socket and its streams. Each
 * request method wraps its bytes in a HelperMessage, writes the framed request, reads one framed
 * reply through readReply and parses the reply content as JSON. All requests share the same socket
 * and streams, so init must succeed first and calls must run one at a time. After cleanup or a
 * failed read, a fresh init is needed. I/O errors are printed and reported only through the return
 * value.
 */
package util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class HelperClient {


	/**
	 * Replies carry no request id, so each reply is paired with its request purely by order on
	 * this one stream pair.
	 */
	private Socket socket = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;

	
	/**
	 * Returns false if connecting fails. The timeout is in milliseconds and bounds each blocking
	 * read, so a slow server makes readReply throw and close the connection.
	 */
	public boolean init(String ip, int port, int timeout) {
		boolean ret = false;
		try {
			socket = new Socket(ip, port);
			socket.setSoTimeout(timeout);
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());
			ret = true;
		} catch (IOException e) {
		}
		
		return ret;
	}
	
	/**
	 * The fields keep their closed objects rather than being reset to null, so later requests fail
	 * with an IOException until init runs again.
	 */
	public void cleanup() {
		
		try {
			if (socket != null) {
				socket.close();
			}
			
			if (in != null) {
				in.close();
			}
			
			if (out != null) {
				out.close();
			}
			
		} catch (IOException e) {
		}
		
	}
	

	/**
	 * The length counts header plus content, so it must lie in 3..16387. Checking it before
	 * allocating stops a bad length from forcing a huge buffer. A failed read closes the socket,
	 * lest an unread reply answer the next call.
	 */
	private byte[] readReply() throws IOException {
		try {
			int len = in.readInt();
			if (len < HelperMessage.HEADLENGTH || len > HelperMessage.HEADLENGTH + HelperMessage.MAX_DATASIZE) {
				throw new IOException("invalid message length: " + len);
			}
			byte [] recvData = new byte[len];
			in.readFully(recvData);
			return recvData;
		} catch (IOException e) {
			cleanup();
			throw e;
		}
	}

	/**
	 * Returns CODE_REQ_DATA_ERROR if content is over MAX_DATASIZE or if I/O fails; otherwise it
	 * returns the server's code. Apart from the code itself, result fields are filled only on
	 * CODE_SUCCESS.
	 */
	public int verifyCertificate(byte[] content, HelperResult result, boolean byChain) {
		int ret = Const.CODE_REQ_DATA_ERROR;
		try {
			HelperMessage msg = new HelperMessage(byChain? HelperMessage.TYPE_CERTVERIFY_BYCHAIN: HelperMessage.TYPE_CERTVERIFY);
			msg.setContent(content);
			
			byte [] sendData = msg.writeMessage();
			if (sendData == null) {
				return ret;
			}
			
			out.write(sendData);
			
			msg.readMessage(readReply());
			
			JSONObject jsonObj = new JSONObject(new String(msg.getContent(), "utf-8"));
			ret = jsonObj.getInt("ret");
			if (ret == Const.CODE_SUCCESS) {
				// The serial is optional in the reply and stays empty when it is absent.
				String serial = "";
				try {
					serial = jsonObj.getString("serial");
				}catch (JSONException e) {
					
				}
				String cn = jsonObj.getString("cn");
				String dn = jsonObj.getString("dn");
				String cert = jsonObj.getString("cert");
				String contentText = jsonObj.getString("content");
				String sign = jsonObj.getString("sign");
				
				result.setSerial(serial);
				result.setCN(cn);
				result.setDn(dn);		
				result.setCert(cert);		
				result.setContent(contentText);		
				// The signature text is stored as its bytes in the platform default charset rather
				// than being decoded.
				result.setSignature(sign.getBytes());		
				
			}
			
			result.setResult(ret);			
			
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		
		return ret;

		
	}
	
	/**
	 * No status field is checked here: success only means the reply held both cn and dn.
	 */
	public boolean parseCertificate(byte[] content, HelperResult result) {
		boolean ret = false;
		try {
			HelperMessage msg = new HelperMessage(HelperMessage.TYPE_CERTPARSE);
			msg.setContent(content);
			
			byte [] sendData = msg.writeMessage();
			if (sendData == null) {
				return ret;
			}
			
			out.write(sendData);
			
			msg.readMessage(readReply());
			
			JSONObject jsonObj = new JSONObject(new String(msg.getContent(), "utf-8"));
			{
				String serial = "";
				try {
					serial = jsonObj.getString("serial");
				}catch (JSONException e) {					
				}
				String cn = jsonObj.getString("cn");
				String dn = jsonObj.getString("dn");
				result.setSerial(serial);
				result.setDn(dn);		
				result.setCN(cn);		
				ret = true;
			}
			
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		
		return ret;
	}
	
	public boolean sign(byte[] content, StringBuffer sig) {
		boolean ret = false;
		try {
			HelperMessage msg = new HelperMessage(HelperMessage.TYPE_SIGN);
			msg.setContent(content);
			
			byte [] sendData = msg.writeMessage();
			if (sendData == null) {
				return ret;
			}
			
			out.write(sendData);
			
			msg.readMessage(readReply());
			
			JSONObject jsonObj = new JSONObject(new String(msg.getContent()));
			// Here success is a ret of 1, unlike verifyCertificate, where success is CODE_SUCCESS,
			// which is 0.
			ret = jsonObj.getInt("ret") == 1;
			if (ret) {
				// Appends, so anything already in sig stays in front of the new signature.
				sig.append(jsonObj.getString("sig"));								
			} 	
			
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		return ret;
	}
	
	public boolean verify(byte[] content) {
		boolean ret = false;
		try {
			HelperMessage msg = new HelperMessage(HelperMessage.TYPE_VERIFY);
			msg.setContent(content);
			
			byte [] sendData = msg.writeMessage();
			if (sendData == null) {
				return ret;
			}
			
			out.write(sendData);
			
			msg.readMessage(readReply());
			
			JSONObject jsonObj = new JSONObject(new String(msg.getContent()));
			ret = jsonObj.getInt("ret") == 1;
			
		} catch (IOException e) {
			System.out.println(e.toString());
		}
		
		return ret;
	}
	
}
