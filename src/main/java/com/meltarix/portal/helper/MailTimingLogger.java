package com.meltarix.portal.helper;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.SystemClock;

import com.melletix.k9.MailApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * Collects timestamps in two parallel lists that stay the same length. Index 0 always holds the
 * unlabeled start mark added by reset.
 */
public class MailTimingLogger {

    private String mTag;
    private String mLabel;
    List<Long> mSplits;
    List<String> mSplitLabels;

    /**
     * Create and start a timing logger.
     * 
     * @param tag
     *            the log tag to use while logging timings
     * @param label
     *            a string to be displayed with each log
     */
    public MailTimingLogger(String tag, String label) {
        reset(tag, label);
    }

    /**
     * Clear and initialize a timing logger.
     * 
     * @param tag
     *            the log tag to use while logging timings
     * @param label
     *            a string to be displayed with each log
     */
    public void reset(String tag, String label) {
        mTag = tag;
        mLabel = label;
        reset();
    }

    /**
     * Clear and initialize a timing logger.
     */
    public void reset() {
        // The first call, from the constructor, allocates the lists. Later calls clear and reuse
        // them.
        if (mSplits == null) {
            mSplits = new ArrayList<Long>();
            mSplitLabels = new ArrayList<String>();
        } else {
            mSplits.clear();
            mSplitLabels.clear();
        }
        // This start mark is what toString reads at index 0 as the base for all totals.
        addSplit(null);
    }

    /**
     * Add a split for a named interval.
     * 
     * @param splitLabel
     *            a label to associate with the interval
     */
    public void addSplit(String splitLabel) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not distort the intervals.
        long now = SystemClock.elapsedRealtime();
        mSplits.add(now);
        mSplitLabels.add(splitLabel);
    }


    /**
     * Dumps the timings to a file and to the log using "Timber".
     */
    public void dumpToLog() {
        // Every dump appends the same text to the file and also sends it to the log.
        String result = toString();
        writeToFile(result);
        Timber.d(result);
    }

    @Override
    public String toString() {
        
        String date=new Date().toString();
        
        StringBuilder sb = new StringBuilder();
        
        sb.append("TIMING_LOGGER\n");
        
        sb.append("Device: " + Connectivity.getDeviceName() +
                ", Android version: " +Build.VERSION.SDK_INT +
                ", Is connection fast: " + Connectivity.isConnectedFast(MailApplication.app) +
                ", connection type: " + Connectivity.getConnectionType(MailApplication.app)+"\n");
        
        sb.append("Date: "+date+"\n");
        
        sb.append(mTag + " " + mLabel + ": begin\n");
        long first = mSplits.get(0);
        long now = first;
        // Each line shows the time since the previous split and since the start. Splits at 100,
        // 150 and 400 give "50 ms, total 50" and then "250 ms, total 300".
        for (int i = 1; i < mSplits.size(); i++) {
            now = mSplits.get(i);
            String splitLabel = mSplitLabels.get(i);
            long prev = mSplits.get(i - 1);
            
            sb.append(":      " + (now - prev) + " ms, total " + (now - first) + " ms, " + splitLabel + "\n");
        }
        // When only the start mark exists, the loop does not run and the total is 0.
        sb.append(": end, total time is " + (now - first) + " ms\n");
        
        sb.append("--------------------------------------------------------------------------------------------------------------------\n\n");
        
        
        return sb.toString();
    }
    
    @SuppressLint("SdCardPath")
    private void writeToFile(String data) {
        try {
            File file = new File("/sdcard/timing_logger.txt");
            file.createNewFile();
            // Opening in append mode lets successive dumps collect in one file. createNewFile does
            // nothing if the file already exists.
            FileOutputStream outputStream = new FileOutputStream(file,true);
            try {
                OutputStreamWriter writer =new OutputStreamWriter(outputStream);
                writer.write(data);
                writer.close();
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            Timber.e(e, "File write failed");
        } 
        
    }
}
