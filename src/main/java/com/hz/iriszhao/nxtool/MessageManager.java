/*
 * Builds and parses the framed serial messages exchanged with a device, and turns fault bits into
 * readable text. Each outgoing frame is 02 05 01, a length byte, the payload (two command bytes
 * from the static key table plus any parameters), a two-byte checksum from generateCRC and a
 * closing 03, so a frame is its length byte plus seven bytes long. Replies arrive as byte arrays
 * or as space-separated hex strings like those byteArrayToHexString makes. Parsers read token 1
 * (15 hex marks a rejection), token 3 (the length), tokens 4 and 5 (the command) and data from
 * token 6. For replies spread over several frames, the block and CRC checks tell whether more
 * bytes are due, and the list parsers merge the data bytes of each frame.
 */
package com.hz.iriszhao.nxtool;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MessageManager {
	/**
	 * Ready-built read frame for the "Energy" key, filled in once by the static block.
	 */
	public static byte[] cmdReadEnergy;
	/**
	 * Maps a command key to its two command bytes, the payload of a read request; getCommand hands
	 * out these arrays themselves. Several keys share bytes, for example "Energy" and
	 * "CheckData3", or "SaveSystem" and "SaveTOUConfig", so a reply's command bytes cannot tell
	 * such keys apart.
	 */
	private static HashMap<String, int[]> messageLibrary = new HashMap<String, int[]>();
	/**
	 * Eighteen-character marker; parseDeviceLog compares a log frame's tokens 6 to 23 with its
	 * bytes when the checksum fails.
	 */
	private static final String END_MESSAGE = "*DELTA*ENERGY*LOG*";
	private static final String TAG="MessageManager";
	/**
	 * Placed alone in the list parseCurrentError returns when the reply is missing, short or a
	 * rejection.
	 */
	public static final String ERROR_NOT_AVAILABLE="FAIL_TO_READ_ERROR";
	/**
	 * One dialog reused by showCommonDialog across calls.
	 */
	private static Dialog commonDialog;
	static final int PV1_VOLTAGE = 1;
	static final int PV1_CURRENT = 2;
	static final int PV2_VOLTAGE = 3;
	static final int PV2_CURRENT = 4;
	static final int AC_VOLTAGE = 7;
	static final int AC_FREQ = 8;
	static final int AC_CURRENT = 9;
	static final int AC_ACT_POWER = 10;
	static final int AC_REACT_POWER = 11;
	static final int AC_DUMMY = 12;
	static final int TEMP_FILT_BOARD_0 = 13;
	static final int TEMP_FILT_BOARD_1 = 14;
	static final int TEMP_HEAT_SINK_0 = 15;
	static final int TEMP_HEAT_SINK_1 = 16;
	static final int TEMP_SYS_BOARD = 17;
	static final int TEMP_DUMMY = 18;

	/**
	 * Values accepted as format by generateByteMessage(List, String); any other string leaves the
	 * radix at 0.
	 */
	public static final String FORMAT_HEX="Hex";
	public static final String FORMAT_DEC="Dec";
	
	/**用于区分电源和安规的错误描述*/
	final static String ERROR_TYPE_POWER="error type power";
	final static String ERROR_TYPE_SAFETY="error type safety";

	/** 消息命令集合 */
	static {
		// Each value is the pair of command bytes placed right after the length byte; a plain read
		// built by generateMessage("PinMessage") is 02 05 01 02 01 01, two checksum bytes, then
		// 03.
		messageLibrary.put("PinMessage", new int[] { 0x01, 0x01 });
		messageLibrary.put("ChangeProtocol", new int[] { 0x00, 0x65 });
		messageLibrary.put("SystemVersion", new int[] { 0x78, 0x05 });
		messageLibrary.put("PowerVersion", new int[] { 0x79, 0x05 });

		messageLibrary.put("SafetyVersion", new int[] { 0x7b, 0x05 });
		messageLibrary.put("Energy", new int[] { 0x9e, 0x0b });
		
		messageLibrary.put("EnergyFromSystem", new int[] { 0x19, 0x01 });
		
		messageLibrary.put("TotalEnergy", new int[] { 0xa1, 2 });
		messageLibrary.put("DailyEnergy", new int[] { 0x15, 0x2d });
		messageLibrary.put("HasRGM", new int[] { 0x0e, 0x28 });

		messageLibrary.put("ACPower", new int[] { 0x33, 0x04 });
		messageLibrary.put("ACFrequency", new int[] { 0x33, 0x02 });
		messageLibrary.put("AC1Voltage", new int[] { 0x33, 0x01 });
		messageLibrary.put("AC1Current", new int[] { 0x33, 0x03 });

		messageLibrary.put("AC2Voltage", new int[] { 0x3a, 0x01 });
		messageLibrary.put("AC2Current", new int[] { 0x3a, 0x03 });
		messageLibrary.put("AC3Voltage", new int[] { 0x41, 0x01 });
		messageLibrary.put("AC3Current", new int[] { 0x41, 0x03 });
		messageLibrary.put("PV1Voltage", new int[] { 0x1c, 0x01 });
		messageLibrary.put("PV1Current", new int[] { 0x1c, 0x02 });
		messageLibrary.put("PV2Voltage", new int[] { 0x24, 0x01 });
		messageLibrary.put("PV2Current", new int[] { 0x24, 0x02 });
		messageLibrary.put("BatVoltage", new int[] { 0x71, 0x75 });
		messageLibrary.put("Bat1Current", new int[] { 0x71, 0x77 });
		messageLibrary.put("Bat2Current", new int[] { 0x71, 0x79 });
		messageLibrary.put("Bat1Power", new int[] { 0x71, 0x7b });
		messageLibrary.put("Bat2Power", new int[] { 0x71, 0x7c });
		
		messageLibrary.put("RequestNumber",new int[]{0x78,0xe4});
		messageLibrary.put("RequestIndex", new int[]{0x78,0xe5});
		messageLibrary.put("RequestOffset", new int[]{0x78,0xe6});
		messageLibrary.put("RequestData", new int[]{0x78,0x67});
		messageLibrary.put("RequestMonthlyEnergy", new int[] {0x78,0x68});
		
		messageLibrary.put("SyncDate", new int[] { 0x00, 0xa0 });
		messageLibrary.put("SyncTime", new int[] { 0x00, 0xa1 });
		messageLibrary.put("Timezone", new int[] { 0x00, 0x22 });

		messageLibrary.put("GetAccess", new int[] { 0x64, 0xfd });

		messageLibrary.put("CurrentPowerError", new int[]{0x79,0x02});
		messageLibrary.put("CurrentSafetyError", new int[]{0x79,0x03});

		messageLibrary.put("SerialNumber", new int[]{0x00,0x09});
		messageLibrary.put("SynchronizationDone", new int[]{0x7b, 0x01});
		
		messageLibrary.put("SynchronizationProgress", new int[]{0x73, 0x2e});
		messageLibrary.put("SynchronizationLength", new int[] {0x73,0x38});
		
		//phase type
		messageLibrary.put("Mode1", new int[]{0x95,0x82});
		
		//scan
		messageLibrary.put("SetScanFactor", new int[] {0x79,0x94});
		messageLibrary.put("PV1Length", new int[] {0x79,0x15});
		messageLibrary.put("GetScanData1",new int[] {0x79,0x11});
		messageLibrary.put("PV1Available", new int[]{0x95,0x03});
		messageLibrary.put("PV1DoubleCheck", new int[]{0x1a,0x01});
		
		messageLibrary.put("Scan", new int[]{0x95, 0x1f});
		messageLibrary.put("ScanCycle", new int[]{0x95, 0x21});
		messageLibrary.put("PeriodicScan", new int[]{0x95, 0x20});
		messageLibrary.put("MPPTPowerMax", new int[]{0x95, 0x24});
		messageLibrary.put("MPPTVoltage", new int[]{0x95, 0x25});
		
		messageLibrary.put("ReadLog", new int[]{0x79,0x0c});
		messageLibrary.put("RcdReset", new int[] {0x73,0x94});
		
		//energy history
		messageLibrary.put("WriteHistoryDate", new int[] {0x12,0x9e});
		messageLibrary.put("WriteHistoryCategory", new int[]{0x12,0x9f});
		messageLibrary.put("WriteHistoryIndex", new int[]{0x12,0xa3});
		messageLibrary.put("HistoryStandBy", new int[]{0x12,0x20});
		messageLibrary.put("HistoryNumber", new int[]{0x12,0x21});
		messageLibrary.put("ReadHistory", new int[]{0x12,0x22});
		
		//arc
		messageLibrary.put("Pv1MaxPower",new int[]{0x9b,0x01});
		messageLibrary.put("Pv1MaxVoltage", new int[]{0x9b,0x02});
		messageLibrary.put("Pv1MaxCurrent", new int[]{0x9b,0x03});
		messageLibrary.put("Pv2MaxPower", new int[]{0x9c,0x01});
		messageLibrary.put("Pv2MaxVoltage", new int[]{0x9c,0x02});
		messageLibrary.put("Pv2MaxCurrent", new int[]{0x9c,0x03});
		messageLibrary.put("AcMaxVoltage", new int[]{0x9e,0x02});
		messageLibrary.put("AcMaxFrequency", new int[]{0x9e,0x04});
		messageLibrary.put("AcMaxCurrent", new int[]{0x9e,0x05});
		messageLibrary.put("AcMaxActivePower", new int[]{0x9e,0x06});
		messageLibrary.put("AcMaxReactivePower", new int[]{0x9e,0x08});
		
		messageLibrary.put("EnableArc", new int[]{0x77,0x81});
		messageLibrary.put("ReadArc", new int[]{0x77,0x02});
		
		
		messageLibrary.put("PCSRunning", new int[] {0x6e,0x2c});
		messageLibrary.put("CheckOffGrid", new int[] {0x73,4});
		
		//arc
		messageLibrary.put("ArcReset",new int[]{0x77,0x0e});
		messageLibrary.put("ArcEnable", new int[]{0x77,0x0f});
		messageLibrary.put("ArcSelfTest", new int[]{0x77,0x0b});
		messageLibrary.put("ArcType", new int[]{0x77, 0x12});
		messageLibrary.put("Arc1024", new int[]{0x77, 0x3c});
		messageLibrary.put("ArcNormal", new int[]{0x77, 0x42});
		

		
		messageLibrary.put("ResetSystemData", new int[]{0x14,6});
		messageLibrary.put("ResetLowerData", new int[]{0x6e,0x2a});
		
		messageLibrary.put("CheckData1", new int[]{0x15,1});
		messageLibrary.put("CheckData2", new int[]{0x19,1});
		messageLibrary.put("CheckData3", new int[]{0x9e,0x0b});
		
		messageLibrary.put("SaveSystem", new int[]{0x78,0x09});
		messageLibrary.put("SaveTOUConfig", new int[]{0x78,0x09});

		messageLibrary.put("WritePANID", new int[]{0x00,0x6a});
		messageLibrary.put("ReadPANIDList", new int[]{0x00,0x6b});

		messageLibrary.put("GridVoltage",new int[]{0x50,0xa});
		
		messageLibrary.put("SystemLog", new int[]{0x0e,0x04});
		
		messageLibrary.put("InverterMode", new int[]{0x6e,0x5});
		
		messageLibrary.put("SyncDetail", new int[]{0x7b,0x01});
		
		messageLibrary.put("FirstLaunch", new int[]{0x08,0x01});
		messageLibrary.put("CheckBIN", new int[]{0x13,0x08});

		messageLibrary.put("ECBId", new int[]{0x14,0x01});
		messageLibrary.put("ECBEnable", new int[]{0x14,0x64});

		messageLibrary.put("aaaa", new int[] {0x6e,0x6});

		// Built after every put above, because generateByteMessage returns an empty array for a
		// key not yet in the table; the map itself already exists, since its field initialiser
		// runs before this block in textual order.
		cmdReadEnergy = generateByteMessage("Energy");
	}

	public static boolean contains(String key) {
		return messageLibrary.containsKey(key);
	}

	/**
	 * Computes a 16-bit CRC by the reflected shift-and-xor method with polynomial 0xA001 and start
	 * value 0, over every slot except slot 0, so a frame's leading 02 is left out while 05 01, the
	 * length and the payload count. Callers pass the frame without its last three slots, and the
	 * result is {low byte, high byte}, the order the builders append. Worked case: if the only
	 * counted byte is 0x01, each of the eight rounds shifts out a 1 and xors in 0xA001, ending at
	 * 0xC0C1, returned as {0xC1, 0xC0}.
	 */
	public static int[] generateCRC(int[] packet) {
		int crc = 0;
		int i, j;
		int lsb;

		int[] ret = new int[2];
		for (i = 1; i < packet.length; i++) {
			// Each slot counts as the byte it is sent as, so a negative value is its low 8 bits.
			crc = crc ^ (packet[i] & 0xff);
			for (j = 0; j < 8; j++) {
				lsb = crc & 1;
				// crc never goes negative here, so halving equals a one-bit right shift.
				crc /= 2;
				if (lsb == 1)
					crc = crc ^ 0xa001;
			}
		}
		ret[0] = crc & 0xff;
		ret[1] = (crc >> 8) & 0xff;
		return ret;
	}

	/**
	 * Same loop for the boxed list isWholeWithCRC checks; masking with 0xff makes a stored
	 * negative byte count as its unsigned value.
	 */
	private static int[] generateCRC(Integer[] packet) {
		int crc = 0;
		int i, j;
		int lsb;

		int[] ret = new int[2];
		for (i = 1; i < packet.length; i++) {
			crc = crc ^ (packet[i] & 0xff);
			for (j = 0; j < 8; j++) {
				lsb = crc & 1;
				crc /= 2;
				if (lsb == 1)
					crc = crc ^ 0xa001;
			}
		}
		ret[0] = crc & 0xff;
		ret[1] = (crc >> 8) & 0xff;
		return ret;
	}

	/**
	 * Builds a read request as ints: header, length 2 for a two-byte command, the command,
	 * checksum and 03, nine slots in all. An unknown key gives an empty array rather than null,
	 * and the command bytes are used as stored, with no 0x80 added.
	 */
	public static int[] generateMessage(String key) {
		final int[] header = { 0x02, 0x05, 0x01};
		if (!contains(key))
			return new int[0];

		int[] content = messageLibrary.get(key).clone();
		int[] message = new int[header.length + 1 + content.length + 3];
		int counter = 0;
		for (int c : header)
			message[counter++] = c;
		message[counter++] = content.length;

		for (int c : content)
			message[counter++] = c;

		// The checksum covers slots 0 to length-4, stopping before the two checksum slots and the
		// 03, which are still zero at this point; generateCRC then skips slot 0.
		int[] crc = generateCRC(Arrays.copyOfRange(message, 0,
				message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		return message;
	}
	
	/**
	 * Like generateMessage(key) but appends value as two big-endian bytes and counts them in the
	 * length byte: value 300 adds 0x01, 0x2C and makes the length 4. The high slot holds value >>
	 * 8 unmasked, so only 0 to 65535 yields two values that each fit in a byte.
	 */
	public static int[] generateMessage(String key, int value) {
		final int[] header = { 0x02, 0x05, 0x01};
		if (!contains(key))
			return new int[0];

		int[] content = messageLibrary.get(key).clone();
		int[] message = new int[header.length + 1 + content.length + 2 + 3];
		int counter = 0;
		for (int c : header)
			message[counter++] = c;
		message[counter++] = content.length + 2;

		for (int c : content)
			message[counter++] = c;

		message[counter++] = value >> 8;
		message[counter++] = value & 0xff;

		int[] crc = generateCRC(Arrays.copyOfRange(message, 0,
				message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		return message;
	}

	/**
	 * Byte form of generateMessage(key); each slot is cast to byte, so 0x9E is -98 as a Java byte
	 * but the same eight bits on the wire. An unknown key gives an empty array.
	 */
	public static byte[] generateByteMessage(String key) {
		final int[] header = { 0x02, 0x05, 0x01};
		if (!contains(key))
			return new byte[0];

		int[] content = messageLibrary.get(key).clone();
		int[] message = new int[header.length + 1 + content.length + 3];
		int counter = 0;
		for (int c : header)
			message[counter++] = c;
		message[counter++] = content.length;

		for (int c : content)
			message[counter++] = c;
		
		int[] crc = generateCRC(Arrays.copyOfRange(message, 0,
				message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		byte[] ret = new byte[message.length];
		counter = 0;
		for (int c : message)
			ret[counter++] = (byte) c;
		return ret;
	}
	
	/**
	 * Byte form of generateMessage(key, value); the cast keeps only the low eight bits of each
	 * slot, so the high slot becomes bits 8 to 15 of value.
	 */
	public static byte[] generateByteMessage(String key, int value) {
		final int[] header = { 0x02, 0x05, 0x01};
		if (!contains(key))
			return new byte[0];

		int[] content = messageLibrary.get(key).clone();
		int[] message = new int[header.length + 1 + content.length + 2 + 3];
		int counter = 0;
		for (int c : header)
			message[counter++] = c;
		message[counter++] = content.length + 2;

		for (int c : content)
			message[counter++] = c;

		message[counter++] = value >> 8;
		message[counter++] = value & 0xff;

		int[] crc = generateCRC(Arrays.copyOfRange(message, 0,
				message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		byte[] ret = new byte[message.length];
		counter = 0;
		for (int c : message)
			ret[counter++] = (byte) c;
		return ret;
	}
	
	/**
	 * byte的value存在负数
	 * @param key
	 * @param value
	 * @return
	 */
	public static byte[] generateByteMessage(String key,int[] value) {
		// Builds a write request: the payload is the command, with 0x80 added to its second byte
		// when that byte is below 128, followed by every element of value, and the length byte
		// counts both. For "Timezone" (00 22) and value {5} the payload is 00 A2 05 with length 3,
		// while "SyncDate", whose second byte is already A0, keeps it. Negative elements are
		// allowed, since the byte cast and the checksum's 0xff mask use only their low eight bits.
		final int[] header = { 0x02, 0x05, 0x01};
		if (!contains(key))
			return new byte[0];

		int[] content = messageLibrary.get(key).clone();
		int[] message = new int[header.length + 1 + content.length + value.length + 3];
		int counter = 0;
		
		for (int c : header)
			message[counter++] = c;
				
		message[counter++] = content.length + value.length;

		// 写命令：命令第二字节加上0x80
		for (int i = 0; i < content.length; ++i) {
			
			int c = content[i];
			if (i == 1 && c < 128) {
				c += 128;
			}
			message[counter++] = c;
		}
		
		for (int c : value)
			message[counter++] = c;
		
		int[] crc = generateCRC(Arrays.copyOfRange(message, 0, message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		byte[] ret = new byte[message.length];
		counter = 0;
		for (int c : message) {
			ret[counter++] = (byte) c;
		}
		return ret;
	}

	/**
	 * Joins slots as decimal numbers, each followed by a space: {2, 5} gives "2 5 ".
	 */
	public static String messageToString(int[] packet) {
		StringBuilder ret = new StringBuilder();
		for (int i : packet) {
			ret.append(i + " ");
		}
		return ret.toString();
	}

	/**
	 * Writes each byte as two upper-case hex digits plus a space, so {0x02, -1} gives "02 FF ",
	 * the token format the string parsers split on " " and read in base 16. Null gives an empty
	 * string.
	 */
	public static String byteArrayToHexString(byte[] msg) {
		if (msg == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < msg.length; i++) {
			String temp = Integer.toHexString(msg[i] & 0xff);
			temp = temp.toUpperCase();
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			sb.append(temp);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Signed decimal per byte, padded only when the text is one character long: 5 becomes "05", -1
	 * stays "-1", and 0x9E prints as "-98".
	 */
	public static String byteArrayToDecString(byte[] msg) {
		if (msg == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < msg.length; i++) {
			String temp = String.valueOf(msg[i]);
			if (temp.length() == 1) {
				temp = "0" + temp;
			}
			sb.append(temp);
			sb.append(" ");
		}
		return sb.toString();
	}

	/**
	 * Reads the data bytes of a reply string, tokens 6 to length+3 after the two command bytes, as
	 * one big-endian number, working from the last token backward with a weight that grows by 256
	 * each step. A rejection (token 1 equal to 15 hex, i.e. 21) returns -1. With exactly two data
	 * bytes (length 4) the value is taken as signed 16-bit: FF 38 gives 65336, then 65336 - 65536
	 * = -200.
	 */
	public static int getMessageContent(String response) {
		int bias = 1;
		String[] msgArr = response.trim().split(" ");

		if(Integer.parseInt(msgArr[1],16)==21)
		{
			return -1;
		}
		int length = Integer.parseInt(msgArr[3], 16);
		
		int result = 0;
		for (int i = length + 5 -2  ; i > 5; --i) {
			result += Integer.parseInt(msgArr[i], 16) * bias;
			bias = bias * 256;
		}
		if (length == 4)
			if (result > 32767)
				result = result - 65536;
		return result;
	}
	
	/**
	 * Same decoding with a long accumulator and long weight, so data of up to seven bytes fits;
	 * the signed 16-bit adjustment still applies only when length is 4. Logs the running total on
	 * every step.
	 */
	public static long getMessageContentLong(String response) {
		long bias = 1;
		String[] msgArr = response.trim().split(" ");

		if(Integer.parseInt(msgArr[1],16)==21)
		{
			return -1;
		}
		int length = Integer.parseInt(msgArr[3], 16);
		
		long result = 0;
		for (int i = length + 5 -2  ; i > 5; --i) {
			result += Integer.parseInt(msgArr[i], 16) * bias;
			bias = bias * 256;
			Log.d("110718","res:"+result);
		}
		if (length == 4)
			if (result > 32767)
				result = result - 65536;
		return result;
	}
	
	/**
	 * Same big-endian read with no sign adjustment, so FF 38 stays 65336; a rejection still
	 * returns -1.
	 */
	public static int getMessageContentUnsigned(String response) {
		int bias = 1;
		String[] msgArr = response.trim().split(" ");

		if(Integer.parseInt(msgArr[1],16)==21)
		{
			return -1;
		}
		
		int result = 0;
		for (int i = Integer.parseInt(msgArr[3], 16) + 5 -2  ; i > 5; --i) {
			result += Integer.parseInt(msgArr[i], 16) * bias;
			bias = bias * 256;
		}
		return result;
	}

	/**
	 * True when the reply's command tokens 4 and 5 equal targetCmd, such as an entry from
	 * getCommand. A rejection, a target that is not exactly two values, or fewer than six tokens
	 * give false. The match is exact, so a reply whose second command byte carries an added 0x80
	 * fails here, while isCMDEquals allows for it.
	 */
	public static boolean checkMessageCommand(String response, int[] targetCmd) {
		String[] msgArr = response.trim().split(" ");
		if (targetCmd.length != 2 || msgArr.length < 6)
			return false;
		if(Integer.parseInt(msgArr[1],16)==21)//触发15异常
		{
			return false;
		}
		if (targetCmd[0] == Integer.parseInt(msgArr[4], 16)
				&& targetCmd[1] == Integer.parseInt(msgArr[5], 16))
			return true;
		return false;
	}

	/**
	 * Splits a reply's data into 16-bit big-endian words, length/2 - 1 of them after the two
	 * command bytes; length 6 gives two words from tokens 6-7 and 8-9. The loop bound comes from
	 * the token count (all but the last four tokens), so the string must hold exactly length+7
	 * tokens for the loop and the array size to agree. A rejection yields an empty array.
	 */
	public static int[] getLongMessageContent(String response) {
		Log.d("stringtest", "dealing with long string:" + response);
		int[] ret = {};
		String[] msgArr = response.trim().split(" ");
		if(Integer.parseInt(msgArr[1],16)==21)
		{
			return new int[0];
		}
		int length = Integer.parseInt(msgArr[3], 16)/2 -1;

		if (length < 0)
			return ret;// incase of overflow
		int[] result = new int[length ];
		int counter = 0;
		for (int i = 6; i < msgArr.length - 4; i += 2) {
			result[counter] = Integer.parseInt(msgArr[i+1], 16)
					+ Integer.parseInt(msgArr[i], 16) * 256;
			++counter;
		}
		return result;
	}	
	
	/**
	 * Decodes a history reply whose data is four-byte records of hour, minute and a signed 16-bit
	 * value, returning minute-of-day and value alternately: record 0C 1E 00 64 adds 12*60+30 =
	 * 750, then 100. The word count length/2 - 1 must equal the one implied by the token count, or
	 * the packet is dropped as incomplete and an empty array returned, as for a rejection.
	 */
	public static int[] getHistoryMessageContent(String response) {	
		Log.d(TAG, "history msg received:" + response);
		String[] msgArr = response.trim().split(" ");
		if(Integer.parseInt(msgArr[1],16)==21)
		{
			return new int[0];
		}
		int[] result;
		int number = Integer.parseInt(msgArr[3], 16);
		int dataNo = number / 2 - 1;
		Log.d(TAG, "data number:" + dataNo);
		if (dataNo != (msgArr.length - 7) / 2 - 1)
			// incomplete, abandon this packet
			return new int[0];
		result = new int[dataNo ];
		int j = 0;
		Log.d(TAG, "msgArr.length-4:" + (msgArr.length - 4));
		for (int i = 6; i < msgArr.length - 4; i += 4) {
			int hour=Integer.parseInt(msgArr[i],16);
			int min=Integer.parseInt(msgArr[i+1], 16);
			
			// Both bounds checks matter when the word count is odd: with three words the second
			// record gives only its minute-of-day and the second check ends the loop.
			if(j>=dataNo)
			{
				Log.d(TAG,"pre i:"+i);
				break;
			}
			
			result[j] = hour*60+min;

			
			++j;
			// number is reused for the record's value; the length it held is no longer needed.
			number = Integer.parseInt(msgArr[i + 3], 16)
					+ Integer.parseInt(msgArr[i + 2], 16) * 256;

			if(j>=dataNo)
			{
				Log.d(TAG,"next i:"+i);
				break;
			}
			if (number > 32767)
				number = number - 65536;
			result[j] = number;
			++j;

		}
		return result;

	}

	/**
	 * Reads a reply's data as 32-bit big-endian values, (length-2)/4 of them; 00 00 01 F4 gives
	 * 500, and a first byte of 80 hex or more wraps to a negative int. As in
	 * getLongMessageContent, the loop follows the token count, which must match the length byte.
	 */
	public static int[] getMonthlyEnergyMessageContent(String response) {	
		Log.d("stringtest", "dealing with long string:" + response);
		String[] msgArr = response.trim().split(" ");
		if(Integer.parseInt(msgArr[1],16)==21)
		{
			return new int[0];
		}
		int[] result = new int[((Integer.parseInt(msgArr[3],16))-2)/(4)];
		int counter = 0;
		for (int i = 6; i < msgArr.length - 4; i += 4) {
			
			int number = Integer.parseInt(msgArr[i + 3], 16)
					+ Integer.parseInt(msgArr[i+2], 16) *256
					+ Integer.parseInt(msgArr[i+1], 16) *256*256
							+ Integer.parseInt(msgArr[i + 0], 16)*256*256*256;
			
			result[counter] = number;
			++counter;
		}
		return result;
	}

	/**
	 * ACK test on a reply string: token 1 equal to the text "06", so the string needs two-digit
	 * tokens like those byteArrayToHexString writes.
	 */
	public static boolean check06(String response) {
		String[] msgArr = response.trim().split(" ");
		return (msgArr.length > 1) && msgArr[1].equals("06");
	}
	
	/**
	 * Rejection test on raw bytes: 02 followed by 15 hex; an array shorter than two bytes also
	 * counts as a rejection.
	 */
	public static boolean check15(byte[] response){
		if(response.length<2) return true;
		return(response[0]==0x02&&response[1]==0x15);
	}

	/**
	 * True when tokens 9 and 10 are both "00"; fewer than 11 tokens give false.
	 */
	public static boolean checkStandBy(String response) {
		String[] msgArr = response.trim().split(" ");
		return (msgArr.length > 10) && msgArr[9].equals("00") && msgArr[10].equals("00");
	}

	/**
	 * Returns false only for a string of at least nine tokens whose length token is 02, command's
	 * first token is 79 and token 8 is 03, the closing byte of a frame with a two-byte payload;
	 * every other string, a rejection included, gives true.
	 */
	public static boolean remains(String response) {
		String[] msgArr = response.trim().split(" ");
		if (msgArr.length > 8 && msgArr[3].equals("02") && msgArr[8].equals("03") && msgArr[4].equals("79"))
			return false;
		return true;
	}

	/**
	 * Reads tokens 6 and 7 as one big-endian 16-bit count; fewer than eight tokens give 0.
	 */
	public static int getPVLength(String response) {
		String[] msgArr = response.trim().split(" ");
		if (msgArr.length < 8)
			return 0;
		return Integer.parseInt(msgArr[6], 16) * 256
				+ Integer.parseInt(msgArr[7], 16);
	}

	/**
	 * 按NX项目的应答，每一帧包含连续3条Scan数据
	 * 返回值List中的每一行表示扫描周期中每条曲线的所有电压值
	 * @param rawData
	 * @return scanData
	 */
	public static List<List<Integer>> parseScanData(List<Integer> rawData) {
		// Pairs consecutive raw bytes into big-endian 16-bit values and deals them in turn to
		// three lists: bytes 0-1 to p1, 2-3 to p2, 4-5 to p3, 6-7 to p1 again, because i, the low
		// byte's index, cycles through 1, 3 and 5 modulo 6. A trailing odd byte is dropped, and
		// the result always holds the three lists in that order, possibly empty.
		List<List<Integer>> scanData = new ArrayList<List<Integer>>();
		List<Integer> p1 = new ArrayList<Integer>(), p2 = new ArrayList<Integer>(), p3 = new ArrayList<Integer>();
		int value = 0;
		for (int i = 1; i < rawData.size(); i += 2) {
			value = rawData.get(i - 1) * 256 + rawData.get(i);
			if (i % 6 == 1)
				p1.add(value);
			else if (i % 6 == 3)
				p2.add(value);
			else if (i % 6 == 5)
				p3.add(value);
		}
		scanData.add(p1);
		scanData.add(p2);
		scanData.add(p3);

		return scanData;
	}

	/**
	 * True when the string has 20 or more tokens or its last token is not "03".
	 */
	public static boolean blockRemains(String response) {
		String[] msgArr = response.trim().split(" ");
		return msgArr.length >= 20 || !msgArr[msgArr.length - 1].equals("03");
	}

	/**
	 * True while fewer tokens have arrived than the length byte promises: a frame needs length+7
	 * tokens, so length 20 with 25 tokens gives true. Null or a string under four characters gives
	 * false.
	 */
	public static boolean generalBlockRemains(String response) {
		if (response == null || response.length() < 4)
			return false;
		String[] msgArr = response.trim().split(" ");
		int bytesNum = Integer.parseInt(msgArr[3], 16);
		Log.d("arc", "strs length:" + msgArr.length + " num:" + bytesNum);
		return (msgArr.length - 7 >= bytesNum) ? false : true;

	}

	/**
	 * 
	 * @param arcFrame
	 *            arc输出曲线的单行消息String
	 * @return arcFrame中包含的电压值数量
	 */
	public static int getFrameNumber(String arcFrame) {
		// Returns the length byte (token 3) as a number, which counts the command bytes as well as
		// the data; null or under four characters gives 0.
		if (arcFrame == null || arcFrame.length() < 4)
			return 0;
		String[] msgArr = arcFrame.trim().split(" ");
		int bytesNum = Integer.parseInt(msgArr[3], 16);
		return bytesNum;
	}

	/**
	 * 
	 * @param arcFrame
	 *            arc输出曲线的单行消息Integer列表
	 * @return arcFrame中包含的电压值数量
	 */
	public static int getFrameNumber(List<Integer> arcFrame) {
		// List form: the length element, or 0 unless the list has at least nine elements and
		// starts with 0x02.
		if (arcFrame == null || arcFrame.size() < 9 || arcFrame.get(0) != 0x02)
			return 0;
		return arcFrame.get(3);
	}

	/**
	 * 将直接获取到的arc数据combineList按照6个值一组，聚合成顺序排列的二维数组
	 * 
	 * @param combineList
	 * @return 分别表示1,2,3号桩点电压值的一个List，桩点号是消息指定的，并不一定是有意义的
	 */
	public static List<List<Integer>> parseIVScanData(List<String> combineList) {
		// Like parseScanData but frame by frame: each frame's data bytes (length - 2 of them,
		// after the command) are paired big-endian and dealt to p1, p2, p3 by i modulo 6, with i
		// restarting at 7 in every frame. Each frame's first value therefore goes to p1, whereas
		// framesToIntList followed by parseScanData keeps the rotation running across frame edges.
		// Frames that are null, empty, under ten tokens or shorter than 6 + data count are
		// skipped.
		List<List<Integer>> scanData = new ArrayList<List<Integer>>();
		List<Integer> p1 = new ArrayList<Integer>(), p2 = new ArrayList<Integer>(), p3 = new ArrayList<Integer>();
		for (String oneFrame : combineList) {
			if (oneFrame == null || oneFrame.length() <= 0)
				continue;
			String[] msgArr = oneFrame.trim().split(" ");
			if (msgArr.length < 10)
				continue;
			int bytesNum = Integer.parseInt(msgArr[3], 16) - 2;
			if (msgArr.length < 6 + bytesNum)
				continue;
			for (int i = 7; i < bytesNum + 6; i += 2) {
				int tmp = Integer.parseInt(msgArr[i], 16);
				int value = Integer.parseInt(msgArr[i - 1], 16) * 256 + tmp;
				if (i % 6 == 1)
					p1.add(value);
				else if (i % 6 == 3)
					p2.add(value);
				else if (i % 6 == 5)
					p3.add(value);
			}
		}
		scanData.add(p1);
		scanData.add(p2);
		scanData.add(p3);

		return scanData;
	}
	
	/**
	 * 将各帧的数据字节解析为Integer，依次添加到generalResponseList中
	 * @param combineList
	 * @return
	 */
	public static List<Integer> framesToIntList(List<String> combineList){
		// Concatenates the data bytes after the two command bytes of each frame, as unsigned
		// values, into one list. A frame with fewer tokens than its length promises contributes
		// what it has, and frames under six tokens are skipped.
		List<Integer> generalResponseList = new ArrayList<Integer>();
		for (String oneFrame : combineList) {
			if (oneFrame == null || oneFrame.length() <= 0)
				continue;
			String[] msgArr = oneFrame.trim().split(" ");
			if (msgArr.length < 6){
				continue;
			}
			int bytesNum = Integer.parseInt(msgArr[3], 16) - 2;
			for (int i = 6; i < bytesNum + 6 && i<msgArr.length; i++) {
				generalResponseList.add(Integer.parseInt(msgArr[i], 16));
			}

		}
		return generalResponseList;
	}

	/**
	 * Decodes a 27-token log frame (length 20): tokens 6-11 become the time as six decimal numbers
	 * each followed by a space, tokens 12-15 hold 32 power fault bits, tokens 16-19 hold 32 safety
	 * fault bits, and token 22 picks a typeArray entry when below 6. Tokens 20, 21 and the
	 * checksum are not read, and any other token count gives an empty list.
	 */
	public static List<String> parseLog(String response) {
		List<String> result = new ArrayList<String>();
		if (response == null || response.length() <= 0)
			return result;
		String[] msgArr = response.trim().split(" ");
		if (msgArr.length == 27) {
			List<String> pList = new ArrayList<String>();
			List<String> sList = new ArrayList<String>();
			String type = "", time = "";
			for (int i = 0; i < msgArr.length; ++i) {
				if (i < 6)
					continue;
				String tmp = msgArr[i];
				if (i < 12) {
					time += Integer.parseInt(tmp, 16) + " ";
				} else if (i < 16) {
					int data = Integer.parseInt(tmp, 16);
					// Bits are read low bit first, with byte 12 holding indices 0-7, byte 13
					// indices 8-15 and so on; token 12 of 05 adds "PV Over Current(HW)" and "Bus
					// Over Voltage(HW)". Both name tables have 32 rows, so every index 0-31 has a
					// row.
					for (int j = 0; j <= 7; ++j) {
						if ((data & 0x1) == 1) {
							int index = j + (i - 12) * 8;
							pList.add(powerErrorArray[index][0] + " "
									+ powerErrorArray[index][1]);
						}
						data >>= 1;
					}
				} else if (i < 20) {
					int data = Integer.parseInt(tmp, 16);
					for (int j = 0; j <= 7; ++j) {
						if ((data & 0x1) == 1) {
							int index = j + (i - 16) * 8;
							sList.add(safetyErrorArray[index][0] + " "
									+ safetyErrorArray[index][1]);
						}
						data >>= 1;
					}
				} else if (i == 22) {
					int t = Integer.parseInt(tmp, 16);
					if (t < 6)
						type += typeArray[t];
				}
			}
			// Output order: time, power faults, safety faults, then the type text, which is empty
			// if none was set; each fault carries a trailing space.
			result.add(time);
			for (String ss : pList)
				result.add(ss + " ");
			for (String ss : sList)
				result.add(ss + " ");
			result.add(type);
		}
		return result;

	}

	/**
	 * Same layout as parseLog but returns a DeviceLog and checks an 8-bit additive checksum of
	 * tokens 6 to 22 against token 23. On a mismatch, end limits which fields are decoded, and the
	 * frame's raw hex, split by "|" into its fields, is added as an extra safety entry. Null,
	 * empty or non-27-token input returns the DeviceLog without calling setLog.
	 */
	public static DeviceLog parseDeviceLog(String response) {
		Log.d("logData","parsing:"+response);
		
		DeviceLog deviceLog=new DeviceLog();
		
		if (response == null || response.length() <= 0)
			return deviceLog;
		String[] msgArr = response.trim().split(" ");
		if (msgArr.length == 27) {
			
			List<String[]> pList = new ArrayList<String[]>();
			List<String[]> sList = new ArrayList<String[]>();
			String time = "", typeString = "";
			int start=6,end=27;
			
			int crc=0;
			// The sum is kept modulo 256: tokens adding up to 0x1F3 leave 0xF3, which must equal
			// token 23.
			for(int i=start;i<23;++i)
			{
				int temp=(Integer.parseInt(msgArr[i], 16)<0)?Integer.parseInt(msgArr[i], 16)+256:Integer.parseInt(msgArr[i], 16);
				
				crc+=temp;
				crc=crc&255;
				
			}
			
			// 校验失败时，若为结束标记则找出与结束标记不一致的位置
			if(crc!=Integer.parseInt(msgArr[23], 16))
			{
				// When token 23 is 2A, tokens 23 down to 6 are compared with the 18 bytes of
				// END_MESSAGE; at the first difference found from the back, end becomes one below
				// that position, and if all match end stays 27. Any other token 23 sets end to 0,
				// so no field is decoded.
				if(msgArr[23].equals("2A"))
				{
					byte[] temp = END_MESSAGE.getBytes();
					for(int i=5+18;i>5;--i)
					{
						if(temp[i-6]!=Integer.parseInt(msgArr[i], 16))
						{
							end=i-1;
							break;
						}
					}
				}
				else
					end=0;
			}
			
			// Tokens past end are skipped; with end at 27 the whole frame is read as in parseLog.
			for (int i = 0; i < msgArr.length; ++i) {
				if (i < 6||i>end)
					continue;
				String tmp = msgArr[i];
				if (i < 12) {
					time += Integer.parseInt(tmp, 16) + " ";
				} else if (i < 16) {
					int data = Integer.parseInt(tmp, 16);
					for (int j = 0; j <= 7; ++j) {
						if ((data & 0x1) == 1) {
							int index = j + (i - 12) * 8;
							pList.add(powerErrorArray[index]);
						}
						data >>= 1;
					}
				} else if (i < 20) {
					int data = Integer.parseInt(tmp, 16);
					for (int j = 0; j <= 7; ++j) {
						if ((data & 0x1) == 1) {
							int index = j + (i - 16) * 8;
							sList.add(safetyErrorArray[index]);
						}
						data >>= 1;
					}
				} else if (i == 22) {
					int t = Integer.parseInt(tmp, 16);
					if (t < 6)
						typeString += typeArray[t];
				}
			}
			
			Log.e("CRC","crc:"+crc+" "+msgArr[23]);
			
			// Raw dump of tokens 6-22 with "|" after tokens 8, 11, 15, 19, 21 and 22, and "||"
			// after the end position when it falls in that range.
			String tempString="";
			for(int i=start;i<23;++i)
			{
				tempString+=msgArr[i]+" ";
				if(i==8)tempString+="|";
				if(i==11)tempString+="|";
				if(i==15)tempString+="|";
				
				if(i==19)tempString+="|";
				
				if(i==21)tempString+="|";
				if(i==22)tempString+="|";
				
				if(end>0&&i==end) tempString+="||";
			}
			
			// The dump goes in as a {text, ""} pair, the same shape as the rows of
			// safetyErrorArray.
			if(crc!=Integer.parseInt(msgArr[23], 16))
			{
				String[] error={tempString,""};
				sList.add(error);
			}
			
			deviceLog.setLog(time, pList, sList, typeString);
		}
		return deviceLog;
	}

	/**
	 * True when error equals the first field of some row of powerErrorArray, such as "Grid Over
	 * Voltage"; the match is exact and case-sensitive.
	 */
	public static boolean isPowerError(String error) {
		for (String[] ss : powerErrorArray) {
			if (error.equals(ss[0]))
				return true;
		}
		return false;
	}

	/**
	 * String resource ids for power faults, indexed by the bit positions parseCurrentError reads;
	 * its 28 entries cover indices 0-27, and higher set bits are ignored there.
	 */
	private static int[] powerErrors = {
			R.string.ERR_DC_OCP,
			R.string.ERR_AC_OCP,
			R.string.ERR_BUS_OVP,
			R.string.ERR_HK_UVP,
			
			R.string.ERR_BAT_OCP,
			R.string.ERR_BAT_OVP,
			R.string.ERR_HW_TOTAL,
			R.string.ERR_GRID_SW_OCP,
			
			R.string.ERR_BAT_SW_OCP,
			R.string.ERR_BAT_SW_OVP,
			R.string.ERR_BAT_SW_UVP,
			R.string.ERR_BUS_SW_OVP,
			
			R.string.ERR_BUS_SW_UVP,
			R.string.ERR_GRID_LOW,
			R.string.ERR_GRID_HIGH,
			R.string.ERR_GRID_FRQ_LOW,
			
			R.string.ERR_GRID_FRQ_HIGH,
			R.string.ERR_PV_CRIT_LOW,
			R.string.ERR_BUS_UNBALANCE,
			R.string.ERR_COMP_FAULT,
			
			R.string.ERR_GRID_CONF,
			R.string.ERR_INV_VOLT,
			R.string.ERR_SAFETY_BAD,
			R.string.ERR_STAN_IMPOT,
			
			R.string.ERR_STAN_EXPOT,
			R.string.ERR_ACTI_IMPOT,
			R.string.ERR_OVER_MODULE,
			R.string.ERR_ISLANDING
			};

	/**
	 * Safety counterpart with 29 entries, covering indices 0-28.
	 */
	private static int[] safetyErrors = {
			R.string.ERR_L1N_OV,
			R.string.ERR_L1N_UV,
			R.string.ERR_L2N_OV,
			R.string.ERR_L2N_UV,//3
			R.string.ERR_L3N_OV,
			R.string.ERR_L3N_UV, //5
			R.string.ERR_L12_OV,
			R.string.ERR_L12_UV, //7
			R.string.ERR_L23_OV,
			R.string.ERR_L23_UV,//9
			R.string.ERR_L31_OV,
			R.string.ERR_L31_UV,//11
			R.string.ERR_FREQ_HIGH,
			R.string.ERR_FREQ_LOW,//13
			R.string.ERR_GRID_RECONN,
			R.string.ERR_NLINE_CHECK,
			R.string.ERR_CPU1_CONFIG,
			R.string.ERR_FLASH_BAD,
			R.string.ERR_ISO_BAD,
			R.string.ERR_RCD_CT_BAD,
			R.string.ERR_RCD_BAD,
			R.string.ERR_RLY_BAD,
			R.string.ERR_ARC_GEN_BAD,
			R.string.ERR_ARC_MISTRIG,
			R.string.ERR_AFCI_FAULT,
			R.string.ERR_APS_BAD,
			R.string.ERR_MICRO,
			R.string.ERR_TEMP_HIGH,
			R.string.ERR_TEMP_LOW
			};

	/**
	 * {name, ""} rows for the 32 power fault bits parseLog and parseDeviceLog decode; row index
	 * equals bit index, and the last four placeholder rows give every bit 0-31 a row.
	 */
	private static String[][] powerErrorArray = {
			{ "PV Over Current(HW)", "" },
			{ "AC Over Current(HW)", "" },
			{ "Bus Over Voltage(HW)", "" },
			{ "Aux Power Fault", "" },

			{ "Battery Over Current(HW)", "" },// bat hw ocp alert
			{ "Battery Over Voltage(HW)", "" },
			{ "Hardware Error Total", "" },
			{ "AC Over Current(SW)", "" },

			{ "Battery Over Current(SW)", "" },// bat swocp
			{ "Battery Over Voltage(SW)", "" },// batovp
			{ "Battery Under Voltage(SW)", "" },
			{ "Bus Over Voltage(SW)", "" },

			{ "Bus Under Voltage(SW)", "" },

			{ "Grid Under Voltage", "" },
			{ "Grid Over Voltage", "" },
			{ "Grid Under Frequency", "" },

			{ "Grid Over Frequency", "" },// SW
			{ "PV Under Voltage", "" },
			{ "Bus Unbalance", "" }, // Hx FFT (H11) real time delta value of
										// 2 bus.
			{ "Comparator Fault", "" },

			{ "Grid Configure Fault", "" },

			{ "Inverter Voltage Abnormal", "" },
			{ "Safety Relative Function Fault", "" }, // HW alert to forbid
														// system turn on

			{ "Import OP at NEM Standby", "" },// NEM check
			{ "Export OP at NEM Standby", "" },// NEM check
			{ "Import OP at NEM Active", "" },// NEM check

			{ "Over Module", "" },
			{ "Islanding Detected", "" },

			{ "N/D(28)", "" },
			{ "N/D(29)", "" },
			{ "N/D(30)", "" },
			{ "N/D(31)", "" } };

	/**
	 * Same for the 32 safety fault bits.
	 */
	private static String[][] safetyErrorArray = {
			{ "L1N Over Voltage", "" },
			{ "L1N Under Voltage", "" },
			{ "L2N Over Voltage", "" },
			{ "L2N Under Voltage", "" },
			{ "L3N Over Voltage", "" },
			{ "L3N Under Voltage", "" },
			{ "L12 Over Voltage", "" },
			{ "L12 Under Voltage", "" },

			{ "L23 Over Voltage", "" },
			{ "L23 Under Voltage", "" },
			{ "L31 Over Voltage", "" },
			{ "L31 Under Voltage", "" },

			{ "Over Frequency", "" },
			{ "Under Frequency", "" },
			{ "Grid Reconnection Fault", "" },
			{ "Neutral Line Detection Fault", "" },

			{ "Software Version Conflict", "" }, // (SW) cpu1 fail to read
													// cpu2 config file
			{ "Flash Operation Fault", "" }, // (SW) cpu1 fail to burn grid
												// code to flash
			{ "Ground Fault(ISO)", "" },
			{ "RCD Self-test Fault", "" },

			{ "Ground Fault(RCD)", "" },
			{ "Relay Self-test Fault", "" },
			{ "Arc Self-test Fault", "" },
			{ "Arc Mis-trigger", "" },

			{ "Arc Fault Detected", "" },
			{ "Aux Power Voltage Abnormal(SAF)", "" },
			{ "Micro-electronic Fault", "" }, // cpu2 read cpu1 data
												// lost/corrupted (SW) cpu2 read
												// cpu1 version lost/corruped
			{ "Over Temperature", "" },

			{ "Under Temperature", "" },
			{ "N/D(29)", "" },
			{ "N/D(30)", "" },
			{ "N/D(31)", "" } };

	/**
	 * Names for the type byte, token 22 of a log frame; the parsers index it only with 0-5,
	 * matching its six entries.
	 */
	private static String[] typeArray = { "NONE", "Startup", "relay check",
			"relay soft on", "relay on check", "normal operation" };

	/**
	 * 获取电源主板固件异常描述数组
	 * @return 异常描述数组
	 */
	public static String[][] getPowerErrorArray(){
		// Returns the shared array itself, so a caller's changes show up in later parsing.
		return powerErrorArray;
	}
	
	/**
	 * 获取安规主板固件异常描述数组
	 * @return 异常描述数组
	 */
	public static String[][] getSafetyErrorArray(){
		return safetyErrorArray;
	}
	
	/**
	 * Also the shared array, not a copy.
	 */
	public static String[] getTypeArray(){
		return typeArray;
	}
	
	/**
	 * 按format指定的进制解析data中的每个值，组成带CRC的消息
	 * @param data
	 * @param format
	 * @return
	 */
	public static byte[] generateByteMessage(List<String> data, String format) {
		// Builds a frame from text values: data is the whole payload, command bytes included, so
		// its size becomes the length byte and at least two items are needed. FORMAT_DEC means
		// base 10 and FORMAT_HEX base 16; any other format leaves radix 0, which Integer.parseInt
		// rejects, so every item fails. No 0x80 is added to the command.
		final int[] header = { 0x02, 0x05, 0x01};
		if (data == null || data.size()<2)
			return new byte[0];

		int counter = 0;
		int[] message = new int[header.length + 1 + data.size() + 3];
		for (int c : header)
			message[counter++] = c;
		
		message[counter++] = data.size();
		int radix=0;
		if(format.equals(FORMAT_DEC))
			radix=10;
		else if(format.equals(FORMAT_HEX))
			radix=16;
	
		for (int i=0;i<data.size();i++) {
			try{
				// A value that fails to parse leaves its slot 0; the stack trace is printed and
				// DebugActivity.debugHandler receives a Message whose what is the item's index.
				// Building carries on, so the frame is returned with the checksum taken over the
				// zeroed slot.
				message[counter++] = Integer.parseInt(data.get(i),radix);
			}
			catch(Exception e){
				e.printStackTrace();
				Message msg=new Message();
				msg.what=i;
				DebugActivity.debugHandler.sendMessage(msg);
			}
		}

		int[] crc = generateCRC(Arrays.copyOfRange(message, 0,
				message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		byte[] ret = new byte[message.length];
		counter = 0;
		for (int c : message)
			ret[counter++] = (byte) c;

		return ret;
	}
	
	/**
	 * 格式：
     * 2 5 1 <len> <data> <cmd，带参数时加0x80> [<para>] <crc> 3
	 * @param data
	 * @param cmd
	 * @param para
	 * @return
	 */
	public static byte[] generateByteMessage(int data, int cmd, int[] para) {
		final int[] header = { 0x02, 0x05, 0x01};
		// Builds a frame from raw command bytes, data being the first command byte and cmd the
		// second. cmd + 128 is used whenever para is non-empty, whatever cmd is: data 0x78, cmd
		// 0x09 and para {1} give the payload 78 89 01 with length 3.
		int[] message = new int[header.length + 1 + 2 + para.length + 3];
		int counter = 0;
		for (int c : header)
			message[counter++] = c;
		message[counter++] = 2 + para.length;
		message[counter++] = data;
		if (para.length > 0) {
			message[counter++] = cmd + 128;
		} else {
			message[counter++] = cmd;
		}		
		for (int c : para)
			message[counter++] = c;

		int[] crc = generateCRC(Arrays.copyOfRange(message, 0,
				message.length - 3));
		for (int c : crc)
			message[counter++] = c;
		message[counter] = 0x03;

		byte[] request = new byte[message.length];
		counter = 0;
		for (int c : message)
			request[counter++] = (byte) c;

		return request;
	}

	public static String parseVersion(byte[] response) {
		// Version text is bytes 6 and 7 as signed numbers and byte 8 as unsigned: 01 02 FA gives
		// "1.2.250". Null, under 12 bytes or a rejection gives "N/A".
		if (response == null || response.length < 12 || response[1] == 0x15) {
			return "N/A";
		}
		return response[6] + "." + response[7] + "."
				+ (response[8] >= 0 ? response[8] : response[8] + 256);
	}

	// 解析异常
	public static List<String> parseCurrentError(Context ctx,
			byte[] response, String errorType) {
		List<String> result = new ArrayList<String>();
		// Short replies (under 13 bytes) and rejections give a list holding only
		// ERROR_NOT_AVAILABLE, while a reply with no bits set gives an empty list.
		if (response == null || response.length < 13 || response[1] == 0x15) {
			result.add(MessageManager.ERROR_NOT_AVAILABLE);
			return result;
		}
			
		// Fault bits run from byte 9 backward: byte 9 holds indices 0-7 and byte 6 holds 24-31,
		// the reverse of parseLog's byte order. Bits are read low first, so byte 9 = 03 with
		// ERROR_TYPE_POWER yields the texts of ERR_DC_OCP and ERR_AC_OCP; an errorType other than
		// the two constants adds nothing.
		for (int i = 9; i >= 6; --i) {
			// A negative byte sign-extends, but only its low eight bits are tested, since the
			// eighth round reaches bit 7.
			int tmp = response[i];
			for (int j = 0; j < 8; ++j) {
				if ((tmp & 0x1) == 1) {
					int index = j + (9 - i) * 8;
					if (errorType.equals(MessageManager.ERROR_TYPE_POWER)
							&& index < powerErrors.length) {
						result.add(ctx.getString(powerErrors[index]));
					} else if (errorType.equals(MessageManager.ERROR_TYPE_SAFETY)
							&& index < safetyErrors.length)
						result.add(ctx.getString(safetyErrors[index]));
				}
				tmp >>= 1;
			}
		}
		return result;
	}

	/**
	 * 判断是是否返回了复位成功的消息
	 * 
	 * @param response
	 * @return
	 */
	public static boolean isArcReset(byte[] response) {
		// Matches command bytes 4 and 5 of a frame starting 02; the (byte) cast is needed because
		// 0x84 as a Java byte is -124, and the int 0x84 would never equal a byte.
		return (response.length > 6 && response[0] == 2
				&& response[4] == 0x1b
				&& response[5] == (byte) 0x84);
	}

	/**
	 * 判断arc自检成功的消息
	 * 
	 * @param response
	 * @return
	 */
	public static boolean isArcSelfTest(byte[] response) {
		// Same test for command bytes 77 8F.
		return (response.length > 6 && response[0] == 2
				&& response[4] == 0x77 && response[5] == (byte) 0x8f);
	}

	/**
	 * 判断rcd自检成功的消息
	 * 
	 * @param response
	 * @return
	 */
	public static boolean isRcdReset(byte[] response) {
		// Same test for 73 94, the bytes stored under "RcdReset".
		return (response.length > 6 && response[0] == 2
				&& response[4] == 0x73 && response[5] == (byte) 0x94);
	}

	/**
	 * 判断设置消息是否成功
	 * 
	 * @param setCmd
	 *            发送的消息
	 * @param response
	 *            返回的消息
	 * @return
	 */
	public static boolean isMessageRespondSuccess(byte[] setCmd,
			byte[] response) {
		// True when the reply starts 02 and repeats the request's command bytes exactly; unlike
		// isCMDEquals, byte 1 is not looked at and a 0x80 difference in byte 5 is not allowed.
		return setCmd.length > 6 && response.length > 6
				&& response[0] == 2 && response[4] == setCmd[4]
				&& response[5] == setCmd[5];
	}

	/**
	 * Parses space-separated hex tokens back into bytes, the reverse of byteArrayToHexString: "02
	 * FF" gives {2, -1}. Null or empty input gives null, and the result is logged as signed
	 * decimals.
	 */
	public static byte[] stringToByteArray(String hexStringOfByte) {
		if(hexStringOfByte==null||hexStringOfByte.length()<=0) return null;
		String[] temp=hexStringOfByte.trim().split(" ");
		byte[] result= new byte[temp.length];
		for(int i=0;i<result.length;++i)
			result[i]=(byte)Integer.parseInt(temp[i],16);
		
			
		String tempString="";
		for(int c:result)
			tempString+=c+" ";
		
		Log.d("modbus","toByteArray:"+tempString);
		
		return result;
	}
	
	/**
	 * Reads a serial number made of digit characters: the length is byte 3 and the characters sit
	 * at 6 to length+3, after the command, each reduced by 0x30, so bytes 31 32 yield {1, 2}.
	 * Arrays under 4 bytes or shorter than length+4 give an empty array.
	 */
	public static int[] parseSerialNumber(byte[] bytes) {
		if (bytes.length < 4)
			return new int[0];
		int len = bytes[3];
		if (bytes.length < len + 4)
			return new int[0];
		int[] ret = new int[len - 2];
		for (int i = 6; i < 4 + len; ++i)
			ret[i - 6] = bytes[i] - 0x30;
		return ret;
	}
	
	/**
	 * Same digits joined into text; a byte that is not a digit gives its offset from 0x30, so 0x41
	 * adds "17".
	 */
	public static String parseSerialNumberToString(byte[] bytes){
		if(bytes.length<4) return "";
		int len = bytes[3];
		if (bytes.length < len + 4)
			return "";
		String ret="";
		for (int i = 6; i < 4 + len; ++i)
			ret += (String.valueOf(bytes[i] - 0x30));
		return ret;
	}
	
	/**
	 * Accepts only a complete reply to the "SerialNumber" command (bytes 4-5 equal 00 09) that
	 * ends in 03 and is exactly length+7 bytes; its data after the command is decoded as US-ASCII
	 * and trimmed, and anything else gives an empty string.
	 */
	public static String getFullSerialNumber(byte[] sn){
		Log.d(TAG, "to parse: "+byteArrayToHexString(sn));
		String ret;
		//incomplete
		if (sn.length <= 7 || sn[4] != 0x00 || sn[5] != 0x09
				|| sn[sn.length - 1] != 0x03 || sn[3] + 7 != sn.length)
			ret = "";
		else {
			byte[] result = new byte[sn[3] - 2];
			for (int i = 0; i < sn[3] - 2; ++i)
				result[i] = sn[i + 6];
			String str;
			try {
				str = new String(result, "US-ASCII");
				ret = str;
			} catch (Exception e) {
				ret = "";
			}
		}
		
		return ret.trim();
	}
	
	/**
	 * The reply must start 02 with 06 or 15 in byte 1; byte 4 must match the request and byte 5
	 * must match exactly or differ by 0x80. Request 89 against reply 09 is -119 against 9 as Java
	 * bytes, a difference of 128, so it passes.
	 */
	public static boolean isCMDEquals(byte[] sendData, byte[] receivedData){
		//正确应答有两种可能性：01 06/或者05 81
		//异常应答只有一种可能：15 8x
		if(sendData.length<6||receivedData.length<6) return false;
		if(receivedData[0]!=0x02||(receivedData[1]!=0x15&&receivedData[1]!=0x06)) return false;
		if(sendData[4]!=receivedData[4]||(sendData[5]!=receivedData[5]&&Math.abs(sendData[5]-receivedData[5])!=128)) return false;
		
		return true;
	}
	
	/**
	 * Checks a received frame, held in sendData, against the command bytes stored under a table
	 * key with the same 06/15 and 0x80 rules; it needs more than six bytes and a leading 02. Since
	 * && binds before ||, the test fails when byte 4 differs, or when byte 5 differs by something
	 * other than 128.
	 */
	public static boolean isCMDEquals(byte[] sendData, String command){
		//正确应答有两种可能性：01 06/或者05 81
		//异常应答只有一种可能：15 8x
		int[] tempCmd=MessageManager.getCommand(command);
		if(sendData.length<=6||sendData[0]!=0x02) return false;
		if(sendData[1]!=0x15&&sendData[1]!=0x06) return false;
		if(sendData[4]!=(byte)tempCmd[0]||(sendData[5]!=(byte)tempCmd[1])&&Math.abs(sendData[5]-(byte)tempCmd[1])!=128) 
		{
			return false;
		}
		
		
		
		return true;
	}
	
	/**
	 * Returns the table's own array for command, not a copy, so callers must not change it; an
	 * unknown key logs an error and gives an empty array.
	 */
	public static int[] getCommand(String command)
	{
		int[] temp;
		if(!messageLibrary.containsKey(command))
		{
			Log.e("","FAILED TO GET COMMAND:"+command);
			temp=new int[0];
		}
		else
		{
			temp= messageLibrary.get(command);
		}
		
		
		return temp;
	}
	
	/**
	 * True when the list has at least nine elements, ends with 03, and its two elements before the
	 * 03 equal the CRC, low byte then high, of everything before them. Elements are compared after
	 * unboxing, so they must be stored unsigned (0-255) to match.
	 */
	public static boolean isWholeWithCRC(List<Integer> integerList)
	{
		if(integerList==null||integerList.size()<9) return false;
		if(integerList.get(integerList.size()-1)!=3) return false;
		
		Integer[] dataArray = integerList.toArray(new Integer[integerList.size()]);
		int[] crc=MessageManager.generateCRC(Arrays.copyOfRange(dataArray, 0,
				dataArray.length - 3));
		
		if(crc[0]!=integerList.get(integerList.size()-3)||crc[1]!=integerList.get(integerList.size()-2)) return false;
		
		return true;
	}
	
	/**
	 * True once the list holds at least length+7 elements, length being element 3 taken as
	 * unsigned; lists under nine elements give false.
	 */
	public static boolean isNoMoreBlocks(List<Integer> integerList){
		if(integerList==null||integerList.size()<9) return false;
		int num=(int)integerList.get(3);
		if(num<0)
			num+=256;
		if(integerList.size()-7>=num) return true;
		
		return false;	
	}
	
	/**
	 * Shows tip as the title of the single shared dialog, building a new one when none exists or
	 * the old one belongs to a different context, and dismissing it first if it is on screen so
	 * the new title replaces it.
	 */
	public static void showCommonDialog(Context mContext, String tip)
	{
		if (commonDialog == null||commonDialog.getContext()!=mContext) {
			commonDialog = new AlertDialog.Builder(mContext,R.style.AlertDialog).setTitle("")
					.setMessage("").create();
		}
		if (commonDialog.isShowing()) {
			commonDialog.dismiss();
		}
		commonDialog.setTitle(tip);
		commonDialog.show();
	}
	
	/**
	 * Returns the data after the command, from index 6 up to the checksum, as text in the
	 * platform's default charset, with each element cut to its low eight bits. A message under
	 * nine elements, a rejection or a size other than length+7 gives "nak".
	 */
	public static String getMessageContentString(Integer[] messageIntegers)
	{
		if(messageIntegers.length<9||messageIntegers[1]==21||messageIntegers[3]+7!=messageIntegers.length)
			return "nak";
		
		byte[] messageBytes=new byte[messageIntegers.length];
		for(int i=0;i<messageIntegers.length;++i)
			messageBytes[i]=(byte)(messageIntegers[i]&255);
		
		String ret=new String(Arrays.copyOfRange(messageBytes, 6, messageIntegers.length-3));
		return ret;
	
	}
	
	/**
	 * Byte-array counterpart with the same checks and the same "nak" result.
	 */
	public static String getMessageContentString(byte[] messageBytes)
	{
		String ret="nak";
		
		if(messageBytes.length<9) return ret;
		if(messageBytes[1]==21||messageBytes[3]+7!=messageBytes.length)
			return ret;
		
		for(int i=0;i<messageBytes.length;++i)
		{
			if(messageBytes[i]<0) messageBytes[i]+=256;
		}
		
		ret=new String(Arrays.copyOfRange(messageBytes, 6, messageBytes.length-3));
		
		return ret;
	
	}

}
