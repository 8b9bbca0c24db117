/*
 * Mutable holder for acquisition settings: block size, sample rate, high-pass mode, overlap, and
 * the auto-range and power-saving flags. DeviceController.startReceiving reads every getter and
 * passes the values to VibrationReader.Configure, where autoRange becomes 1 or 0. The setters do
 * no range checks, so values reach the device exactly as stored.
 */
package uk.co.syvemex.CardVibroBase.device;

public class Config
{
	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public void setAutoRange(boolean autoRange) {
		this.autoRange = autoRange;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}

	public void setPowerSaving(boolean powerSaving) {
		this.powerSaving = powerSaving;
	}

	public int getHighPassMode() {
		return highPassMode;
	}

	public void setHighPassMode(int highPassMode) {
		this.highPassMode = highPassMode;
	}

	public void setOverlap(int overlap) {
		this.overlap = overlap;
	}

	private int blockSize;
	private boolean autoRange;
	private int sampleRate;
	private boolean powerSaving;
	private int highPassMode;
	private int overlap;

	public boolean isAutoRange() {
		return autoRange;
	}

	public boolean isPowerSaving() {
		return powerSaving;
	}

	public int getOverlap()
	{
		return overlap;
	}
}
