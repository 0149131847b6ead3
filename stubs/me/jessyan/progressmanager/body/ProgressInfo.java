/*
 * Stand-in for ProgressManager's ProgressInfo (served by no registry here): one download's progress.
 */
package me.jessyan.progressmanager.body;

public class ProgressInfo {
    private long currentBytes;
    private long contentLength;

    public void setCurrentBytes(long currentBytes) {
        this.currentBytes = currentBytes;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getPercent() {
        if (currentBytes <= 0 || contentLength <= 0) {
            return 0;
        }
        return (int) (currentBytes * 100 / contentLength);
    }
}
