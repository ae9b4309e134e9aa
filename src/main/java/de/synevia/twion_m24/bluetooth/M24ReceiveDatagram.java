/*
 * Receives one eleven-byte datagram over a BluetoothConnection and decodes its fields. readSecure
 * fills the buffer in four steps: it reads a block, tops it up byte by byte to eleven, subtracts
 * the two wheel code characters from the payload, then validates the result with
 * TwionSecurity.receiveCheck. The getters read fixed positions of that buffer, so they mean
 * something only after a successful readSecure; before that every field is zero.
 */
package de.synevia.twion_m24.bluetooth;

import java.io.IOException;

public class M24ReceiveDatagram 
{
	public static final int STREAM_NULL_POINTER = -1;
	public static final int CHECKSUM_OK = 1;
	public static final int CHECKSUM_FAILURE = -2;
	
	public static final int READ_TIMEOUT = 600;	// ms
	
	private int[] mReceiveDatagram;
 
	public static final int OFFSET = 0;
	
	private static final byte START = 0;
	public static final byte CMD = OFFSET + 1; 
	public static final byte DB1 = OFFSET + 2; 
	public static final byte DB2 = OFFSET + 3; 
	public static final byte DB3 = OFFSET + 4; 
	public static final byte DB4 = OFFSET + 5; 
	public static final byte DB5 = OFFSET + 6; 
	public static final byte DB6 = OFFSET + 7; 
	public static final byte CHK_HI = OFFSET + 8;
	public static final byte CHK_LOW = OFFSET + 9;
	public static final byte END = OFFSET + 10;
	
	public static final int LENGTH = 11;
	public static final byte CMD_01 = 1;
	
	private static final int ECO = 0;
	private static final int SPORT = 1;
	private static final int AUTO = 2;
	
	public M24ReceiveDatagram()
	{
		mReceiveDatagram = new int[LENGTH];
	}
	
	public int getCmd()
	{
		return mReceiveDatagram[CMD];
	}
	
	public int getFirstByte()
	{
		return mReceiveDatagram[START];
	}
	
	public int getSWVersionCmd20()
	{
		return mReceiveDatagram[DB5];
	}
	
	public int getHWVersionCmd20()
	{
		return mReceiveDatagram[DB6];
	}
	
	public int getCurrentSensorValCmd31()
	{
		// DB1 is the high byte and DB2 the low byte; decoded bytes lie in 0..255, so the result is
		// 0..65535, e.g. 0x01, 0x2C gives 300.
		return (mReceiveDatagram[DB1] << 8) | mReceiveDatagram[DB2];
	}
	
	public short getCurrentSpeedWithRotationDirectionCmd33()
	{
		// The short cast makes the value signed, e.g. 0xFF, 0x38 gives -200.
		return (short)((mReceiveDatagram[DB1] << 8) | mReceiveDatagram[DB2]);
	}
	
	public int getCurrentSpeedWithFactor10_DB3_DB4()
	{
		return (mReceiveDatagram[DB3] << 8) | mReceiveDatagram[DB4];
	}
	
	
	public boolean getNewErrorFlag()
	{
		return (mReceiveDatagram[DB1] & 0x01) == 1;
	}
	
	public long getErrorBitsCmd39()
	{	
		long tmpDB1 = (long)mReceiveDatagram[DB1];
		long tmpDB2 = (long)mReceiveDatagram[DB2];
		long tmpDB3 = (long)mReceiveDatagram[DB3];
		long tmpDB4 = (long)mReceiveDatagram[DB4];
		long tmpDB5 = (long)mReceiveDatagram[DB5];
		long tmpDB6 = (long)mReceiveDatagram[DB6];
		
		// Packs 48 bits with DB5/DB6 on top, then DB3/DB4, and DB1/DB2 lowest; for example, a
		// datagram whose only nonzero byte is DB2 = 0x04 yields 4.
		long tmp = tmpDB5 << 40;
		tmp = tmp | (tmpDB6 << 32);
		tmp = tmp | (tmpDB3 << 24);
		tmp = tmp | (tmpDB4 << 16);
		
		tmp = tmp | (tmpDB1 << 8 ); 
		tmp = tmp | tmpDB2; 
		
		return tmp;
	}
	
	public long getDrivenMeterCmd3C()
	{
		return (mReceiveDatagram[DB1] << 24)  | (mReceiveDatagram[DB2] << 16) | 
				(mReceiveDatagram[DB3] << 8 ) | (mReceiveDatagram[DB4]);
	}
	
	public int getSOCCmd44()
	{
		return mReceiveDatagram[DB2];
	}
	
	public int getRemainingChargeTimeCmd44()
	{
		return mReceiveDatagram[DB4];
	}
	
	public short getNullLevelCmd44()
	{
		return (short)((mReceiveDatagram[DB5] << 8) | mReceiveDatagram[DB6]);
	}
	
	/**
	 * Get max. support speed of Drive Modes
	 * @cmd45
	 * @return 6-10 
	 */
	public int getMaxSupportSpeedCmd45()
	{
		int maxSupportSpeed;
		// Only the low nibble of DB5 counts, clamped to 6..10: 0x3C gives 12, so 10; 0x04 gives 6.
		if ((mReceiveDatagram[DB5] & 0x0F) > 10)
			maxSupportSpeed = 10;
		else if ((mReceiveDatagram[DB5] & 0x0F) < 6)
			maxSupportSpeed = 6;
		else
			maxSupportSpeed = mReceiveDatagram[DB5] & 0x0F;
		
		return maxSupportSpeed;
	}
	
	public int getDriveModeCmd45()
	{
		// Default: ECO Mode 
		int driveMode = ECO; // Value: 0


		// Only DB1 == 0x00 yields SPORT; 0x06 and every other value yield ECO.
		if (mReceiveDatagram[DB1] == 0x00)
		{
			driveMode = SPORT;  // Value: 1
		}
		else if (mReceiveDatagram[DB1] == 0x06)
		{
			driveMode = ECO;  // Value: 0
		}

		return driveMode; 
	}
	
	public int getStandbyStateCmd02()
	{
		// Standby is bit 7 of DB1.
		boolean isStandby = ( mReceiveDatagram[DB1] & 0x80) == 0x80;
			
		return isStandby == true ? 1 : 0;
	}
	
	
	public int getStandbyTimeCmd02()
	{
		// DB6 counts tens, e.g. 12 gives 120.
		return mReceiveDatagram[DB6] * 10;
	}
	
	public String toHexString()
	{
		String tmp = "";
		
		// Masking is needed because START, CHK_HI, CHK_LOW and END are stored undecoded from
		// signed bytes and can be negative.
		tmp += String.format("%02X",(mReceiveDatagram[0] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[1] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[2] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[3] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[4] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[5] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[6] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[7] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[8] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[9] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mReceiveDatagram[10] & 0xFF));	
		
		return tmp;
	}
	
	/**
	 * Returns LENGTH for a checked datagram, CHECKSUM_FAILURE, STREAM_NULL_POINTER when the
	 * connection reports it, or 0 when fewer than eleven bytes arrived; wheelcode needs at least
	 * two characters.
	 */
	public int readSecure(BluetoothConnection aConn, char wheelcode[]) throws IOException
	{
		int nBytesRead = STREAM_NULL_POINTER;
		
		byte tmpSetByte[] = new byte[LENGTH];
		
		// First read, blocking
		nBytesRead = aConn.read(tmpSetByte, READ_TIMEOUT);
			
		if (nBytesRead != STREAM_NULL_POINTER)
		{
			int b = 0;
			int i = 0;
			
			// blocking until transmission is finished
			if (nBytesRead > 0 && nBytesRead < LENGTH)
			{
				// A byte outside 0..255 other than STREAM_NULL_POINTER is skipped without
				// advancing nBytesRead, so a timeout leaves the count short and ends in the 0
				// result.
				for (i = nBytesRead; i < LENGTH; i++)
				{
					b = aConn.readSingleByte(READ_TIMEOUT);
					
					if (b >= 0 && b <= 255)
						tmpSetByte[nBytesRead++] = (byte)b;
					
					else if (b == STREAM_NULL_POINTER)
						return STREAM_NULL_POINTER;
				}
			}
			
			// Transmission is finished
			if (nBytesRead == LENGTH)
			{
				// Copy to data structure
				for (i = 0; i < LENGTH; i++)
					mReceiveDatagram[i] = tmpSetByte[i];
				
				// decode cmd (mirror) 
				for (i = CMD; i < DB3+1; i++)
				{
					// Subtraction wraps modulo 256, e.g. received 0x05 with code byte 0x10 gives
					// 0xF5; CMD..DB3 use wheelcode[0] and DB4..DB6 use wheelcode[1].
					mReceiveDatagram[i] = (((tmpSetByte[i]) - (byte)wheelcode[0]) & 0xFF);
				}
				// decode db
				for (i = DB4; i < DB6+1; i++)
				{
					mReceiveDatagram[i] = (((tmpSetByte[i]) - (byte)wheelcode[1]) & 0xFF);
				}

				
				// The check sees decoded payload bytes but the checksum bytes as received.
				if (!TwionSecurity.receiveCheck(mReceiveDatagram))
					return CHECKSUM_FAILURE;
			}
			else
				nBytesRead = 0;
		}
		
		return nBytesRead;

	}
}
