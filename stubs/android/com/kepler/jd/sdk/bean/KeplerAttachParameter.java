// Stand-in for the JD Kepler SDK (com.kepler.jd) in this project: extra parameters for
// opening a JD link (none are set by the app).
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
