/*
 * Round-trips the settings structs through their byte-array constructors and parseContent. A
 * numbered byte pattern, sized for each struct, must come back byte for byte. The email struct is
 * also wrapped into its extended test request. A second test writes strings longer than their
 * fields and reads them back through a fresh struct to show they are cut.
 */
package com.velrevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.velrevia.VelreViaDefines.HI_P2P_QUANTUM_TIME;
import com.velrevia.VelreViaDefines.HI_P2P_SNAP_ALARM;
import com.velrevia.VelreViaDefines.HI_P2P_S_ALARM_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_EMAIL_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_EMAIL_PARAM_EXT;
import com.velrevia.VelreViaDefines.HI_P2P_S_FTP_PARAM_EXT;
import com.velrevia.VelreViaDefines.HI_P2P_S_REC_AUTO_PARAM;

import org.junit.Test;

import java.util.Arrays;

/**
 * The settings structs keep what no screen shows: a reply written back keeps every byte, and text
 * longer than its field is cut to fit. What the screens show is tested by their save and reopen.
 */
public class SettingsStructTest extends AppTestBase {

	/** Bytes 1, 2, 3, ... so that every field holds a value of its own. */
	private static byte[] pattern(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			// Each byte is i % 251 + 1, so values run 1 to 251 and start again at 1: index 250
			// gives 251 and index 251 gives 1. No byte is zero, so a field written back as zero
			// breaks the match.
			b[i] = (byte) (i % 251 + 1);
		}
		return b;
	}

	@Test
	public void repliesParsedAndWrittenBackKeepEveryByte() {
		byte[] b = pattern(16);
		// One 16-byte pattern serves both structs; each must reproduce the whole array from
		// parseContent.
		assertArrayEquals(b, new HI_P2P_S_REC_AUTO_PARAM(b).parseContent());
		assertArrayEquals(b, new HI_P2P_SNAP_ALARM(b).parseContent());
		// 8 + 7 * 48 makes a 344-byte pattern.
		b = pattern(8 + 7 * 48);
		assertArrayEquals(b, new HI_P2P_QUANTUM_TIME(b).parseContent());
		b = pattern(32);
		assertArrayEquals(b, new HI_P2P_S_ALARM_PARAM(b).parseContent());
		b = pattern(464);
		assertArrayEquals(b, new HI_P2P_S_FTP_PARAM_EXT(b).parseContent());
		b = pattern(848);
		HI_P2P_S_EMAIL_PARAM email = new HI_P2P_S_EMAIL_PARAM(b);
		assertArrayEquals(b, email.parseContent());
		// the test request: the same 848 bytes, then u32Check, within the 1000 a request may carry
		byte[] ext = HI_P2P_S_EMAIL_PARAM_EXT.parseContent(email, 1);
		// 852 is the 848 struct bytes plus 4 for the check; the 1 passed in is read back
		// little-endian at offset 848.
		assertEquals(852, ext.length);
		assertArrayEquals(b, Arrays.copyOf(ext, 848));
		assertEquals(1, Packet.byteArrayToInt_Little(ext, 848));
	}

	@Test
	public void textLongerThanItsFieldIsCutToFit() {
		// Starts from an all-zero struct, so only the two setters put text into it.
		HI_P2P_S_EMAIL_PARAM email = new HI_P2P_S_EMAIL_PARAM(new byte[848]);
		char[] longText = new char[300];
		Arrays.fill(longText, 'x');
		email.setStrSubject("Alarm");
		email.setStrText(new String(longText));
		HI_P2P_S_EMAIL_PARAM written = new HI_P2P_S_EMAIL_PARAM(email.parseContent());
		assertEquals("Alarm", Packet.getString(written.strSubject));
		// The 300 x's come back as 255 characters, the most this field keeps.
		assertEquals(255, Packet.getString(written.strText).length());
	}
}
