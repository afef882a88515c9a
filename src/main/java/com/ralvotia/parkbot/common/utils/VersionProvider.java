/*
 * Reports the paid flag given to the constructor; nothing in this class changes it afterward.
 */
package com.ralvotia.parkbot.common.utils;

public class VersionProvider {

    boolean isPaid;

    public VersionProvider(boolean isPaid) {
        this.isPaid = isPaid;
    }
    
    public boolean isPaidVersion() {
        return isPaid;
    }

}
