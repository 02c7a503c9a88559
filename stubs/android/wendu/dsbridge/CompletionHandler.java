// Stand-in for DSBridge 2.x (wendu.dsbridge) in this project: answers an asynchronous page call;
// setProgressData sends an intermediate value and keeps the call open, complete sends the result.
package wendu.dsbridge;

public interface CompletionHandler {

    void complete(String retValue);

    void setProgressData(String value);
}
