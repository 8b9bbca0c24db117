/*
 * Moves device bytes over a USB serial port obtained from UsbSerialManager. connect opens the
 * port, closing any earlier one first, then sets the baud rate, latency and chunk size. read,
 * write, shutdown and reset all work on the one session field, so connect must succeed before any
 * of them is called. Both read and the reopen in connect lock on the session object, and read
 * takes only what the port reports as available.
 */
package uk.co.syvemex.CardVibroBase.device;

import android.util.Log;

import uk.co.syvemex.CardVibroBase.MyApp;
import uk.co.syvemex.CardVibroBase.settings.SettingsState;
import usb.UsbSerialManager;
import usb.UsbSerialPort;

/**
 * USB serial link. The port is chosen by SettingsState.usbDeviceIndex, and the parameter string is
 * only kept in parts.
 */
public class SerialLink extends Link {
    /**
     * Stays null until connect opens a port; reset dereferences it without a catch.
     */
    UsbSerialPort session = null;
   /**
    * Flipped by reset between 512 and 256 and pushed to the port each time.
    */
   short chunkSize = 512;

    UsbSerialManager manager;
    UsbSerialManager.Config config;

    public SerialLink(String linkStr) {
        super(linkStr);
        this.setMode(ConnectionType.Serial);
        config = new UsbSerialManager.Config();
        config.setTimeout(1000000);
        setPolling(false);
    }

    @Override
    public int connect() {
        // If getInstance throws, manager keeps its old value (null on a first call). openPort
        // below then throws, and the catch returns -1.
        try {
            manager = UsbSerialManager.getInstance(MyApp.getAppContext());
        } catch (Exception e) {

        }

        try {
            if (session == null) {
                session = manager.openPort(MyApp.getAppContext().getApplicationContext(), SettingsState.usbDeviceIndex, config);
            } else {
                // Locking the old session means a concurrent read finishes before the port is
                // closed and replaced.
                synchronized (session) {
                    session.close();
                    session = manager.openPort(MyApp.getAppContext(), SettingsState.usbDeviceIndex, config);
                }
            }


            // Returns 1 only when a port opened and was configured, 0 when openPort gave null, and
            // -1 on any exception; VibrationReader counts only 1 as connected.
            if (session != null) {
                session.setControl((byte)0, (byte)0);
                session.setBaudRate(230400);
                session.setLatency((byte) 8, (byte)0, (byte)0);
                session.setChunkSize(chunkSize,(byte)0, (byte)0);
                return 1;
            }

        } catch (Exception ex) {
            Log.e("SerialConnect", "Index: " + SettingsState.usbDeviceIndex + ", " + ex.getLocalizedMessage());
            ex.printStackTrace();
            return -1;

        }
        return 0;
    }

    @Override
    public int read(byte[] data, int offset, int maxLength) {
        int len = 0;
        try {
            synchronized (session) {
                // Never asks for more than available() reports, capped at maxLength, so no bytes
                // means an immediate 0.
                len = session.available();
                if (len > 0) {
                    if (len > maxLength)
                        len = maxLength;
                    // session.read fills from index 0, so data lands in a scratch array and is
                    // then copied to offset.
                    final byte[] dst = new byte[len];
                    session.read(dst,len);
                    System.arraycopy(dst, 0, data, offset, len);
                }

            }
        } catch (Exception ex) {
            Log.e("TCPRead", "Read Exception");
        }

        return len;
    }

    @Override
    public int shutdown() {
        try {
            session.close();
        } catch (Exception ex) {
            Log.e("TCPRead", "PortShutdownOutput Exception");
        }
        return 0;
    }

    @Override
    public int write(byte[] b, int i, int length) {
        String msg = "NullPointerException";
        try {
            // The slice is copied out because session.write takes an array and a length starting
            // at index 0. Success and failure both return 0; errors are only logged.
            final byte[] dst = new byte[length];
            System.arraycopy(b, i, dst, 0, length);
            session.write(dst,length);

            return 0;
        } catch (IndexOutOfBoundsException e) {
            msg = "IndexOutOfBoundsException";
        } catch (NullPointerException e) {
        }
        Log.e("TCPWrite", msg);
        return 0;
    }

    @Override
    public void reset() {
        if (chunkSize == 512)
            chunkSize = 256;
        else
            chunkSize = 512;
        session.setChunkSize(chunkSize,(byte) 0,(byte)0);
    }

}
