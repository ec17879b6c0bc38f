/*
 * Lets the user turn proximity disconnect on or off for the currently connected Bluetooth device
 * and choose a signal-strength threshold on a slider, kept as a DeviceRecord in the options entry
 * list. While the checkbox is checked and the activity is resumed, a MonitorRSSI thread runs
 * repeated Bluetooth discovery rounds, and the broadcast receiver reads the RSSI of the matching
 * device, shows it on the progress bar and feeds it to RssiCollector. The thread and the receiver
 * hand off through performingDiscovery and wait/notify on the activity's own monitor. Leaving
 * through back, up, save or cancel goes through onSavePrompt or doSave, which rewrite the whole
 * formatted list in OptionsStore.
 */
package com.solrator.identityGuard.mobilesc;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.solrator.identityGuard.mobilesc.model.OptionsStore;
import com.solrator.identityGuard.mobilesc.model.DeviceRecord;
import com.solrator.identityGuard.mobilesc.model.RssiCollector;
import com.solrator.identityGuard.mobilesc.model.BluetoothDeviceEntry;
import com.solrator.identityGuard.mobilesc.util.DialogHelper;
import com.solrator.identityGuard.mobilesc.util.Logger;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity for proximity disconnect
 * 
 */
public class ProximityDisconnectActivity extends SherlockActivity {
	/**
	 * Built once at class load by the static decode below; indexes 0 to 3 are used as log text and
	 * 4 and 5 as the two actions registered in onResume.
	 */
	private static final String[] STRINGS = {decode(toChars("")),
			decode(toChars("")), decode(toChars("")),
			decode(toChars("")),
			decode(toChars("")),
			decode(toChars(""))};

	private BluetoothAdapter bluetoothAdapter;
	private BluetoothDeviceEntry bluetoothDevice;
	private BluetoothServiceInterface service;
	private CheckBox enableProximityDisconnect;
	private DeviceRecord proximityDisconnectDevice;
	private List<DeviceRecord> computerList;
	private MonitorRSSI rssiMonitor;
	private ProgressBar signalStrength;
	private ProgressDialog progressDialog;
	private SeekBar proximitySlider;
	/**
	 * Gates doSave; startMonitoring sets it, discoveryDisabled clears it, and stopMonitoring sets
	 * it to whether the stored record is still in the list.
	 */
	private boolean saveAllowed;
	private RssiCollector rssiCollect;
	/**
	 * True while a discovery round started by MonitorRSSI is in progress; the receiver clears it
	 * on the finish action, and the timer and the wait loop read it.
	 */
	private AtomicBoolean performingDiscovery = new AtomicBoolean();
	private OptionsStore options;

	// Create a BroadcastReceiver
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		// Indexes 3 and 1 are compared with the incoming action, 5 and 2 are extra keys, and 0 and
		// 4 are log text.
		private final String[] strings = {decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")),
				decode(toChars("")),
				decode(toChars(""))};
		
	    // discoveredDevice is set when the device is matched in a round and reset at each finish;
	    // lastActionWasFinished drops repeated finish broadcasts until the next found broadcast;
	    // firstTime makes a miss in the first round report that discovery cannot be done.
	    private boolean discoveredDevice, lastActionWasFinished, firstTime = true;
		
	    // Picks a bar value when no live reading exists: the cached value, unless it maps to 0
	    // (raw -100), then the estimate, then -99 (convertToRSSI(1)) if the estimator throws
	    // IllegalStateException.
	    private void noValue() {
	    
	    	// Start from the cached value, if it exists
		    int rssi = rssiCollect.getCachedValue();
			if(convertFromRSSI(rssi) == 0) {
				
				// Fall back to an estimate, or to the weakest value
				try {
					rssi = rssiCollect.getEstimate();
				} catch(IllegalStateException e) {
					rssi = convertToRSSI(1);
				}
			}
	       
			if(rssiCollect.isDegrading()) {
				Toast.makeText(ProximityDisconnectActivity.this, getString(R.string.signal_gets_worse), Toast.LENGTH_SHORT).show();
	        	// Lowers the shown value one step so the bar reflects the degrading trend.
	        	rssi = rssi - 1;
			}
        
			signalStrength.setProgress(convertFromRSSI(rssi));
	    }

		// XORs each char in place with a key chosen by index mod 5 (index 7 gives 7 % 5 = 2, key
		// 80) and returns the interned result.
		private String decode(char[] cs) {
			int length = cs.length;
			for (int i = 0; length > i; i++) {
				char ch = cs[i];
				int key;
				switch (i % 5) {
					case 0:
						key = 51;
						break;
					case 1:
						key = 115;
						break;
					case 2:
						key = 80;
						break;
					case 3:
						key = 123;
						break;
					default:
						key = 76;
						break;
				}
				cs[i] = (char) (key ^ ch);
			}
			return new String(cs).intern();
		}

		// Arrays shorter than two chars get their first char XORed with 0x4c before decode applies
		// its own key; longer ones are returned unchanged.
		private char[] toChars(String s) {
			char[] cs = s.toCharArray();
			if (cs.length < 2) {
				cs[0] ^= 0x4c;
			}
			return cs;
		}
		  
		@Override
		public void onReceive(Context context, Intent intent) {
		    boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		    final String action = intent.getAction();
			if (strings[3].equals(action)) {
				lastActionWasFinished = false;
		        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(strings[5]);
		        // See if this is our device
		        if(bluetoothDevice.getDevice().equals(device)) {
		        	
		        	discoveredDevice = true;
		        	
		        	// If it is, get the RSSI value for it
		        	short rssi = intent.getShortExtra(strings[2], Short.MIN_VALUE);
		        	Logger.debug(strings[4] + rssi);
		        	if(rssi == Short.MIN_VALUE) {
		        		rssiMonitor.cancel();
		        		discoveryDisabled(R.string.oops_cant_get_rssi, true);
		        	}
		        	if(rssi != Short.MIN_VALUE || debugFlag) {
		        		// The first real reading ends the "checking device" dialog opened by
		        		// startMonitoring.
		        		if(progressDialog.isShowing()) {
		        			progressDialog.dismiss();
		        		}
		        		// A reading of Byte.MAX_VALUE (127) is treated as no reading and replaced
		        		// by noValue.
		        		if(rssi == Byte.MAX_VALUE) {
		        			// The device reports no RSSI, so estimate it instead
		        			noValue();
		        		}
		        		if(rssi != Byte.MAX_VALUE || debugFlag) {
		        			// Show the signal strength
		        			signalStrength.setProgress(convertFromRSSI(rssi));
		        			// update returning true means the collector sees a worsening signal,
		        			// which is shown as a toast.
		        			if(rssiCollect.update(rssi)) {
		        				Toast.makeText(ProximityDisconnectActivity.this, getString(R.string.signal_gets_worse), Toast.LENGTH_SHORT).show();
		        			}
		        		}
		        	}
			          
		        	// Ends the round as soon as the device is found; the resulting finish
		        	// broadcast wakes the monitor thread.
		        	bluetoothAdapter.cancelDiscovery();
			    }
		        if(!debugFlag) {
		        	return;
		        }
		    }
			if (strings[1].equals(action)) {
		    	// Several finish broadcasts can arrive for one round; only the first is handled.
		    	if(lastActionWasFinished) {
		    		// Ignore a repeated broadcast
		    		return;
		    	}
		    	Logger.debug(strings[0]);
		    	lastActionWasFinished = true;
		    	
		    	// Misses are judged only while monitoring is active, so a round ending after
		    	// cancel changes nothing.
		    	if(rssiMonitor.isRunning()) {
		    	
			        if(!discoveredDevice) {
	
			            // A miss in the very first round stops monitoring with a message that
			            // keeps the activity open; later misses check the connection instead.
			            if(firstTime) {
			            	rssiMonitor.cancel();
		            		discoveryDisabled(R.string.not_perform_discovery, false);
			            }
			            if(!firstTime || debugFlag) {
			            	// A dropped connection stops monitoring and closes via an alert, while
			            	// a live connection that was simply not found gets an estimated value.
			            	if(service.getConnectedDevice() == null) {
			            		// Not connected
			            		rssiMonitor.cancel();
			            		service.enableMonitorRSSI();
			            		discoveryDisabled(R.string.device_not_connected, true);
			            		if(debugFlag) {
			            			noValue();
			            		}
			            	}
			            	else {
			            		// Still connected but not discovered, so estimate the value
			            		noValue();
			            	}
			            }
			        }
			        
			        // firstTime is cleared only if monitoring survived this round, so a round that
			        // cancelled monitoring is not counted.
			        if(rssiMonitor.isRunning()) {
			        	firstTime = false;
			        }
		        }
		    	
		        discoveredDevice = false;
		        
		        // Clearing the flag and notifying under the activity lock pairs with the guarded
		        // wait in MonitorRSSI.run, so the thread cannot miss the wakeup.
		        synchronized(ProximityDisconnectActivity.this) {
		        	performingDiscovery.set(false);
					ProximityDisconnectActivity.this.notify();
		        }
		    }
		  }   
	};

	/**
	 * Slider and bar progress equal RSSI plus 100, so -60 dBm becomes 40; convertToRSSI is the
	 * inverse.
	 */
	private int convertFromRSSI(int rssi) {
		return rssi + 100;
	}
	
	private int convertToRSSI(int rssi) {
		return rssi - 100;
	}
	
	private void close() {
		finish();
	}
	
	/**
	 * Unchecks the box, disables the slider and blocks saving before posting the dialog to the UI
	 * thread, since the monitor thread also calls this; setChecked does not fire the click
	 * listener, so callers cancel rssiMonitor themselves.
	 */
	private void discoveryDisabled(final int idError, final boolean close) {
		
		if(progressDialog.isShowing()) {		
			progressDialog.dismiss();
		}
		
		// Disable the proximity controls
		enableProximityDisconnect.setChecked(false);
		proximitySlider.setEnabled(false);
		saveAllowed = false;
		
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// With close set, the alert's button finishes the activity; otherwise a plain
				// message leaves it open.
				if(close) {
					DialogHelper.showAlert(ProximityDisconnectActivity.this, 
							getString(idError), new DialogInterface.OnClickListener() {
								
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								ProximityDisconnectActivity.this.close();;
							};
					});
					if(!SmartCredentialMainActivity.debugFlag) {
						return;
					}
				}
				DialogHelper.showMessage(ProximityDisconnectActivity.this, 
						getString(idError));
			}
		});
	}
	
	/**
	 * Handles three cases: a stored record now unchecked is removed; a stored record still checked
	 * gets the slider threshold if it differs; no record but checked creates and appends one. Each
	 * change re-serializes the whole list into options.
	 */
	private void doSave() {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		if(saveAllowed){
    		try {
				if(proximityDisconnectDevice != null) {
					// Was it unchecked?  delete it
					if(!enableProximityDisconnect.isChecked()) {
						if(computerList.remove(proximityDisconnectDevice)) {
				    		options.setEntries(DeviceRecord.formatList(computerList));
				    		if(!debugFlag) {
				    			return;
				    		}
						}
						// Reached when the record to remove was not in the list.
						Logger.error(STRINGS[2] + proximityDisconnectDevice.getName() + STRINGS[0]);
						if(!debugFlag) {
							return;
						}
					}
					// Otherwise, it was changed - if there were any changes
					int rssi = convertToRSSI(proximitySlider.getProgress());
					if(proximityDisconnectDevice.getRssi() != rssi) {
						proximityDisconnectDevice.setRssi(rssi);
						options.setEntries(DeviceRecord.formatList(computerList));
					}
					if(!debugFlag) {
						return;
					}
				}
				if(enableProximityDisconnect.isChecked()) {
					// Newly checked
					proximityDisconnectDevice = new DeviceRecord(bluetoothDevice.getName(), convertToRSSI(proximitySlider.getProgress()));
					computerList.add(proximityDisconnectDevice);
		    		options.setEntries(DeviceRecord.formatList(computerList));
				}
			} catch (Exception e) {
				Logger.error(STRINGS[1] + e.toString());
			}
    	}
	}
	
	/**
	 * Offers the save prompt only when something is unsaved: a stored record now unchecked, an
	 * enabled slider differing from the stored threshold, or a new check with no record; otherwise
	 * it closes at once.
	 */
	private void onSavePrompt() {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		boolean enableSave = false;
		if(proximityDisconnectDevice != null) {
        	if(!enableProximityDisconnect.isChecked() || 
        			(proximitySlider.isEnabled() &&
        				!(proximityDisconnectDevice.getRssi() == convertToRSSI(proximitySlider.getProgress())))
        	) { 
        		enableSave = true;
        	}
        	if(debugFlag) {
        		enableSave = enableProximityDisconnect.isChecked() ? true : false;
        	}
        	
        }
        else if(enableProximityDisconnect.isChecked()) {
        	enableSave = true;
        }
        
        if(enableSave) { 
        	DialogHelper.showConfirm(ProximityDisconnectActivity.this, getString(R.string.prompt_to_save), new DialogInterface.OnClickListener() {
        		@Override
				public void onClick(DialogInterface dialog, int which) {
					// Only the positive button saves; either button then closes the activity.
					if(which == DialogInterface.BUTTON_POSITIVE) {
						dialog.dismiss();
						doSave();
						if(SmartCredentialMainActivity.debugFlag) {
							dialog.cancel();
						}
					}
					else {
						dialog.cancel();
					}
					ProximityDisconnectActivity.this.close();
				}
			});
        	if(!debugFlag) {
        		return;
        	}
        }
        ProximityDisconnectActivity.this.close();
	}
	
	private void startMonitoring() {
		// Indeterminate dialog stays up until the first reading arrives or discoveryDisabled
		// dismisses it.
		progressDialog = ProgressDialog.show(ProximityDisconnectActivity.this, "", getString(R.string.checking_device), true);
		proximitySlider.setEnabled(true);
		saveAllowed = true;
		
		// A Thread can be started only once, so each start of monitoring makes a new MonitorRSSI.
		rssiMonitor = new MonitorRSSI();
		rssiMonitor.start();
		
	}
	
	private void stopMonitoring() {
		if(progressDialog.isShowing()) {		
			progressDialog.dismiss();
		}
		rssiMonitor.cancel();
		
		signalStrength.setProgress(0);

		proximitySlider.setEnabled(false);
		// Saving stays allowed when a stored record exists, so unchecking a stored device can
		// still remove it in doSave.
		saveAllowed = computerList.contains(proximityDisconnectDevice); 
		
	}

	/**
	 * Same scheme as the receiver's decode, with a different key for each index mod 5.
	 */
	private static String decode(char[] cs) {
		int length = cs.length;
		for (int i = 0; length > i; i++) {
			char ch = cs[i];
			int key;
			switch (i % 5) {
				case 0:
					key = 48;
					break;
				case 1:
					key = 68;
					break;
				case 2:
					key = 24;
					break;
				case 3:
					key = 68;
					break;
				default:
					key = 93;
					break;
			}
			cs[i] = (char) (key ^ ch);
		}
		return new String(cs).intern();
	}

	private static char[] toChars(String s) {
		char[] cs = s.toCharArray();
		if (cs.length < 2) {
			cs[0] ^= 0x5d;
		}
		return cs;
	}
	
	@Override
	public void onBackPressed() {
		
		onSavePrompt();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.proximity_disconnect);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		service = SmartCredentialMainActivity.getBluetoothService();
		// The connected device is read once and its name labels the checkbox and matches the
		// stored record, so a device must be connected when this starts.
		bluetoothDevice = service.getConnectedDevice();
		setContentView(R.layout.proximity);
		enableProximityDisconnect = (CheckBox) findViewById(R.id.enable_proximity_disconnect);
		enableProximityDisconnect.setText(bluetoothDevice.getName());
		enableProximityDisconnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(enableProximityDisconnect.isChecked()) {
					startMonitoring();
					if (!SmartCredentialMainActivity.debugFlag) { return; }
				}
				stopMonitoring();
			}
		});
		
		signalStrength = (ProgressBar) findViewById(R.id.rssi);
		
		proximitySlider = (SeekBar) findViewById(R.id.signal_strength_disconnect);
		
		proximitySlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser) {
					rssiCollect.update(convertToRSSI(progress));
				}
			}
		});
		
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		options = SmartCredentialApp.getOptionsStore();

		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		
		try {
			computerList = DeviceRecord.parseList(options.getEntries());
			// Records are matched to the connected device by name only.
			for(DeviceRecord device: computerList) {
				if(device.getName().equals(bluetoothDevice.getName())) {
					proximityDisconnectDevice = device;
					if(!debugFlag) {
						break;
					}
				}
				if(debugFlag) {
					break;
				}
			}
		} catch (Exception e) {
			Logger.error(STRINGS[3]);
		}
		
		// A stored record checks the box, sets the slider to its threshold and seeds RssiCollector
		// with it; with none, the slider stays disabled until the box is checked.
		if(proximityDisconnectDevice != null) {
			enableProximityDisconnect.setChecked(true);
			int rssi = proximityDisconnectDevice.getRssi();
			proximitySlider.setProgress(convertFromRSSI(rssi));
			rssiCollect = new RssiCollector(rssi);
		}
		else {
			proximitySlider.setEnabled(false);
			saveAllowed = false;
			rssiCollect = new RssiCollector();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.save, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		switch (item.getItemId()) {
		      // Respond to the action bar's Up/Home button
		      case android.R.id.home:
		    	  onSavePrompt();
		    	  if(debugFlag) {
		    		  break;
		    	  }
		    	  return true;
		        
		      // Save writes changes and closes without asking.
		      case R.id.save:
		    	  doSave();
		    	  close();
		    	  if(debugFlag) {
		    		  onSavePrompt();
		    		  onSavePrompt();
		        		break;
		        	}
		    	  return true;
		        	
		      case R.id.cancel:
		    	  onSavePrompt();
		    	  if(debugFlag) {
		    		  onSavePrompt();
		        		break;
		        	}
		    	  return true;
		        	
		    }
		    return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister since the activity is about to be closed.
		unregisterReceiver(bluetoothReceiver);
		
		if(enableProximityDisconnect.isChecked()) {
			stopMonitoring();
		}
		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Set up broadcast receiver
	 */
	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(STRINGS[4]);
		filter.addAction(STRINGS[5]);
		registerReceiver(bluetoothReceiver, filter);
		if(enableProximityDisconnect.isChecked()) {
			startMonitoring();
		}
		
	}

	/**
	 * Runs discovery rounds on a background thread until cancelled or discovery cannot start,
	 * waiting on the activity monitor for the receiver's finish signal each round.
	 */
	private class MonitorRSSI extends Thread {
		private final String[] strings = {decode(toChars("")),
				decode(toChars("")), decode(toChars("")),
				decode(toChars(""))};

		/**
		 * Cleared by cancel or when discovery fails to start; the loop and the receiver both read
		 * it.
		 */
		private AtomicBoolean running = new AtomicBoolean(true);

		private String decode(char[] cs) {
			int length = cs.length;
			for (int i = 0; length > i; i++) {
				char ch = cs[i];
				int key;
				switch (i % 5) {
					case 0:
						key = 101;
						break;
					case 1:
						key = 64;
						break;
					case 2:
						key = 41;
						break;
					case 3:
						key = 17;
						break;
					default:
						key = 119;
						break;
				}
				cs[i] = (char) (key ^ ch);
			}
			return new String(cs).intern();
		}

		private char[] toChars(String s) {
			char[] cs = s.toCharArray();
			if (cs.length < 2) {
				cs[0] ^= 0x77;
			}
			return cs;
		}
		
		public void cancel() {
			Logger.debug(strings[3]);
			synchronized(ProximityDisconnectActivity.this) {
				// compareAndSet ensures only the first cancel notifies the waiting loop.
				if(running.compareAndSet(true, false)) {
					ProximityDisconnectActivity.this.notify();
				}
			}
		}

		public boolean isRunning() {
			return running.get();
		}
		
		public void run() {
		  boolean debugFlag = SmartCredentialMainActivity.debugFlag;
		  Logger.debug(strings[0]);

			do {
				if (bluetoothAdapter.startDiscovery()) {
					// bluetoothReceiver signals when discovery finishes; the timer cuts it short
					Logger.debug(strings[1]);
					performingDiscovery.set(true);
					Timer timer = new Timer();
					// If a round is still running after 5 seconds the timer cancels discovery,
					// which makes the finish broadcast arrive, so each round takes about 5 seconds
					// plus the 1-second pause.
					timer.schedule(new TimerTask() {
						
						@Override
						public void run() {
							if(performingDiscovery.get())
								bluetoothAdapter.cancelDiscovery();
						}
					}, 5 * 1000);
					synchronized(ProximityDisconnectActivity.this) {
						// The loop guards against spurious wakeups and exits once the round
						// finishes or cancel clears running.
						while(performingDiscovery.get() && running.get()) {
							try {
								ProximityDisconnectActivity.this.wait();
							} catch (InterruptedException e) {
								break;
							}
						}
					}
					
					// Cancelling the timer also ends its background thread for this round.
					timer.cancel();
					
					if (running.get()) {
						// Only sleep if still running
						try {
							Thread.sleep(1 * 1000);
						} catch (InterruptedException e) {
							// Ignore
						}
					}
					else {
						// When cancelled during a round, discovery is stopped here, since no later
						// round will.
						bluetoothAdapter.cancelDiscovery();
					}
					// In a do-while, continue jumps to the running check, skipping the failure
					// handling below.
					if (!debugFlag) {
						continue;
					}
				}
				// Give up, on the UI thread, as discoveryDisabled changes the views
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						discoveryDisabled(R.string.error_starting_discovery, false);
					}
				});
				running.set(false);
			} while (running.get());
			Logger.debug(strings[2]);
		}
	}
}
