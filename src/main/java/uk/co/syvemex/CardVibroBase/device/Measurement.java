package uk.co.syvemex.CardVibroBase.device;

/**
 * Snapshot from one poll tick. DeviceController stores the supply voltage in value, or -1.0 after
 * a low-voltage disconnect, and a colour in channel.
 */
public class Measurement
{
	public int getPeakIndex() {
		return peakIndex;
	}

	public void setValue(double value)
	{
		this.value = value;
	}

	public void setPeakIndex(int peakIndex)
	{
		this.peakIndex = peakIndex;
	}

	public void setStartTime(long time) {
		startTime = time;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public void setBufferSize(int bufferSize) {
		this.bufferSize = bufferSize;
	}

	public void setEndTime(long time) {
		endTime = time;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public boolean isComplete()
	{
		return complete;
	}

	/**
	 * Both times stay 0 unless a receive state change stamps them.
	 */
	private long startTime;
	private long endTime;
	private int peakIndex = 0;
	private int bufferSize = 0;
	private boolean complete = false;
	private int channel = 0;
	private double value = 0.0f;
	private boolean valid = false;
	private int errorCode = 0;

	public Measurement()
	{
	}

	public double getValue()
	{
		return value;
	}

	public void setErrorCode(int code)
	{
		errorCode = code;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}
}
