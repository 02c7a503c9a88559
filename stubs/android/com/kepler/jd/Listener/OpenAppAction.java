// Stand-in for the JD Kepler SDK (com.kepler.jd) in this project: progress of opening a
// JD link (1 = still opening, anything else = finished).
package com.kepler.jd.Listener;

public interface OpenAppAction {
    void onStatus(int status);
}
