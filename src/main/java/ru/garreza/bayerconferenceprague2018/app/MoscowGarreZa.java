/*
 * Application subclass that publishes itself through a static reference, starts Crashlytics crash
 * reporting through Fabric, reads the server address and schema from string resources with the
 * port set to 8090, and initializes the VK SDK. Other code reads the shared handler, context,
 * server settings and a string stack through getInstance.
 */
package ru.garreza.bayerconferenceprague2018.app;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.vk.sdk.VKSdk;

import io.fabric.sdk.android.Fabric;

import java.util.Stack;

import ru.garreza.bayerconferenceprague2018.R;

public class MoscowGarreZa extends Application {
	/**
	 * Assigned only in onCreate, so getInstance returns null before the application is created.
	 */
	private static MoscowGarreZa sInstance;

	private Handler handler = new Handler();
	/**
	 * Stays null until setContext is called; it is not set to the Application itself.
	 */
	private Context context;
	public String schema;

	public static MoscowGarreZa getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOGNAME, "MoscowGarreZa onCreate");
		sInstance = this;
		Fabric.with(this, new Crashlytics());
		COMMON_SERVER_IP = getString(R.string.server_address);
		// The port is a constant here, not a resource; setCOMMON_SERVERPORT can change it later.
		COMMON_SERVERPORT = 8090;
		schema = getString(R.string.server_shema);
		VKSdk.initialize(this);
	}


	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public Handler getHandler() {
		return handler;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getCOMMON_SERVER_IP() {
		return COMMON_SERVER_IP;
	}

	public void setCOMMON_SERVER_IP(String COMMON_SERVER_IP) {
		this.COMMON_SERVER_IP = COMMON_SERVER_IP;
	}

	public int getCOMMON_SERVERPORT() {
		return COMMON_SERVERPORT;
	}

	public void setCOMMON_SERVERPORT(int COMMON_SERVERPORT) {
		this.COMMON_SERVERPORT = COMMON_SERVERPORT;
	}

	public static final String LOGNAME = "MoscowGarreZa";

	// Server port ==================================
	public int COMMON_SERVERPORT;
	public String COMMON_SERVER_IP;
	public String ALTER_SERVER_IP;

	public Stack<String> history = new Stack<>();

}
