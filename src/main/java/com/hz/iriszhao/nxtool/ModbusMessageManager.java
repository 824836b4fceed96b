/*
 * Builds and parses Modbus RTU-style byte frames for a device link. It covers read, register-read,
 * write and multi-write requests, firmware-update frames and 18-byte event log records. Every
 * frame built here starts with address 1 and ends with a two-byte CRC-16 from generateCRC16, low
 * byte first. A firmware upload uses three kinds of frames: the size announcement from
 * generateUpdateRequestMessage, numbered data blocks from generateBlockMessages or
 * generateBlockMessagePackages, and one closing CRC32 checksum frame; getBlockNumberOfResponse and
 * finalChecksumOK read the replies. The parse methods turn reply frames into ints, longs or text,
 * and parseOneDeviceLog fills a DeviceLog from the static name tables. Every member is static, so
 * there is no per-instance state.
 */
package com.hz.iriszhao.nxtool;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class ModbusMessageManager {

    static final String TAG = "ModbusMessageManager";

    /**
     * Slave address written into byte 0 of every frame built here, and required in byte 0 of a
     * block acknowledgement.
     */
    private static final int MODBUS_ADDRESS = 1;
    private static final int FUNCTION_CODE_FIRMWARE_UPDATE = 0x42;
    /**
     * Frame-type markers carried in byte 3 of the firmware frames; getBlockNumberOfResponse also
     * expects the data-block marker in byte 3 of an acknowledgement.
     */
    private static final int FRAME_TYPE_UPDATE_REQUEST = 0xFE;
    private static final int FRAME_TYPE_DATA_BLOCK = 0xEE;
    private static final int FRAME_TYPE_CHECKSUM = 0xDF;

    private static final String END_MESSAGE = "*DELTA*ENERGY*LOG*";
    /**
     * Image sizes accepted by generateUpdateRequestMessage; a length matches when it lies within
     * 254 bytes of any entry.
     */
    private static final int [] VALID_DATA_LENGTH = {458752, 413696, 393216, 524288, 589824, 655360, 720896, 491520, 557056};
    /**
     * Fixed six-byte replies; of these, only CHECKSUM_SUCCEED is compared against in this class,
     * through finalChecksumOK, which needs an exact match.
     */
    public static final byte [] UPDATE_REQUEST_SUCCEED_ARRAY = {0x01, 0x42, 0x01, (byte)0xFE,0x21,(byte)0xDC};
    public static final byte [] CHECKSUM_SUCCEED = {0x01, 0x42, 0x01, (byte)0xDF,(byte)0xE1,(byte)0xC4};
    public static final byte [] CHECKSUM_FAILED = {0x01, 0x42, 0x01, (byte)0xFD,(byte)0x61,(byte)0xDD};

    public static int [][] BATTERY_CMD_LIST = {{49953,1},// SOC_String
            {49957,1},//AverageSOH
            {49958,1},//AverageSOC
            {49951,1},//Cycle Value
            {49949,1},//Battery Voltage
            {49954,1},//Battery Current
            {49959,1},//SOH0
            {49960,1},//String0 Voltage
            {49961,1},//SOC0
            {49962,1},//SOH1
            {49963,1},//String1 Voltage
            {49964,1},//SOC1
            {49965,1},//SOH2
            {49966,1},//String2 Voltage
            {49967,1},//SOC2
            {49968,1},//SOH3
            {49969,1},//String3 Voltage
            {49970,1},//SOC3
            {49971,1},//String0 voltage 0.1v
            {49972,2},//String0_Voltage double
            {49974,1},//String1 voltage 0.1v
            {49975,1},//String1_Voltage double
            {49976,1},//String2 voltage 0.1v
            {49977,1},//String2_Voltage double
            {49978,1},//String3 voltage 0.1v
            {49979,1},//String3_Voltage double
            {49980,1},//Battery Voltage 0.1v
            {49981,1},//Battery_Voltage double
            {49982,1},//Battery Current 0.1v
            {49983,1},//Battery_Current double
    };
    public static int [] CHECK_BATTERY_CMD = {49952,1};
    public static int [][]  LOG_CMD={{50777,90},{50867,90}};
    /**
     * Names for the 32 bits of the power error mask in a log record, where index k is bit k; bits
     * 0-7 come from record byte 9 and bits 24-31 from byte 6.
     */
    private static String [][] powerErrorArray = {
            {"PV Over Current(HW)",""},
            {"AC Over Current(HW)",""},
            {"Bus Over Voltage(HW)",""},
            {"Aux Power Fault",""},
            {"Battery Over Current(HW)",""},
            {"Battery Over Voltage(HW)",""},
            {"Hardware Error Total",""},
            {"AC Over Current(SW)",""},

            {"Battery Over Current(SW)",""},
            {"Battery Over Voltage(SW)",""},
            {"Battery Under Voltage(SW)",""},
            {"Bus Over Voltage(SW)",""},
            {"Bus Under Voltage(SW)",""},
            {"Grid Under Voltage",""},
            {"Grid Over Voltage",""},
            {"Grid Under Frequency",""},

            {"Grid Over Frequency",""},
            {"PV Under Voltage",""},
            {"Bus Unbalance",""},
            {"Comparator Fault",""},
            {"Grid Configure Fault",""},
            {"Inverter Voltage Abnormal",""},
            {"Safety Relative Function Fault",""},
            {"Import OP at NEM Standby",""},

            {"Export OP at NEM Standby",""},
            {"Import OP at NEM Active",""},
            {"Over Module",""},
            {"Islanding Detected",""},
            {"N/D(28)",""},
            {"N/D(29)",""},
            {"N/D(30)",""},
            {"N/D(31)",""}};

    /**
     * Names for the 32 bits of the safety error mask, indexed the same way from record bytes 10 to
     * 13, with byte 13 giving bits 0-7.
     */
    private static String [][] safetyErrorArray = {
            {"L1N Over Voltage",""},
            {"L1N Under Voltage",""},
            {"L2N Over Voltage",""},
            {"L2N Under Voltage",""},
            {"L3N Over Voltage",""},
            {"L3N Under Voltage",""},
            {"L12 Over Voltage",""},
            {"L12 Under Voltage",""},

            {"L23 Over Voltage",""},
            {"L23 Under Voltage",""},
            {"L31 Over Voltage",""},
            {"L31 Under Voltage",""},
            {"Over Frequency",""},
            {"Under Frequency",""},
            {"Grid Reconnection Fault",""},
            {"Neutral Line Detection Fault",""},

            {"Software Version Conflict",""},
            {"Flash Operation Fault",""},
            {"Ground Fault(ISO)",""},
            {"RCD Self-test Fault",""},
            {"Ground Fault(RCD)",""},
            {"Relay Self-test Fault",""},
            {"Arc Self-test Fault",""},
            {"Arc Mis-trigger",""},

            {"Arc Fault Detected",""},
            {"Aux Power Voltage Abnormal(SAF)",""},
            {"Micro-electronic Fault",""},
            {"Over Temperature",""},
            {"Under Temperature",""},
            {"N/D(29)",""},
            {"N/D(30)",""},
            {"N/D(31)",""}};
    /**
     * State names indexed by record byte 16; a value of 6 or more leaves the status string empty.
     */
    private static String [] typeArray = {"NONE","Startup","relay check","relay soft on","relay on check",
            "normal operation"};
    /**
     * Returns an 11-byte update request announcing dataLen, or null when dataLen is not within 254
     * of any VALID_DATA_LENGTH entry. The test is strict, so a difference of exactly 255 fails.
     * Entries are tried in array order and the first close one ends the search, but only dataLen
     * itself goes into the frame.
     */
    static byte [] generateUpdateRequestMessage(int dataLen){
        for (int validLen:VALID_DATA_LENGTH){
            if(Math.abs(validLen-dataLen)<0xFF){
                byte [] message = new byte[11];
                message[0]= MODBUS_ADDRESS;
                message[1]= FUNCTION_CODE_FIRMWARE_UPDATE;
                // Byte count 6 covers bytes 3 to 8.
                message[2]= 0x06;
                message[3]= (byte) FRAME_TYPE_UPDATE_REQUEST;
                message[4]= 0x00;
                message[5]= 0x03;
                // The length goes out as three big-endian bytes, so only sizes below 2^24 fit;
                // 458752 becomes 07 00 00.
                message[6]= (byte)(dataLen >> 16);
                message[7]= (byte)((dataLen >> 8) & 0xFF);
                message[8]= (byte)(dataLen & 0xFF);
                // The CRC covers bytes 0-8 and is appended low byte first.
                byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,9));
                message[9]=CRC16 [0];
                message[10]=CRC16 [1];
                return message;
            }
        }
        Log.d("update_len","invalid length:"+dataLen);
        return null;
    }

    /**
     * Computes the Modbus CRC-16. It starts at 0xFFFF, XORs each byte into the low 8 bits, then
     * shifts right eight times, XORing with the reflected polynomial 0xA001 whenever the bit
     * shifted out is 1. The result is two bytes, low byte first, which is the order Modbus puts on
     * the wire. An empty array yields FF FF.
     */
    private static byte [] generateCRC16(byte [] message){
        int crc = 0xFFFF;
        int crclen = 8;
        for (byte aMessage : message) {
            // Because ^ binds tighter than |, this equals crc ^ byte: the high half is kept and
            // only the low half changes.
            crc = (crc & 0xFF00) | (crc & 0xFF) ^ (aMessage & 0x00FF);
            int i = 0;
            while (i < crclen) {
                // crc never exceeds 16 bits and stays non-negative, so the signed shift behaves as
                // an unsigned one.
                if ((crc & 1) > 0) {
                    crc = crc >> 1;
                    crc = crc ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
                i++;
            }
        }
        byte [] result = new byte[2];
        result [0]= (byte)(crc & 0xFF);
        result [1]= (byte)(crc >> 8);
        return result;
    }

    /**
     * Same CRC over a boxed array; each element is unboxed, so a null element throws
     * NullPointerException.
     */
    public static byte [] generateCRC16(Byte [] message){
        int crc = 0xFFFF;
        int crclen = 8;
        for (byte aMessage : message) {
            crc = (crc & 0xFF00) | (crc & 0xFF) ^ (aMessage & 0x00FF);
            int i = 0;
            while (i < crclen) {
                if ((crc & 1) > 0) {
                    crc = crc >> 1;
                    crc = crc ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
                i++;
            }
        }
        byte [] result = new byte[2];
        result [0]= (byte)(crc & 0xFF);
        result [1]= (byte)(crc >> 8);
        return result;
    }

    /**
     * Cuts the first dataLen bytes of rawData into data-block frames of blockSize payload bytes,
     * numbered from 0, then appends one checksum frame. For dataLen 1000 and blockSize 256 it
     * makes blocks 0-2 of 256 bytes, block 3 of 232 bytes and the checksum frame, five entries in
     * all. blockSize must be positive (zero throws ArithmeticException), and rawData must hold at
     * least dataLen bytes.
     */
    public static List<byte []> generateBlockMessages (byte [] rawData, int dataLen, int blockSize){
        List<byte []> messages = new ArrayList<byte[]>();
        int numOfBlocks = dataLen/blockSize;
        int numByteOfRemainder = dataLen%blockSize;

        int current = 0;
        // The loop runs one extra pass for the remainder; when dataLen divides evenly, that pass
        // breaks out and adds nothing.
        for (int i=0; i<=numOfBlocks;i++){
            if(i==numOfBlocks){
                if(numByteOfRemainder>0){
                    blockSize = numByteOfRemainder;
                }
                else
                    break;
            }
            byte [] message = new byte[11+blockSize];
            message [0] = MODBUS_ADDRESS;
            message [1] = FUNCTION_CODE_FIRMWARE_UPDATE;
            // Byte 2 counts bytes 3 through the payload end, that is six header bytes plus the
            // payload, and the cast keeps only its low 8 bits. Bytes 4-5 carry the payload length
            // plus 2 as a full 16-bit value.
            message [2] = (byte)(6+blockSize);
            message [3] = (byte) FRAME_TYPE_DATA_BLOCK;
            message [4] = (byte) ((2+blockSize) >> 8 & 0xFF);
            message [5] = (byte) ((2+blockSize) & 0xFF);
            message [6] = 0x00;
            // The block index goes out big-endian in bytes 7-8, so an index above 65535 wraps.
            message [7] = (byte) (i >> 8 & 0xFF);
            message [8] = (byte) (i & 0xFF);
            for (int j=current;j<current+blockSize;j++){
                message [9+j-current] = rawData [j];
            }
            // The CRC covers everything except its own two slots.
            byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
            message [9+blockSize] = CRC16 [0];
            message [10+blockSize] = CRC16 [1];
            messages.add(message);
            // current tracks the rawData offset; it advances by the size just copied, because the
            // last block may be shorter.
            current += blockSize;
        }
        // The checksum frame always comes last, and its CRC32 covers the whole rawData array, not
        // just dataLen bytes.
        messages.add(firmwareChecksum(rawData));
        return messages;
    }

    /**
     * Builds the 71-byte closing frame: header, byte count 0x42 (66, covering bytes 3 to 68),
     * frame type, the image CRC32 big-endian in bytes 4-7, 0xFF fill in bytes 8-67, a fixed 0x3F
     * in byte 68 and the CRC-16 in bytes 69-70.
     */
    private static byte [] firmwareChecksum(byte [] rawData){
        byte [] message = new byte [71];
        message [0] = MODBUS_ADDRESS;
        message [1] = FUNCTION_CODE_FIRMWARE_UPDATE;
        message [2] = 0x42;
        message [3] = (byte) FRAME_TYPE_CHECKSUM;
        long crc32 = generateCRC32(rawData);
        message [4] = (byte) (crc32 >> 24 & 0xFF);
        message [5] = (byte) (crc32 >> 16 & 0xFF);
        message [6] = (byte) (crc32 >> 8 & 0xFF);
        message [7] = (byte) (crc32 & 0xFF);
        for (int i=8;i<68;i++){
            message[i]= (byte) 0xFF;
        }
        message [68] = 0x3F;
        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message [69] = CRC16 [0];
        message [70] = CRC16 [1];
        return message;
    }

    /**
     * Standard CRC-32 from java.util.zip over every byte of data; the value sits in the low 32
     * bits of the long.
     */
    private static long generateCRC32(byte [] data){
        CRC32 crc = new CRC32();

        crc.update(data);
        Log.d("crctest",data.length+"");
        Log.d("crctest",crc.getValue()+" ");
        return crc.getValue();
    }

    /**
     * Reads the block number from an 8-byte acknowledgement whose first four bytes are address 1,
     * 0x42, 0x03 and the data-block marker. Bytes 4-5 are read big-endian, so 01 2C gives 300. Any
     * other input, including null, yields -1.
     */
    public static int getBlockNumberOfResponse(byte [] message){
        if (message!= null && message.length == 8 &&
                message[0] == MODBUS_ADDRESS &&
                message[1] == FUNCTION_CODE_FIRMWARE_UPDATE &&
                message[2] == 0x03 &&
                message[3] == (byte) FRAME_TYPE_DATA_BLOCK ) {
            // Adding 256 turns Java's signed byte into the range 0-255.
            int high = message[4]<0?message[4]+256:message[4];
            int low = message[5]<0?message[5]+256:message[5];
            return high*256+low;
        }
        return -1;
    }

    /**
     * Succeeds only on an exact byte match with CHECKSUM_SUCCEED; null, a missing byte or an extra
     * byte gives false.
     */
    public static boolean finalChecksumOK(byte [] message){
        return Arrays.equals(message, CHECKSUM_SUCCEED);
    }

    /**
     * Builds the same frames as generateBlockMessages but splits each into 20-byte chunks, giving
     * one array of chunks per block and a final one for the checksum frame. A 256-byte block makes
     * a 267-byte frame and ceil(267/20) = 14 chunks, the last holding 7 bytes. The 71-byte
     * checksum frame gives 4 chunks, the last holding 11.
     */
    public static List<byte [][]> generateBlockMessagePackages (byte [] rawData, int dataLen, int blockSize){
        List<byte [][]> messageParts = new ArrayList<byte [][]>();
        int numOfBlocks = dataLen/blockSize;
        int numByteOfRemainder = dataLen%blockSize;
        // Kept because blockSize shrinks on the final pass, while the rawData offset of block i
        // must still be i times the full size.
        int fullBlockSize = blockSize;

        for (int i=0; i<=numOfBlocks;i++){
            if(i==numOfBlocks){
                if(numByteOfRemainder>0){
                    blockSize = numByteOfRemainder;
                }
                else
                    break;
            }
            byte [] message = new byte[11+blockSize];
            message [0] = MODBUS_ADDRESS;
            message [1] = FUNCTION_CODE_FIRMWARE_UPDATE;
            message [2] = (byte)(6+blockSize);
            message [3] = (byte) FRAME_TYPE_DATA_BLOCK;
            message [4] = (byte) ((2+blockSize) >> 8 & 0xFF);
            message [5] = (byte) ((2+blockSize) & 0xFF);
            message [6] = 0x00;
            message [7] = (byte) (i >> 8 & 0xFF);
            message [8] = (byte) (i & 0xFF);
            for (int j=i*fullBlockSize;j<i*fullBlockSize + blockSize;j++){
                message [9+j-i*fullBlockSize] = rawData [j];
            }
            byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
            message [9+blockSize] = CRC16 [0];
            message [10+blockSize] = CRC16 [1];

            int packageSize = 20;
            byte [][] packages = new byte[(int) Math.ceil(message.length/(double) packageSize)][];
            for(int m=0;m<packages.length;m++){
                // The upper bound is clipped to the frame length, so the last chunk comes out
                // short instead of zero-padded.
                int actualPackageSize = Math.min(m*packageSize+packageSize,message.length);
                packages[m] = Arrays.copyOfRange(message,m*packageSize,actualPackageSize);
            }
            messageParts.add(packages);
        }

        byte [] message = firmwareChecksum(rawData);
        int packageSize = 20;
        byte [][] packages = new byte[(int) Math.ceil(message.length/(double) packageSize)][];
        for(int n=0;n<packages.length;n++){
            int actualPackageSize = Math.min(n*packageSize+packageSize,message.length);
            packages[n] = Arrays.copyOfRange(message,n*packageSize,actualPackageSize);
        }
        messageParts.add(packages);

        return messageParts;
    }

    /**
     * Builds a standard Modbus function 3 read request: start address and register count as
     * big-endian 16-bit values, then the CRC. Values above 0xFFFF lose their high bits.
     */
    public static byte [] generateReadMessage(int targetAddress, int dataLength){
        byte [] message = new byte[8];
        message[0]= MODBUS_ADDRESS;
        message[1]=0x03;// read
        message[2]=(byte)(targetAddress >> 8 & 0xFF);
        message[3]=(byte)(targetAddress & 0xFF);
        message[4]=(byte)(dataLength >> 8 & 0xFF);
        message[5]=(byte)(dataLength & 0xFF);
        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message[6]=CRC16 [0];
        message[7]=CRC16 [1];
        return message;
    }
    /**
     * Decodes one reply into an int, choosing the layout by the frame's shape. A register-read
     * reply (function 0x65, with byte 6 equal to twice byte 5) has its byte count in byte 6, data
     * from byte 7 and a total length of count+9. An 8-byte function 6 write echo returns bytes
     * 4-5. Anything else is treated as a standard read reply with its byte count in byte 2 and a
     * total length of count+5. A length mismatch, or input shorter than 3 bytes, gives -1.
     */
    public static int parseData (byte [] rawData){
        if(rawData.length<3){
            return -1;
        }
        if (rawData.length> 7 && rawData[1] == 0x65 && rawData[5]*2 == rawData[6]) {//read
            int length = rawData[6];
            if(rawData.length==length+9){
                int result = 0;
                int multiplier = 1;
                // Data bytes are summed from the last one backward with rising powers of 256,
                // which reads them big-endian: 01 2C gives 300.
                for(int i=length+6;i>6;i--){
                    int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                    result += n*multiplier;
                    multiplier = multiplier*256;
                }
                // Only two-byte values are sign-extended, so FF FE becomes 65534 - 65536 = -2;
                // other widths stay unsigned.
                if(length==2) {
                    if (result > 32767) {
                        result -= 65536;
                    }
                }
                return result;
            }
            else
                return -1;
        }
        else{
            // A write echo repeats the request, so bytes 4-5 hold the value that was written.
            if (rawData.length == 8 && rawData[1] == 0x06) {
                int targetAddress = rawData[4] >=0 ? rawData[4] : rawData[4]+256;
                int valueRead = rawData[5] >=0 ? rawData[5] : rawData[5]+256;
                return targetAddress*256+valueRead;//write
            }
            // Here byte 2 is the byte count; a two-register reply is 9 bytes long with a count of
            // 4.
            int length = rawData[2];
            if(rawData.length==length+5){
                int result = 0;
                int multiplier = 1;
                for(int i=length+2;i>2;i--){
                    int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                    result += n*multiplier;
                    multiplier = multiplier*256;
                }
                if(length==2) {
                    if (result > 32767) {
                        result -= 65536;
                    }
                }
                return result;
            }
            else
                return -1;
        }
    }
    /**
     * Same decoding as parseData, but without sign extension and without the write-echo branch, so
     * an 8-byte function 6 echo goes through the byte-2 count path.
     */
    public static int parseUnsignedData (byte [] rawData){
        if(rawData.length<3){
            return -1;
        }
        if (rawData.length> 7 && rawData[1] == 0x65 && rawData[5]*2 == rawData[6]) {//read
            int length = rawData[6];
            if(rawData.length==length+9){
                int result = 0;
                int multiplier = 1;
                for(int i=length+6;i>6;i--){
                    int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                    result += n*multiplier;
                    multiplier = multiplier*256;
                }
                return result;
            }
            else
                return -1;
        }
        else{
            int length = rawData[2];
            if(rawData.length==length+5){
                int result = 0;
                int multiplier = 1;
                for(int i=length+2;i>2;i--){
                    int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                    result += n*multiplier;
                    multiplier = multiplier*256;
                }
                return result;
            }
            else
                return -1;
        }
    }
    /**
     * Decodes only register-read replies (function 0x65, with byte 6 equal to twice byte 5) from
     * boxed values, up to 8 data bytes, into a long. Every other input gives 0. Elements may hold
     * signed or 0-255 byte values, since negatives get 256 added; a null element throws on
     * unboxing.
     */
    public static long parseUnsignedDataLong (Integer [] rawData){
        if(rawData.length<3){
            return 0;
        }
        if (rawData.length> 7 && rawData[1] == 0x65) {//read
            if(rawData[5]*2 == rawData[6]){
                int length = rawData[6];
                if(rawData.length==length+9 && length<=8){
                    long result = 0;
                    long multiplier = 1;
                    // n*multiplier is computed in long because multiplier is a long, so four-byte
                    // values such as FF FF FF FF stay positive at 4294967295.
                    for(int i=length+6;i>6;i--){
                        int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                        result += n*multiplier;
                        multiplier = multiplier*256;
                    }
                    return result;
                }
                else
                    return 0;
            }
            else{
                return 0;
            }
        }
        return 0;
    }

    /**
     * Returns the data bytes of a register-read reply as text. Each element's low 8 bits become a
     * byte, and bytes 7 through length-3 are decoded with the platform default charset, dropping
     * the header and the CRC. Inputs under 9 elements, or whose byte 6 plus 9 differs from the
     * length, give an empty string.
     */
    public static String getMessageContentString (Integer [] rawData){
        if(rawData.length<9){
            return "";
        }
        if(rawData[1] == 0x65 && rawData[6]+9==rawData.length){
            byte [] messBytes = new byte[rawData.length];
            for (int i=0;i<rawData.length;i++){
                messBytes[i]=(byte) (rawData[i] & 0xFF);
            }
            return new String(Arrays.copyOfRange(messBytes,7,rawData.length-2));
        }
        else
            return "";
    }

    /**
     * Builds a standard Modbus function 6 single-register write; only the low 16 bits of
     * valueWrite are sent, high byte first.
     */
    public static byte [] generateWriteMessage( int targetAddress, int valueWrite){
        byte [] message = new byte[8];
        message[0]= MODBUS_ADDRESS;
        message[1]=0x06;// write
        message[2]=(byte)(targetAddress >> 8 & 0xFF);
        message[3]=(byte)(targetAddress & 0xFF);
        message[4]=(byte)(valueWrite >> 8 & 0xFF);
        message[5]=(byte)(valueWrite & 0xFF);
        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message[6]=CRC16 [0];
        message[7]=CRC16 [1];
        return message;
    }

    /**
     * Same layout as generateReadMessage but with function 0x65; the replies are the ones the
     * parsers recognise by 0x65 in byte 1.
     */
    public static byte [] generateRegisterReadMessage(int targetAddress, int dataLength){
        byte [] message = new byte[8];
        message[0]= MODBUS_ADDRESS;
        message[1]=0x65;// register read
        message[2]=(byte)(targetAddress >> 8 & 0xFF);
        message[3]=(byte)(targetAddress & 0xFF);
        message[4]=(byte)(dataLength >> 8 & 0xFF);
        message[5]=(byte)(dataLength & 0xFF);
        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message[6]=CRC16 [0];
        message[7]=CRC16 [1];
        return message;
    }

    /**
     * Builds a function 0x10 multi-write: start address and register count in bytes 2-5, the
     * number of value bytes in byte 6, then one byte per value (its low 8 bits) and the CRC. Four
     * values give a 13-byte frame with the CRC in bytes 11-12. dataLength is sent as given and is
     * not derived from valuesWrite.
     */
    public static byte [] generateMultiWriteMessage(int targetAddress, int dataLength, int [] valuesWrite){
        byte [] message = new byte[9+valuesWrite.length];
        message[0]= MODBUS_ADDRESS;
        message[1]= 0x10;//multi write
        message[2]=(byte)(targetAddress >> 8 & 0xFF);
        message[3]=(byte)(targetAddress & 0xFF);
        message[4]=(byte)(dataLength >> 8 & 0xFF);
        message[5]=(byte)(dataLength & 0xFF);
        message[6]= (byte) valuesWrite.length;
        for(int i=0;i<valuesWrite.length;i++){
            message[7+i]= (byte)(valuesWrite[i] & 0xFF);
        }
        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message[message.length-2]=CRC16 [0];
        message[message.length-1]=CRC16 [1];
        return message;
    }

    /**
     * Byte-array form of the multi-write builder; the payload bytes are copied unchanged.
     */
    public static byte [] generateMultiWriteMessage( int targetAddress, int dataLength, byte [] valuesWrite){
        byte [] message = new byte[9+valuesWrite.length];
        message[0]= MODBUS_ADDRESS;
        message[1]= 0x10;//multi write
        message[2]=(byte)(targetAddress >> 8 & 0xFF);
        message[3]=(byte)(targetAddress & 0xFF);
        message[4]=(byte)(dataLength >> 8 & 0xFF);
        message[5]=(byte)(dataLength & 0xFF);
        message[6]= (byte) valuesWrite.length;
        for(int i=0;i<valuesWrite.length;i++){
            message[7+i]= (byte)(valuesWrite[i] & 0xFF);
        }
        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message[message.length-2]=CRC16 [0];
        message[message.length-1]=CRC16 [1];
        return message;
    }

    /**
     * Decodes one 18-byte log record. Bytes 0-5 become a time string of decimal values, bytes 6-9
     * and 10-13 are 32-bit big-endian masks whose set bits pick power and safety error names, byte
     * 16 picks the state name, and byte 17 is a checksum. Any other length returns the DeviceLog
     * as constructed, without calling setLog.
     */
    public static DeviceLog parseOneDeviceLog(byte [] rawData){
        DeviceLog deviceLog = new DeviceLog();
        String time = "";
        String deviceStatus = "";
        List<String []>logPowerErrorsList = new ArrayList<String []>();
        List<String []>logSafetyErrorsList = new ArrayList<String []>();
        if(rawData.length==18){

            // The checksum is the sum of bytes 0-16 kept to its low 8 bits; bytes summing to
            // 0x1234 need 0x34 in byte 17.
            int mosbusCheckSum = 0;
            for(int i=0;i<17;i++){
                int byteI = rawData[i]>=0?rawData[i]:rawData[i]+256;
                mosbusCheckSum += byteI;
            }
            byte mosdbusCheckByte = (byte) (mosbusCheckSum & 0xFF);
            int finalIndex = 18;
            // On a checksum mismatch, a record ending in '*' is compared from byte 17 backward
            // against END_MESSAGE six places earlier, and finalIndex becomes one below the first
            // mismatching byte. Otherwise finalIndex is 0, so only byte 0 is decoded.
            if(mosdbusCheckByte!=rawData[17]) {
                if (rawData[17] == '*') {//end with
                    byte [] endMessage = END_MESSAGE.getBytes();
                    for(int i=17;i>=0;i--){
                        if(!(endMessage[i-6]==rawData[i])){
                            finalIndex = i-1;
                            break;
                        }
                    }
                } else {
                    finalIndex = 0;
                }
            }
            // Only bytes up to finalIndex are decoded, so a cut-short record yields a partial time
            // string and partial masks.
            for(int i=0;i<rawData.length&&i<=finalIndex;i++){
                int byteI = rawData[i]>=0?rawData[i]:rawData[i]+256;
                if(i<6){
                    time += byteI + " ";
                }
                else
                if(i<10){
                    for(int j=0;j<=7;j++){
                        int bit = byteI & 1;
                        if(bit==1){
                            // Byte 9 supplies bits 0-7 and byte 6 supplies bits 24-31; with byte 9
                            // = 0x05, entries 0 and 2 are added.
                            logPowerErrorsList.add(powerErrorArray[j + (9-i)*8]);
                        }
                        byteI >>= 1;
                    }
                }
                else
                if(i<14){
                    for(int j=0;j<=7;j++){
                        int bit = byteI & 1;
                        if(bit==1){
                            // Bytes 10-13 map the same way, with byte 13 giving bits 0-7.
                            logSafetyErrorsList.add(safetyErrorArray[j + (13-i)*8]);
                        }
                        byteI >>= 1;
                    }
                }
                else
                if(i==16){ //state
                    if(byteI<6)
                        deviceStatus += typeArray[byteI];
                }
            }

            // Builds a hex dump of bytes 0-16 with '|' after bytes 2, 5, 9, 13, 15 and 16, plus
            // '||' after finalIndex when it is above 0.
            String rawStringMessage = "";
            for(int i=0;i<17;i++){
                rawStringMessage += byteToHexString(rawData[i])+" ";
                if(i==2)
                    rawStringMessage+="|";
                if(i==5)
                    rawStringMessage+="|";
                if(i==9)
                    rawStringMessage+="|";
                if(i==13)
                    rawStringMessage+="|";
                if(i==15)
                    rawStringMessage+="|";
                if(i==16)
                    rawStringMessage+="|";
                if(finalIndex>0&&i==finalIndex){
                    rawStringMessage+="||";
                }
            }
            // A failed checksum adds the hex dump as an extra safety-error row, with an empty
            // second element like the name rows.
            if(mosdbusCheckByte!=rawData[17]){
                String []infArray = {rawStringMessage,""};
                logSafetyErrorsList.add(infArray);
            }
            deviceLog.setLog(time, logPowerErrorsList, logSafetyErrorsList, deviceStatus);
        }
        return deviceLog;

    }

    /**
     * Formats a byte as two uppercase hex digits: -1 gives FF and 5 gives 05.
     */
    public static String byteToHexString(byte input){
        String strHex = Integer.toHexString(input & 0xFF);
        strHex = strHex.toUpperCase();
        return strHex.length()==1? "0"+strHex : strHex;
    }

    /**
     * Builds a 13-byte function 0x10 frame that writes two registers (byte count 4) at
     * targetAddress. Byte 7 is 0, and bytes 8-10 carry bits 16-23, 8-15 and 0-7 of valueWrite,
     * after writingMode sets or clears single bits. Modes outside 0-9 leave bytes 9 and 10 at 0.
     */
    public static byte [] generateStatusWriteMessage( int targetAddress, int valueWrite, int writingMode){
        byte [] message = new byte[13];
        message[0]= MODBUS_ADDRESS;
        message[1]=0x10;// multi write
        message[2]=(byte)(targetAddress >> 8 & 0xFF);
        message[3]=(byte)(targetAddress & 0xFF);
        //number of registers
        message[4]=0x00;
        message[5]=0x02;
        message[6]=0x04;
        message[7]=0x00;
        message[8]=(byte)(valueWrite >> 16 & 0xFF);
        if(writingMode==0) {
            // Mode 0 clears bit 10 (0xFB on the middle byte) and bit 4, then sets bit 0:
            // valueWrite 0x0413 gives 00 03.
            message[9] = (byte) (valueWrite >> 8 & 0xFB);//disable
            // & binds tighter than |, so this is (valueWrite & 0xEF) | 1.
            message[10] = (byte) (valueWrite & 0xEF | 1);
        }
        else if(writingMode==1){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//enable
            // Mode 1 clears bit 0 only.
            message[10] = (byte) (valueWrite & 0xFE);
        }
        else if(writingMode==2){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//clear fault
            // Mode 2 clears bit 0 and sets bit 4; mode 3 below clears only bit 4.
            message[10] = (byte) (valueWrite & 0xFE | 0x10);
        }
        else if(writingMode==3){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//exit fault mode
            message[10] = (byte) (valueWrite & 0xEF);
        }
        else if(writingMode==4){
            // Mode 4 sets bit 10 and clears bit 0, and the byte cast drops bits above 15; mode 5
            // below clears only bit 10.
            message[9] = (byte) (valueWrite >> 8 | 0x04);//disable afci
            message[10] = (byte) (valueWrite & 0xFE);
        }
        else if(writingMode==5){
            message[9] = (byte) (valueWrite >> 8 & 0xFB);//disable CO afci
            message[10] = (byte) (valueWrite & 0xFF);
        }

        else if(writingMode==6){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//enable CO afci
            // Modes 6 to 9 act on bits 2 and 3 of the low byte: mode 6 clears bit 3 and sets bit
            // 2, mode 7 clears bit 2, mode 8 clears bit 2 and sets bit 3, and mode 9 clears bit 3.
            message[10] = (byte) (valueWrite & 0xF7 |  0x04);
        }
        else if(writingMode==7){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//enable RO afci
            message[10] = (byte) (valueWrite & 0xFB );
        }
        else if(writingMode==8){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//disable RO afci
            message[10] = (byte) (valueWrite & 0xFB|0x08);
        }
        else if(writingMode==9){
            message[9] = (byte) (valueWrite >> 8 & 0xFF);//enable CO afci
            message[10] = (byte) (valueWrite & 0xF7 );
        }

        byte [] CRC16 = generateCRC16(Arrays.copyOfRange(message,0,message.length-2));
        message[11]=CRC16 [0];
        message[12]=CRC16 [1];
        return message;
    }

    /**
     * Reads a register-read style reply with its byte count in byte 6 and a total length of
     * count+9, but decodes only bytes 7-8 big-endian, whatever the count; byte 1 is not checked.
     * The value is sign-extended only when the count is 2, so FF FE gives -2. Input shorter than 7
     * bytes, or a length mismatch, gives -1.
     */
    public static int parseReadData (byte [] rawData){
        if(rawData.length<7){
            return -1;
        }

        int length = rawData[6];
        if(rawData.length==length+9){
            int result = 0;
            int multiplier = 1;
            for(int i=8;i>6;i--){
                int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                result += n*multiplier;
                multiplier = multiplier*256;
            }
            if(length==2) {
                if (result > 32767) {
                    result -= 65536;
                }
            }
            return result;
        }
        else
            return -1;
    }
    /**
     * Same as parseReadData without sign extension, so bytes 7-8 of FF FE give 65534.
     */
    public static int parseUnsignedReadData (byte [] rawData){
        if(rawData.length<7){
            return -1;
        }

        int length = rawData[6];
        if(rawData.length==length+9){
            int result = 0;
            int multiplier = 1;
            for(int i=8;i>6;i--){
                int n = rawData[i] >=0 ? rawData[i] : rawData[i]+256;
                result += n*multiplier;
                multiplier = multiplier*256;
            }
            return result;
        }
        else
            return -1;
    }

}
