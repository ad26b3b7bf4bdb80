/*
 * Builds and parses helper frames: a 4-byte big-endian length, then a 1-byte version, a 2-byte
 * type and the content. The length counts the 3 header bytes plus the content. writeMessage emits
 * the whole frame; readMessage takes only the bytes after the length, as readReply returns them.
 * For 10 content bytes the length field is 13 and the frame is 17 bytes.
 */
package util;

import org.apache.mina.core.buffer.IoBuffer;

public class HelperMessage {
	
	public static final byte PROTOCOL_VERSION = 1;    
	public static final short TYPE_HEARTBEAT = 0;
	public static final short TYPE_CERTVERIFY = 0x0101;
	public static final short TYPE_P10REQ = 0x0102;
	public static final short TYPE_CERTPARSE = 0x0103;
	public static final short TYPE_CERTVERIFY_BYCHAIN = 0x0104;	
	public static final short TYPE_SIGN = 0x0201;
	public static final short TYPE_VERIFY = 0x0202;	
	public static final int HEADLENGTH = 3;    
	public static final int MAX_DATASIZE = 0x00004000;   
	    

	private byte version = PROTOCOL_VERSION;
	private short dataType = TYPE_HEARTBEAT;
    private byte[] content = null; 

	public HelperMessage(short dataType) {
		this.dataType = dataType;
	}

	void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] getContent() {
		return this.content;
	}

	public void readMessage(byte[] buf) {
		IoBuffer in = IoBuffer.allocate(buf.length);
		in.put(buf);
		in.flip();
		
		//read version
		this.version = in.get();
		//read dataType
		this.dataType = in.getShort();
		// Everything after the 3-byte header is content, so a 3-byte buffer gives empty content.
		this.content = new byte[buf.length - HEADLENGTH];
		in.get(this.content);		
	}
	
	public byte[] writeMessage() {
		int len = 0;
		
		if (this.content != null) {
			len += this.content.length;			
		} 
		
		if (len > MAX_DATASIZE) {
			// null marks content over 16384 bytes; callers then send nothing.
			return null;
		}
		
		IoBuffer out = IoBuffer.allocate(4+HEADLENGTH+len);
		//4个字节头
		out.putInt(HEADLENGTH+len);
		//协议版本
		out.put(this.version);
		//数据类型
		out.putShort(this.dataType);
		//数据
		if (this.content != null) {
			out.put(this.content);
		}
		
		out.flip();
		
		return out.array();
	}


}
