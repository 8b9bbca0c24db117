/*
 * Mutable per-tick snapshot that pollTask fills and posts to StateListener. It holds acquisition
 * and delivery progress, clipping, supply voltage, status and display colour, plus start and end
 * times.
 */
package uk.co.syvemex.CardVibroBase.device;

/**
 * Snapshot from one poll tick. DeviceController stores the supply voltage in voltage, or -1.0
 * after a low-voltage disconnect, and its colour in color.
 */
public class Measurement
{
	public int getAcquisitionProgress() {
		return acquisitionProgress;
	}

	public void setVoltage(double voltage)
	{
		this.voltage = voltage;
	}

	public void setAcquisitionProgress(int acquisitionProgress)
	{
		this.acquisitionProgress = acquisitionProgress;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public void setOverRange(boolean overRange) {
		this.overRange = overRange;
	}

	public int getDeliveryProgress() {
		return deliveryProgress;
	}

	public void setDeliveryProgress(int deliveryProgress) {
		this.deliveryProgress = deliveryProgress;
	}

	public void setEndTime(long time) {
		endTime = time;
	}

	public void setStatusFlag(boolean statusFlag) {
		this.statusFlag = statusFlag;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public boolean isOverRange()
	{
		return overRange;
	}

	/**
	 * Set only on ticks where the device reports a change into ReceiveBegin, ReceiveComplete or
	 * ScalingComplete; otherwise both read 0.
	 */
	private long startTime;
	private long endTime;
	/**
	 * Progress values are copied from the device on each connected tick and stay 0 when the
	 * network was unavailable.
	 */
	private int acquisitionProgress = 0;
	private int deliveryProgress = 0;
	private boolean overRange = false;
	/**
	 * Packed ARGB colour chosen from the voltage band; 0 until the controller sets one.
	 */
	private int color = 0;
	private double voltage = 0.0f;
	private boolean statusFlag = false;
	private int status = 0;

	public Measurement()
	{
	}

	public double getVoltage()
	{
		return voltage;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
