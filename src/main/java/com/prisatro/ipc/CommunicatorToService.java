/*
 * Delivers an auth-token URI to another app's service and probes which IPC protocol version that
 * app supports, both by binding with RUN intents. A single shared instance comes from getInstance.
 * init supplies the context and setPackageAndScheme supplies the target package and per-version
 * URI schemes; both must be called before probing or installing does anything useful. send binds
 * with a one-shot connection that posts the token through a Messenger and then unbinds. Foreground
 * requests go to a separately set TaskStateController, and two native methods are declared for
 * URIs and app-state values.
 */
package com.prisatro.ipc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.prisatro.util.Log;

public class CommunicatorToService {
    public static final int MSG_AUTH_TOKEN_SENT = 1;
    public static final int MSG_AUTH_TOKEN_ERROR = 2;
    /**
     * Doubles as the highest protocol version. It sizes m_tangoAPIScheme and is where the downward
     * probe starts.
     */
    public static final int MSG_LAST = MSG_AUTH_TOKEN_ERROR;

    public static final int APP_STATE_FOREGROUND = 1;
    public static final int APP_STATE_BACKGROUND = 2;
    
    private String TAG = "CommunicatorToService";
	private Context m_context = null;
	private String m_tangoPackageName = null;
	/**
	 * Indexed by protocol version, so slot 0 stays unused; with MSG_LAST at 2 the array has 3
	 * slots.
	 */
	private String m_tangoAPIScheme[] = new String[MSG_LAST + 1];
	private TaskStateController m_taskStateController = null;
	
	private static CommunicatorToService m_singleton = null;
	
	private CommunicatorToService() {
		Log.v(TAG, "constructor");
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	synchronized public static CommunicatorToService getInstance() {
		if (m_singleton == null) {
			m_singleton = new CommunicatorToService();
		}
		return m_singleton;	
	}
	
	public void init(Context context) {
		if (context != null) {
			TAG = context.getApplicationContext().getPackageName() + ".CommunicatorToService";
		}
		
		Log.v(TAG, "init: " + context);
		m_context = context;
	}
	
	public void setTaskStateController(TaskStateController taskStateController) {
		Log.v(TAG, "setTaskStateController: " + taskStateController);
		m_taskStateController = taskStateController;
	}
	
	/**
	 * The version 1 and 2 schemes go into slots 1 and 2, which tangoIpcProtocolVersion probes
	 * highest first.
	 */
	public void setPackageAndScheme(String tangoPackageName, String version1Scheme, String version2Scheme) {
		Log.v(TAG, "setPackageAndScheme: pkg=" + tangoPackageName + " schemeV1=" + version1Scheme 
				+ " schemeV2=" + version2Scheme);
		m_tangoPackageName = tangoPackageName;
		m_tangoAPIScheme[1] = version1Scheme;
		m_tangoAPIScheme[2] = version2Scheme;
	}
	
	// Send auth token to the other application
	public boolean send(String data, String tangoSDKPackageName) {
		Log.v(TAG, "send: " + data + ", destAppID='" + tangoSDKPackageName + "'");
		
		Uri uri = Uri.parse(data);
		if (uri == null) {
			Log.e(TAG, "Uri cannot parse message '" + data +"'");
			return false;
		}
		
		Intent intent = new Intent("android.intent.action.RUN");
		intent.setDataAndType(uri, "application/data");
		// The token goes only to the named package, never to whatever service matches the intent.
		if (TextUtils.isEmpty(tangoSDKPackageName)) {
			Log.e(TAG, "send: no destination package");
			return false;
		}
		intent.setPackage(tangoSDKPackageName);
			
		// Each send gets its own connection carrying the data. The token is delivered only later,
		// in onServiceConnected, so returning true means the bind was accepted, not that the token
		// arrived.
		ServiceConnection connection = new AuthTokenReceiverConnection(data);
		
		if (m_context == null) {
			Log.e(TAG, "send: no context");
			return false;
		} else if (!m_context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "bindService() failed for intent " + intent);
			return false;
		}

		return true;
	}
	
	public void bringToForeground() {
		Log.v(TAG, "bringToForeground");
		
		if (m_taskStateController == null) {
			Log.e(TAG, "bringToForeground: TaskStateController is not set, ignoring");
		} else {
			m_taskStateController.bringToForeground();
		}
	}

	// Return IPC protocol version supported by the other application
	// Also return 0 if Tango application does not support Tango SDK or doesn't have Tango application
	public int tangoIpcProtocolVersion() {
		// Probes newest first: if both schemes bind the result is 2, and if only the version-1
		// scheme binds it is 1.
		for (int version = MSG_LAST; version >= 1; version--) {
			if (canBindToService(m_tangoAPIScheme[version])) {
				Log.v(TAG, "Tango supports IPC version " + version);
				return version;
			}
		}
		Log.v(TAG, "Tango does not have SDK support");
		return 0;
	}
	
	private boolean canBindToService(String scheme) {
		if (m_context == null) {
			Log.e(TAG, "canBindToService: no context, returning false");
			return false;
		}
		
		if (TextUtils.isEmpty(m_tangoPackageName)) {
			Log.e(TAG, "canBindToService: no package, returning false");
			return false;
		}
		
		// The URI carries only the scheme, so the version is selected by which scheme the
		// package's service accepts.
		Uri uri = new Uri.Builder().scheme(scheme).build();
		
		Intent intent = new Intent("android.intent.action.RUN");
		intent.setDataAndType(uri, "application/data");
		// a service intent must name its package
		intent.setPackage(m_tangoPackageName);
		
		// Unbinds as soon as it connects, because the probe needs only bindService's return value.
		// With BIND_AUTO_CREATE, a binding left in place would keep the service running.
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder iservice) {
				try { 
					m_context.unbindService(this);
				} catch (Exception ignoredException) {
					Log.v(TAG, "unbindService failed: " + ignoredException);
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
			}
		};

		// True means a matching service was found and binding started; it does not wait for the
		// connection.
		boolean result = m_context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		Log.v(TAG, "canBindToService: bindService() for intent " + intent + " returned " + result);
		return result;
	}
	
	// Check if the Tango package is installed.
	public boolean tangoIsInstalled() {
		if (m_context == null) {
			Log.e(TAG, "tangoIsInstalled: no context, returning false");
			return false;
		}
		
		PackageManager pkgManager = m_context.getPackageManager();
		try {
			// A missing package throws NameNotFoundException, which maps to false.
			pkgManager.getPackageInfo(m_tangoPackageName, PackageManager.GET_ACTIVITIES);
			Log.v(TAG, "tangoIsInstalled: found package '" + m_tangoPackageName + "'");
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.v(TAG, "tangoIsInstalled: cannot find package '" + m_tangoPackageName + "'");
			return false;
		}
	}

	// Open the Tango install page
	public boolean installTango() {
		Log.v(TAG, "installTango");
		if (m_context == null) {
			Log.e(TAG, "installTango: no context");
			return false;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://install.messenger.example/?src=sdk-android"));
		// Required for starting an activity when m_context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// If no app can handle the view intent, startActivity throws, and the exception is
		// reported as false.
		try {
			m_context.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "installTango: startActivity failed: " + e);
			return false;
		}
		
		return true;
	}

	public native void acceptURI(String data);
	public native void appStateChanged(int state);

	/**
	 * Holds one token, and unbinds itself after handing the token over.
	 */
	private class AuthTokenReceiverConnection implements ServiceConnection {
		private String m_data = null;
		
		public AuthTokenReceiverConnection(String data) {
			m_data = data;
		}
		
		public void onServiceConnected(ComponentName className, IBinder iservice) {
			Log.v(TAG, "onServiceConnected()");
			
			if (m_data == null) {
				Log.e(TAG, "Internal error: no token data");
				return;
			}
			
			Bundle data = new Bundle();
			data.putString("uri", m_data);
			
			// The token travels in the message's bundle under the key uri, with what set to
			// MSG_AUTH_TOKEN_SENT.
			Message msg = Message.obtain(null, MSG_AUTH_TOKEN_SENT, 0, 0);
			msg.setData(data);

			Messenger messenger = new Messenger(iservice);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				Log.e(TAG, "send to the service failed: " + e);
			}
			
			// Runs whether or not the send succeeded, so the remote service is never left bound by
			// this connection.
			try { 
				m_context.unbindService(this);
			} catch (Exception ignoredException) {
				Log.v(TAG, "unbindService() failed: " + ignoredException);
			}
		}
		
		public void onServiceDisconnected(ComponentName className) {
			Log.v(TAG, "onServiceDisconnected() (recipient process crashed?)");
		}
	}

}
