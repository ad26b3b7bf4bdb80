/*
 * Checks HelperMessage framing on its own. Ten bytes of content give a 17-byte frame, whose 4-byte
 * big-endian length prefix counts the 13 bytes after it. readMessage takes the frame without that
 * prefix, as a stream reader has it after reading the length.
 */
package util;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class HelperMessageTest {

	@Test
	public void framesAndReadsBackContent() {
		byte[] content = "0123456789".getBytes();
		HelperMessage msg = new HelperMessage(HelperMessage.TYPE_SIGN);
		msg.setContent(content);
		byte[] frame = msg.writeMessage();
		assertArrayEquals(new byte[] {0, 0, 0, 13, 1, 2, 1}, Arrays.copyOf(frame, 7));
		assertEquals(17, frame.length);

		HelperMessage read = new HelperMessage(HelperMessage.TYPE_HEARTBEAT);
		// Only content is compared after reading, so the reader's different starting type does not
		// matter here.
		read.readMessage(Arrays.copyOfRange(frame, 4, frame.length));
		assertArrayEquals(content, read.getContent());
	}

	@Test
	public void oversizedContentGivesNoFrame() {
		HelperMessage msg = new HelperMessage(HelperMessage.TYPE_SIGN);
		msg.setContent(new byte[HelperMessage.MAX_DATASIZE + 1]);
		// One byte over MAX_DATASIZE makes writeMessage return null instead of a frame.
		assertNull(msg.writeMessage());
	}
}
