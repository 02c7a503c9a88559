// Stand-in for Fragmentation 1.3.x (me.yokeyword.fragmentation) in this project: the
// exception callback type of Fragmentation.builder().handleException(...).
package me.yokeyword.fragmentation.helper;

public interface ExceptionHandler {
    void onException(Exception e);
}
