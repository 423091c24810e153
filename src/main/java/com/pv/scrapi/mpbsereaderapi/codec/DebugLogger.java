/*
 * Writes info messages only while the shared ControlFlags.active or this instance's debug flag is
 * set; errors are always logged at SEVERE.
 */
package com.pv.scrapi.mpbsereaderapi.codec;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DebugLogger {
    private Logger logger = Logger.getAnonymousLogger();
    private boolean debug = false;

    public void info(String message) {
        if (ControlFlags.active || this.debug) {
            this.logger.log(Level.INFO, message);
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void error(String message) {
        this.logger.log(Level.SEVERE, message);
    }
}
