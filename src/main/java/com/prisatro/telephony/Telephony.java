/*
 * Bridges Android telephony and native code through one listener instance, s_self, which
 * updateContext must create before anything else works. That call registers a receiver for SMS
 * send results and listens for call and service state changes. Call states are mapped to small
 * numbers and passed to native code, and the service state is cached for isServiceAvailable.
 * sendSms records each send under a serial with a random code, and the result broadcast must
 * return both before the callback runs. Sends made while s_self is null, or that throw, report
 * codes 622 or 714 instead.
 */
package com.prisatro.telephony;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.prisatro.corefacade.coremanagement.CoreManager;
import com.prisatro.corefacade.logger.KeyValueCollection;
import com.prisatro.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance acts both as the phone-state listener and as the owner of pending SMS entries,
 * while static fields hold the state that the static API reads.
 */
public class Telephony extends PhoneStateListener {
	private static final String TAG = "com.prisatro.telephony.Telephony";

	/* Interface to be implemented if this is
	 * callback on SMS send to shown if it was
	 * a success or failure
	 */
	public interface SmsCallback
	{
		/**
		 * resultCode is the result code of the send's broadcast, or 714 or 622 from sendSms when
		 * sending could not start; phoneNumber is the number given to sendSms.
		 */
		public void onSmsSent(int resultCode, String phoneNumber);
	}
	
	/**
	 * Must run before any send, since it creates s_self and the receiver on its first call. A null
	 * context returns before anything changes, and a missing telephony service returns before any
	 * registration. Later calls move the receiver from the old context to the new one.
	 */
	public static synchronized void updateContext(Context newContext) {
		if (newContext == null) {
			Log.e(TAG, "FATAL: updateContext(context = null)");
			return;
		}
		
		// get services
		s_telephonyManager = (TelephonyManager)newContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (s_telephonyManager == null) {
			Log.e(TAG, "FATAL: getSystemService() = null");
			return;
		}
		
		// The instance and receiver are made once and reused for every later context.
		if (s_self == null)
		{
			s_self = new Telephony();
			s_smsReceiver = new  BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		            // getResultCode() is the result the system set on this send broadcast, and it
		            // is passed on unchanged as the callback's result code.
		            s_self.onReceiveSmsSend(context, intent, this.getResultCode());
		        }
		    };
		}
		
		// we got new context - lets unregister old one
		if (s_self.m_context != null) {
			// Unregistering first keeps the receiver bound to one context at a time; otherwise a
			// single result broadcast could reach it twice.
			s_self.m_context.unregisterReceiver(s_smsReceiver);
		}
		
		// now bind new context
		s_self.m_context = newContext;
		// Only this app's own result intents are received, and from Android 14 on an app that
		// targets it must say so.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			newContext.registerReceiver(s_smsReceiver, new IntentFilter(ACTION_SMS_SENT), Context.RECEIVER_NOT_EXPORTED);
		} else {
			newContext.registerReceiver(s_smsReceiver, new IntentFilter(ACTION_SMS_SENT));
		}

		// update telephony state in case we have missed some changes
		s_callState = s_telephonyManager.getCallState();
		// The call state read above seeds s_callState, so it is correct before the first callback;
		// later changes arrive in onCallStateChanged and onServiceStateChanged.
		s_telephonyManager.listen(s_self, PhoneStateListener.LISTEN_CALL_STATE | PhoneStateListener.LISTEN_SERVICE_STATE);
		Log.v(TAG, "in updateContext(), phone listener is registered");
	}

	/**
	 * The PendingIntent built in sendSms_ and the receiver's filter share this action and these
	 * extras; changing one side without the other drops every result.
	 */
	private static final String ACTION_SMS_SENT = "com.prisatro.app.SMS_SENT_ACTION";
	private static final String EXTRA_SERIAL = "com.prisatro.app.SMS_SERIAL";
	private static final String EXTRA_CODE = "com.prisatro.app.SMS_CODE";

	/**
	 * Stays null until updateContext gets past its checks, and while it is null sendSms reports
	 * 622.
	 */
	private static Telephony s_self = null;
	private static BroadcastReceiver s_smsReceiver = null;
	/**
	 * Last known call state, set by updateContext and onCallStateChanged and read by
	 * getTangoState.
	 */
	private static int s_callState = TelephonyManager.CALL_STATE_IDLE;
	private static TelephonyManager s_telephonyManager = null;
	/**
	 * Starts as STATE_POWER_OFF, so isServiceAvailable is false until the first service-state
	 * callback.
	 */
	private static int s_serviceState = ServiceState.STATE_POWER_OFF;

	
	@Override
	public synchronized void onCallStateChanged(int state, String incomingNumber) {
		// onStateChanged reads s_callState, so the new state must be stored before it is called.
		s_callState = state;
		onStateChanged();
		super.onCallStateChanged(state, incomingNumber);
	}
	
	@Override
	public synchronized void onServiceStateChanged(ServiceState serviceState) {
		s_serviceState = serviceState.getState();
		super.onServiceStateChanged(serviceState);
	}

	/**
	 * Maps Android call states to native numbers: idle gives 0, ringing 2 and off-hook 3, while
	 * any other value also gives 0 and so reads as idle. For example, CALL_STATE_OFFHOOK yields 3.
	 */
	private static int callState2TangoState(int state){
		switch(state) {
		case TelephonyManager.CALL_STATE_IDLE:
			return 0;
		case TelephonyManager.CALL_STATE_RINGING:
			return 2;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			return 3;
		default:
			return 0;
		}
	}

	private void onStateChanged() {
		// translate to our state enum
		Log.v(TAG, "in onStateChanged(), call state is " + s_callState);
		onStateChangedNative(callState2TangoState(s_callState));
	}

	/**
	 * The answer comes from s_callState as last set by a callback or updateContext, mapped the
	 * same way as for native notifications.
	 */
	public static synchronized int getTangoState() {		
		// translate to our state enum
		int state = s_callState;
		if (s_telephonyManager !=null){
			s_telephonyManager.getCallState();
		}
		Log.v(TAG, "in getTangoState(), call state is " + state);
		return callState2TangoState(state);
	}

	/**
	 * True only while the last reported service state was STATE_IN_SERVICE.
	 */
	public static boolean isServiceAvailable() {
		return s_serviceState == ServiceState.STATE_IN_SERVICE;
	}

	/**
	 * Private, so the only instance is the one updateContext creates.
	 */
	private Telephony() {
	}
	
	/**
	 * One pending send, kept until a result broadcast arrives carrying its serial and a matching
	 * security code.
	 */
	private class SmsEntry
	{
		int securityCode;
		String phoneNumber;
		SmsCallback callback = null;
	}
	
	/**
	 * Each send takes the current value and increments it under the s_self lock, so serials run 0,
	 * 1, 2 and so on.
	 */
	private int m_smsSerial = 0;
	/**
	 * Pending sends keyed by serial: sendSms_ adds entries, and onReceiveSmsSend reads and removes
	 * them, both under the s_self lock.
	 */
	private Map<Integer, SmsEntry> m_smsEntries = new HashMap<Integer, SmsEntry>();
	
	private Context m_context = null;
	
	/**
	 * Stores the entry before the send so that a quick result can already find it, then builds the
	 * result intent, splits the text, hands every part to SmsManager and logs telemetry. It needs
	 * m_context, so updateContext must have bound a context first.
	 */
	private void sendSms_(String phoneNumber, String text, SmsCallback callback)
	{
		Log.v(TAG, "in sendSMS(), number is:" + phoneNumber + " message: " + text);
		int smsSerial = 0;
		int securityCode = 0;
		
		// Locks the same object as onReceiveSmsSend, so the serial increment and map insert cannot
		// interleave with a lookup or removal.
		synchronized (Telephony.s_self) {
			smsSerial = m_smsSerial++;
			// random code in addition to the serial, checked when the result intent arrives
			SecureRandom rand = new SecureRandom();
			securityCode = rand.nextInt();
			SmsEntry smsEntry = new SmsEntry();
			smsEntry.securityCode = securityCode;
			smsEntry.phoneNumber = phoneNumber;
			smsEntry.callback = callback;
			m_smsEntries.put( smsSerial, smsEntry);
		}

		Intent itSent = new Intent(ACTION_SMS_SENT);
		// setPackage limits the result broadcast to this app, where the receiver from
		// updateContext listens.
		itSent.setPackage(m_context.getPackageName());
		itSent.putExtra(EXTRA_SERIAL, smsSerial);
		itSent.putExtra(EXTRA_CODE, securityCode);

        SmsManager sms = SmsManager.getDefault();

        // divideMessage splits text too long for one SMS; a text that needs two messages gives two
        // parts, and msg_parts then logs 2.
        ArrayList<String> multipartTextMessage = sms.divideMessage(text);
        ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
        // The serial is the request code, so each pending send gets its own PendingIntent; with
        // the same code FLAG_UPDATE_CURRENT would overwrite the extras of an earlier one. Only one
        // sent intent is passed for all parts, so the result reflects a single part, not every
        // part. The intent is immutable and names this app, so no other app reads or alters it.
        sentIntents.add(PendingIntent.getBroadcast(m_context, smsSerial, itSent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        
        Log.v(TAG, "in sendSMS(), sending to number:" + phoneNumber + " message: " + text + ", serial: " + smsSerial + ", " + "code " + securityCode);
        // Delivery intents are null, so only the sent result comes back, through the receiver.
        sms.sendMultipartTextMessage(phoneNumber,
                null, multipartTextMessage, sentIntents, null);
        
        // Telemetry only; create() may return null, in which case nothing is logged. The message is
        // already handed to the radio, so a failure here must not report the send as failed.
        KeyValueCollection params = KeyValueCollection.create();
		if (params != null) try {
        	params.add("atm_event_type", "telephony_send_sms");        	
        	params.add("receiver_number", phoneNumber);
        	params.add("unique_id", Integer.toString(securityCode));

        	params.add("call_state", Integer.toString(s_telephonyManager.getCallState()));
    		params.add("data_activity", Integer.toString(s_telephonyManager.getDataActivity()));
    		params.add("data_state", Integer.toString(s_telephonyManager.getDataState()));
    		params.add("sim_state", Integer.toString(s_telephonyManager.getSimState()));
    		params.add("roam", Boolean.toString(s_telephonyManager.isNetworkRoaming()));
    		params.add("msg_parts", Integer.toString(multipartTextMessage.size()));

    		// Adds the network type and signal of the first reported cell, if there is one.
    		getSignalStrength(params);
			
			CoreManager.getService().getCoreLogger().logUIEvent(params);
			KeyValueCollection.destroy(params);
        } catch (Exception e) {
        	Log.e(TAG, "in sendSMS(), telemetry failed: " + e);
        }
	}
	
	/**
	 * Uses the same split as sendSms_, so the answer agrees with the number of parts an actual
	 * send would use.
	 */
	public static boolean willMessageSpanMultipleSMS(String text)
	{
		SmsManager sms = SmsManager.getDefault();
        List<String> multipartTextMessage = sms.divideMessage(text);
        return multipartTextMessage.size() > 1;
	}
	
	/**
	 * The callback captures the native serial and passes it back with success true only for
	 * Activity.RESULT_OK; for example, a 622 from sendSms reaches native code as success false
	 * with errorCode 622.
	 */
	public static void sendSmsFromNative(String phoneNumber, String text, final int nativeSerial)
	{
		Log.v(TAG, "in sendSMSFromNative(), number is:" + phoneNumber + " message: " + text + ", serial is " + nativeSerial);
		sendSms(phoneNumber, text, new SmsCallback()
		{
			@Override
			public void onSmsSent(int result, String phoneNumber)
			{
				boolean bResult = (result == android.app.Activity.RESULT_OK);
				Telephony.s_self.onSmsSentNative(nativeSerial, bResult, result, phoneNumber); 
			}
		} );
	}
	
	/**
	 * Errors go to the callback instead of the caller: an exception from sendSms_ is logged and
	 * reported as 714, and a null s_self as 622. The callback is invoked directly on these paths,
	 * so it must be non-null there.
	 */
	public static void sendSms(String phoneNumber, String text, SmsCallback callback)
	{
		if(s_self!=null)
			try {
				s_self.sendSms_(phoneNumber, text, callback);
			}catch(Exception e){
		    	KeyValueCollection params = KeyValueCollection.create();
		    	if (params != null) {
		    		params.add("atm_event_type", "send_sms_exception");
		    		params.add("receiver_number", phoneNumber);    		
		    		params.add("exception", e.toString());	
		    		
		    		CoreManager.getService().getCoreLogger().logUIEvent(params);
		    		KeyValueCollection.destroy(params);
		    	}

		        callback.onSmsSent(714, phoneNumber);
			}
		else{
	    	KeyValueCollection params = KeyValueCollection.create();
	    	if (params != null) {
	    		params.add("atm_event_type", "null_s_self");
	    		params.add("receiver_number", phoneNumber);
	    		
	    		CoreManager.getService().getCoreLogger().logUIEvent(params);
	    		KeyValueCollection.destroy(params);
	    	}

	        callback.onSmsSent(622, phoneNumber);
		}
	}

	/**
	 * Receives the number from callState2TangoState, never the raw Android constant.
	 */
	public native void onStateChangedNative(int state);
	private native void onSmsSentNative(int smsSerial, boolean success, int errorCode, String phoneNumber);
	
	// methods from API 17 =-------------------------------
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void getSignalStrength(KeyValueCollection params) {
    	// Only the first entry of getAllCellInfo is reported; a null or empty list, or any other
    	// cell type, adds nothing.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			List<CellInfo> cellInfos = s_telephonyManager.getAllCellInfo();
			if (cellInfos != null && cellInfos.size() != 0) {
				if (cellInfos.get(0) instanceof CellInfoLte) {
					params.add("network", "lte");
					params.add("dbm", Integer.toString(((CellInfoLte)cellInfos.get(0)).getCellSignalStrength().getDbm()));
					params.add("asu", Integer.toString(((CellInfoLte)cellInfos.get(0)).getCellSignalStrength().getAsuLevel()));
				} else if (cellInfos.get(0) instanceof CellInfoGsm) {
					params.add("network", "gsm");
					params.add("dbm", Integer.toString(((CellInfoGsm)cellInfos.get(0)).getCellSignalStrength().getDbm()));
					params.add("asu", Integer.toString(((CellInfoGsm)cellInfos.get(0)).getCellSignalStrength().getAsuLevel()));
				} else if (cellInfos.get(0) instanceof CellInfoCdma) {
					params.add("network", "cdma");
					params.add("dbm", Integer.toString(((CellInfoCdma)cellInfos.get(0)).getCellSignalStrength().getDbm()));
					params.add("asu", Integer.toString(((CellInfoCdma)cellInfos.get(0)).getCellSignalStrength().getAsuLevel()));
				}
			}
		}
	}

	// intent handler
    private void onReceiveSmsSend(Context context, Intent intent, int resultCode)
    {
    	// Figure out what to do with the intent
    	int smsSerial = intent.getIntExtra(EXTRA_SERIAL, -1);
    	// A missing serial or code reads as -1.
    	int securityCode = intent.getIntExtra(EXTRA_CODE, -1);
    	// errorCode is used only in the log line below, and the default marks that the extra was
    	// absent.
    	int errorCode = intent.getIntExtra("errorCode", 0xbadf00d);
    	
    	KeyValueCollection params = KeyValueCollection.create();
    	if (params != null) {
    		params.add("atm_event_type", "telephony_sms_result_handler");
    		params.add("unique_id", Integer.toString(securityCode));
    		params.add("result_code", Integer.toString(resultCode));
    		
    		CoreManager.getService().getCoreLogger().logUIEvent(params);
    		KeyValueCollection.destroy(params);
    	}
    	
    	// The sending intent always carries the serial and code extras; a broadcast without extras
    	// matches no entry.
    	if (intent.getExtras() == null) {
    		Log.w(TAG, "in onReceiveSmsSend(), no extras, result is: " + resultCode);
    		return;
    	}
    	// kvstr lists every extra as key:value; for diagnostics only.
    	String kvstr="";
    	Set<String> keys = intent.getExtras().keySet();
    	for(String key: keys){
    		kvstr += key;
    		kvstr += ":";
    		kvstr += intent.getExtras().get(key).toString();
    		kvstr += ";";
    	}
    	Log.v(TAG, "in onReceiveSmsSend(), serial is:" + smsSerial + ", result is: " + resultCode + " error code:" + errorCode + " bundle size:" + intent.getExtras().size()+ " kv: "+kvstr);
    	SmsEntry smsEntry = null;
    	
    	// Lookup, code check and removal run together under the lock shared with sendSms_, so one
    	// entry is consumed at most once.
    	synchronized(Telephony.s_self)
    	{
    		smsEntry = m_smsEntries.get(smsSerial);
    		// reset smsEntry to make sure we don't invoke callback
    		// if securityCode mismatched
    		if (smsEntry != null) {
    			// A matching serial with the wrong code is ignored and its entry is kept, so the
    			// genuine result can still match it later.
    			if (smsEntry.securityCode != securityCode) {
    				Log.w(TAG, "SMS security code mismatched.  Expected: " + smsEntry.securityCode + ", actual " + securityCode);
    				smsEntry = null;
    			}
    		}
    		// remove smsEntry once serial and security code both matched
    		if (smsEntry != null)
        		m_smsEntries.remove(smsSerial);
    	}
    	
    	// The callback runs after the lock is released, so the lock is not held while callback
    	// code runs.
    	if (smsEntry != null && smsEntry.callback != null)
    	{
			Log.v(TAG, "callback result code:" + resultCode + " phone number: " + smsEntry.phoneNumber);
    		smsEntry.callback.onSmsSent(resultCode, smsEntry.phoneNumber);
    	}
    }
}
