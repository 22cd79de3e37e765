package com.prisatro.iphelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.prisatro.util.Log;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class IpHelper {
	private static String logTag = "IPHELPER";
	private static Context s_appContext;

	public static void updateContext(Context context) {

		Log.e(logTag, "updateContext " + context);
		s_appContext = context;
	}
	public static void removeFromPreviousContext() {
	    s_appContext = null;
	}
	
    public static int getLocalIpv4Address(byte[] result) {

    	int done = 0;
    	try {
			for(Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			    NetworkInterface intfWrapper = en.nextElement();
		
			    for(Enumeration<InetAddress> enumIpAddr = intfWrapper.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			    	InetAddress inetAddress = enumIpAddr.nextElement();
				    if (!inetAddress.isLoopbackAddress()) {
				    	if (inetAddress.getAddress().length == 4) {
				    		result[done*4 + 0] = inetAddress.getAddress()[0];
				    		result[done*4 + 1] = inetAddress.getAddress()[1];
				    		result[done*4 + 2] = inetAddress.getAddress()[2];
				    		result[done*4 + 3] = inetAddress.getAddress()[3];
				    		done++;
				    		// stop when there is no room for another address
				    		if ((done + 1) * 4 > result.length) {
				    			return done;
				    		}
				    	}
				    }
			    }
			}
    	}
		catch (SocketException ex) {
    		Log.e(logTag, ex.toString());
    		done = 0;
		}
		
		return done;
	}
    
    public static int getDpi() {
    	try {
    	    DisplayMetrics displayMetrics = new DisplayMetrics();
        	WindowManager window = (WindowManager)s_appContext.getSystemService(Context.WINDOW_SERVICE);
        	window.getDefaultDisplay().getMetrics(displayMetrics);
        	return displayMetrics.densityDpi;
    	}
		catch (Exception ex) {
    		Log.e(logTag, ex.toString());
		}
    	return 0;
    }

    public static int getScreenWidth() {
    	try {
        	DisplayMetrics metrics = s_appContext.getApplicationContext().getResources().getDisplayMetrics();
  		    
  		    return metrics.widthPixels;
    	}
		catch (Exception ex) {
    		Log.e(logTag, ex.toString());
		}
    	return 0;
    }

    public static int getScreenHeight() {
    	try {
        	DisplayMetrics metrics = s_appContext.getApplicationContext().getResources().getDisplayMetrics();
  		    
  		    return metrics.heightPixels;
    	}
		catch (Exception ex) {
    		Log.e(logTag, ex.toString());
		}
    	return 0;
    }

    public static void getDevName(byte[]msg) {
    	String androidDevName = Build.MODEL + "_" + Build.PRODUCT;
    	try {
			getCStr(msg, androidDevName);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public static void getOsVersion(byte[]msg) {
    	String androidOsVersion = Build.VERSION.RELEASE;
    	try {
			getCStr(msg, androidOsVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static int getSdkInt() {
    	return Build.VERSION.SDK_INT;
    }

    public static boolean needPersistentConnection() {
    	return Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1;
    }

    public static void getMACAddr(byte[] msg) {
    	 Log.v(logTag, "getMACAddr");
       WifiManager wifiMan = (WifiManager) s_appContext.getSystemService(Context.WIFI_SERVICE);
	    if (wifiMan != null && wifiMan.getConnectionInfo() != null && wifiMan.getConnectionInfo().getMacAddress() != null) {
	    	String macAddress = wifiMan.getConnectionInfo().getMacAddress();
	    	if (macAddress != null && macAddress.length() > 0) {
	    		try {
					getCStr(msg, macAddress);
				} catch (Exception e) {
		    		Log.e(logTag, "Error performing getCStr: ", e);
				}
	    	}
	    }
    }
    
    public static void getAndroidID(byte[] msg) {
	   Log.v(logTag, "getAndroidID");
       String androidId = Settings.Secure.getString(s_appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	    if (androidId != null && androidId.length() > 0) {
    		try {
				getCStr(msg, androidId);
				return;
			} catch (Exception e) {
	    		Log.e(logTag, "Error performing getCStr: ", e);
			}
	    }
	    Log.e(logTag, "Unable to retrieve a valid Android id");
    }
    
    public static void getAndroidDeviceID(byte[] msg) {
	    Log.v(logTag, "getAndroidDeviceID");
	    TelephonyManager tm = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
	    
	    // Apps without the phone-state rights that recent platforms ask for get a SecurityException;
	    // the buffer is left empty then, so callers go on to the other ids.
	    try {
		    if (tm != null && tm.getDeviceId() != null) {
		    	String deviceID = tm.getDeviceId();
		    	if ((deviceID != null && deviceID.length() > 0) && !"0".equals(deviceID)) {
		    		try {
						getCStr(msg, deviceID);
					} catch (Exception e) {
			    		Log.e(logTag, "Error performing getCStr: ", e);
					}
		    	}
		    }
	    } catch (SecurityException e) {
	    	Log.e(logTag, "Unable to get the device id: " + e);
	    }
    }
    
    public static void getDevID(byte[] msg) {
        Log.v(logTag, "getDevID");

        // first, try to get it using the GSM DEVICE_ID
        getAndroidDeviceID(msg);
    	
    	// if is empty
    	if (msg[0] == '\u0000') {
    		String str = null;
		    
    		// then, is platform >= 2.3
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    	       //try serial
	    	    try {
				    Class<?> c = Class.forName("android.os.Build");
				    Field serialField = c.getField("SERIAL");
				    str = (String)serialField.get(null);
				    
			    	// recent platforms give Build.UNKNOWN in place of the serial
			    	if (str != null && str.length() > 0 && !Build.UNKNOWN.equals(str)) {
		    	    	try {
							getCStr(msg, str);
							return;
						} catch (Exception e) {
				    		Log.e(logTag, "Error performing getCStr: ", e);
						}
			    	}
	    	    }
			    catch (Exception e) {
		    		Log.e(logTag, "Unable to get build serial information");
				}
    		}
    		
    		//if all others fail, try to get Android ID
	    	getAndroidID(msg);
    	}
    }

    /*return dev id in base64*/
    public static String getDevIDBase64() { 
    	try {
    		byte[] devID = new byte[256];
    		
    		// first, try to get device ID
    		getDevID(devID);
    		
    		// then, base64 encode it
    		return Base64.encodeToString(getString(devID).getBytes(), Base64.NO_WRAP);
    	}
    	catch(Exception e) {
    		Log.e(logTag, "Error performing getString: ", e);
    	}
    	return null;
    }
    
    public static void getNetworkCountryCode(byte[] msg) {
        try {
			TelephonyManager tm = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
			String str = tm.getNetworkCountryIso();
			getCStr(msg, str.toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void getSIMCountryCode(byte[] msg) {
        try {
			TelephonyManager tm = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
			String str = tm.getSimCountryIso();
			getCStr(msg, str.toUpperCase());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void getLocaleCountryCode(byte[] msg) {
    	try {
    		String str = Locale.getDefault().getCountry();
			getCStr(msg, str.toUpperCase());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void getLanguageCode(byte[] language) {
    	try {
    		String str = Locale.getDefault().getLanguage();
    		getCStr(language, str);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void getCarrierInfo(byte[] msg) {
        try {
			TelephonyManager tm = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
				String str = tm.getSimOperator();
				if (str != null) {
					if (str.length() >= 3)
						str = str.substring(0, 3) + str.substring(3);
					getCStr(msg, str);
				}
			} else {
				// Put an empty string in case is not possible to get this information.
				getCStr(msg, "");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    public static void getLocale(byte[] msg) {
    	try {
	    	String str = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
	    	getCStr(msg, str);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /** write a c string */
    private static void getCStr(byte[] msg, String str) throws Exception{
    	int i = 0;
    	byte[] b = str.getBytes("UTF-8");
        while (i < b.length && i<msg.length-1) {
        	msg[i] = b[i];
        	i++;
        }
        msg[i] = '\u0000';
    }
    
    /** parse a c string */
    private static String getString(byte[] msg) throws Exception{
    	int i = 0;
        while (i < msg.length && msg[i] != '\u0000') {
        	i++;
        }
        return new String(msg,0,i,"UTF-8");
    }
    
    public static boolean isSmartPhone() {
        return true;
    }
    
    public static boolean isTelephonyCapable() {
    	TelephonyManager tm = (TelephonyManager)s_appContext.getSystemService(Context.TELEPHONY_SERVICE);
    	PackageManager pm = s_appContext.getPackageManager();
    	Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"));
		List<ResolveInfo> appListCall = pm.queryIntentActivities(intentCall, PackageManager.MATCH_DEFAULT_ONLY);
    	boolean intentExists = !appListCall.isEmpty();
		if (intentExists && tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
    		return true;
    	}
    	return false;
    }
    
    public static boolean isSMSCapable() {
    	PackageManager pm = s_appContext.getPackageManager();
		Intent intentSMS = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		List<ResolveInfo> appListSMS = pm.queryIntentActivities(intentSMS, PackageManager.MATCH_DEFAULT_ONLY);
    	return !appListSMS.isEmpty();
    }
    
    @SuppressLint("NewApi")
	public static void getUserAgent(byte[] useragent) {
        try {
        	String userAgentStr;
        	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		userAgentStr = WebSettings.getDefaultUserAgent(s_appContext);
        	} else {
        		WebView webView = new WebView(s_appContext);
        		WebSettings webSettings = webView.getSettings();
        		userAgentStr = webSettings.getUserAgentString();
        		webView.destroy();
        	}
    		
    		getCStr(useragent, userAgentStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
