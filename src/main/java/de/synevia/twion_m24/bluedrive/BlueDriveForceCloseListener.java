package de.synevia.twion_m24.bluedrive;

/**Listener used to force leaving blue drive.*/
public interface BlueDriveForceCloseListener {
	
	/**Called to exit blue drive*/
	void leaveBlueDrive();
}
