/*
 * Callback reporting, as a single boolean, whether an operation finished.
 */
package com.drabeza.powfolio.platform;

public interface GraphiteCallback {
    void onDone(boolean done);
}
