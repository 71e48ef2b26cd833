/*
 * Measures an interval as stop reading minus start reading, in milliseconds or nanoseconds
 * depending on which start/stop pair was called, and can keep labelled intervals in a list to
 * print or average; calls are expected in the order start, stop, then read or store.
 */
package com.esri.arcgis.discovery.util;

import java.util.ArrayList;

/**
 * Provides performance timing
 * 
 *
 */
public class Stopwatch {
    private long startTime =0;
    private long stopTime  =0;
    private ArrayList<ElapsedRecord> storedValues = new ArrayList<ElapsedRecord>();
    
    private class ElapsedRecord {
        protected String msg;
        protected long elapsedTime;
    }

    public Stopwatch(){}
    
    public void startMillis(){
        // Zeroing stopTime means reading before the next stop gives a negative value, namely minus
        // startTime.
        stopTime = 0;
        startTime = System.currentTimeMillis();
    }
    
    public void stopMillis(){
        stopTime = System.currentTimeMillis();
    }
    
    public void startNano(){
        stopTime = 0;
        startTime = System.nanoTime();
    }
    
    public void stopNano(){
        stopTime = System.nanoTime();
    }
    
    public void reset(){
        startTime = 0;
        stopTime = 0;
        storedValues.clear();
    }
    
    /**
     * The unit follows the start/stop pair used, so pairing startMillis with stopNano mixes two
     * clocks.
     */
    public long elapsedTime(){
        return stopTime - startTime;
    }
    
    public void printElapsedTime(String msg){
         System.out.println(msg + " " + (stopTime - startTime) +".");       
    }
    
    public void storeElapsedTime(String msg){
        ElapsedRecord er = new ElapsedRecord();
        er.msg = msg;
        // Copies the current interval, e.g. start 100 and stop 250 stores 150.
        er.elapsedTime = stopTime - startTime;
        storedValues.add(er);
    }
    
    public void printStoredValues(){
        System.out.println();
        for (ElapsedRecord er : storedValues){
            System.out.println(er.msg + " " + er.elapsedTime +".");
        }        
    }
    
    public double avgOfStoredValues(){
        // Returns 0 for an empty list instead of dividing by zero; stored 150 and 50 average to
        // 100.0.
        if (storedValues.size() == 0) return 0;
        long sumOfTimes =0;
        long countOfRecords = storedValues.size();
        for (ElapsedRecord er : storedValues){
            sumOfTimes += er.elapsedTime;
        }
        return (double) sumOfTimes/countOfRecords;
    }
   
    
    
}
