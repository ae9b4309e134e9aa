/*
 * Holds the values reported for a left and a right wheel, kept as separate field pairs with LW and
 * RW suffixes, and turns a wheel's error word into error numbers and display codes. A caller
 * stores a 64-bit error word with setErrorBitsLW or setErrorBitsRW. It reads the set bits back as
 * numbers 1 to 38 through getErrorsLW or getErrorsRW, and passes each number to
 * WheelErrors.getErrorMapping for its code string. Apart from these, most members are plain
 * accessors. Only the speed and SOC setters filter their input, and the two counters also have
 * increment methods.
 */
package de.synevia.twion_m24.bluetooth;

import java.util.ArrayList;

public class WheelData
{
//*****************************************************************************************************************************
//		Datenfelder zur Uebertragung der Geschwindigkeitswerte
//*****************************************************************************************************************************
	private int							counterLW = 0;							//aktuelle Anzahl der Zeitschritte
	private int							counterRW = 0;							//aktuelle Anzahl der Zeitschritte
	private int							startMeterLW = 0;						//aktueller Wert des Kilometerzaehlers
	private int							startMeterRW = 0;						//aktueller Wert des Kilometerzaehlers
	/**
	 * Starts at -1, so a read before any accepted set returns -1; the setter drops values of 2500
	 * or more.
	 */
	private int							currentSpeedLWWithFactor10 = -1;		//aktuelle GEschwindigkeit unter Beruecksichtigung des Skal.Faktors von 10
	private int							currentSpeedRWWithFactor10 = -1;		//aktuelle GEschwindigkeit unter Beruecksichtigung des Skal.Faktors von 10
	private short						currentSpeedLWWithDirection = 0;		//positive/negative aktuelle Geschwindigkeit 
	private short						currentSpeedRWWithDirection = 0;		//positive/negative aktuelle Geschwindigkeit 
	private int							avgSpeedLW;								//Durchschnittsgeschwindigkeit
	private int							avgSpeedRW;								//Durchschnittsgeschwindigkeit
	/**
	 * Stays at -1 until its setter runs, as do the other fields below that start at -1.
	 */
	private int							overallMeterLW = -1;					//gesamt gefahrene Kilometer
	private int							overallMeterRW = -1;					//gesamt gefahrene Kilometer
	private int							operatingTimeLW = -1;					//gesamte Betriebszeit
	private int							operatingTimeRW = -1;					//gesamte Betriebszeit
	private int							maxSpeedLW = -1;						//maximale Geschwindigkeit
	private int							maxSpeedRW = -1;						//maximale Geschwindigkeit
	private int							SOCLW = -1;								//aktuelle SOC des Akkus		
	private int							SOCRW = -1;								//aktuelle SOC des Akkus		
	private int							remainingChargeTimeLW = 0;				//fuers Laden benoetigte Zeit 
	private int							remainingChargeTimeRW = 0;				//fuers Laden benoetigte Zeit 
	private int							currentSensorValLW;						//aktuelle Radaustrichlage
	private int							currentSensorValRW;						//aktuelle Radaustrichlage
	/**
	 * Bit n-1 holds error number n of WheelErrors, so bits 0 to 37 are used; for example FEHLER13
	 * is 0x1000, which is bit 12.
	 */
	private long						errorBitsLW;							//Fehlerbits
	/**
	 * Read and written only through its own accessors; setErrorBitsLW does not change it, so
	 * callers must raise and clear it themselves.
	 */
	private boolean						newErrorFlagLW;							//Flag fuers aktuelle dekodieren des Fehlerbyte
	private long						errorBitsRW;							//Fehlerbits
	private boolean						newErrorFlagRW;							//Flag fuers aktuelle dekodieren des Fehlerbyte
	private int							initSensorValLW = 0;					//Sensorwert, bei dem die Kalibrierung gestartet wurde
	private int							initSensorValRW = 0;					//Sensorwert, bei dem die Kalibrierung gestartet wurde
	

	/**
	 * The Twion-named accessors and the getHwVersionRW/getSwVersionRW style accessors read and
	 * write these same fields, and the resetConnectedTwion methods set both wheels back to 0.
	 */
	private int							hwVersionRW = 0;						//jeweilige HW und SW Version des TWIN-Rades
	private int							swVersionRW = 0;						//jeweilige HW und SW Version des TWIN-Rades
	private int							hwVersionLW = 0;				
	private int							swVersionLW = 0;						
	private int 						standbyRemainingTimeLW;					//Standby Zeit des linken Rades
	private int 						standbyRemainingTimeRW;					//Standby Zeit des rechten Rades
	private boolean 					resetBDEmergencyStop;					//Emergency-Stop Flag fuer das Bike Display
	//*****************************************************************************************************************************
    /** Klasse mit den Error-Bits und der Mapping Funktion **/
	//*****************************************************************************************************************************
	public static class WheelErrors{
		/**
		 * Each mask is a single bit, 1L shifted left by the error number minus one; getErrorsLW/RW
		 * return the numbers, not these masks, and getErrorMapping takes the numbers.
		 */
		public final static long		FEHLER01_TEMP_LP				= 0x00000001L;
		public final static long		FEHLER02_TEMP_AKKU				= 0x00000002L;
		public final static long		FEHLER03_AKKU_UEBERSTROM		= 0x00000004L;
		public final static long		FEHLER04_UEBERSPG_WARNUNG		= 0x00000008L;
		public final static long		FEHLER05_AKKU_UEBERSPG			= 0x00000010L;
		public final static long		FEHLER06_UNTERSPG_WARNUNG		= 0x00000020L;
		public final static long		FEHLER07_AKKU_UNTERSPG			= 0x00000040L;
		public final static long		FEHLER08_AKKU_UNTER_EINZELSPG	= 0x00000080L;
		public final static long		FEHLER09_AKKU_UEBER_EINZELSPG	= 0x00000100L;
		public final static long		FEHLER10_AKKU_KS_STROM			= 0x00000200L;
		public final static long		FEHLER11_AKKU_UEBERSTROM_PL900	= 0x00000400L;
		public final static long		FEHLER12_GR_SENSOR				= 0x00000800L;
		public final static long		FEHLER13_GR_SIGNAL_ZU_LANGE		= 0x00001000L;
		public final static long		FEHLER14_ROTORL_SENSOR			= 0x00002000L;
		public final static long		FEHLER15_ROTORL_JUSTAGE			= 0x00004000L;
		public final static long		FEHLER16_SPG_ABGLEICH			= 0x00008000L;
		public final static long		FEHLER17_STROM_ABGLEICH			= 0x00010000L;
		public final static long		FEHLER18_NTC_LP_PLAUSI			= 0x00020000L;
		public final static long		FEHLER19_NTC_AKKU_PLAUSI		= 0x00040000L;
		public final static long		FEHLER20_AKKU_DEFEKT			= 0x00080000L;
		public final static long		FEHLER21_AKKU_KAPPA				= 0x00100000L;
		public final static long		FEHLER22_LADEN_RAD_DREHT		= 0x00200000L;
		public final static long		FEHLER23_KEIN_LADESTROM			= 0x00400000L;
		public final static long		FEHLER24_AKKU_LADEZEIT			= 0x00800000L;
		public final static long		FEHLER25_LADEN_UNTERTEMP		= 0x01000000L;
		public final static long		FEHLER26_LADEN_UEBERTEMP		= 0x02000000L;
		public final static long		FEHLER27_KOMM_UART0				= 0x04000000L;
		public final static long		FEHLER28_KOMM_UART1				= 0x08000000L;
		public final static long		FEHLER29_EEPROM_CHKSUM			= 0x10000000L;
		public final static long		FEHLER30_INI_ROMSUM				= 0x20000000L;
		public final static long		FEHLER31_INI_RAM_TEST			= 0x40000000L;
		/**
		 * From this bit on a mask no longer fits a positive int, so the L suffix and the long
		 * error words are what keep bits 31 to 37.
		 */
		public final static long		FEHLER32_INI_WD_TEST			= 0x80000000L;
		public final static long		FEHLER33_INI_CPU_TEST			= 0x100000000L;
		public final static long		FEHLER34_ZYKL_ROMSUM			= 0x200000000L;
		public final static long		FEHLER35_ZYKL_STACK_TEST		= 0x400000000L;
		public final static long		FEHLER36_LOG_PGR_LAUF			= 0x800000000L;
		public final static long		FEHLER37_GR_SYS_ON				= 0x1000000000L;			
		public final static long		FEHLER38_GR_NOT_AUS				= 0x2000000000L;
		/**
		 * Number of bits the getErrors loops scan, from 1 to this value inclusive, so a set bit
		 * above 37 in an error word is never reported.
		 */
		public final static int    	FEHLER_ANZAHL_SYSTEM = 38;

		/**
		 * Equals 38, the error number of FEHLER38_GR_NOT_AUS, which getErrorMapping maps to "BD".
		 */
		public final static int 	IX_GRNOTAUS = FEHLER_ANZAHL_SYSTEM;

		/**
		 * Takes an error number from getErrorsLW/RW, not a bit mask, and returns its group code;
		 * several numbers share one code, e.g. 5 and 9 both give "1-1" and 12 and 20 both give
		 * "5-2". A number without a case, such as 0 or 39, returns the empty string, never null.
		 */
		public static String getErrorMapping(int error)
		{
			String errorTmp = "";
			switch(error){
			
			//mehrfach zugeordnet
			case 5:
			case 9:
				errorTmp = "1-1";//Akkusteuerung
				break;
			case 7:
			case 8:
				errorTmp = "1-2";//Akkusteuerung
				break;
			case 3:
			case 10:
			case 11:
				errorTmp = "1-3";//Akkusteuerung
				break;
				
			// einfach zugeordnet
			case 1:
				errorTmp = "4-1";
				break;
			case 2:
				errorTmp = "4-2";
				break;
			case 4:
				errorTmp = "0-1";   //LP Temperatur zu hoch
				break;
			case 6:
				errorTmp = "0-2";   //Akku Unterspannung Warnung
				break;
			case 21:
				errorTmp = "1-4";   //Akkuangaben
				break;
			case 22:
				errorTmp = "2-1";   //drehendes Rad trotz Ladestecker
				break;
			case 23:
				errorTmp = "2-2";   //kein Ladestrom gemessen
				break;
			case 25:
			case 26:
				errorTmp = "2-3";   //Temperatur zu hoch(niedrig)
				break;
			case 12:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 24:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
				errorTmp = "5-2";   //Sensorfehler
				break;
			case 13:
				errorTmp = "3-1";   //Gradsensor Motorsignal zu lang
				break;
			case 37:
				errorTmp = "3-2";   //Gradsensor Motor an
				break;
			case 38:
				errorTmp = "BD";    //BD forces Gradsensor Motor off
				break;
			}
			return errorTmp;
		}
	}
	//*****************************************************************************************************************************
	//		Konstruktor  
	//*****************************************************************************************************************************
	public WheelData(float maxSpeedLW, float maxSpeedRW, float avgSpeedLW, int avgCntLW, float avgSpeedRW, int avgCntRW) {		
		// The float casts truncate toward zero, so 12.9 is stored as 12 and -0.5 as 0; maximum and
		// average speeds therefore start from these arguments instead of their field defaults.
		setMaxSpeedLW((int)maxSpeedLW);
		setMaxSpeedRW((int)maxSpeedRW);
		setAvgSpeedLW((int)avgSpeedLW);
		setAvgSpeedRW((int)avgSpeedRW);

		// The counters are seeded with avgCntLW and avgCntRW, so the increment methods continue
		// from those counts rather than from 0.
		setCounterLW(avgCntLW);
		setCounterRW(avgCntRW);
	}
	//*****************************************************************************************************************************
	//		public Methoden  
	//*****************************************************************************************************************************
	public int postIncCounterLW(){return counterLW++;}
	/**
	 * postInc returns the count before adding one and preInc the count after it: starting from 4,
	 * postIncCounterLW returns 4, and a following preIncCounterLW returns 6.
	 */
	public int preIncCounterLW(){return ++counterLW;}
	
	/**
	 * Same pre and post increment behaviour as the left wheel counter, applied to counterRW.
	 */
	public int postIncCounterRW(){return counterRW++;}
	public int preIncCounterRW(){return ++counterRW;}
	
	
	public int getCounterLW() {return counterLW;}
	public void setCounterLW(int counterLW) {this.counterLW = counterLW;}
	public int getStartMeterLW() {return startMeterLW;}
	public void setStartMeterLW(int startMeterLW) {this.startMeterLW = startMeterLW;}
	public int getCurrentSpeedLWWithFactor10() {return currentSpeedLWWithFactor10;}
	/**
	 * Values of 2500 or more are ignored and the previous speed is kept; anything below, negatives
	 * included, is stored, so 2499 is taken while 2500 leaves the old value.
	 */
	public void setCurrentSpeedLWWithFactor10(int currentSpeed) {if(currentSpeed < 2500){currentSpeedLWWithFactor10 = currentSpeed;}}
	public void setCurrentSpeedLWWithDirection(short currentSpeedLWWithDirection) {this.currentSpeedLWWithDirection = currentSpeedLWWithDirection;	}
	public short getCurrentSpeedLWWithDirection() {return currentSpeedLWWithDirection;	}
	public int getAvgSpeedLW() {return avgSpeedLW;}
	public void setAvgSpeedLW(int avgSpeedLW) {this.avgSpeedLW = avgSpeedLW;}
	public int getOverallMeterLW() {return overallMeterLW;}
	public void setOverallMeterLW(int overallMeterLW) {this.overallMeterLW = overallMeterLW;}
	public int getOperatingTimeLW() {return operatingTimeLW;}
	public void setOperatingTimeLW(int operatingTimeLW) {this.operatingTimeLW = operatingTimeLW;}
	public int getMaxSpeedLW() {return maxSpeedLW;}
	public void setMaxSpeedLW(int maxSpeedLW) {this.maxSpeedLW = maxSpeedLW;}
	public int getSOCLW() {	return SOCLW;}	
	/**
	 * A negative SOC is ignored and the old value kept, so once a value of 0 or more is stored the
	 * field never returns to its initial -1.
	 */
	public void setSOCLW(int SOC) {	if(SOC>=0)SOCLW = SOC;}	

	public int getRemainingChargeTimeLW(){return remainingChargeTimeLW;}
	public void setRemainingChargeTimeLW(int time){remainingChargeTimeLW = time;}
	
	public int getCurrentSensorValLW() {
		return currentSensorValLW;
	}
	public void setCurrentSensorValLW(int currentSensorValLW) {
		this.currentSensorValLW = currentSensorValLW;
	}
	
	public long getErrorBitsLW() {
		return this.errorBitsLW;
	}
	/**
	 * Replaces the whole word, so a bit cleared here disappears from the next getErrorsLW result.
	 */
	public void setErrorBitsLW(long errorBitsLW) {
		this.errorBitsLW = errorBitsLW;
	}
	
	public boolean getNewErrorFlagLW() {
		return this.newErrorFlagLW;
	}
	public void setNewErrorFlagLW(boolean flag) {
		this.newErrorFlagLW = flag;
	}
	
	public boolean getNewErrorFlagRW() {
		return this.newErrorFlagRW;
	}
	public void setNewErrorFlagRW(boolean flag) {
		this.newErrorFlagRW = flag;
	}
	/**
	 * Returns the numbers of the set bits in ascending order, or an empty list when the word is 0.
	 * Example: errorBitsLW 0x2000000005L sets bits 0, 2 and 37, giving [1, 3, 38], which
	 * getErrorMapping turns into "4-1", "1-3" and "BD".
	 */
	public ArrayList<Integer> getErrorsLW(){
		ArrayList<Integer> errors = new ArrayList<Integer>();			
		int tmpcount = 1;
		// The int literal widens to a long, so the shift below can carry the mask past bit 31 up
		// to bit 37 on the last pass.
		long errorMask = 0x00000001;
		do{
			if((this.errorBitsLW & errorMask) != 0){
				errors.add(tmpcount);
			}
			errorMask <<= 1;
		}while(++tmpcount <= WheelErrors.FEHLER_ANZAHL_SYSTEM);
		return errors;
	}
	
	
	//***************************************************************************************
    /** Hier die SW Version des verbundenen Twions auslesen, rechts oder links, getrennt **/
	//***************************************************************************************	
	public int getTwionSWVersionLW(){return this.swVersionLW;}
	public int getTwionHWVersionLW(){return this.hwVersionLW;}
	public int getTwionSWVersionRW(){return this.swVersionRW;}
	public int getTwionHWVersionRW(){return this.hwVersionRW;}
	
	public void setTwionSWVersionLW(int connectedTwionSWVersion){this.swVersionLW = connectedTwionSWVersion;}
	public void setTwionHWVersionLW(int connectedTwionHWVersion){this.hwVersionLW = connectedTwionHWVersion;}
	public void setTwionSWVersionRW(int connectedTwionSWVersion){this.swVersionRW = connectedTwionSWVersion;}
	public void setTwionHWVersionRW(int connectedTwionHWVersion){this.hwVersionRW = connectedTwionHWVersion;}
	
	/**
	 * Clears both wheels at once, back to 0, which is also the initial value of every version
	 * field.
	 */
	public void resetConnectedTwionHWVersion(){ this.hwVersionLW = 0; this.hwVersionRW = 0; }
	public void resetConnectedTwionSWVersion(){ this.swVersionLW = 0; this.swVersionRW = 0; }
	
	
	
	public int getCounterRW() {
		return counterRW;
	}
	public void setCounterRW(int counterRW) {
		this.counterRW = counterRW;
	}
	public int getStartMeterRW() {
		return startMeterRW;
	}
	public void setStartMeterRW(int startMeterRW) {
		this.startMeterRW = startMeterRW;
	}
	public int getCurrentSpeedRWWithFactor10() {
		return currentSpeedRWWithFactor10;
	}
	/**
	 * Same 2500 cap as the left wheel setter: a larger value leaves the stored right wheel speed
	 * unchanged.
	 */
	public void setCurrentSpeedRWWithFactor10(int currentSpeedRW) {
		if(currentSpeedRW < 2500){currentSpeedRWWithFactor10 = currentSpeedRW;}
	}
	public void setCurrentSpeedRWWithDirection(
			short currentSpeedRWWithDirection) {
		this.currentSpeedRWWithDirection = currentSpeedRWWithDirection;
	}
	public short getCurrentSpeedRWWithDirection() {
		return currentSpeedRWWithDirection;
	}
	public int getAvgSpeedRW() {
		return avgSpeedRW;
	}
	public void setAvgSpeedRW(int avgSpeedRW) {
		this.avgSpeedRW = avgSpeedRW;
	}
	public int getOverallMeterRW() {
		return overallMeterRW;
	}
	public void setOverallMeterRW(int overallMeterRW) {
		this.overallMeterRW = overallMeterRW;
	}
	public int getOperatingTimeRW() {
		return operatingTimeRW;
	}
	public void setOperatingTimeRW(int operatingTimeRW) {
		this.operatingTimeRW = operatingTimeRW;
	}
	public int getMaxSpeedRW() {
		return maxSpeedRW;
	}
	public void setMaxSpeedRW(int maxSpeedRW) {
		this.maxSpeedRW = maxSpeedRW;
	}
	public int getSOCRW() {
		return SOCRW;
	}
	/**
	 * Like the left wheel setter, a negative value is ignored and the previous SOC kept.
	 */
	public void setSOCRW(int sOC) {
		if(sOC>=0)SOCRW = sOC;
	}
	
	public int getRemainingChargeTimeRW() {
		return remainingChargeTimeRW;
	}
	public void setRemainingChargeTimeRW(int remainingChargeTimeRW) {
		this.remainingChargeTimeRW = remainingChargeTimeRW;
	}
	public int getCurrentSensorValRW() {
		return currentSensorValRW;
	}
	public void setCurrentSensorValRW(int currentSensorValRW) {
		this.currentSensorValRW = currentSensorValRW;
	}
	
	
	public long getErrorBitsRW() {
		return this.errorBitsRW;
	}
	public void setErrorBitsRW(long errorBitsRW) {
		this.errorBitsRW = errorBitsRW;
	}
	
	/**
	 * Same 38-bit scan as getErrorsLW, applied to errorBitsRW, with the same numbering from 1.
	 */
	public ArrayList<Integer> getErrorsRW(){
		ArrayList<Integer> errors = new ArrayList<Integer>();			
		int tmpcount = 1;
		long errorMask = 0x00000001;
		do{
			if((this.errorBitsRW & errorMask) != 0){
				errors.add(tmpcount);
			}
			errorMask <<= 1;
		}while(++tmpcount <= WheelErrors.FEHLER_ANZAHL_SYSTEM);
		return errors;
	}
	/**
	 * Reads the same field as getTwionHWVersionRW; the left wheel has only the Twion-named version
	 * accessors.
	 */
	public int getHwVersionRW() {
		return hwVersionRW;
	}
	public void setHwVersionRW(int hwVersionRW) {
		this.hwVersionRW = hwVersionRW;
	}
	public int getSwVersionRW() {
		return swVersionRW;
	}
	public void setSwVersionRW(int swVersionRW) {
		this.swVersionRW = swVersionRW;
	}
	
	public int getStandbyRemainingTimeLW() {
		return standbyRemainingTimeLW;
	}
	public void setStandbyRemainingTimeLW(int remainingTime) {
		this.standbyRemainingTimeLW = remainingTime;
	}
	
	public int getStandbyRemainingTimeRW() {
		return standbyRemainingTimeRW;
	}
	public void setStandbyRemainingTimeRW(int remainingTime) {
		this.standbyRemainingTimeRW = remainingTime;
	}
	
	/**
	 * Getter and setter have different names, but both use the one resetBDEmergencyStop field, and
	 * no other method reads or changes it.
	 */
	public boolean getResetBDEmergencyStop(){ return this.resetBDEmergencyStop;}
	public void setBDEmergencyStopFlag(boolean resetBDEmergencyStop){ this.resetBDEmergencyStop = resetBDEmergencyStop;}
	
	public int getInitSensorValLW() {
		return initSensorValLW;
	}
	public void setInitSensorValLW(int initSensorValLW) {
		this.initSensorValLW = initSensorValLW;
	}
	public int getInitSensorValRW() {
		return initSensorValRW;
	}
	public void setInitSensorValRW(int initSensorValRW) {
		this.initSensorValRW = initSensorValRW;
	}
}
