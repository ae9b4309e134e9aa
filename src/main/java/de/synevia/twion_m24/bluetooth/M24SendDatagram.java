package de.synevia.twion_m24.bluetooth;

public class M24SendDatagram 
{
	private byte mSendDatagram[];
	
	private static final int OFFSET = 0;
	
	private static final byte START = 0;
	private static final byte CMD = OFFSET + 1;
	private static final byte DB1 = OFFSET + 2;
	private static final byte DB2 = OFFSET + 3;
	private static final byte DB3 = OFFSET + 4;
	private static final byte DB4 = OFFSET + 5;
	private static final byte DB5 = OFFSET + 6;
	private static final byte DB6 = OFFSET + 7;
	private static final byte CHK_HI = OFFSET + 8;
	private static final byte CHK_LOW = OFFSET + 9;
	private static final byte END = OFFSET + 10;
	
	public static final byte LENGTH = 11;
	
	public static final byte LED1 = 8;
	public static final byte LED2 = 16;
	public static final byte LED3 = 32;
	public static final byte LED4 = 64;
	public static final byte LED5 = (byte)128;
	
	private static final int ECO = 0;
	private static final int SPORT = 1;
	private static final int AUTO = 2;
	
	public M24SendDatagram()
	{
		mSendDatagram = new byte[LENGTH];
		setToDefault();
	}
	
	public void setToDefault()
	{
		mSendDatagram[START] = (byte)0xAA;
		mSendDatagram[CMD] = 0x01;
		mSendDatagram[DB1] = 0;
		mSendDatagram[DB2] = 0;
		mSendDatagram[DB3] = (byte) 0x7F;
		mSendDatagram[DB4] = 0;
		mSendDatagram[DB5] = 0;
		mSendDatagram[DB6] = 0;
		
		TwionSecurity.sendChecksum(mSendDatagram);
		mSendDatagram[END] = (byte)0x55;
	}
	
	public void clearBytes()
	{
		for (int i = 0; i < LENGTH - 1; i++)
			mSendDatagram[i] = 0;
		mSendDatagram[START] = (byte)0xAA;
	}
	
	public int getCmd()
	{
		return mSendDatagram[CMD];
	}
	
	public int getByte(int aByteID)
	{
		return mSendDatagram[aByteID];
	}
	
	public void setCmd(int aCmd)
	{
		clearBytes();
		mSendDatagram[CMD] = (byte)aCmd;
	}
	
	public void clearDataByte1()
	{
		mSendDatagram[DB1] = 0;
	}
	
	/**
	 * Set Drive mode for the Wheels
	 * @param aMode 
	 */
	public void setDriveMode(int aMode)
	{
		switch (aMode)
		{
			case ECO:
				mSendDatagram[DB1] &= 0xEF;		// 0b 1110 1111
				mSendDatagram[DB1] |= 0x20;		// 0b 0010 0000
				break;
			case SPORT:
				mSendDatagram[DB1] &= 0xDF;		// 0b 1101 1111
				mSendDatagram[DB1] |= 0x10;		// 0b 0001 0000
				break;
		}
	}
	
	/**
	 * Set Emergency for Wheels
	 * @param aEmergency whether emergency should be active
	 */
	public void setBDEmergency(boolean aEmergency)
	{
		if (aEmergency)
			mSendDatagram[DB1] |= 0x01; // 0b0000 0001
		else
			mSendDatagram[DB1] &= 0xFE;	// 0b1111 1110	
	}
	
	/**
	 * Set standby mode for the wheels
     * @param standby yes or no 
	 */
	public void setStandbyMode(boolean standby)
	{	
		if (standby == true)
		{	
			mSendDatagram[DB1] &= 0xBF;		// 0b1011 1111
			mSendDatagram[DB1] |= 0x80;		// 0b1000 0000
		}
		else
		{	
			mSendDatagram[DB1] &= 0x7F;		// 0b0111 1111
		    mSendDatagram[DB1] |= 0x40;		// 0b0100 0000
		}
	}
	
	public void setRemoteOn()
	{
		mSendDatagram[DB2] |= 0x01;		// 0b 0000 0001
	}
	
	
	public void setCruiseModeEnabled(boolean enabled)
	{
		if (enabled)
			mSendDatagram[DB1] |= 0x02;
		else
			mSendDatagram[DB1] &= 0xFD;
	}
	public void setRemoteOff() {  
		mSendDatagram[DB2] &= 0xFE;
	}
		
	public void setRemoteLedsOn()
	{
		mSendDatagram[DB2] |= 0x04;
	}

	public void setRemoteLedsOff()
	{
		mSendDatagram[DB2] &= 0xFB;
	}
	
	public void setCommand(byte aCommand)
	{
		mSendDatagram[CMD] = aCommand;
	}
	
	public void clearAllData()
	{
		for (int i = DB1; i <= DB6; i++)
		{
			mSendDatagram[i] = 0;
		}
	}

	public void setSpeed(byte aSpeed)
	{
		mSendDatagram[DB3] = aSpeed;
	}
	
	public int getSpeed()
	{
		return mSendDatagram[DB3];
	}
	
	public void setLEDs(int aLeds)
	{
		mSendDatagram[DB2] |= ((byte)aLeds & 0xF8); // mask out 3 last bits
	}
	
	/**
	 * Set LEDs of the remote control for constant light or blinking lights when driving
	 * @param aRemoteLedsOn
	 */
	public void setLEDsRemote(boolean aRemoteLedsOn)
	{
		if (aRemoteLedsOn)
			mSendDatagram[DB2] |= 0x04;
		else
			mSendDatagram[DB2] &= 0xFB;	
	}

	/**
	 * Set the signal from the wheels to pulse
	 * @param aSwitchOn true for sound on
	 */
	public void setSignalSound(boolean aSwitchOn)
	{
		if (aSwitchOn)		// sound on
			mSendDatagram[DB2] = (byte) ((mSendDatagram[DB2] & 0xFD) | 0x02);
		else
			mSendDatagram[DB2] &= 0xFD;
	}
	
	/**
	 * Set volume settings to rear and front wheel
	 * @param aVolume 
	 */
	public void setVolumeSettings(int aVolume)
	{
		if (aVolume > 0) // volume_SW == true
		{
			mSendDatagram[DB1] |= 0x01; // 0bXXXX XXX1 volume_SW
			mSendDatagram[DB2] = (byte) aVolume;
		}
		else
		{
			mSendDatagram[DB1] &= 0xFE;		// 0bXXXX XXX0 volume_SW
			mSendDatagram[DB2] = 0x00;
		}
	}
	
	
	/**
	 * Set light settings to rear and front lights wheel
	 * @param aLightOnWhileDriving 
	 * @param aLightOnWhileCharging  
	 * @attention speed is stored in DB3
	 */
	public void setLightSettings(boolean aLightOnWhileDriving, boolean aLightOnWhileCharging)
	{	
		// Check first Byte
		if (aLightOnWhileDriving) // light_sw == true
			mSendDatagram[DB1] |= 0x02; 	// 0bXXXX XX1X light_sw
		else
			mSendDatagram[DB1] &= 0xFD;		// 0bXXXX XX0X light_sw
		
		if (aLightOnWhileCharging) // light_lb_sw == true
			mSendDatagram[DB1] |= 0x04; 	// 0bXXXX X1XX light_lb_sw
		else
			mSendDatagram[DB1] &= 0xFB;		// 0bXXXX X0XX light_lb_sw
	}
	
	/**
	 * Sets maximum speed
	 * @param maxSpeed 
	 */
	public void setMaxSpeed(int maxSpeed)
	{
		mSendDatagram[DB3] = (byte) maxSpeed;
	}
	
	public String toHexString()
	{
		TwionSecurity.sendChecksum(mSendDatagram);
		
		String tmp = "";
		
		tmp += String.format("%02X",(mSendDatagram[0] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[1] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[2] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[3] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[4] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[5] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[6] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[7] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[8] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[9] & 0xFF)) + " ";	
		tmp += String.format("%02X",(mSendDatagram[10] & 0xFF));	
		
		return tmp;
	}
	
	
	public void writeWithChecksum(BluetoothConnection aConn)
	{
		TwionSecurity.sendChecksum(mSendDatagram);
		byte tmpSendByte[] = new byte[LENGTH];
		for (int i = 0; i < LENGTH; i++)
		{
			tmpSendByte[i] = mSendDatagram[i];
		}
		aConn.write(tmpSendByte);
	}
	
	public void writeSecure(BluetoothConnection aConn, char aWheelCode[])
	{
		TwionSecurity.sendChecksum(mSendDatagram);
		
		// the copy is encoded, so the datagram keeps its plain bytes
		byte tmpSendByte[] = new byte[LENGTH];
		for (int i = 0; i < LENGTH; i++)
		{
			tmpSendByte[i] = mSendDatagram[i];
		}
		
		// encode cmd (mirror)
		for (int i = CMD; i < DB3+1; i++)
		{
			tmpSendByte[i] = (byte) ((mSendDatagram[i] + (byte)aWheelCode[0]) & 0xFF);
		}
		// encode db
		for (int i = DB4; i < DB6+1; i++)
		{
			tmpSendByte[i] = (byte) ((mSendDatagram[i] + (byte)aWheelCode[1]) & 0xFF);
		}
		
		aConn.write(tmpSendByte);
	}



}
