package de.synevia.twion_m24.bluetooth;

class TwionSecurity {

    private static final int DATA_LENGTH = 7;
    private static final int HASH_LENGTH = 2;
    private static final int CESAR_LENGTH = 9;
    private static final char BITMASK_0 = (char)0b11111110;  // Mask the first bit
    private static final char BITMASK_1 = (char)0b11111101;  // Mask the second bit
    private static final char BITMASK_FF = (char)0b11111111;

    protected final static byte LEFT_WHEEL  = 0b00000000;
    protected final static byte RIGHT_WHEEL = 0b00000001;

    private char[] hash;
    private byte wheel = LEFT_WHEEL;


    private TwionSecurity(char[] hash){
        this.hash = hash;
    }

    public static boolean receiveCheck(int[] receiveDatagram){
        short receiveChecksum = 0;
        for (int i = 0; i < 8; ++i){
            receiveChecksum -= receiveDatagram[i] & 0xFF;
        }
        return (byte)(receiveChecksum >> 8) == (byte)receiveDatagram[8] && (byte)(receiveChecksum) == (byte)receiveDatagram[9];
    }

    public static void sendChecksum(byte[] sendDatagram){
        short mui_sendChecksum = 0;
        for (int i = 0; i < 8; ++i){
            mui_sendChecksum -= sendDatagram[i] & 0xFF;
        }
        sendDatagram[8] = (byte)(mui_sendChecksum >> 8);
        sendDatagram[9] = (byte)(mui_sendChecksum);
    }

    public static void prepareToSend(byte[] sendDatagram, char[] wheelcode){
        // Processing datagram
        char[] data = new char[DATA_LENGTH];
        for (int i = 1; i < 8; ++i)
            data[i-1] = (char)(sendDatagram[i]);
        TwionSecurity t = new TwionSecurity(wheelcode);
        char[] beforeCesar = t.doMagic(data);
        char[] afterCesar = t.doCesar(beforeCesar);
        // Apply new data on sendDatagram
        for (int i = 1; i < 10; ++i)
            sendDatagram[i] = (byte)(afterCesar[i-1]);
    }

    public static boolean processReceivedData(byte[] receiveDatagram, char[] wheelcode){
        boolean cryptation_ok = true;
        new TwionSecurity(wheelcode);

        return cryptation_ok;
    }

    public char[] encrypt(char[] data) {
        char rc1 = hash[0];
        char rc2 = hash[1];

        char rc1_ = 0b00000000;
        char rc2_ = 0b00000000;
        char[] data_ = new char[DATA_LENGTH];

        // copy array without the error check values
        for (int i = 0; i < 7; ++i) {
            data_[i] = data[i+1];
        }

        // alter copied array and calculate xors
        for (int i = 1; i <= 7; ++i) {

            // "BITREVERSE" b00 until b07
            rc1_ |= (isBitSet(data[i], 0) << (i-1));
            // MSB RC1
            rc1_ |= (isBitSet(rc1, 7) << 7);
            // replace b0!
            data_[i-1] &= BITMASK_0;
            data_[i-1] |= isBitSet(rc1, (i-1));

            // For RC2 go from other end
            // "BITREVERSE" b10 until b17 (but from b17 to b10)
            rc2_ |= (isBitSet(data[7-i+1], 1) << (i-1));
            // MSB RC2
            rc2_ |= (isBitSet(rc2, 7) << 7);
            // replace b1!
            data_[7-i] &= BITMASK_1;
            data_[7-i] |= (isBitSet(rc2, (i-1)) << 1);

        }

        // xor data and copy back
        for (int i = 1; i <= 7; ++i) {
            data_[i-1] ^= rc1;
            data[i] = data_[i-1];
        }

        // xor rc1_ and rc2_ on 2 last values of data array
        rc1_ = (char)(rc1_ ^ rc2);
        rc2_ = (char)(rc2_ ^ rc2);
        data[8]=rc1_;
        data[9]=rc2_;

        return data;
    }

    public char[] decrypt(char[] data){
        char rc1 = hash[0];
        char rc2 = hash[1];
        char[] data_ = new char[DATA_LENGTH];
        char rc1_ = data[8];
        char rc2_ = data[9];
        // Backup rc1_ and rc2_ for later use
        char rc1_bkup;
        char rc2_bkup;

        // decrypt checksum
        rc1_ = (char)(rc1_ ^ rc2);
        rc2_ = (char)(rc2_ ^ rc2);
        rc1_bkup = rc1_;
        rc2_bkup = rc2_;

        // Decipher sended data
        for (int i = 0; i < DATA_LENGTH; ++i) {
            data_[i] = (char)(data[i + 1] ^ rc1);
        }


        for (int i = 1; i <= 7; ++i) {
            // Clear each bit of rc1_
            // We use "new" mode to not poluate rc1_bkup
            rc1_ = (char)(rc1_ & (~(1 << (i - 1)) & 0xFF));  // Clear each bit
            rc1_ = (char)(rc1_ | (char)((isBitSet(data_[i - 1],0) << (i - 1) & 0xFF)));
            rc1_ |= (isBitSet(rc1_bkup, 7) << 7);
            data_[i - 1] &= BITMASK_0;
            data_[i - 1] |= isBitSet(rc1_bkup, (i - 1));

            // Clear each bit of rc2_
            // We use "new" mode to not poluate rc2_bkup
            rc2_ = (char)(rc2_ & (~(1 << (i - 1)) & 0xFF));  // Clear each bit
            rc2_ = (char)(rc2_ | (char)((isBitSet(data_[7 - i], 1) << (i - 1) & 0xFF)));
            rc2_ |= (isBitSet(rc2_bkup, 7) << 7);
            data_[7 - i] &= BITMASK_1;
            data_[7 - i] |= (isBitSet(rc2_bkup, (i - 1)) << 1);
        }

        for (int i = 1; i <= 7; ++i) {
            data[i] = data_[i-1];
        }

        data[8] = rc1_;
        data[9] = rc2_;

        // Check if it works so far...
        if (data[8] == rc1 && data[9] == rc2)  // data[8] has rc1_ now
            System.out.println("\nWheelcodes match!");
        else
            System.out.println("\nWheelcode ERROR!");

        return data;
    }

    private static int isBitSet(char b, int bit) {
        return (b & (1 << bit)) == 0 ? 0 : 1;
    }

    public char[] doMagic(char[] data){
        char[] beforeCesar = new char[CESAR_LENGTH];
        char newByte;

        // Fill beforeCesar array:
        // byte i holds bit i of data[0..5] in bits 0-5,
        // bit i of hash[0] in bit 6 and bit i of hash[1] in bit 7
        for (int i = 0; i < 8; ++i){
            newByte  = 0b00000000;
            newByte |= (isBitSet(data[0], i) << 0);
            newByte |= (isBitSet(data[1], i) << 1);
            newByte |= (isBitSet(data[2], i) << 2);
            newByte |= (isBitSet(data[3], i) << 3);
            newByte |= (isBitSet(data[4], i) << 4);
            newByte |= (isBitSet(data[5], i) << 5);
            newByte |= (isBitSet(hash[0], i) << 6);
            newByte |= (isBitSet(hash[1], i) << 7);
            beforeCesar[i] = newByte;
        }

        // Copie data[6] on 9th byte, a specificity
        // of our scheme
        beforeCesar[8] = data[6];

        // Inverse last bits of value if they do not match
        // We want them to match
        boolean sign = (beforeCesar[7] & 0b00000001) != 0;  // B0, 8th byte
        boolean control_bit = (beforeCesar[8] & 0b00000001) != 0;  // B0, 9th byte
        if (sign != control_bit){
            // Invert if they do not match
            beforeCesar[7] ^= 0b00000001;
            beforeCesar[8] ^= 0b00000001;
        }

        return beforeCesar;
    }

    public char[] doCesar(char[] data){
        char[] afterCesar = new char[CESAR_LENGTH];

        int value;
        for (int i = 0; i < CESAR_LENGTH; ++i){
            value = data[i];
            value += 73;
            value %= 255;
            afterCesar[i] = (char)(value);
        }

        return afterCesar;
    }

    public char[] undoCesar(char[] data){
        char[] undoneCesar = new char[CESAR_LENGTH];

        int value;
        for (int i = 0; i < CESAR_LENGTH; ++i){
            value = data[i];
            value -= 73;
            if (value < 0){
                value += 255;
            }
            undoneCesar[i] = (char)(value);
        }

        return undoneCesar;
    }

    public char[] undoMagic(char[] afterCesar){
        char[] readHash = new char[HASH_LENGTH];
        char[] data = new char[DATA_LENGTH];

        for (int i = 0; i < DATA_LENGTH; ++i){
            data[i] = 0b00000000;
        }

        boolean sign = (afterCesar[7] & 0b00000001) != 0;  // B0, 8th byte
        boolean control_bit = (afterCesar[8] & 0b00000001) != 0;  // B0, 9th byte
        if (sign != control_bit){
            // Invert if they do not match
            afterCesar[7] ^= 0b00000001;
            afterCesar[8] ^= 0b00000001;
        }

        // Transpose the bits back: bit k of byte i goes to bit i of data[k]
        for(int i = 0; i < CESAR_LENGTH-1; ++i){
            // b0
            data[0] |= (isBitSet(afterCesar[i], 0) << i);
            // b1
            data[1] |= (isBitSet(afterCesar[i], 1) << i);
            // b2
            data[2] |= (isBitSet(afterCesar[i], 2) << i);
            // b3
            data[3] |= (isBitSet(afterCesar[i], 3) << i);
            // b4
            data[4] |= (isBitSet(afterCesar[i], 4) << i);
            // b5
            data[5] |= (isBitSet(afterCesar[i], 5) << i);
            // b6 and b7 is for hash
            readHash[0] |= (isBitSet(afterCesar[i], 6) << i);
            readHash[1] |= (isBitSet(afterCesar[i], 7) << i);
        }

        data[6] = afterCesar[8];

        // Return empty array if decoded hash does not match given hash
        if (readHash[0] != hash[0] || readHash[1] != hash[1]){
            data = new char[0];
        }

        return data;
    }


    // FOR DEBUG
    public static void printArray(char[] toPrint){
        for (int i = 0; i < toPrint.length; ++i)
            System.out.println(String.format("%8s", Integer.toBinaryString(toPrint[i] & 0xFF)).replace(' ', '0'));
    }
}
