/*
 * Shows the drinks taken, the drinks left and the seconds until the next drink, and drives
 * TimerService, which does the counting. The activity binds to the service in onResume and unbinds
 * in onPause. While bound, a Handler polls the service every 100 ms, copies its counts into the
 * local fields and redraws. Start pushes the local counts into the service before starting it,
 * stop asks it to stop, and reset stops it, reloads the defaults from settings and pushes them in.
 * Start and reset use the service directly, so they expect it to be bound already.
 */
package org.galvarix.gobletmaster;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {
	private static final String TAG = "GobletMaster";
	
	private SharedPreferences settings;
	
	private int drinks;
	private int left;
	/**
	 * Milliseconds until the next drink, shown rounded up to whole seconds.
	 */
	private int ttd;
	private TimerService service;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		loadDefaults();		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		connect();
	}
	
	@Override
	public void onPause() {
		disconnect();
		super.onPause();
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = false;
    	
    	switch (item.getItemId()) {
    	case R.id.settings: {
    		Intent intent = new Intent(this, Preferences.class);
        	startActivityForResult(intent, 0);
        	result = true;
        	break;
    	}
    	
    	default: {
    		result = super.onOptionsItemSelected(item);
    		break;
    	}
    	}
    	
    	return result;
    }    	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// This reloads for any result code. Only the local fields change, and while bound the next
		// poll replaces them with any non-negative values the service holds.
		Log.d(TAG, "Activity result: " + requestCode + ", " + resultCode + ", " + data);
		loadDefaults();
	}
	
	public void clickReset(View view) {
		reset();
	}
	
	public void clickStart(View view) {
		if (serviceRunning()) {
			stop();
		} else {
			start();
		}
	}
	
	private void loadDefaults() {
		drinks = 0;
		left = getIntSetting("number", 100);
		// The "lead" setting is in seconds, e.g. 5 becomes 5000 ms.
		ttd = getIntSetting("lead", 5) * 1000; 
		updateDisplay();
	}
	
	/**
	 * Settings keep numbers as strings, so an empty or non-numeric value gives the default, e.g.
	 * "" for "lead" gives 5.
	 */
	private int getIntSetting(String key, int defaultValue) {
		int result = defaultValue;
		try {
			result = Integer.parseInt(settings.getString(key, "" + defaultValue));
		} catch (NumberFormatException e) {
			// Keeps the default.
		}
		return result;
	}
	
	private void reset() {
		stop();
		loadDefaults();
		// The defaults are pushed into the service because the poller copies the service's values
		// back. Without this, the display would return to the old counts within 100 ms.
		service.setDrinks(drinks);
		service.setLeft(left);
		service.setTTD(ttd);
	}
	
	private void start() {
		Log.d(TAG, "Starting service");
		// These values must be set before startService, because onStartCommand reads left and ttd
		// to schedule the first tick and refuses to start when left is not above zero.
		service.setDrinks(drinks);
		service.setLeft(left);
		service.setTTD(ttd);
		startService(new Intent(this, TimerService.class));
	}
	
	private void stop() {
		Log.d(TAG, "Stopping service");
		if (serviceRunning()) {
			service.stop();
		}
	}
	
	private void connect() {
		bindService(new Intent(this, TimerService.class), connection, Activity.BIND_AUTO_CREATE);		
	}
	
	private void disconnect() {
		unbindService(connection);
		// Android does not call onServiceDisconnected on unbind, so the poller is removed here.
		connection.onServiceDisconnected(null);
	}
	
	private boolean serviceRunning() {
		return service != null && service.isRunning();
	}
	
	private void setItemText(int itemId, String text) {
		TextView item = (TextView)findViewById(itemId);
		item.setText(text);
	}
	
	private void setItemText(int itemId, int stringId) {
		TextView item = (TextView)findViewById(itemId);
		item.setText(stringId);		
	}
	
	private void updateDisplay() {
		setItemText(R.id.number, "" + drinks);
		setItemText(R.id.left, "" + left);
		// Rounds up, e.g. 4001 ms gives 4.001, which is shown as 5.
		setItemText(R.id.timer, "" + (int)Math.ceil((float)ttd / 1000));
		if (serviceRunning()) {
			setItemText(R.id.start, R.string.stop);
		} else {
			setItemText(R.id.start, R.string.start);
		}
	}
	
	private void getServiceData() {
		if (service != null) {
			int sDrinks = service.getDrinks();
			int sLeft = service.getLeft();
			int sTTD = service.getTTD();
			
			// The service keeps -1 until its values are set, and its remaining time can dip below
			// zero when a tick runs late. Negative values are skipped, so the activity keeps its
			// own.
			if (sDrinks >= 0) {
				drinks = sDrinks;
			}
			
			if (sLeft >= 0) {
				left = sLeft;
			}
			
			if (sTTD >= 0) {
				ttd = sTTD;
			}
		}
	}
	
	
	private ServiceConnection connection = new ServiceConnection() {
		private Handler handler = new Handler();
		
		private Runnable updater = new Runnable() {
			public void run() {
				getServiceData();
				updateDisplay();
				// Runs again every 100 ms until onServiceDisconnected removes it.
				handler.postDelayed(updater, 100);
			}
		};
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			Log.d(TAG, "Connected to service");
			service = ((TimerService.GobletBinder)binder).getService();
			// The button reads "stop" even if the service is idle. The first poll, posted next,
			// corrects it through updateDisplay.
			setItemText(R.id.start, R.string.stop);
			handler.post(updater);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Log.d(TAG, "Disconnected from service");
			service = null;
			setItemText(R.id.start, R.string.start);
			handler.removeCallbacks(updater);
		}
		
	};
}
