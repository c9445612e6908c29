// Stand-in for aspsine MultiThreadDownload (com.aspsine.multithreaddownload), which Maven Central does
// not serve: how many downloads run at once.
package com.aspsine.multithreaddownload;

public class DownloadConfiguration {
    private int maxThreadNum = 3;

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }

    public int getMaxThreadNum() {
        return maxThreadNum;
    }
}
