/*
 * Defines the wire layouts of the camera's messages and the helpers that build them. Replies are
 * decoded by constructors that wrap the bytes and read fields with relative gets, so the order of
 * the get calls is the wire order, and a reply shorter than the struct throws
 * BufferUnderflowException. Requests come from parseContent methods that allocate a zero-filled
 * buffer of the exact struct size, so padding and unwritten bytes go out as zeros. Text travels as
 * fixed-size byte arrays made by field and is read back as raw bytes, which Packet.getString turns
 * into strings.
 */
package com.velrevia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/**
 * 协议结构定义. Every struct is little-endian; a parse constructor reads the bytes of a reply and
 * parseContent writes the bytes of a request, field for field in the same order.
 */
public class VelreViaDefines {

	/** Command numbers in the order of the function list's bits (see Camera.getCmdFunction). */
	public static final int[] cmd_list = { 4096, 4097, 4098, 4113, 4114, 8193,
			8195, 12545, 12546, 12547, 12548, 12561, 12562, 16641, 16643,
			16644, 16645, 16650, 16651, 16653, 16654, 16655, 16656, 16657,
			16673, 16677, 16680, 16681, 20737, 20738, 20743, 20744, 24837,
			24838, 24839, 24840, 28931, 28932, 28934, 28935, 28936, 28945,
			28946, 28947, 28949, 28950, 28951, 28952, 37121, 37122, 61441,
			61442, 61445 };

	/**
	 * Single-bit masks from 0x01 up to 0x80, one for each bit position within a byte of
	 * HI_P2P_FUNCTION.
	 */
	public static final int[] func_mod_list = { 0x01, 0x02, 0x04, 0x08, 0x10,
			0x20, 0x40, 0x80 };

	/**
	 * Both helpers set little-endian order because ByteBuffer defaults to big-endian; without it
	 * the bytes 01 02 00 00 would read as 0x01020000 rather than 513.
	 */
	static ByteBuffer wrap(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}

	static ByteBuffer allocate(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** Reads len bytes at the buffer's position into a new array. */
	static byte[] bytes(ByteBuffer b, int len) {
		// b.get(out) throws BufferUnderflowException when fewer than len bytes remain, and it
		// advances the position by len, so consecutive calls read consecutive fields.
		byte[] out = new byte[len];
		b.get(out);
		return out;
	}

	/** A string as a zero-padded field of len bytes; longer text is cut to len - 1. */
	static byte[] field(String s, int len) {
		byte[] out = new byte[len];
		if (s != null) {
			// getBytes uses the platform default charset. Copying at most len - 1 bytes leaves the
			// last byte zero, so the field always ends in a terminator: "admin" in a 64-byte field
			// is 5 bytes of text and 59 zeros. A null string leaves every byte zero.
			byte[] src = s.getBytes();
			System.arraycopy(src, 0, out, 0, Math.min(src.length, len - 1));
		}
		return out;
	}

	static byte[] field(byte[] src, int len) {
		// Unlike the String version, a byte array may fill the whole field and keep no terminator;
		// longer arrays are cut to len and shorter ones are padded with zeros.
		byte[] out = new byte[len];
		if (src != null) {
			System.arraycopy(src, 0, out, 0, Math.min(src.length, len));
		}
		return out;
	}

	/**
	 * The sixteen-byte header that starts every command message, made of four ints in the order
	 * the constructor reads them.
	 */
	public static class HI_P2P_S_HEADER {
		public int u32Flag;
		public int u32Type;
		public int u32Lens;
		public int s32Status;

		public HI_P2P_S_HEADER() {
		}

		public HI_P2P_S_HEADER(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Flag = b.getInt();
			u32Type = b.getInt();
			u32Lens = b.getInt();
			s32Status = b.getInt();
		}

		public static int sizeof() {
			return 16;
		}
	}

	public static class HI_P2P_CMD {
		public HI_P2P_S_HEADER sHead = new HI_P2P_S_HEADER();
		public byte[] CmdBuf = new byte[1000];

		public byte[] parseContent() {
			// The message is always 16 + 1000 = 1016 bytes long: the whole of CmdBuf follows the
			// header whatever u32Lens says, and unused bytes stay zero.
			return allocate(HI_P2P_S_HEADER.sizeof() + CmdBuf.length).putInt(sHead.u32Flag)
					.putInt(sHead.u32Type).putInt(sHead.u32Lens)
					.putInt(sHead.s32Status).put(CmdBuf).array();
		}
	}

	public static class HI_P2P_S_DOC {
		public byte[] strSvr;
		public int u32Flag;

		public HI_P2P_S_DOC(byte[] data) {
			ByteBuffer b = wrap(data);
			strSvr = bytes(b, 128);
			u32Flag = b.getInt();
		}

		public static byte[] parseContent(String svr, int flag) {
			// 128 + 4 = 132 bytes; field cuts svr to 127 bytes, so the server text keeps a
			// terminator.
			return allocate(132).put(field(svr, 128)).putInt(flag).array();
		}
	}

	public static class HI_P2P_S_SESTAT {
		public int u32Flag;
		public int u32ConnTime;

		public HI_P2P_S_SESTAT() {
		}

		public HI_P2P_S_SESTAT(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Flag = b.getInt();
			u32ConnTime = b.getInt();
		}

		public static byte[] parseContent(int flag, int connTime) {
			return allocate(8).putInt(flag).putInt(connTime).array();
		}
	}

	public static class HI_P2P_S_SEATTR {
		public byte[] strUUID;
		public short u16Port;

		public HI_P2P_S_SEATTR(byte[] data) {
			ByteBuffer b = wrap(data);
			strUUID = bytes(b, 64);
			u16Port = b.getShort();
		}

		public static byte[] parseContent(String uid, short port) {
			// 64 + 2 = 66 bytes of fields in a 68-byte buffer, so two zero bytes follow the port.
			return allocate(68).put(field(uid, 64)).putShort(port).array();
		}
	}

	/** Frame header: flag, body length, PTS in ms, frame type (1 = I frame). */
	public static class HI_P2P_S_AVFrame {
		/**
		 * The u32VFrameType value that AVFrame.isIFrame compares against.
		 */
		public static final int FRAME_TYPE_I = 1;

		public int u32AVFrameFlag;
		public int u32AVFrameLen;
		public int u32AVFramePTS;
		public int u32VFrameType;

		public HI_P2P_S_AVFrame() {
		}

		public HI_P2P_S_AVFrame(byte[] data) {
			ByteBuffer b = wrap(data);
			u32AVFrameFlag = b.getInt();
			u32AVFrameLen = b.getInt();
			u32AVFramePTS = b.getInt();
			u32VFrameType = b.getInt();
		}

		/**
		 * Four ints; AVFrame also uses this as the offset of the body within a received buffer.
		 */
		public static int sizeof() {
			return 16;
		}

		public static byte[] parseContent(int flag, int len, int pts, int type) {
			return allocate(sizeof()).putInt(flag).putInt(len).putInt(pts)
					.putInt(type).array();
		}
	}

	public static class HI_P2P_LOGIN_INFO {
		public static byte[] parseContent(int channel, String user, String pwd) {
			// 4 + 64 + 64 = 132 bytes: channel, user name and password, each text cut to 63 bytes
			// plus a terminator.
			return allocate(132).putInt(channel).put(field(user, 64))
					.put(field(pwd, 64)).array();
		}
	}

	public static class HI_P2P_S_AUTH {
		public static byte[] parseContent(int mode, String user, String pwd) {
			// Same 132-byte layout as HI_P2P_LOGIN_INFO, with mode written in the channel's place.
			return HI_P2P_LOGIN_INFO.parseContent(mode, user, pwd);
		}
	}

	/** The new account block, then the old one. */
	public static class HI_P2P_SET_AUTH {
		public static byte[] parseContent(byte[] newAuth, byte[] oldAuth) {
			// Each block is padded or cut to 132 bytes, the size HI_P2P_LOGIN_INFO.parseContent
			// produces, which makes 264 bytes in all.
			return allocate(264).put(field(newAuth, 132))
					.put(field(oldAuth, 132)).array();
		}
	}

	/** One bit a command, in the order of cmd_list, eight to a byte. */
	public static class HI_P2P_FUNCTION {
		/**
		 * 128 bytes hold 1024 flags, more than cmd_list needs; entries beyond the reply's length
		 * stay 0, so a short reply reads as cleared bits.
		 */
		public int[] s32Function = new int[128];

		public HI_P2P_FUNCTION(byte[] data) {
			for (int i = 0; i < s32Function.length && i < data.length; i++) {
				// Masking stores each byte as 0..255 rather than as a negative int, so testing a
				// mask such as 0x80 works.
				s32Function[i] = data[i] & 0xff;
			}
		}
	}

	public static class HI_P2P_S_VIDEO_PARAM {
		public int u32Channel;
		public int u32Stream;
		public int u32Cbr;
		public int u32Frame;
		public int u32BitRate;
		public int u32Quality;
		public int u32IFrmInter;

		/**
		 * Seven ints, 28 bytes, in the order parseContent writes them.
		 */
		public HI_P2P_S_VIDEO_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Stream = b.getInt();
			u32Cbr = b.getInt();
			u32Frame = b.getInt();
			u32BitRate = b.getInt();
			u32Quality = b.getInt();
			u32IFrmInter = b.getInt();
		}

		public HI_P2P_S_VIDEO_PARAM(int channel, int stream, int cbr, int frame,
				int bitRate, int quality, int iFrmInter) {
			u32Channel = channel;
			u32Stream = stream;
			u32Cbr = cbr;
			u32Frame = frame;
			u32BitRate = bitRate;
			u32Quality = quality;
			u32IFrmInter = iFrmInter;
		}

		/**
		 * Live view's starting parameters: quality 0 asks for the main stream (1), any other
		 * quality for the sub stream (0); a relayed session (connect type 1) starts lower.
		 */
		public HI_P2P_S_VIDEO_PARAM(int quality, int connectType) {
			// Example: quality 0 with connect type 1 gives stream 1, 10 frames, 1024 / 2 = 512
			// kbps and an I-frame interval of 20; quality 2 with connect type 0 gives stream 0, 15
			// frames, 256 kbps and an interval of 30.
			u32Channel = 0;
			u32Stream = quality == 0 ? 1 : 0;
			u32Cbr = 0;
			u32Frame = connectType == 1 ? 10 : 15;
			// The bit rate depends on the stream chosen two lines above, so the stream has to be
			// set first.
			u32BitRate = u32Stream == 1 ? 1024 : 256;
			if (connectType == 1) {
				u32BitRate = u32BitRate / 2;
			}
			u32Quality = 3;
			u32IFrmInter = u32Frame * 2;
		}

		public static byte[] parseContent(int channel, int stream, int cbr,
				int frame, int bitRate, int quality, int iFrmInter) {
			// Seven ints, 28 bytes, in the order the parse constructor reads them.
			return allocate(28).putInt(channel).putInt(stream).putInt(cbr)
					.putInt(frame).putInt(bitRate).putInt(quality)
					.putInt(iFrmInter).array();
		}
	}

	public static class HI_P2P_S_LIVE_REQ {
		public static byte[] parseContent(int stream, int mode, int channel,
				int quality) {
			return allocate(16).putInt(stream).putInt(mode).putInt(channel)
					.putInt(quality).array();
		}
	}

	public static class HI_P2P_S_TALK_REQ {
		public static byte[] parseContent(int channel, int mode) {
			return allocate(8).putInt(channel).putInt(mode).array();
		}
	}

	/** Playback control: channel, command (1 start, 2 stop, 3 pause/resume), start time. */
	public static class HI_P2P_S_PB_PLAY_REQ {
		public static byte[] parseContent(int channel, short command,
				byte[] startTime) {
			// 4 + 2 + 2 + 8 = 16 bytes: the zero short pads the command to a 4-byte boundary ahead
			// of the 8-byte time, which field pads or cuts to 8.
			return allocate(16).putInt(channel).putShort(command)
					.putShort((short) 0).put(field(startTime, 8)).array();
		}
	}

	/** Playback seek: channel, position in percent, start time of the recording. */
	public static class HI_P2P_PB_SETPOS_REQ {
		public static byte[] parseContent(int channel, int pos, byte[] startTime) {
			// 4 + 4 + 8 = 16 bytes; the time takes the 8 bytes of an STimeDay, padded or cut by
			// field.
			return allocate(16).putInt(channel).putInt(pos)
					.put(field(startTime, 8)).array();
		}
	}

	/** Recording search: channel, start and end of the span, event type (0 all). */
	public static class HI_P2P_S_PB_LIST_REQ {
		public static byte[] parseContent(int channel, byte[] startTime,
				byte[] endTime, int eventType) {
			// 4 + 8 + 8 + 4 = 24 bytes.
			return allocate(24).putInt(channel).put(field(startTime, 8))
					.put(field(endTime, 8)).putInt(eventType).array();
		}
	}

	/** One recording of a search reply: start time, length in seconds, event type. */
	public static class HI_P2P_FILE_INFO {
		public static final int SIZE = 16;

		public STimeDay sStartTime;
		public int u32Length;
		public int u32EventType;

		/**
		 * The first 8 bytes are an STimeDay. The absolute getInt calls read the length at offset +
		 * 8 and the event type at offset + 12 without moving any position, so each record stands
		 * alone within the shared array.
		 */
		public HI_P2P_FILE_INFO(byte[] data, int offset) {
			sStartTime = new STimeDay(data, offset);
			ByteBuffer b = wrap(data);
			u32Length = b.getInt(offset + 8);
			u32EventType = b.getInt(offset + 12);
		}
	}

	/** Search reply: a count, then that many HI_P2P_FILE_INFO records (63 fit in 1024 bytes). */
	public static class HI_P2P_S_PB_LIST_RESP {
		public HI_P2P_FILE_INFO[] sFileInfo;

		public HI_P2P_S_PB_LIST_RESP(byte[] data) {
			// A reply too short to hold the count reads as empty.
			int count = data.length >= 4 ? Packet.byteArrayToInt_Little(data, 0) : 0;
			// The claimed count is clamped to the records the bytes actually hold, and never below
			// zero: a 1024-byte reply claiming 100 records yields (1024 - 4) / 16 = 63, and a
			// negative count yields none.
			count = Math.max(0, Math.min(count, (data.length - 4) / HI_P2P_FILE_INFO.SIZE));
			sFileInfo = new HI_P2P_FILE_INFO[count];
			for (int i = 0; i < count; i++) {
				sFileInfo[i] = new HI_P2P_FILE_INFO(data, 4 + i * HI_P2P_FILE_INFO.SIZE);
			}
		}
	}

	/** 8 bytes: year (2), month, day, weekday, hour, minute, second. */
	public static class STimeDay {
		public short year;
		public byte month;
		public byte day;
		public byte wday;
		public byte hour;
		public byte minute;
		public byte second;

		public STimeDay(byte[] data, int offset) {
			ByteBuffer b = wrap(data);
			// Absolute reads at offset leave no buffer position to track; the year is the only
			// two-byte field.
			year = b.getShort(offset);
			month = data[offset + 2];
			day = data[offset + 3];
			wday = data[offset + 4];
			hour = data[offset + 5];
			minute = data[offset + 6];
			second = data[offset + 7];
		}

		public STimeDay(Calendar c) {
			set(c);
		}

		private void set(Calendar c) {
			year = (short) c.get(Calendar.YEAR);
			// Calendar counts months from 0 and the wire counts from 1, so one is added here and
			// subtracted again in toCalendar.
			month = (byte) (c.get(Calendar.MONTH) + 1);
			day = (byte) c.get(Calendar.DAY_OF_MONTH);
			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the wire weekday runs 0..6
			// starting with Sunday.
			wday = (byte) (c.get(Calendar.DAY_OF_WEEK) - 1);
			hour = (byte) c.get(Calendar.HOUR_OF_DAY);
			minute = (byte) c.get(Calendar.MINUTE);
			second = (byte) c.get(Calendar.SECOND);
		}

		public Calendar toCalendar() {
			Calendar c = Calendar.getInstance();
			// clear() first, or the current time's milliseconds would stay in the result; wday is
			// not read back because set recomputes it.
			c.clear();
			c.set(year, month - 1, day, hour, minute, second);
			return c;
		}

		/** Shifts the time by the given hours, carrying into day, month and year. */
		public void resetData(int hours) {
			// Going through Calendar carries the overflow: 23:00 plus 2 hours becomes 01:00 of the
			// next day (and the next month on a month's last day), and the weekday is recomputed;
			// negative hours move back the same way.
			Calendar c = toCalendar();
			c.add(Calendar.HOUR_OF_DAY, hours);
			set(c);
		}

		public byte[] parseContent() {
			// 2 + 6 = 8 bytes, the layout the data/offset constructor reads.
			return allocate(8).putShort(year).put(month).put(day).put(wday)
					.put(hour).put(minute).put(second).array();
		}

		@Override
		public String toString() {
			return String.format("%04d-%02d-%02d %02d:%02d:%02d", year, month,
					day, hour, minute, second);
		}
	}

	public static class HI_P2P_S_TIME_ZONE {
		public int s32TimeZone;
		public int u32DstMode;

		public HI_P2P_S_TIME_ZONE(byte[] data) {
			ByteBuffer b = wrap(data);
			s32TimeZone = b.getInt();
			u32DstMode = b.getInt();
		}

		/**
		 * Two ints, 8 bytes, in the order the constructor reads them.
		 */
		public static byte[] parseContent(int timeZone, int dstMode) {
			return allocate(8).putInt(timeZone).putInt(dstMode).array();
		}
	}

	/** The camera's clock. */
	public static class HI_P2P_S_TIME_PARAM {
		public int u32Year;
		public int u32Month;
		public int u32Day;
		public int u32Hour;
		public int u32Minute;
		public int u32Second;

		public HI_P2P_S_TIME_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Year = b.getInt();
			u32Month = b.getInt();
			u32Day = b.getInt();
			u32Hour = b.getInt();
			u32Minute = b.getInt();
			u32Second = b.getInt();
		}

		public static byte[] parseContent(int year, int month, int day,
				int hour, int minute, int second) {
			// Six ints, 24 bytes, in the order the constructor reads them.
			return allocate(24).putInt(year).putInt(month).putInt(day)
					.putInt(hour).putInt(minute).putInt(second).array();
		}
	}

	public static class HI_P2P_S_AUDIO_ATTR {
		public int u32Channel;
		public int u32Enable;
		public int u32Stream;
		public int u32AudioType;
		public int u32InMode;
		public int u32InVol;
		public int u32OutVol;

		public HI_P2P_S_AUDIO_ATTR(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Enable = b.getInt();
			u32Stream = b.getInt();
			u32AudioType = b.getInt();
			u32InMode = b.getInt();
			u32InVol = b.getInt();
			u32OutVol = b.getInt();
		}

		public static byte[] parseContent(int channel, int enable, int stream,
				int audioType, int inMode, int inVol, int outVol) {
			// Seven ints, 28 bytes, in the order the constructor reads them.
			return allocate(28).putInt(channel).putInt(enable).putInt(stream)
					.putInt(audioType).putInt(inMode).putInt(inVol)
					.putInt(outVol).array();
		}
	}

	/** SD card state, sizes in KB. */
	public static class HI_P2P_S_SD_INFO {
		public int u32Status;
		public int u32Space;
		public int u32LeftSpace;

		public HI_P2P_S_SD_INFO(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Status = b.getInt();
			u32Space = b.getInt();
			u32LeftSpace = b.getInt();
		}
	}

	public static class HI_P2P_INPUT_ALARM_INFO {
		public int u32Channel;
		public int u32Enable;
		public int u32State;

		public HI_P2P_INPUT_ALARM_INFO(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Enable = b.getInt();
			u32State = b.getInt();
		}

		public static byte[] parseContent(int channel, int enable, int state) {
			return allocate(12).putInt(channel).putInt(enable).putInt(state)
					.array();
		}
	}

	/** Motion detection: on/off and sensitivity 1..100. */
	public static class HI_P2P_S_MD_PARAM {
		public int u32Channel;
		public int u32Enable;
		public int u32Sensi;

		public HI_P2P_S_MD_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Enable = b.getInt();
			u32Sensi = b.getInt();
		}

		public static byte[] parseContent(int channel, int enable, int sensi) {
			return allocate(12).putInt(channel).putInt(enable).putInt(sensi)
					.array();
		}
	}

	public static class HI_P2P_S_REC_AUTO_PARAM {
		public int u32Channel;
		public int u32Enable;
		public int u32FileLen;
		public int u32Stream;

		public HI_P2P_S_REC_AUTO_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Enable = b.getInt();
			u32FileLen = b.getInt();
			u32Stream = b.getInt();
		}

		public byte[] parseContent() {
			// Writes the four ints back in the order they were read, 16 bytes, so a parsed reply
			// can be edited and sent back.
			return allocate(16).putInt(u32Channel).putInt(u32Enable)
					.putInt(u32FileLen).putInt(u32Stream).array();
		}
	}

	/** Weekly record schedule: 7 days of 48 half hours, 'P' to record and 'N' not. */
	public static class HI_P2P_QUANTUM_TIME {
		public int u32Channel;
		public int u32QtType;
		public byte[][] sDayData = new byte[7][48];

		public HI_P2P_QUANTUM_TIME(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32QtType = b.getInt();
			for (int i = 0; i < 7; i++) {
				// Each b.get fills a whole 48-byte row and advances, so the seven days are read in
				// order from byte 8; a reply shorter than 8 + 336 bytes throws
				// BufferUnderflowException.
				b.get(sDayData[i]);
			}
		}

		public byte[] parseContent() {
			// 8 + 7 * 48 = 344 bytes; each row has to stay exactly 48 bytes long for the days to
			// land at their offsets.
			ByteBuffer b = allocate(8 + 7 * 48).putInt(u32Channel).putInt(u32QtType);
			for (int i = 0; i < 7; i++) {
				b.put(sDayData[i]);
			}
			return b.array();
		}
	}

	/** What an alarm sets off. */
	public static class HI_P2P_S_ALARM_PARAM {
		public int u32Channel;
		public int u32SDSnap;
		public int u32SDRec;
		public int u32EmailSnap;
		public int u32FtpSnap;
		public int u32FtpRec;
		public int u32Relay;
		public int u32RelayTime;

		public HI_P2P_S_ALARM_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32SDSnap = b.getInt();
			u32SDRec = b.getInt();
			u32EmailSnap = b.getInt();
			u32FtpSnap = b.getInt();
			u32FtpRec = b.getInt();
			u32Relay = b.getInt();
			u32RelayTime = b.getInt();
		}

		public byte[] parseContent() {
			// Eight ints, 32 bytes, in the order the constructor read them, so a parsed reply can
			// be changed and sent back.
			return allocate(32).putInt(u32Channel).putInt(u32SDSnap)
					.putInt(u32SDRec).putInt(u32EmailSnap).putInt(u32FtpSnap)
					.putInt(u32FtpRec).putInt(u32Relay).putInt(u32RelayTime)
					.array();
		}
	}

	/** Snapshots taken on an alarm: how many, and seconds between them. */
	public static class HI_P2P_SNAP_ALARM {
		public int u32Channel;
		public int u32Enable;
		public int u32Interval;
		public int u32Number;

		public HI_P2P_SNAP_ALARM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Enable = b.getInt();
			u32Interval = b.getInt();
			u32Number = b.getInt();
		}

		public byte[] parseContent() {
			// Four ints, 16 bytes, in the order read.
			return allocate(16).putInt(u32Channel).putInt(u32Enable)
					.putInt(u32Interval).putInt(u32Number).array();
		}
	}

	public static class HI_P2P_CODING_PARAM {
		public int u32Channel;
		public int u32Frequency;
		public int u32Profile;

		public HI_P2P_CODING_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Frequency = b.getInt();
			u32Profile = b.getInt();
		}

		public static byte[] parseContent(int channel, int frequency, int profile) {
			// Three ints, 12 bytes.
			return allocate(12).putInt(channel).putInt(frequency)
					.putInt(profile).array();
		}
	}

	public static class HI_P2P_S_WIFI_PARAM {
		public int u32Channel;
		public int u32Enable;
		public byte Mode;
		public byte EncType;
		public byte[] strSSID;
		public byte[] strKey;

		public HI_P2P_S_WIFI_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			u32Enable = b.getInt();
			Mode = b.get();
			EncType = b.get();
			// Skips the two padding bytes between EncType and the SSID, the same pair parseContent
			// writes as zero.
			b.getShort();
			strSSID = bytes(b, 32);
			strKey = bytes(b, 64);
		}

		public static byte[] parseContent(int channel, int enable, byte mode,
				byte encType, byte[] ssid, byte[] key) {
			// 4 + 4 + 1 + 1 + 2 + 32 + 64 = 108 bytes; the SSID and key are padded or cut to their
			// fields, with no terminator kept.
			return allocate(108).putInt(channel).putInt(enable).put(mode)
					.put(encType).putShort((short) 0).put(field(ssid, 32))
					.put(field(key, 64)).array();
		}
	}

	/** One network of the Wi-Fi scan; the scan reply is a count and then these records. */
	public static class SWifiAp {
		public byte[] strSSID;
		public byte Mode;
		public byte EncType;
		public byte Signal;
		public byte Status;

		public SWifiAp(byte[] ssid, byte mode, byte encType, byte signal,
				byte status) {
			strSSID = ssid;
			Mode = mode;
			EncType = encType;
			Signal = signal;
			Status = status;
		}

		public static int getTotalSize() {
			// Size of one network's record in the scan reply, the stride from one record to the
			// next.
			return 36;
		}
	}

	public static class HI_P2P_S_NET_PARAM {
		public byte[] strIPAddr;
		public byte[] strNetMask;
		public byte[] strGateWay;
		public byte[] strFDNSIP;
		public byte[] strSDNSIP;
		public int u32DhcpFlag;
		public int u32Port;

		public HI_P2P_S_NET_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			// Five 32-byte address texts, then two ints: 168 bytes read in all.
			strIPAddr = bytes(b, 32);
			strNetMask = bytes(b, 32);
			strGateWay = bytes(b, 32);
			strFDNSIP = bytes(b, 32);
			strSDNSIP = bytes(b, 32);
			u32DhcpFlag = b.getInt();
			u32Port = b.getInt();
		}
	}

	public static class HI_P2P_S_DEV_INFO {
		public int u32Channel;
		public byte[] strDeviceName;
		public byte[] strSoftVer;
		public byte[] strHardVer;
		public int u32NetType;
		public int sUserNum;

		public HI_P2P_S_DEV_INFO(byte[] data) {
			ByteBuffer b = wrap(data);
			// 4 + 3 * 64 + 4 + 4 = 204 bytes read.
			u32Channel = b.getInt();
			strDeviceName = bytes(b, 64);
			strSoftVer = bytes(b, 64);
			strHardVer = bytes(b, 64);
			u32NetType = b.getInt();
			sUserNum = b.getInt();
		}
	}

	/** Firmware update check: 1 when a newer version exists, and that version. */
	public static class HI_P2P_UPDATE_INFO {
		public int u32HasNew;
		public byte[] strVersion;

		public HI_P2P_UPDATE_INFO(byte[] data) {
			ByteBuffer b = wrap(data);
			u32HasNew = b.getInt();
			strVersion = bytes(b, 64);
		}
	}

	public static class HI_P2P_S_EMAIL_PARAM {
		public int u32Channel;
		public byte[] strSvr;
		public int u32Port;
		public int u32Auth;
		public int u32LoginType;
		public byte[] strUsernm;
		public byte[] strPasswd;
		public byte[][] strTo = new byte[3][];
		public byte[] strFrom;
		public byte[] strSubject;
		public byte[] strText;

		public HI_P2P_S_EMAIL_PARAM(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			strSvr = bytes(b, 64);
			u32Port = b.getInt();
			u32Auth = b.getInt();
			u32LoginType = b.getInt();
			strUsernm = bytes(b, 64);
			strPasswd = bytes(b, 64);
			// The three recipients follow one another as 64-byte fields; setStrTo replaces only
			// the first.
			for (int i = 0; i < strTo.length; i++) {
				strTo[i] = bytes(b, 64);
			}
			strFrom = bytes(b, 64);
			strSubject = bytes(b, 128);
			strText = bytes(b, 256);
		}

		/**
		 * The setters keep each array at its fixed field length, and parseContent relies on this
		 * to place every later field at its offset.
		 */
		public void setStrSvr(String s) {
			strSvr = field(s, 64);
		}

		public void setStrUsernm(String s) {
			strUsernm = field(s, 64);
		}

		public void setStrPasswd(String s) {
			strPasswd = field(s, 64);
		}

		/** Sets the first recipient. */
		public void setStrTo(String s) {
			strTo[0] = field(s, 64);
		}

		public void setStrFrom(String s) {
			strFrom = field(s, 64);
		}

		public void setStrSubject(String s) {
			strSubject = field(s, 128);
		}

		public void setStrText(String s) {
			strText = field(s, 256);
		}

		public byte[] parseContent() {
			// 4 + 64 + 12 + 64 + 64 + 3 * 64 + 64 + 128 + 256 = 848 bytes, with the fields put
			// back in the order the constructor read them.
			ByteBuffer b = allocate(848).putInt(u32Channel).put(strSvr)
					.putInt(u32Port).putInt(u32Auth).putInt(u32LoginType)
					.put(strUsernm).put(strPasswd);
			for (int i = 0; i < strTo.length; i++) {
				b.put(strTo[i]);
			}
			return b.put(strFrom).put(strSubject).put(strText).array();
		}
	}

	/** The e-mail parameters followed by u32Check (1 sends a test mail). */
	public static class HI_P2P_S_EMAIL_PARAM_EXT {
		public static byte[] parseContent(HI_P2P_S_EMAIL_PARAM param, int check) {
			byte[] p = param.parseContent();
			// 848 + 4 = 852 bytes, with the check flag after the unchanged e-mail block.
			return allocate(p.length + 4).put(p).putInt(check).array();
		}
	}

	/** FTP parameters; u32Check 1 asks the camera to test them instead of storing them. */
	public static class HI_P2P_S_FTP_PARAM_EXT {
		public int u32Channel;
		public byte[] strSvr;
		public int u32Port;
		public int u32Mode;
		public byte[] strUsernm;
		public byte[] strPasswd;
		public byte[] strFilePath;
		public int u32Check;

		public HI_P2P_S_FTP_PARAM_EXT(byte[] data) {
			ByteBuffer b = wrap(data);
			u32Channel = b.getInt();
			strSvr = bytes(b, 64);
			u32Port = b.getInt();
			u32Mode = b.getInt();
			strUsernm = bytes(b, 64);
			strPasswd = bytes(b, 64);
			strFilePath = bytes(b, 256);
			u32Check = b.getInt();
		}

		/**
		 * Like the e-mail setters, these keep the byte lengths that parseContent needs.
		 */
		public void setStrSvr(String s) {
			strSvr = field(s, 64);
		}

		public void setStrUsernm(String s) {
			strUsernm = field(s, 64);
		}

		public void setStrPasswd(String s) {
			strPasswd = field(s, 64);
		}

		public void setStrFilePath(String s) {
			strFilePath = field(s, 256);
		}

		public byte[] parseContent() {
			// 4 + 64 + 4 + 4 + 64 + 64 + 256 + 4 = 464 bytes, in the order the constructor read
			// them, so a parsed reply can be changed and sent back.
			return allocate(464).putInt(u32Channel).put(strSvr).putInt(u32Port)
					.putInt(u32Mode).put(strUsernm).put(strPasswd)
					.put(strFilePath).putInt(u32Check).array();
		}
	}
}
