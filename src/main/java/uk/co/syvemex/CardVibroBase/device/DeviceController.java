/*
 * Drives a sensor connection and data acquisition as a state machine that moves one step per timer
 * tick. startTimer runs pollTask on a java.util.Timer thread. Each tick checks the network and
 * takes one step: connect, an optional USB handshake, configure and start, then poll reception. It
 * then reads supply voltage and progress into a fresh Measurement and posts the reported state
 * with that snapshot to the StateListener through an Android Handler. state is the next step to
 * take, while result is what the listener is told on this tick, so the two often differ.
 */
package uk.co.syvemex.CardVibroBase.device;

import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.settings.SampleHolder;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import uk.co.syvemex.CardVibroBase.settings.UnitConversions;
import uk.co.syvemex.CardVibroBase.connection.NetworkHelper;
import uk.co.syvemex.CardVibroBase.transport.settings.ConnectionState;
import uk.co.syvemex.CardVibroBase.transport.settings.SensorType;
import uk.co.syvemex.CardVibroBase.listeners.StateListener;

public class DeviceController
{
	/**
	 * Next step for pollTask. Only requestConnect, startReceiving and pollTask change it, and from
	 * Ready nothing happens until requestConnect is called.
	 */
	private ConnectionState state = ConnectionState.Ready;
	/**
	 * Re-entry guard: a tick that starts while another is still inside pollTask does nothing.
	 */
	private boolean running = false;
	private boolean connecting = false;

	private Timer timer = new Timer();
	private VibrationReader device;
	/**
	 * Made on the thread that constructs the controller, so listener callbacks run on that
	 * thread's Looper rather than on the timer thread.
	 */
	private Handler handler = new Handler();
    private StateListener listener;

	public DeviceController(StateListener stateListener)
	{
		listener = stateListener;
		device = MyApp.getReader();
	}

	private Runnable pollTask = new Runnable()
	{
		@Override
		public void run()
		{
			if (!running)
			{
				running = true;
				// Reported when the network check fails; every connected branch replaces it.
				ConnectionState result = ConnectionState.NoConnect;
				final Measurement measurement = new Measurement();
				
				try
				{
					if (NetworkHelper.isNetworkAvailable() && NetworkHelper.isNetworkConnected())
					{
						// By default the listener is told the current step; branches that need to
						// report something else overwrite result.
						result = state;

						// Both Ready and NoConnect settle on Ready, so after a network drop the
						// controller idles until requestConnect.
						if (state == ConnectionState.Ready || state == ConnectionState.NoConnect) {
							state = result = ConnectionState.Ready;
						}
						else if (state == ConnectionState.StartConnection)
						{
							// Connecting takes two ticks: this one reports StartConnection, and
							// the next attempts the connect.
							connecting = true;
							result = ConnectionState.StartConnection;
							state = ConnectionState._Connecting;
						}
						else if (state == ConnectionState._Connecting) {
							// Over USB the handshake runs only if the link is not already marked
							// ready. A failed connect goes back to StartConnection, so attempts
							// repeat every other tick.
							if (device.connect(SettingsState.useUsb, "")) {
								result = ConnectionState.ConnectionSuccess;
								if (SettingsState.useUsb && !device.IsLinkReady()) state = ConnectionState.USBRequestInit;
								else {
									state = ConnectionState.StartRequest;
								}
							} else {
								result = ConnectionState.ConnectionFailed;
								state = ConnectionState.StartConnection;
							}
						}
						else if (state == ConnectionState.USBRequestInit)
						{
							// Each USB request step sends one command, and the next tick reads the
							// reply; result stays StartRequest for the whole handshake.
							device.SendCommand("113342690\r");
							state = ConnectionState.USBResponseInit;
							result = ConnectionState.StartRequest;
						}
						else if (state == ConnectionState.USBResponseInit)
						{
							byte[] header = new byte[1];
							int len = 0;
							int elapsedTime = 0;

							// Waits for one byte, polling every 50 ms. After about 5 s the link is
							// reset and the handshake restarts.
							while(len < header.length)
							{
								len += device.Read(header, len, header.length);
								if (len >= header.length) break;
								try { Thread.sleep(50); } catch (Exception e) { }
								if (elapsedTime > 100) { device.resetLink(); state = ConnectionState.USBRequestInit; break; }
								elapsedTime++;
							}

							String initResponse = new String(header);
							// On timeout the byte is still zero, so state stays USBRequestInit. If
							// a byte arrives but is not "1", state stays USBResponseInit and the
							// next tick reads again.
							if (initResponse.equals("1")) state = ConnectionState.USBRequestMacAddress;
							result = ConnectionState.StartRequest;
						}
						else if (state == ConnectionState.USBRequestMacAddress)
						{
							device.SendCommand("get mac\r");
							state = ConnectionState.USBResponseMacAddress;
							result = ConnectionState.StartRequest;
						}
						else if (state == ConnectionState.USBResponseMacAddress)
						{
							byte[] header = new byte[47];
							int len = 0;
							int elapsedTime = 0;

							// This tick waits until all 47 bytes arrive, and their content is not
							// inspected. After about 5 s without them, the link is reset and the
							// handshake restarts from USBRequestInit.
							while(len < header.length)
							{
								len += device.Read(header, len, header.length - len);
								if (len < header.length) try { Thread.sleep(50); } catch (Exception e) { }
								if (elapsedTime > 100) { device.resetLink(); break; }
								elapsedTime++;
							}

							state = len < header.length ? ConnectionState.USBRequestInit : ConnectionState.USBRequestTilde;
							result = ConnectionState.StartRequest;
						}
						else if (state == ConnectionState.USBRequestTilde)
						{
							device.SendCommand("~");
							state = ConnectionState.USBResponseTilde;
							result = ConnectionState.StartRequest;
						}
						else if (state == ConnectionState.USBResponseTilde)
						{
							byte[] header = new byte[2];
							int len = 0;
							int elapsedTime = 0;

							// As for the MAC reply: after about 5 s the handshake restarts.
							while(len < header.length)
							{
								len += device.Read(header, len, header.length - len);
								if (len < header.length) try { Thread.sleep(50); } catch (Exception e) { }
								if (elapsedTime > 100) { device.resetLink(); break; }
								elapsedTime++;
							}

							state = len < header.length ? ConnectionState.USBRequestInit : ConnectionState.StartRequest;
							result = ConnectionState.StartRequest;
							// Marks the link ready only when both reply bytes arrived.
							device.SetLinkFlag(len >= header.length);
						}
						else if (state == ConnectionState.StartRequest)
						{
							// Configures and starts the device and moves state to _Receiving,
							// while the listener is told Acquiring.
							startReceiving();
							result = ConnectionState.Acquiring;
						}
						else if (state == ConnectionState.Acquiring)
						{
							device.startRun();
							state = ConnectionState._Receiving;
						}
						else
						{
							// Every other state, including _Receiving and the states the device
							// reports, polls the device once per tick.
							result = state;
							if (device != null)
							{
								// An exception here is swallowed: state and result keep their
								// values, and the tick still reports.
								try
								{
									int recvResult = device.pollReceive();
									// The device's own state replaces the controller's, so the
									// device decides how reception proceeds.
									ConnectionState newState = device.getState();
									
									if (newState != state)
									{
										switch (newState)
										{
										// On a change into any of these states, the snapshot takes
										// the run's start time and elapsed time, and markStart is
										// called only after the elapsed value has been read.
										case ReceiveBegin:
										case ReceiveComplete:
										case ScalingComplete:
											measurement.setStartTime(device.startTimeMs);
											measurement.setEndTime(device.getElapsedSinceStart());
                                            device.markStart();
											break;
										}
										
										Log.d("TimerTick", "State Changed from " + state.toString() + " to " + newState.toString());
									}

									state = newState;
									result = state;

									// A negative receive result ends a block: samples are scaled
									// and stored, and ConnectionEnd is reported.
									if (recvResult < 0)
									{
										// With sensitivity 100 and accelerationScale() returning
										// 1, fullRange = 1/(100*1/1000) = 10. For an ICP pickup
										// the sensitivity is first multiplied by 1.3, giving
										// 1/0.13 ≈ 7.69.
										double fullRange = 1.0 / ((SettingsState.pickupModel == SensorType.ICP ? SettingsState.sensitivity * 1.3 : SettingsState.sensitivity) * UnitConversions.accelerationScale() / 1000.0);

										double[] samples = device.GetScaledSamples(fullRange, SettingsState.rangeIndex);
										SampleHolder.getInstance().setSamples(samples);
										result = ConnectionState.ConnectionEnd;
										connecting = false;
									}
								}
								catch (Exception e)
								{
								}
							}
						}

				  		// Progress, clipping, voltage and status are read on every connected tick,
				  		// whichever branch ran.
				  		measurement.setAcquisitionProgress(device.GetProgress());
						measurement.setDeliveryProgress(device.getReceiveProgress());
						measurement.setOverRange(device.clipped);

		  				measurement.setVoltage(device.getSupplyVoltage());
		  				measurement.setStatusFlag(device.isStatusFlag());

                        measurement.setStatus(device.getStatusValue());

                        // Channel colour follows the supply voltage level
                        if (measurement.getVoltage() > 2.45)
		  				{
  							// Thresholds are checked from the top down, so 2.5 gets this colour,
  							// 2.42 the next and 2.35 the one after.
  							measurement.setColor(0xFF8FBC8F);
		  				}
		  				else if (measurement.getVoltage() > 2.4)
		  				{
		  					measurement.setColor(0xFFFF8C00);
		  				}
                        else if (measurement.getVoltage() > 2.3)
		  				{
  							measurement.setColor(0xFFFF0000);
		  				}
		  				else if (measurement.getVoltage() > 0.0)
		  				{
		  					// A reading above 0 but at most 2.3 counts as too low. Power saving is
		  					// turned off, the device is disconnected, and NoConnect is reported
		  					// with voltage -1.0; for example, 2.2 ends here.
		  					measurement.setVoltage(-1.0d);
		  					device.SetPowerSaving(0);
		  					device.disconnect();
		  					state = result = ConnectionState.NoConnect;
		  					measurement.setColor(0xFFFF0000);
		  				}
		  				else
		  				{
  							// Zero or negative voltage gets the same colour as a lost network,
  							// with no disconnect.
  							measurement.setColor(0xFF4682B4);
		  				}
					}
					else
					{
						// With no network, the device is disconnected on every tick and NoConnect
						// is reported.
						device.disconnect();
						state = result = ConnectionState.NoConnect;
						measurement.setColor(0xFF4682B4);
					}

					// Copied into a final local so the posted Runnable can capture it. measurement
					// is new on each tick, so each callback keeps its own snapshot.
					final ConnectionState resultState = result;

				    // Call back to listener
				    handler.post(new Runnable()
				    {
						@Override
						public void run() { listener.onStateChanged(resultState, measurement); }
				    });
				}
				finally
				{
					// Cleared even when an exception escapes, so later ticks are not blocked.
					running = false;
				}
			}
		}
	};

	/**
	 * The WMV variant always enables vibration support and takes its standard flag from
	 * SettingsState.hardwareScaling.
	 */
	private void startReceiving() {
		// Config is fetched from the listener on every call, so restartReceiving applies settings
		// changed since the last start.
		Config config = listener.getConfig();
		boolean supportsVibration = SettingsState.pickupModel.supportsVibration();
		if (MyApp.getVariant() == MyApp.AppVariant.WMV) supportsVibration = true;
		boolean isStandard = SettingsState.pickupModel.isStandardModel();
		if (MyApp.getVariant() == MyApp.AppVariant.WMV) isStandard = SettingsState.hardwareScaling;
		// autoRange is passed as 1 or 0.
		device.Configure(config.getSampleRate(), config.getBlockSize(), supportsVibration, isStandard, config.getHighPassMode(), config.isAutoRange() ? 1 : 0, config.isPowerSaving(), config.getOverlap());
		device.startRun();

		state = ConnectionState._Receiving;
	}

	public double getValue(VibrationReader.Measure metric)
	{
		return device.GetMeasurement(metric);
	}

	public void stopTimer()
	{
		// A cancelled Timer cannot be scheduled again, which is why startTimer creates a new one.
		if (timer != null) timer.cancel();
	}
	public void startTimer(int interval)
	{
		// For the UsbVib pickup no timer is started, so pollTask is not run from here.
		if (!SettingsState.pickupName.equals("UsbVib")) {
			// A timer left running, or the one made with the controller, is cancelled first.
			stopTimer();
			timer = new Timer();
			// The first run happens at once. Scheduling is fixed-delay, so each later run is timed
			// interval ms after the previous one actually began.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					pollTask.run();
				}
			}, 0, interval);
		}
	}
	
	public int setSampleRateIndex(int index)
	{
		return device.setSampleRateIndex(index);
	}
	
	public void requestConnect()
	{
		// Takes effect on the next tick that has a network. From any state, even mid-reception, it
		// restarts the connect sequence.
		state = ConnectionState.StartConnection;
	}
	
	public int blockSizeAt(int index)
	{
		return device.blockSizeAt(index);
	}
	
	public void restartReceiving()
	{
        // Ends by setting state to _Receiving, so the next tick polls reception.
        startReceiving();
	}

	public int getSampleRate() {
		return device.getSampleRate();
	}
}
