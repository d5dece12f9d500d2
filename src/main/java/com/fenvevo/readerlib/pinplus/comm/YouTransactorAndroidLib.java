/*
 * Singleton bridge between app code and a Pure Data audio engine. init binds PdService through
 * YouTransactorServiceConnection, which stores the service in mPdService once the binding
 * completes. sendData turns bytes into a digit string and posts it to the patch, while the Pd
 * callbacks print and receiveSymbol become calls on the subscribed observers. Until the service
 * connects, sendData returns -400 and startAudio/stopAudio throw YTNotInitializedException;
 * cleanup undoes what init set up.
 */
package com.fenvevo.readerlib.pinplus.comm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.media.AudioManager;

import com.fenvevo.readerlib.pinplus.comm.exceptions.YTDroppedMessageException;
import com.fenvevo.readerlib.pinplus.comm.exceptions.YTEmptyMessageException;
import com.fenvevo.readerlib.pinplus.comm.exceptions.YTNotInitializedException;

import java.util.ArrayList;
import java.util.List;

import org.puredata.android.service.PdPreferences;
import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;

/**
 * Implementing PdReceiver lets the service connection register this object with
 * PdBase.setReceiver, so patch output arrives in print and receiveSymbol.
 */
public class YouTransactorAndroidLib implements PdReceiver{
	
	/**
	 * Created lazily by getInstance(); every static overload returns this same object.
	 */
	private static YouTransactorAndroidLib sInstance;

	private ServiceConnection mServiceConnection = null;
	/**
	 * mContext and mPdService are package-private so YouTransactorServiceConnection can read the
	 * context and store the bound service; mPdService stays null until onServiceConnected runs.
	 */
	Context mContext = null;
	PdService mPdService = null;
	AudioManager mAudioManager = null;
	
	List<ContentObserver> mContentObservers = new ArrayList<ContentObserver>();
	/**
	 * There is no duplicate check, so an observer subscribed twice is notified twice, and each
	 * unsubscribe call removes only one occurrence.
	 */
	List<YouTransactorAndroidLibObserver> mYouTransactorAndroidLibObservers = new ArrayList<YouTransactorAndroidLibObserver>();

	public static YouTransactorAndroidLib getInstance() {
		if (sInstance == null) {
			sInstance = new YouTransactorAndroidLib();
		}
		return sInstance;
	}

	/**
	 * The YTNotInitializedException from stopAudio is swallowed, so cleanup can run before the
	 * service has connected. It also clears every observer.
	 */
	public void cleanup() {
		try {
			stopAudio();
		} catch (YTNotInitializedException e) {
			// Do nothing
		}
		this.unsubscribeAll();
		
		if(mContext != null) {
			if(mServiceConnection != null) {
				mContext.unbindService(mServiceConnection);
			}	
			
			for(ContentObserver contentObserver : mContentObservers) {
				mContext.getContentResolver().unregisterContentObserver(contentObserver);	
			}
			
			mContext = null;
		}
		
		// Release Pure Data resources static data
		PdBase.release();

		mPdService = null;
		mAudioManager = null;
	}

	/**
	 * Binding is asynchronous, so mPdService is still null when init returns. Calling init again
	 * runs cleanup first, which unbinds and drops all observers.
	 */
	public void init(Context context) {

		if (context == null) {
			throw new IllegalArgumentException("Context used to init YouTransactorLib should not be null");
		}

		if(mContext != null) {
			cleanup();
		}
		
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mServiceConnection = new YouTransactorServiceConnection();
		PdPreferences.initPreferences(context);
		context.bindService(new Intent(context, PdService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		// Sets STREAM_MUSIC to its full maximum and shows the system volume UI.
		this.setVolume(100, AudioManager.STREAM_MUSIC); // set volume to max level for a specific stream!
	}

	public void resetAudio() throws YTNotInitializedException {
		stopAudio();
		startAudio();
	}

	public int sendData(byte[] data) {

		// -400 means init has not run or the service is not connected yet.
		if (mPdService == null) return -400;
		if (mAudioManager == null) return -400;
		// -500 means no wired headset is plugged in; nothing is sent.
		if (!mAudioManager.isWiredHeadsetOn()) return -500;

		// encodeBytes emits three digits per byte, low bits first. For example, 0x41 (65) gives
		// 65&7=1, (65>>3)&7=0, (65>>6)&3=1, which is "101".
		return PdBase.sendMessage("message-to-encode", YouTransactorUtil.encodeBytes(data));
	}

	public void setVolume(int level) {
		setVolume(level, AudioManager.STREAM_MUSIC);
	}

	public void startAudio() throws YTNotInitializedException {
		if (mPdService == null) throw new YTNotInitializedException();
		mPdService.e();
	}

	public void stopAudio() throws YTNotInitializedException {
		if (mPdService == null) throw new YTNotInitializedException();
		mPdService.f();
	}
	
	public String getVersion() {
		String version = "1.3.3";
		return version;
	}
	
	public void subscribe(YouTransactorAndroidLibObserver observer) {
		if(observer != null) {
			mYouTransactorAndroidLibObservers.add(observer);
		}
	}
	
	public void unsubscribe(YouTransactorAndroidLibObserver observer) {
		if(observer != null) {
			if(mYouTransactorAndroidLibObservers.contains(observer)) {
				mYouTransactorAndroidLibObservers.remove(observer);
			}
		}
	}
	
	public void unsubscribeAll() {
		mYouTransactorAndroidLibObservers.clear();
	}

	/**
	 * With level 50 and a maximum of 15: 50*15/100 = 7. The ternary caps levels above 100 at the
	 * maximum.
	 */
	private void setVolume(int level, int stream) {
		int maxVolume = mAudioManager.getStreamMaxVolume(stream);
		int streamVol = (level * maxVolume) / 100; //truncate volume to nearest int, rounding down
		mAudioManager.setStreamVolume(stream, streamVol <= maxVolume ? streamVol : maxVolume, AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * The branches are tested in order and only the first match fires. Drop and empty errors are
	 * reported only while a wired headset is on, and a line made only of digits 0-7 is passed
	 * unchanged to onMessageSent.
	 */
	public void print(String s) {
		
		if(s.contains("set_message|sent|msg")) {
			// No need to print this  
			return;
		}
		
		if(s.contains("ready")) {
			 for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
				 observer.onLibReady();
			 }
		}
		else if(s.contains("drop message")) {
			if(mAudioManager.isWiredHeadsetOn()) {
				for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
					observer.onError(new YTDroppedMessageException());
				}
			}
		}
		else if(s.contains("empty message")) {
			if(mAudioManager.isWiredHeadsetOn()) {
				for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
					observer.onError(new YTEmptyMessageException());
				}
			}
		}
		else if(s.matches("[0-7]+")) {
			for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
				observer.onMessageSent(s);
			}
		}
	}
	
	public void receiveBang(String s) {
	}

	public void receiveFloat(String s, float f) {
	}

	/**
	 * Symbols are ignored unless a wired headset is on. decodeBase4 keeps two bits per character,
	 * low first: "1230" gives 1 | 2<<2 | 3<<4 | 0<<6 = 57. A length that is not a multiple of 4
	 * throws, and the exception reaches observers through onError.
	 */
	public void receiveSymbol(String s, String s2) {
		if(mAudioManager.isWiredHeadsetOn()) {
			if(!s2.contains("msg")) {
				if(s2.matches("[0-7]+") ) {
					try {
						byte[] buffer = YouTransactorUtil.decodeBase4(s2);
						for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
							observer.onReceive(buffer);
						}
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
						for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
							observer.onError(e);
						}
					}
				}
				else {
					String message = "YouTransactor::receiveSymbol : symbol received not matching [0-7]+ " + s2;
				}
			}
		}
	}

	public void receiveList(String s, Object... aobj) {
	}

	public void receiveMessage(String s, String s2, Object... aobj) {
	}
	
	
	// Delegation methods
	
	public void subscribe(List observers) {
		// The raw List is added without checks; elements are cast only when unsubscribing.
		if(observers != null) {
			mYouTransactorAndroidLibObservers.addAll(observers);
		}
	}
	
	public void unsubscribe(List observers) {
		if(observers != null) {
			for(Object observer : observers) {
				// An element that is not a YouTransactorAndroidLibObserver throws
				// ClassCastException here.
				unsubscribe((YouTransactorAndroidLibObserver)observer);
			}
		}
	}
	
	
	/**
	 * init always runs, so on an already initialized instance the existing observers are cleared
	 * and the service is rebound.
	 */
	public static YouTransactorAndroidLib getInstance(Context context) {
		YouTransactorAndroidLib instance = YouTransactorAndroidLib.getInstance();
		instance.init(context);
		return sInstance;
	}
	
	public static YouTransactorAndroidLib getInstance(YouTransactorAndroidLibObserver observer) {
		YouTransactorAndroidLib instance = YouTransactorAndroidLib.getInstance();
		instance.subscribe(observer);
		return sInstance;
	}
	
	public static YouTransactorAndroidLib getInstance(Context context, YouTransactorAndroidLibObserver observer) {
		YouTransactorAndroidLib instance = YouTransactorAndroidLib.getInstance();
		// init runs before subscribe so that cleanup's unsubscribeAll does not remove the new
		// observer.
		instance.init(context);
		instance.subscribe(observer);
		return sInstance;
	}
	
	public static YouTransactorAndroidLib getInstance(ArrayList observers) {
		YouTransactorAndroidLib instance = YouTransactorAndroidLib.getInstance();
		instance.subscribe(observers);
		return sInstance;
	}
}
