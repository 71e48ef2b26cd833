package com.esri.arcgis.discovery.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Closes streams in separate threads.
 * 
 *
 */
public class StreamCloser {
	private ExecutorService executor = null;
	private BlockingQueue<Runnable> taskQueue;

	/**
	 * Create a stream closer running on the specified numbers of threads.<p>
	 * 
	 * @param numOfCloserThreads the maximum number of stream closing threads.
	 * If the value is 0 or less, then the stream closer uses an
	 * unbounded cached thread pool.
	 */
	public StreamCloser(int numOfCloserThreads) {
		taskQueue = new LinkedBlockingQueue<Runnable>();

		if (numOfCloserThreads <= 0) {
			executor = Executors.newCachedThreadPool();
		} else {
			executor = new ThreadPoolExecutor(0, numOfCloserThreads, 1, TimeUnit.MINUTES,
				taskQueue);
		}

	}

	/**
	 * Stop the stream closer immediately.
	 */
	public void stop(){
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}
	
	/**
	 * Closes the given input stream asynchronously.
	 * @param in
	 */
	public void close(final InputStream in){
		executor.submit(new Runnable(){
			@Override
			public void run() {
				try {
					if (in != null)
					in.close();
				} catch (Exception e) { }					
			}					
		});
	}	

	/**
	 * Closes the given output stream asynchronously.
	 * @param out
	 */
	public void close(final OutputStream out){
		executor.submit(new Runnable(){
			@Override
			public void run() {
				try {
					if (out != null)
					out.close();
				} catch (Exception e) { }					
			}					
		});		
	}	

	/**
	 * Closes the given file asynchronously.
	 * @param raf
	 */
	public void close(final RandomAccessFile raf){
		executor.submit(new Runnable(){
			@Override
			public void run() {
				try {
					if (raf != null)
					raf.close();
				} catch (Exception e) { }					
			}					
		});		
	}

	/**
	 * Closes the given channel asynchronously.
	 * @param fc
	 */
	public void close(final FileChannel fc){
		executor.submit(new Runnable(){
			@Override
			public void run() {
				try {
					if (fc != null)
					fc.close();
				} catch (Exception e) { }					
			}					
		});		
	}

}
