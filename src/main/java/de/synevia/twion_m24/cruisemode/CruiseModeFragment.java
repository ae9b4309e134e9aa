/*
 * Shows the cruise-mode screen: three drive-mode labels, a cruise-mode on/off switch and tour
 * buttons (start/pause, stop, map, details, history, GPS icon). The views are bound in
 * onCreateView and repainted by updateFragment on create, on resume and after each switch tap.
 * Tour clicks go to TwionMainActivity and its tour manager. Drive-mode changes are stored through
 * Settings. The operation mode is kept in the CruiseMode singleton. Most view changes are posted
 * with runOnUiThread, so callers on other threads can use the public setters.
 */
package de.synevia.twion_m24.cruisemode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.synevia.log.AL;
import de.synevia.twion_m24.R;
import de.synevia.twion_m24.bluetooth.M24;
import de.synevia.twion_m24.common.TwionMainActivity;
import de.synevia.twion_m24.helpers.Settings;

public class CruiseModeFragment extends Fragment {
    /**
     * Drive-mode codes passed to setMode and stored with Settings.setDriveMode. Any other value is
     * still stored, but setMode's switch then leaves the label colors as they are.
     */
    private static final int  ECO   = 0;
	private static final int  SPORT = 1;
	private static final int  AUTO  = 2;
	private TwionMainActivity mActivity;
	private Settings          mySettings;

	ViewGroup mContainer;
	LayoutInflater mInflater;

	private TextView mLblECO;
	private TextView mLblSport;
	private TextView mLblAuto;
	/**
	 * Last requested drive mode, read later by the runnable posted in setMode. If two calls happen
	 * before their runnables run, both runnables paint the later value.
	 */
	private int      mMode;
	CruiseModeFragment mCruiseModeFragment;

	private View mRootview;

	private ImageView btnStartPause;
	private ImageView btnTourStop;
	private ImageView btnMap;
	private ImageView btnTourDetails;
	private ImageView btnTourHist;
	private ImageView ivGPS;
	private ImageView ivCruiseModeSwitch;

	public CruiseModeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mActivity = (TwionMainActivity) getActivity();
		mySettings = Settings.getInstance(mActivity);
		mInflater = inflater;
		mContainer = container;
		mCruiseModeFragment = this;

		mRootview = inflater.inflate(R.layout.fragment_cruisemode, container, false);
		mLblECO = (TextView) mRootview.findViewById(R.id.lblECO);
		mLblSport = (TextView) mRootview.findViewById(R.id.lblSport);
		mLblAuto = (TextView) mRootview.findViewById(R.id.lblAuto);

        btnStartPause = (ImageView) mRootview.findViewById(R.id.btnStartPause);
        btnTourStop = (ImageView) mRootview.findViewById(R.id.btnStop);
        btnMap = (ImageView) mRootview.findViewById(R.id.btnMap);
        btnTourDetails = (ImageView) mRootview.findViewById(R.id.btnTourDetails);
        btnTourHist = (ImageView) mRootview.findViewById(R.id.btnTourHist);
        ivGPS = (ImageView) mRootview.findViewById(R.id.ivGPS);

        // Traffic Buttons
        btnStartPause = (ImageView) mRootview.findViewById(R.id.btnStartPause);
        btnTourStop = (ImageView) mRootview.findViewById(R.id.btnStop);
        btnMap = (ImageView) mRootview.findViewById(R.id.btnMap);
        btnTourDetails = (ImageView) mRootview.findViewById(R.id.btnTourDetails);
        btnTourHist = (ImageView) mRootview.findViewById(R.id.btnTourHist);
        ivGPS = (ImageView) mRootview.findViewById(R.id.ivGPS);

		ivCruiseModeSwitch = (ImageView) mRootview.findViewById(R.id.ivCruiseModeSwitch);

		// Only posts work once isAdded() is true, so the first paint may instead come from
		// onResume.
		updateFragment();
		setOnClickListener();

		return mRootview;

	}

	@Override
	public void onResume() {
		super.onResume();
		updateFragment();
	}

	/**
	 * Writes the mode to Settings on the calling thread and recolors on the UI thread. The chosen
	 * label gets the blue highlight and the other two turn grey. updateFragment calls this with
	 * the stored drive mode, so each refresh writes the same value back.
	 */
	public void setMode(int mode) {
		mMode = mode;
        mySettings.setDriveMode(mode);

		mActivity.runOnUiThread(new Runnable() {

			public void run() {
				try {
					switch (mMode) {
						case ECO:
							mLblAuto.setTextColor(Color.rgb(157, 157, 157));
							mLblSport.setTextColor(Color.rgb(157, 157, 157));
							mLblECO.setTextColor(Color.rgb(0, 200, 255));
							break;
						case SPORT:
							mLblAuto.setTextColor(Color.rgb(157, 157, 157));
							mLblSport.setTextColor(Color.rgb(0, 200, 255));
							mLblECO.setTextColor(Color.rgb(157, 157, 157));
							break;
						case AUTO:
							mLblAuto.setTextColor(Color.rgb(0, 200, 255));
							mLblSport.setTextColor(Color.rgb(157, 157, 157));
							mLblECO.setTextColor(Color.rgb(157, 157, 157));
							break;
					}
				} catch (NullPointerException e) {
					TwionMainActivity.getMainActivity().showCruiseModeFragment();
				}
			}
		});
	}

	/**
	 * Also registers this fragment with the activity as the cruise-mode tab. That needs mActivity
	 * to be set here, unlike the click handlers, which check it.
	 */
	private void setOnClickListener() {

		btnStartPause.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When the activity reference is missing, the click only fetches it and does
				// nothing else, so a later click performs the action. The stop, map, details and
				// history buttons do the same.
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					// A running tour is paused, and a paused tour is resumed through
					// startTourPressed. With no tour, a new one is started.
					if (mActivity.getTourManager().isTourStarted()) {
						if (mActivity.getTourManager().isTourPaused()) {
							mActivity.startTourPressed();
						} else {
							mActivity.pauseTour();
						}
					} else {
						mActivity.startTourPressed();
					}
				}

			}
		});

		btnTourStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					// Stop only acts on a started tour; setStopTransparent dims the button
					// otherwise.
					if (mActivity.getTourManager().isTourStarted()) {
						mActivity.stopTourPressed();
					}
				}
			}
		});

		btnMap.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					mActivity.showMap();
				}
			}
		});

		btnTourDetails.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					if (mActivity.getTourManager().isTourStarted()) {
						mActivity.showTourDetails();
					}
				}
			}
		});

		btnTourHist.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mActivity == null) {
					mActivity = (TwionMainActivity) getActivity();
				} else {
					// History opens only while no tour is running, which matches
					// setTourListTransparent dimming it during a tour.
					if (!mActivity.getTourManager().isTourStarted()) {
						mActivity.showTourList();
					}
				}
			}
		});

		mActivity.registerFragment(this, TwionMainActivity.TabIndex.CRUISEMODETAB);

		mLblECO.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Check connection
                if(mActivity.isBothWheelsConnected()){
                    setMode(ECO);
                    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                    Vibrator vb = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    vb.vibrate(50);
                    anim.setDuration(500);
                    mLblECO.startAnimation(anim);
                } else {

                    mActivity.showDoYouWantToConnectDialog();

                }
			}
		});
		mLblSport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActivity.isBothWheelsConnected()){
					setMode(SPORT);
	                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
	                Vibrator vb = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	                vb.vibrate(50);
	                anim.setDuration(500);
	                mLblSport.startAnimation(anim);	
				} else {
					mActivity.showDoYouWantToConnectDialog();	
				}

			}
		});
		mLblAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActivity.isBothWheelsConnected()){
					setMode(AUTO);
	                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
	                Vibrator vb = (Vibrator) mActivity.getSystemService(Context.VIBRATOR_SERVICE);
	                vb.vibrate(50);
	                anim.setDuration(500);
	                mLblAuto.startAnimation(anim);
	                
				} else {
					mActivity.showDoYouWantToConnectDialog();
				}

			}
		});

		ivCruiseModeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Turning cruise mode off needs no checks. Turning it on checks connection,
                // communication init, firmware support, battery and wheel errors, in that order.
                // The first failing check reports its problem and leaves the mode unchanged.
                if (CruiseMode.getInstance().getOperationMode() == CruiseMode.OperationMode.CRUISE) {
                    CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
                } else {
					if (mActivity.isBothWheelsConnected()) {

						if (mActivity.isM24CommunicationInitDone()) {

							if ((mActivity.doesConnectedTwionSupportCruiseMode())) {
								// The current minimum SOC must be above both the fixed 20 and the
								// user's minimum capacity. For example, SOC 35 with minimum
								// capacity 40 fails the second test. With capacity 30 it passes on
								// to the wheel-error check.
								if (mActivity.getCurrentMinSOC() <= 20) {
									mActivity.batteryTooLowForCruiseMode();
								} else if (mActivity.getCurrentMinSOC() <= mySettings.getMinCapacity()) {
									mActivity.batteryTooLowForCruiseMode();
								} else if ((M24.getInstance(mActivity).getWheelData().getErrorsLW().size() > 0) || (M24.getInstance(mActivity).getWheelData().getErrorsRW().size() > 0)) {
									Toast.makeText(mActivity, getString(R.string.error_cruise), Toast.LENGTH_LONG).show();
								} else {
                                    CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.CRUISE);
                                }
							} else {
								// Standard mode is set right away while the dialog is open, and
								// the dialog's OK sets it again.
								showIncompatibilityDialog();
                                CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
							}
						} else {
							mActivity.wheelDoesNotAnswer();
						}
					} else {
						mActivity.showDoYouWantToConnectDialog();
					}
                }
				// Runs after every branch, so the switch image always shows the resulting
				// operation mode.
				updateFragment();
			}
		});
	}

    /**
     * Not cancelable, so OK is the only way to close it.
     */
    private void showIncompatibilityDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.hint));
        builder.setMessage(getString(R.string.twion_too_old_for_cruise_mode)).setCancelable(false).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CruiseMode.getInstance().setOperationMode(CruiseMode.OperationMode.STANDARD);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
	/**
	 * Does nothing until an activity is attached and the fragment is added. The two runnables run
	 * in order on the UI thread. The setters called by the second one post further runnables, so
	 * their painting follows later.
	 */
	public void updateFragment() {
		if (mActivity == null) {
			mActivity = (TwionMainActivity) getActivity();
		}
		if (mActivity != null) {
			if (this.isAdded()) {
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						try {
							// The GPS icon is hidden when no tour has started; nothing in this
							// class shows it again.
							if (!mActivity.getTourManager().isTourStarted()) {
								ivGPS.setVisibility(View.INVISIBLE);
							}
						} catch (NullPointerException e) {
							TwionMainActivity.getMainActivity().showCruiseModeFragment();
						}
					}
				});

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCruiseModeButton();
                        setMode(mySettings.getDriveMode());
                        setStartPauseButton();
                        // Details and stop are dimmed without a tour, and history is dimmed during
                        // one.
                        setTourDetailTransparent(!mActivity.getTourManager().isTourStarted());
                        setStopTransparent(!mActivity.getTourManager().isTourStarted());
                        setTourListTransparent(mActivity.getTourManager().isTourStarted());
                    }
                });
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Sets the reference as soon as the fragment is attached, before onCreateView, so early
		// updateFragment calls can proceed.
		mActivity = (TwionMainActivity) activity;
	}

	/**
	 * Picks the image on the calling thread from the CruiseMode singleton, then sets it on the UI
	 * thread.
	 */
	private void setCruiseModeButton() {
		if (CruiseMode.getInstance().getOperationMode() == CruiseMode.OperationMode.CRUISE) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					ivCruiseModeSwitch.setImageResource(R.drawable.twion_cruisemoderegleron_312x312);
                }
            });
        } else {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
	                ivCruiseModeSwitch.setImageResource(R.drawable.twion_cruisemoderegleroff_312x312);

                }
            });
        }
    }

    /**
     * Blue start while paused, blue pause while running, grey start with no tour. The try only
     * covers posting the runnable. Exceptions inside run() happen later, outside it. A first call
     * with no activity only fetches it.
     */
    public void setStartPauseButton() {
        try {
            if (mActivity == null) {
                mActivity = (TwionMainActivity) getActivity();
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity.getTourManager().isTourStarted()) {
                            if (mActivity.getTourManager().isTourPaused()) {
                                btnStartPause.setImageResource(R.drawable.icon_tour_start_blue);
                            } else {
                                btnStartPause.setImageResource(R.drawable.icon_tour_pause_blue);
                            }
                        } else {
                            btnStartPause.setImageResource(R.drawable.icon_tour_start_grey);
                        }
                    }
                });

            }
        } catch (Exception e) {
            AL.e("NullPointerException", e.toString());
        }
    }

	/**
	 * True dims the button to about 20 percent. Before Honeycomb, ImageView.setAlpha(int) uses a 0
	 * to 255 scale, so 50 is about 0.2 and 255 is opaque. Later versions use View.setAlpha(float)
	 * from 0 to 1.
	 */
	public void setTourDetailTransparent(final boolean isTransparent) {
		try {
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override public void run() {
					
						if(isTransparent){
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourDetails.setAlpha(50);
							} else {
								btnTourDetails.setAlpha(0.2f);
							}
						} else {
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourDetails.setAlpha(255);
							} else {
								btnTourDetails.setAlpha(1f);
							}
						}
					
					
					}
				  });
				
			
			}
		} catch (Exception e) {
			AL.e("NullPointerException", e.toString());
		}
	}

	/**
	 * Same dimming scheme as setTourDetailTransparent, applied to the history button.
	 */
	public void setTourListTransparent(final boolean isTransparent) {
		try {
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override public void run() {
						
						if(isTransparent){
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourHist.setAlpha(50);
							} else {
								btnTourHist.setAlpha(0.2f);
							}
						} else {
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourHist.setAlpha(255);
							} else {
								btnTourHist.setAlpha(1f);
							}
						}
					
					}
				  });
			}
		} catch (Exception e) {
			AL.e("NullPointerException", e.toString());
		}
	}

	/**
	 * Same dimming scheme, applied to the stop button.
	 */
	public void setStopTransparent(final boolean isTransparent) {
		try {
			if (mActivity == null) {
				mActivity = (TwionMainActivity) getActivity();
			} else {
				mActivity.runOnUiThread(new Runnable() {
					@Override public void run() {
						if(isTransparent){
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourStop.setAlpha(50);
							} else {
								btnTourStop.setAlpha(0.2f);
							}
						} else {
							if(TwionMainActivity.SDK < Build.VERSION_CODES.HONEYCOMB){
								btnTourStop.setAlpha(255);
							} else {
								btnTourStop.setAlpha(1f);
							}
						}
					}
				  });
			}
		} catch (Exception e) {
			AL.e("NullPointerException", e.toString());
		}
	}

}
