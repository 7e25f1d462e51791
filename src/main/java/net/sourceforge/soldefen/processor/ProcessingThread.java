/*
 * Thread that runs a DownloadRunnable and keeps both the runnable and an integer index, so a
 * caller can fetch the runnable's result and tell threads apart afterwards.
 */
package net.sourceforge.soldefen.processor;

public class ProcessingThread extends Thread {

    private final DownloadRunnable downloadRunnable;
    private final int index;

    public ProcessingThread(DownloadRunnable downloadRunnable, int index) {
        super(downloadRunnable);

        this.downloadRunnable = downloadRunnable;
        this.index = index;
    }

    public DownloadRunnable getDownloadRunnable() {
        return this.downloadRunnable;
    }

    public int getIndex() {
        return this.index;
    }
}
