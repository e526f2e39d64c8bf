package com.velrevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velrevia.VelreViaDefines.HI_P2P_CODING_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_INPUT_ALARM_INFO;
import com.velrevia.VelreViaDefines.HI_P2P_QUANTUM_TIME;
import com.velrevia.VelreViaDefines.HI_P2P_SNAP_ALARM;
import com.velrevia.VelreViaDefines.HI_P2P_S_ALARM_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_AUDIO_ATTR;
import com.velrevia.VelreViaDefines.HI_P2P_S_EMAIL_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_EMAIL_PARAM_EXT;
import com.velrevia.VelreViaDefines.HI_P2P_S_FTP_PARAM_EXT;
import com.velrevia.VelreViaDefines.HI_P2P_S_MD_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_REC_AUTO_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_TIME_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_TIME_ZONE;
import com.velrevia.VelreViaDefines.HI_P2P_S_VIDEO_PARAM;
import com.velrevia.VelreViaDefines.HI_P2P_S_WIFI_PARAM;

import org.junit.Test;

import java.util.Arrays;

/** The settings structs: what parseContent writes, the parse constructor reads back. */
public class SettingsStructTest extends AppTestBase {

	/** Bytes 1, 2, 3, ... so that every field holds a value of its own. */
	private static byte[] pattern(int size) {
		byte[] b = new byte[size];
		for (int i = 0; i < size; i++) {
			b[i] = (byte) (i % 251 + 1);
		}
		return b;
	}

	@Test
	public void repliesParsedAndWrittenBackKeepEveryByte() {
		byte[] b = pattern(16);
		assertArrayEquals(b, new HI_P2P_S_REC_AUTO_PARAM(b).parseContent());
		assertArrayEquals(b, new HI_P2P_SNAP_ALARM(b).parseContent());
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
		assertEquals(852, ext.length);
		assertArrayEquals(b, Arrays.copyOf(ext, 848));
		assertEquals(1, Packet.byteArrayToInt_Little(ext, 848));
	}

	@Test
	public void requestsReadBackFieldForField() {
		HI_P2P_S_MD_PARAM md = new HI_P2P_S_MD_PARAM(HI_P2P_S_MD_PARAM.parseContent(2, 1, 75));
		assertArrayEquals(new int[] { 2, 1, 75 }, new int[] { md.u32Channel, md.u32Enable, md.u32Sensi });
		HI_P2P_S_TIME_ZONE tz = new HI_P2P_S_TIME_ZONE(HI_P2P_S_TIME_ZONE.parseContent(-300, 1));
		assertArrayEquals(new int[] { -300, 1 }, new int[] { tz.s32TimeZone, tz.u32DstMode });
		HI_P2P_S_TIME_PARAM t = new HI_P2P_S_TIME_PARAM(HI_P2P_S_TIME_PARAM.parseContent(2024, 2, 29, 23, 59, 58));
		assertArrayEquals(new int[] { 2024, 2, 29, 23, 59, 58 },
				new int[] { t.u32Year, t.u32Month, t.u32Day, t.u32Hour, t.u32Minute, t.u32Second });
		HI_P2P_S_AUDIO_ATTR a = new HI_P2P_S_AUDIO_ATTR(HI_P2P_S_AUDIO_ATTR.parseContent(1, 1, 2, 3, 1, 80, 20));
		assertArrayEquals(new int[] { 1, 1, 2, 3, 1, 80, 20 }, new int[] { a.u32Channel, a.u32Enable,
				a.u32Stream, a.u32AudioType, a.u32InMode, a.u32InVol, a.u32OutVol });
		HI_P2P_INPUT_ALARM_INFO in = new HI_P2P_INPUT_ALARM_INFO(HI_P2P_INPUT_ALARM_INFO.parseContent(3, 1, 1));
		assertArrayEquals(new int[] { 3, 1, 1 }, new int[] { in.u32Channel, in.u32Enable, in.u32State });
		HI_P2P_CODING_PARAM c = new HI_P2P_CODING_PARAM(HI_P2P_CODING_PARAM.parseContent(1, 60, 2));
		assertArrayEquals(new int[] { 1, 60, 2 }, new int[] { c.u32Channel, c.u32Frequency, c.u32Profile });
		HI_P2P_S_VIDEO_PARAM v = new HI_P2P_S_VIDEO_PARAM(HI_P2P_S_VIDEO_PARAM.parseContent(1, 1, 1, 25, 2048, 4, 50));
		assertArrayEquals(new int[] { 1, 1, 1, 25, 2048, 4, 50 }, new int[] { v.u32Channel, v.u32Stream,
				v.u32Cbr, v.u32Frame, v.u32BitRate, v.u32Quality, v.u32IFrmInter });

		HI_P2P_S_WIFI_PARAM w = new HI_P2P_S_WIFI_PARAM(HI_P2P_S_WIFI_PARAM.parseContent(1, 1, (byte) 2,
				(byte) 4, "HomeNet".getBytes(), "homepass".getBytes()));
		assertArrayEquals(new int[] { 1, 1, 2, 4 }, new int[] { w.u32Channel, w.u32Enable, w.Mode, w.EncType });
		assertEquals("HomeNet", Packet.getString(w.strSSID));
		assertEquals("homepass", Packet.getString(w.strKey));

		// text set through the setters comes back as set; longer text is cut to fit its field
		HI_P2P_S_EMAIL_PARAM e = new HI_P2P_S_EMAIL_PARAM(new byte[848]);
		char[] longText = new char[300];
		Arrays.fill(longText, 'x');
		e.setStrSvr("smtp.example.com");
		e.u32Port = 587;
		e.u32Auth = 2;
		e.u32LoginType = 1;
		e.setStrUsernm("cam");
		e.setStrPasswd("pw");
		e.setStrTo("me@example.com");
		e.setStrFrom("cam@example.com");
		e.setStrSubject("Alarm");
		e.setStrText(new String(longText));
		HI_P2P_S_EMAIL_PARAM e2 = new HI_P2P_S_EMAIL_PARAM(e.parseContent());
		assertArrayEquals(new int[] { 587, 2, 1 }, new int[] { e2.u32Port, e2.u32Auth, e2.u32LoginType });
		assertEquals("smtp.example.com|cam|pw|me@example.com|cam@example.com|Alarm",
				Packet.getString(e2.strSvr) + "|" + Packet.getString(e2.strUsernm) + "|"
						+ Packet.getString(e2.strPasswd) + "|" + Packet.getString(e2.strTo[0]) + "|"
						+ Packet.getString(e2.strFrom) + "|" + Packet.getString(e2.strSubject));
		assertEquals(255, Packet.getString(e2.strText).length());

		HI_P2P_S_FTP_PARAM_EXT f = new HI_P2P_S_FTP_PARAM_EXT(new byte[464]);
		f.setStrSvr("ftp.example.com");
		f.u32Port = 2121;
		f.u32Mode = 1;
		f.setStrUsernm("up");
		f.setStrPasswd("load");
		f.setStrFilePath("/cam");
		f.u32Check = 1;
		byte[] fb = f.parseContent();
		assertTrue(fb.length <= 1000);
		HI_P2P_S_FTP_PARAM_EXT f2 = new HI_P2P_S_FTP_PARAM_EXT(fb);
		assertArrayEquals(new int[] { 2121, 1, 1 }, new int[] { f2.u32Port, f2.u32Mode, f2.u32Check });
		assertEquals("ftp.example.com|up|load|/cam", Packet.getString(f2.strSvr) + "|"
				+ Packet.getString(f2.strUsernm) + "|" + Packet.getString(f2.strPasswd) + "|"
				+ Packet.getString(f2.strFilePath));
	}
}
