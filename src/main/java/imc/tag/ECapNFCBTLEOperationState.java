/*
 * Wraps one raw state value from which only bit 0 is read, to report whether event memory is full.
 */
package imc.tag;

import java.io.Serializable;

public class ECapNFCBTLEOperationState implements Serializable {
    private int mEventMemoryFull;

    protected ECapNFCBTLEOperationState(int eventMemoryFull) {
        mEventMemoryFull = eventMemoryFull;
    }

    public boolean isEventMemoryFull() { return ((mEventMemoryFull & 0x01) > 0); }
}
