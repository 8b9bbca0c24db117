/*
 * Base link that keeps the comma-split parameter string, a connection type and a polling flag. Its
 * I/O methods do nothing and return 0 until a subclass overrides them.
 */
package uk.co.syvemex.CardVibroBase.device;

public class Link {

    private ConnectionType mode = ConnectionType.values()[0];
    public String [] parts;
    private boolean polling = false;

    public Link(String linkParams) {
        // A limit of -1 keeps trailing empty fields, so "a,," gives three parts rather than one.
        parts = linkParams.split("[,]", -1);
    }

    public int connect() { return 0; }
    public final int writeText(String s) {
        byte[] b = SignalUtils.toAscii(s);
        return write(b, 0, b.length);
    }
    public int read(byte[] data, int offset, int maxLength) { return 0; }
    public final void setMode(ConnectionType mode) {
        this.mode = mode;
    }
    public void setPolling(boolean b) {
        polling = b;
    }
    public boolean isPolling() {
        return polling;
    }
    public int shutdown() { return 0; }
    public int write(byte[] b, int i, int length) { return 0; }
    public void reset() { };
}
