// Stand-in for the JD Kepler SDK (com.kepler.jd) in this project: the handle of an
// opening JD link (the SDK's own spelling).
package com.kepler.jd.sdk.bean;

public class KelperTask {
}
