package uk.co.syvemex.CardVibroBase.device;

/**
 * Plain acquisition settings with no validation; DeviceController passes them to device.configure
 * when a run starts.
 */
public class Config
{
	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Sent to the device as 1 when true and as 0 when false.
	 */
	public void setAutoRange(boolean autoRange) {
		this.autoRange = autoRange;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setWindowSize(int windowSize) {
		this.windowSize = windowSize;
	}

	public void setOverlap(int overlap) {
		this.overlap = overlap;
	}

	private int sampleRate;
	private boolean autoRange;
	private int blockSize;
	private boolean enabled;
	private int windowSize;
	private int overlap;

	public boolean isAutoRange() {
		return autoRange;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public int getOverlap()
	{
		return overlap;
	}
}
