// Stand-in for the JD Kepler SDK (com.kepler.jd) in this project: the result of
// KeplerApiManager.asyncInitSdk.
package com.kepler.jd.Listener;

public interface AsyncInitListener {

    void onSuccess();

    void onFailure();
}
