// Stand-in for mobile.LogWriter of the gomobile binding of the olcRTC core: receives the core's log
// lines.
package mobile;

public interface LogWriter {
    void writeLog(String line);
}
