/*
 * Holds app-wide static state used by the activities and receivers. Preference key names, server
 * endpoint URLs, request action names, status strings and cache keys are fixed strings.
 * Connectivity, settings flags, distance thresholds and the POI and advertisement lists are
 * mutable statics, shared by every component with no synchronization. For example,
 * SplashScreenActivity replaces advertisementList, and both it and NetworkChangeReceiver write
 * _CONNECTED. Four helpers format an epoch-millisecond value as a day/month/year date or a 24-hour
 * time. They return an empty string when the value is null or formatting fails.
 */
package com.obnerio.arendtrafficalertdroid.valueobjects;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

	/**
	 * Every member is static, so callers use the class directly and never need an instance.
	 */
	public class AppConstants {		
		// Activity
		public static Boolean _CONNECTED = false; 		
		
		// Properties file
		public static final String _PREFS_NAME = "MyPrefsFile";
		/**
		 * Key names grouped with _PREFS_NAME for reading and writing the stored user settings.
		 */
		public static final String _LANGUAGE_KEY = "LANGUAGE_KEY";
		public static final String _AUTO_REFRESH_KEY = "AUTO_REFRESH_KEY";
		public static final String _NOTIFICATION_ENABLED_KEY = "NOTIFICATION_ENABLED_KEY";
		public static final String _RUN_IN_BACKGROUND_KEY = "RUN_IN_BACKGROUND_KEY";
		
		// Hosting: the system property trafficalert.host points the app at another server
		public static final String _HOST = System.getProperty("trafficalert.host", "203.0.113.4");
		public static final String _PORT = "9090";
		
		// URLS
		public static final String _TRAFFIC_ALERT_FIX_FLASH_SERV_URL = "http://"+_HOST+":"+_PORT+"/ArendTrafficAlertEse-war/POI4FixFlashServ";
		/**
		 * These URLs are built once, when the class loads, so setting the host system property
		 * after that point does not change them.
		 */
		public static final String _TRAFFIC_ALERT_MOBILE_FLASH_SERV_URL = "http://"+_HOST+":"+_PORT+"/ArendTrafficAlertEse-war/POI4MobileFlashServ";
		public static final String _TRAFFIC_ALERT_TRAFFIC_LIGHT_SERV_URL = "http://"+_HOST+":"+_PORT+"/ArendTrafficAlertEse-war/POI4TrafficLightServ";
		public static final String _TRAFFIC_ALERT_ADVERTISEMENT_SERV_URL = "http://"+_HOST+":"+_PORT+"/ArendTrafficAlertEse-war/AdvertismentServ";
		
		// Actions
		public static final String GETALLPOI4FIXFLASHSINCIRCLE = "getAllPOI4FixFlashsInCircle";
		public static final String GETALLPOI4MOBILEFLASHSINCIRCLE = "getAllPOI4MobileFlashsInCircle";
		public static final String GETALLPOI4TRAFFICLIGHTSINCIRCLE = "getAllPOI4TrafficLightsInCircle";
		/**
		 * Sent as the "action" form parameter; SplashScreenActivity expects the same value back in
		 * the reply's "action" field before it accepts the data.
		 */
		public static final String GETALLADVERTISEMENTSFORMOBILE = "getAllAdvertisementsForMobile";
		public static final String CONFIRMPOI4MOBILEFLASH = "confirmPOI4MobileFlash";
		public static final String DENYPOI4MOBILEFLASH = "denyPOI4MobileFlash";
		public static final String ADDPOI4MOBILEFLASHFROMMobile = "addPOI4MobileFlashFromMobile";
		public static final String INCREMENTADVERTISEMENTNBROFCLICKS = "incrementAdvertisementNbrOfClicks";
		
		// Status
		public static final String _VALIDATED = "VALIDATED";
		public static final String _NOT_VALIDATED = "NOT_VALIDATED";
		public static final String _BEING_VALIDATED = "BEING_VALIDATED";
		public static final String _DELETED = "DELETED";
		public static final String _POI_ALREADY_EXISTS = "POI_ALREADY_EXISTS";
		public static final String _SUBMITTER_ALREADY_EXISTS = "SUBMITTER_ALREADY_EXISTS";
		
		// Dynamic properties
		public static String ANDROID_ID = "";
		/**
		 * Unlike the constants above, these settings and thresholds are not final and can be
		 * changed at runtime by any component.
		 */
		public static Boolean AUTO_REFRESH = false;
		public static Boolean NOTIFICATION_ENABLED = false;
		public static Boolean RUN_IN_BACKGROUND = false;
		public static Boolean CENTER_ON_CURRENT_POSITION_ENABLED = true;
		public static int NOTIFICATION_DISTANCE_FOR_FIX_FLASH = 2000;
		public static int NOTIFICATION_DISTANCE_FOR_MOBILE_FLASH = 2000;
		public static int NOTIFICATION_DISTANCE_FOR_TRAFFIC_LIGHT = 500;
		public static int MAX_DISTANCE_TO_ENABLE_CONFIRM_AND_DENY = 1000;
		
		// The POI4FixFlashs list
		public static ArrayList<POI4FixFlashDTO> poi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
		public static ArrayList<POI4FixFlashDTO> notifiedPoi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
		public static ArrayList<POI4FixFlashDTO> cachedPoi4FixFlashList = new ArrayList<POI4FixFlashDTO>();
		
		// The POI4MobileFlashs list
		public static ArrayList<POI4MobileFlashDTO> poi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
		public static ArrayList<POI4MobileFlashDTO> notifiedPoi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
		public static ArrayList<POI4MobileFlashDTO> cachedPoi4MobileFlashList = new ArrayList<POI4MobileFlashDTO>();
		
		// The POI4TrafficLights list
		public static ArrayList<POI4TrafficLightDTO> poi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
		public static ArrayList<POI4TrafficLightDTO> notifiedPoi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
		public static ArrayList<POI4TrafficLightDTO> cachedPoi4TrafficLightList = new ArrayList<POI4TrafficLightDTO>();
		
		// The Advertisement list
		public static ArrayList<AdvertisementDTO> advertisementList = new ArrayList<AdvertisementDTO>();
		
		// Cached
		public static final String _CACHED_POI_4_FIX_FLASH_LIST_KEY = "cachedPoi4FixFlashListKey";
		public static final String _CACHED_POI_4_MOBILE_FLASH_LIST_KEY = "cachedPoi4MobileFlashListKey";
		public static final String _CACHED_POI_4_TRAFFIC_LIGHT_LIST_KEY = "cachedPoi4TrafficLightListKey";
		
		// Methods 
		public static String convertBigIntToStringDateFormat(BigInteger longFormat){
			String finalDate = "";
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe and
			// must not be shared across threads.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date myDate;
			
			if (longFormat != null){
				try {						
					long l = longFormat.longValue();
					myDate = new Date (l);
					finalDate = sdf.format(myDate);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			return finalDate;
		}
		
		/**
		 * Same date format as the BigInteger version, but for a primitive long, so no null check
		 * is needed.
		 */
		public static String convertLongToStringDateFormat(long longFormat){
			String finalDate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date myDate;
			try {								
				myDate = new Date (longFormat);
				finalDate = sdf.format(myDate);
			} catch (Exception e){
				e.printStackTrace();
			}
			return finalDate;
		}
		
		/**
		 * Uses 24-hour "HH:mm" with the date dropped. For example, 90,000,000 ms is 25 hours,
		 * which gives "01:00" under UTC. Null gives "".
		 */
		public static String convertBigIntToStringTimeFormat(BigInteger longFormat){
			String finalDate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date myDate;
			
			if (longFormat != null){
				try {						
					long l = longFormat.longValue();
					myDate = new Date (l);
					finalDate = sdf.format(myDate);
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
			return finalDate;
		}
		
		/**
		 * Primitive-long form of the time formatter, with the same per-call formatter and an
		 * empty-string result on failure.
		 */
		public static String convertLongToStringTimeFormat(long longFormat){
			String finalDate = "";
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			Date myDate;
			try {								
				myDate = new Date (longFormat);
				finalDate = sdf.format(myDate);
			} catch (Exception e){
				e.printStackTrace();
			}
			return finalDate;
		}
	}
