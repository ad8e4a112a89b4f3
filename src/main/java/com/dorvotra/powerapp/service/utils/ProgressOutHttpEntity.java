/*
 * Wraps an outgoing HttpEntity so that every byte written while sending it is counted and reported
 * as a percentage to a NetClient.FileProcess. writeTo wraps the target stream in
 * CountingOutputStream, and each of its writes calls onTransferred. onTransferred adds to a
 * running total, calls onProcess, and aborts with InterruptedIOException when needStop says so.
 * setmProcess and setnTotalSize must be called before the entity is written, as uploadFile does.
 */
package com.dorvotra.powerapp.service.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class ProgressOutHttpEntity extends HttpEntityWrapper {
	private NetClient.FileProcess mProcess;
	private long nTotalSize;
	/**
	 * Running byte count that is never reset, so writing the entity a second time keeps adding
	 * past the first total.
	 */
	private long nWrited=0;
    /**
     * Constructor for wrapping existing HttpEntity.
     *
     * @param wrapped HttpEntity
     */
    public ProgressOutHttpEntity(HttpEntity wrapped) {
        super(wrapped);
    }
    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A stream that already counts is not wrapped again, so its bytes are not reported twice.
        this.wrappedEntity.writeTo(out instanceof CountingOutputStream ? out : new CountingOutputStream(out,this));
    }
    
    /**
     * For example, 300 bytes written of nTotalSize 1200 gives 25. A zero nTotalSize throws
     * ArithmeticException. Once needStop answers true the upload is broken off.
     */
    public void onTransferred(int nLen) throws IOException{
    	nWrited+=nLen;
		mProcess.onProcess((int)(nWrited*100/nTotalSize));
		if(mProcess.needStop()) throw new InterruptedIOException("upload stopped");
    }
    

    public NetClient.FileProcess getmProcess() {
		return mProcess;
	}
	public void setmProcess(NetClient.FileProcess mProcess) {
		this.mProcess = mProcess;
	}
	public long getnTotalSize() {
		return nTotalSize;
	}
	public void setnTotalSize(long nTotalSize) {
		this.nTotalSize = nTotalSize;
	}

	public static class CountingOutputStream extends FilterOutputStream {
		private ProgressOutHttpEntity mProcess;
        private long transferred;
        CountingOutputStream(OutputStream out,ProgressOutHttpEntity process) {
            super(out);
            this.mProcess=process;
            transferred = 0;
        }
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // FilterOutputStream's write(byte[]) funnels into this three-argument write, so bulk
            // writes are counted once, by len, and only after the delegate write succeeds.
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                throw e;
            }
            transferred += len;
            mProcess.onTransferred(len);
        }

        @Override
        public void write(int b) throws IOException {
            // Single-byte writes report 1 each, so every byte triggers its own progress callback
            // and needStop check.
            out.write(b);
            transferred++;
            mProcess.onTransferred(1);
        }
	}

}
