/*
 * Checks the frames of the two message managers and a few ConfigManager rules against fixed hex
 * strings. A MessageManager frame runs 02, then 05 for a request or 06 for a reply, then 01, a
 * length counting command plus data, two command bytes, data, two CRC bytes and 03. A 15 in place
 * of 05 or 06 marks a reply that the parsers treat as failed. ModbusMessageManager frames start 01
 * and a function code and end in a CRC-16. The ConfigManager test changes the static system
 * version and with it MessageManager.cmdReadEnergy.
 */
package com.hz.iriszhao.nxtool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;

/** MessageManager's and ModbusMessageManager's frames and parsers, and ConfigManager. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /**
     * Trimmed so the expected strings need no space at either end.
     */
    private static String hex(byte[] frame) {
        return MessageManager.byteArrayToHexString(frame).trim();
    }

    private static byte[] bytes(String hex) {
        return MessageManager.stringToByteArray(hex);
    }

    @Test
    public void messageFramesCarryTheirCommandValueAndCrc() {
        // Length 02 counts just the two command bytes 00 09; AC 3A is the CRC.
        assertEquals("02 05 01 02 00 09 AC 3A 03", hex(MessageManager.generateByteMessage("SerialNumber")));
        assertArrayEquals(new int[]{2, 5, 1, 2, 0, 9, 0xAC, 0x3A, 3}, MessageManager.generateMessage("SerialNumber"));
        // A single int value goes out as two bytes, 300 as 01 2C, which raises the length to 04.
        assertEquals("02 05 01 04 78 05 01 2C AD FD 03", hex(MessageManager.generateByteMessage("SystemVersion", 300)));
        assertArrayEquals(new int[]{2, 5, 1, 4, 0x78, 5, 1, 0x2C, 0xAD, 0xFD, 3}, MessageManager.generateMessage("SystemVersion", 300));
        // a write with data adds 0x80 to the command's second byte
        assertEquals("02 05 01 04 08 81 01 02 77 08 03", hex(MessageManager.generateByteMessage("FirstLaunch", new int[]{1, 2})));
        // Hex strings given as a list, or the command as two numbers with no data, build the same
        // SerialNumber frame.
        assertEquals("02 05 01 02 00 09 AC 3A 03", hex(MessageManager.generateByteMessage(Arrays.asList("00", "09"), MessageManager.FORMAT_HEX)));
        assertEquals("02 05 01 02 00 09 AC 3A 03", hex(MessageManager.generateByteMessage(0, 9, new int[0])));
        // An unknown command name, or a one-item list in decimal format, yields an empty array
        // rather than an exception.
        assertEquals(0, MessageManager.generateByteMessage("NoSuchCommand").length);
        assertEquals(0, MessageManager.generateByteMessage(Collections.singletonList("00"), MessageManager.FORMAT_DEC).length);
        // a negative slot is sent as its low byte, and the CRC is that of the byte
        assertArrayEquals(MessageManager.generateCRC(new int[]{2, 5, 1, 4, 8, 0x81, 0xFF, 0xFE}),
                MessageManager.generateCRC(new int[]{2, 5, 1, 4, 8, 0x81, -1, -2}));
    }

    @Test
    public void repliesAreCheckedForNakLengthAndCommand() {
        // Only command bytes are compared. 08 01 matches the reply's 08 81, since the write bit is
        // ignored, while 00 0A does not match 00 09.
        byte[] serialNumber = MessageManager.generateByteMessage("SerialNumber");
        assertTrue(MessageManager.isCMDEquals(serialNumber, bytes("02 06 01 02 00 09 00 00 03")));
        assertTrue(MessageManager.isCMDEquals(bytes("02 05 01 02 08 01 00 00 03"), bytes("02 06 01 02 08 81 00 00 03")));
        assertFalse(MessageManager.isCMDEquals(serialNumber, bytes("02 06 01 02 00 0A 00 00 03")));
        assertTrue(MessageManager.isCMDEquals(bytes("02 15 01 02 00 09 00 00 03"), "SerialNumber"));
        // A one-byte zero array also returns true.
        assertTrue(MessageManager.check15(bytes("02 15")));
        assertTrue(MessageManager.check15(new byte[1]));
        // A 15 reply reads as -1. FF FE reads as -2 signed and 65534 unsigned, and four FF bytes
        // read as 4294967295.
        assertEquals(-1, MessageManager.getMessageContent("02 15 01 04 00 01 00 05 00 00 03"));
        assertEquals(-2, MessageManager.getMessageContent("02 06 01 04 00 01 FF FE 00 00 03"));
        assertEquals(65534, MessageManager.getMessageContentUnsigned("02 06 01 04 00 01 FF FE 00 00 03"));
        assertEquals(4294967295L, MessageManager.getMessageContentLong("02 06 01 06 19 01 FF FF FF FF 00 00 03"));
        List<Integer> whole = new ArrayList<>();
        for (int b : MessageManager.generateMessage("PinMessage")) whole.add(b);
        assertTrue(MessageManager.isWholeWithCRC(whole));
        assertTrue(MessageManager.isNoMoreBlocks(whole));
        // Index 4 is the first command byte, so changing it breaks the CRC; the first eight items
        // alone are not accepted as the last block.
        whole.set(4, 7);
        assertFalse(MessageManager.isWholeWithCRC(whole));
        assertFalse(MessageManager.isNoMoreBlocks(whole.subList(0, 8)));
        // Length 14 hex is 20 bytes, but only two follow the command, so more remains; a complete
        // frame leaves nothing.
        assertFalse(MessageManager.generalBlockRemains("02 06 01 02 00 09 00 00 03"));
        assertTrue(MessageManager.generalBlockRemains("02 06 01 14 00 09 41 42"));
    }

    @Test
    public void parsersReadTheirFields() {
        // Data words pair up big-endian: 01 02 is 258 and 03 04 is 772.
        assertArrayEquals(new int[]{258, 772}, MessageManager.getLongMessageContent("02 06 01 06 00 01 01 02 03 04 00 00 03"));
        // Words alternate between a time (hours, then minutes) and a signed value. 08 1E is 8 × 60
        // + 30 = 510, 0C 1E is 750, and FF FE is -2. A frame without its closing bytes gives an
        // empty array.
        assertArrayEquals(new int[]{510, 100, 750, -2}, MessageManager.getHistoryMessageContent("02 06 01 0A 12 22 08 1E 00 64 0C 1E FF FE 00 00 03"));
        assertEquals(0, MessageManager.getHistoryMessageContent("02 06 01 0A 12 22 08 1E 00 64").length);
        // Four bytes 00 01 00 00 make one 32-bit value, 65536.
        assertArrayEquals(new int[]{65536}, MessageManager.getMonthlyEnergyMessageContent("02 06 01 06 78 68 00 01 00 00 00 00 03"));
        byte[] sn = bytes("02 06 01 05 00 09 41 42 43 00 00 03");
        // Bytes 41 42 43 are ASCII ABC; a copy one byte short gives an empty string.
        assertEquals("ABC", MessageManager.getFullSerialNumber(sn));
        assertEquals("", MessageManager.getFullSerialNumber(Arrays.copyOf(sn, 11)));
        // ASCII digits 31 32 33 become the numbers 1, 2, 3.
        assertArrayEquals(new int[]{1, 2, 3}, MessageManager.parseSerialNumber(bytes("02 06 01 05 00 09 31 32 33 00 00 03")));
        // Three version bytes print as dotted decimals, C8 as 200; a 15 reply prints N/A.
        assertEquals("1.3.200", MessageManager.parseVersion(bytes("02 06 01 05 78 05 01 03 C8 00 00 03")));
        assertEquals("N/A", MessageManager.parseVersion(bytes("02 15 01 05 78 05 01 03 C8 00 00 03")));
        // The word after command 79 15, 00 0C, gives 12; a cut frame gives 0.
        assertEquals(12, MessageManager.getPVLength("02 06 01 04 79 15 00 0C 00 00 03"));
        assertEquals(0, MessageManager.getPVLength("02 06 01 04 79 15 00"));
        // Data 01 02 00 00 counts as standby; a last byte of 01 does not.
        assertTrue(MessageManager.checkStandBy("02 06 01 06 6E 05 01 02 00 00 00 00 03"));
        assertFalse(MessageManager.checkStandBy("02 06 01 06 6E 05 01 02 00 01 00 00 03"));
        Context context = RuntimeEnvironment.getApplication();
        // Power bits 0x00100004 set bits 2 and 20 and give two names; a reply with no data gives
        // only ERROR_NOT_AVAILABLE.
        assertEquals(Arrays.asList("Bus Over Voltage(HW)", "Grid Configure Fault"),
                MessageManager.parseCurrentError(context, bytes("02 06 01 06 79 02 00 10 00 04 00 00 03"), MessageManager.ERROR_TYPE_POWER));
        assertEquals(Collections.singletonList(MessageManager.ERROR_NOT_AVAILABLE),
                MessageManager.parseCurrentError(context, bytes("02 06 01 02 79 02 00 00 03"), MessageManager.ERROR_TYPE_SAFETY));
        // Each 16-bit word goes into a list of its own: 01 F4 = 500, 00 0A = 10, 13 88 = 5000.
        List<List<Integer>> iv = MessageManager.parseIVScanData(Collections.singletonList("02 06 01 08 79 11 01 F4 00 0A 13 88 00 00 03"));
        assertEquals("[[500], [10], [5000]]", iv.toString());
    }

    /** A 27-token log record: time, power bits (LSB first from token 12), safety bits, state, sum check. */
    private static String logRecord(int check) {
        // The check is appended as two uppercase hex digits after state 05.
        return "02 06 01 14 79 0C 0C 03 18 08 0F 00 00 20 00 00 01 00 00 00 00 00 05 " + String.format("%02X", check) + " 00 00 03";
    }

    @Test
    public void logRecordsAreCheckedBeforeTheyAreRead() {
        // Zero bytes add nothing, so only the eight nonzero record bytes are summed: 100, or 0x64.
        int sum = (0x0C + 0x03 + 0x18 + 0x08 + 0x0F + 0x20 + 0x01 + 0x05) & 0xff;
        DeviceLog log = MessageManager.parseDeviceLog(logRecord(sum));
        // The date keeps a trailing space, and parseLog pads each error name with two spaces.
        assertEquals("12 3 24 8 15 0 ", log.getDate());
        assertEquals("normal operation", log.getType());
        assertEquals("Grid Under Voltage", log.getPowerError().get(0)[0]);
        assertEquals("L1N Over Voltage", log.getSafetyError().get(0)[0]);
        assertEquals(Arrays.asList("12 3 24 8 15 0 ", "Grid Under Voltage  ", "L1N Over Voltage  ", "normal operation"),
                MessageManager.parseLog(logRecord(sum)));
        // With the sum one too high the date is empty, and the raw bytes in hex take the place of
        // the safety error.
        DeviceLog bad = MessageManager.parseDeviceLog(logRecord(sum + 1));
        assertEquals("", bad.getDate());
        assertTrue(bad.getSafetyError().get(0)[0].startsWith("0C 03 18 |"));

        // Bytes 0-5 are the time, 6-9 the power bits and 10-13 the safety bits most significant
        // byte first, 16 the state and 17 the sum; 0x20 in byte 8 is power bit 13.
        byte[] record = {12, 3, 24, 8, 15, 0, 0, 0, 0x20, 0, 0, 0, 0, 1, 0, 0, 5, 0};
        record[17] = (byte) (12 + 3 + 24 + 8 + 15 + 0x20 + 1 + 5);
        DeviceLog modbusLog = ModbusMessageManager.parseOneDeviceLog(record);
        assertEquals("12 3 24 8 15 0 ", modbusLog.getDate());
        assertEquals("Grid Under Voltage", modbusLog.getPowerError().get(0)[0]);
        assertEquals("L1N Over Voltage", modbusLog.getSafetyError().get(0)[0]);
        // A wrong sum keeps only the first time byte in the date and one safety entry. A record
        // shorter than 18 bytes gives an empty DeviceLog.
        record[17]++;
        DeviceLog badModbus = ModbusMessageManager.parseOneDeviceLog(record);
        assertEquals("12 ", badModbus.getDate());
        assertEquals(1, badModbus.getSafetyErrorNumber());
        assertEquals(new DeviceLog(), ModbusMessageManager.parseOneDeviceLog(new byte[17]));
    }

    @Test
    public void modbusFramesCarryCrc16() {
        // Register 305 is 01 31 and the count is 00 01, with DC 31 as the CRC-16; register 257 is
        // 01 01.
        assertEquals("01 65 01 31 00 01 DC 31", hex(ModbusMessageManager.generateRegisterReadMessage(305, 1)));
        assertEquals("01 06 01 01 00 00 D9 F6", hex(ModbusMessageManager.generateWriteMessage(257, 0)));
        // Each byte takes three characters of hex, so 17, 26 and 32 characters cover the first 6,
        // 9 and 11 bytes and leave the CRC out.
        assertEquals("01 03 01 31 00 01", hex(ModbusMessageManager.generateReadMessage(305, 1)).substring(0, 17));
        assertEquals("01 10 01 00 00 02 02 01 02", hex(ModbusMessageManager.generateMultiWriteMessage(256, 2, new int[]{1, 0x102})).substring(0, 26));
        assertEquals("01 10 01 00 00 02 04 00 00 12 25", hex(ModbusMessageManager.generateStatusWriteMessage(256, 0x1234, 0)).substring(0, 32));
        // One register FF FE reads -2 signed or 65534 unsigned, and a write echo of 01 2C reads
        // 300. A reply cut before its second data byte reads -1.
        assertEquals(-2, ModbusMessageManager.parseData(bytes("01 65 01 14 00 01 02 FF FE 00 00")));
        assertEquals(65534, ModbusMessageManager.parseUnsignedData(bytes("01 65 01 14 00 01 02 FF FE 00 00")));
        assertEquals(300, ModbusMessageManager.parseData(bytes("01 06 01 14 01 2C 00 00")));
        assertEquals(-1, ModbusMessageManager.parseData(bytes("01 65 01 14 00 01 02 FF")));
        // From a two-register reply, the first word FF FE comes back as 65534.
        assertEquals(65534, ModbusMessageManager.parseReadData(bytes("01 65 01 14 00 02 04 FF FE 00 00 00 00")));
        // a Modbus exception reply is five bytes
        assertEquals(-1, ModbusMessageManager.parseReadData(bytes("01 E5 02 00 00")));
        assertEquals(-1, ModbusMessageManager.parseUnsignedReadData(bytes("01 E5 02 00 00")));
        // Four FF data bytes read as the unsigned 32-bit maximum, and 41 42 read as the string AB.
        assertEquals(4294967295L, ModbusMessageManager.parseUnsignedDataLong(new Integer[]{1, 0x65, 1, 0x14, 0, 2, 4, 255, 255, 255, 255, 0, 0}));
        assertEquals("AB", ModbusMessageManager.getMessageContentString(new Integer[]{1, 0x65, 1, 0x14, 0, 1, 2, 0x41, 0x42, 0, 0}));
    }

    @Test
    public void firmwareIsFramedInBlocksWithItsChecksum() {
        // 393216 bytes is 0x60000, or 2048 blocks of 192 bytes; i * 7 makes the bytes differ from
        // one another.
        byte[] image = new byte[393216];
        for (int i = 0; i < image.length; i++) image[i] = (byte) (i * 7);
        assertEquals("01 42 06 FE 00 03 06 00 00", hex(ModbusMessageManager.generateUpdateRequestMessage(image.length)).substring(0, 26));
        // A 1000-byte image yields no request at all.
        assertNull(ModbusMessageManager.generateUpdateRequestMessage(1000));
        List<byte[]> frames = ModbusMessageManager.generateBlockMessages(image, image.length, 192);
        // The 2048 data frames are followed by one checksum frame. Each data frame is 192 data
        // bytes plus 11 of framing, and the last carries block number 07 FF, which is 2047.
        assertEquals(2049, frames.size());
        assertEquals(203, frames.get(2047).length);
        assertEquals("01 42 C6 EE 00 C2 00 07 FF", hex(frames.get(2047)).substring(0, 26));
        byte[] checksum = frames.get(2048);
        CRC32 crc = new CRC32();
        crc.update(image);
        // Bytes 4-7 of the checksum frame hold the CRC32 of the whole image, most significant
        // first. The first byte is widened to long so the shift by 24 cannot turn the value
        // negative.
        assertEquals(crc.getValue(), ((checksum[4] & 0xffL) << 24) | ((checksum[5] & 0xff) << 16) | ((checksum[6] & 0xff) << 8) | (checksum[7] & 0xff));
        List<byte[][]> packages = ModbusMessageManager.generateBlockMessagePackages(image, image.length, 192);
        // A 203-byte frame splits into ten 20-byte pieces and a 3-byte tail, and joining a
        // package's pieces gives back its frame.
        assertEquals(11, packages.get(0).length);
        assertEquals(3, packages.get(0)[10].length);
        assertArrayEquals(frames.get(5), concat(packages.get(5)));
        assertArrayEquals(checksum, concat(packages.get(2048)));
        // Bytes 01 02 after the 03 EE marker are block 258; with EF in its place the result is -1.
        assertEquals(258, ModbusMessageManager.getBlockNumberOfResponse(bytes("01 42 03 EE 01 02 99 E5")));
        assertEquals(-1, ModbusMessageManager.getBlockNumberOfResponse(bytes("01 42 03 EF 01 02 99 E5")));
        assertTrue(ModbusMessageManager.finalChecksumOK(ModbusMessageManager.CHECKSUM_SUCCEED));
        assertFalse(ModbusMessageManager.finalChecksumOK(ModbusMessageManager.CHECKSUM_FAILED));
    }

    private static byte[] concat(byte[][] parts) {
        // Grows the result by one copy per piece, keeping the pieces in order.
        byte[] all = new byte[0];
        for (byte[] part : parts) {
            byte[] joined = Arrays.copyOf(all, all.length + part.length);
            System.arraycopy(part, 0, joined, all.length, part.length);
            all = joined;
        }
        return all;
    }

    @Test
    public void configKnowsModelsVersionsAndTheEnergyCommand() {
        // Model code O76 maps to a name, and an unknown code gives an empty string.
        assertEquals("GPI40210038", new ConfigManager.Model("O76").getModelName());
        assertEquals("", new ConfigManager.Model("XXX").getModelName());
        // Parts compare as numbers, so 10 beats 9. 1.9 against 1.0.0 is not reported higher, and
        // non-numeric parts give false.
        assertTrue(ConfigManager.version1IsHigher("1.10.0", "1.9.9"));
        assertFalse(ConfigManager.version1IsHigher("1.9.9", "1.10.0"));
        assertFalse(ConfigManager.version1IsHigher("1.9", "1.0.0"));
        assertFalse(ConfigManager.versionFirstOneHigher("a.b.c", "1.0.0"));
        // Version 2.1.19 selects EnergyFromSystem and 2.1.18 selects Energy; the static version
        // stays set after this test.
        ConfigManager.setSystemVersion("2.1.19");
        assertArrayEquals(MessageManager.generateByteMessage("EnergyFromSystem"), MessageManager.cmdReadEnergy);
        ConfigManager.setSystemVersion("2.1.18");
        assertArrayEquals(MessageManager.generateByteMessage("Energy"), MessageManager.cmdReadEnergy);
    }
}
