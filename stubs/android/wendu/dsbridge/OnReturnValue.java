// Stand-in for DSBridge 2.x (wendu.dsbridge) in this project: receives the page's answer to
// DWebView.callHandler.
package wendu.dsbridge;

public interface OnReturnValue {
    void onValue(String retValue);
}
