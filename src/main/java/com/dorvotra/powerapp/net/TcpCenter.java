/*
 * Runs one TCP connection to a configured server on two threads. The reader thread connects, reads
 * packs and reconnects after a drop. The writer thread drains a FIFO queue filled by sendPack and
 * retries failed writes. Both threads share the current client and the close flag; the reader
 * wakes the writer through mClientOnlineSingle once connected, and sendPack wakes it through
 * mWriteSignal. Incoming packs other than heart packs, and online and offline changes, are passed
 * to the bound TcpEvent listeners; the static start sets the address before launching both
 * threads.
 */
package com.dorvotra.powerapp.net;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpCenter
{
	/**
	 * Created lazily by getInstance; the static start and stop and TcpClient's heart packs all go
	 * through this one instance.
	 */
	private static TcpCenter mInstance = null;
	
	private Thread mReadThread = null;
	private Thread mWriteThread = null;
	/**
	 * Replaced by the reader thread on each connection attempt and read by the writer without a
	 * lock, so the writer copies it to a local before use.
	 */
	private TcpClient mClient = null;
	/**
	 * Monitor the reader notifies after a successful connect, ending the writer's wait for a
	 * client early.
	 */
	private Object mClientOnlineSingle = new Object();
	private Logger logger = LoggerFactory.getLogger(TcpCenter.class);
	
	private List<TcpEvent> mReciver = null;
	/**
	 * Packs waiting to be written, oldest first, guarded by their own monitor; a pack that fails
	 * to write goes back to index 0.
	 */
	private List<TcpPack> mWriteQueue = null;
	private Object mWriteSignal = new Object();
	/**
	 * Set by stop to end both thread loops; start clears it so the center can be started again.
	 */
	private boolean mNeedClose = false;
	/**
	 * Tracks whether online was reported, so offline is sent only once per connection and not
	 * after a connect that failed.
	 */
	private boolean mBOnline = false;
	
	private String mServerIP;
	private int mServerPort;
	
	public final String IMEVENT_DATA = "data";
	public final String IMEVENT_ONLINE = "online";
	public final String IMEVENT_OFFLINE = "offline";
	public final String IMEVENT_KICKOFF = "kickoff";
	
	private TcpCenter()
	{
		mWriteQueue = new ArrayList<TcpPack>();
		
		mReciver = new ArrayList<TcpEvent>();
	}

	public static TcpCenter getInstance()
	{
		if (mInstance == null) {
			mInstance = new TcpCenter();
		}
		return mInstance;
	}

	/**
	 * 启动Tcp通讯中心
	 * @param ip
	 * @param port
	 */
	public static void start(String ip, int port)
	{
		TcpCenter c = TcpCenter.getInstance();
		c.setmServerIP(ip);
		c.setmServerPort(port);
		c.start();
	}
	
	/**
	 * 停止TCP通讯中心
	 */
	public static void stop()
	{
		TcpCenter c = TcpCenter.getInstance();
		c._stop();
	}
	
	/**
	 * 启动Tcp通讯中心
	 */
	private void start()
	{
		mNeedClose = false;
		logger.debug("start tcp service, ip:" + getmServerIP() + ", port:" + getmServerPort());
		mReadThread = new Thread(tcpReader);
		mReadThread.start();
		
		mWriteThread = new Thread(tcpWriter);
		mWriteThread.start();
	}
	
	/**
	 * 停止TCP通讯中心
	 */
	private void _stop()
	{
		mNeedClose = true;
		if (mReadThread != null) {
			// Interrupting ends the writer's waits on mWriteSignal or mClientOnlineSingle and its
			// retry sleep; closing the client below makes the reader's blocking read fail and
			// readPack return null.
			mReadThread.interrupt();
		}
		if (mWriteThread != null) {
			mWriteThread.interrupt();
		}
		try {
			if (mClient != null) {
				mClient.disconnect();
			}
			// Each join waits at most 500 ms, so stop returns even if a thread is still busy, for
			// example inside a listener callback.
			mReadThread.join(500);
			mReadThread = null;
			mWriteThread.join(500);
			mWriteThread = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private Runnable tcpReader = new Runnable()
	{
		public void run()
		{
			while (!mNeedClose)
			{
				try
				{
					// Counts consecutive read timeouts for this connection; it starts at zero
					// after each reconnect.
					int nTimeoutTimes = 0;
					
					// The dropped connection's socket is closed before the next one is made.
					if (mClient != null) {
						mClient.disconnect();
					}
					mClient = null;
					// 15000 becomes the socket read timeout in milliseconds, so each empty
					// readPack means about 15 s without data.
					mClient = new TcpClient(getmServerIP(), getmServerPort(), 15000);
					mClient.connect();
					synchronized (mClientOnlineSingle) {
						mClientOnlineSingle.notify();
					}
					onNetEvent(IMEVENT_ONLINE, "");
					mBOnline = true;
					while (true)
					{
						//阻塞读取
						TcpPack pack = mClient.readPack();
						if (pack == null)
						{
							nTimeoutTimes++;
							// With 15 s timeouts, the fourth empty read in a row, about 60 s of
							// silence, ends the connection; the heart pack queued on each timeout
							// gives the server a chance to answer and reset the count.
							if (nTimeoutTimes > 3)
							{
								logger.debug("客户端在指定的次数内无法收到服务器应答，客户端掉线");
								break; // 通讯在指定时间内无法收到服务器的任何数据
							}
						}
						else
						{
							nTimeoutTimes = 0; // 只要能收到服务器数据，就清除超时记数
							if (!"heart".equals(pack.getAction()))
							{
								onGetPack(pack);
							}
						}
					}
				}
				catch (RuntimeException e) // 连接服务器失败或读取异常
				{
					// Stop closes the socket, which makes connect or readPack throw here; checking
					// the flag keeps the thread from sleeping after a stop.
					if (mNeedClose) {
						break;
					}
					try
					{
						// Waits 5 s before the next connect attempt after a failed connect or read
						// error; a drop by timeout reconnects at once.
						Thread.sleep(5000);
					} catch (InterruptedException e1)
					{
						e1.printStackTrace();
					}
				}
				// Reached after a timeout drop or an exception, so listeners see offline before
				// the next connect attempt.
				if (mBOnline)
				{
					mBOnline = false;
					onNetEvent(IMEVENT_OFFLINE, "");
				}
			}
		}
	};
	
	/**
	 * write pack
	 */
	private Runnable tcpWriter = new Runnable()
	{
		public void run()
		{
			TcpPack pack = null;
			while (!mNeedClose)
			{
				if (mClient == null)
				{
					try
					{
						synchronized (mClientOnlineSingle) {
							// Waits up to 50 s for the reader to connect; an interrupt restarts
							// the loop so the close flag is checked again.
							mClientOnlineSingle.wait(50000);
						}
					}
					catch (InterruptedException e1)
					{
						continue;
					}
				}
				
				pack = null;
				synchronized (mWriteQueue)
				{
					if (mWriteQueue.size() > 0) {
						pack = mWriteQueue.remove(0);
					}
				}
				
				if (pack == null)
				{
					try
					{
						synchronized (mWriteSignal) {
							// No timeout here, so an empty queue blocks until sendPack notifies or
							// the thread is interrupted. The queue is looked at again under this lock,
							// so a pack sent since the check above is not missed.
							if (mWriteQueue.isEmpty()) {
								mWriteSignal.wait();
							}
						}
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}
					continue;
				}
				
				logger.debug("write tcp pack:"  + pack.toString());
				
				// The reader may drop the client at any time, so a missing one counts as a failed write.
				TcpClient client = mClient;
				if (client == null || !client.writePack(pack)) // 写失败
				{
					synchronized (mWriteQueue)
					{
						// Putting the pack back at the front keeps send order; it is retried after
						// the 5 s pause until a write succeeds or stop is called.
						mWriteQueue.add(0, pack);
					}
					
					if (mNeedClose) {
						break;
					}
					try
					{
						Thread.sleep(5000);
					} catch (InterruptedException e)
					{
					}
				}
			}
		}
	};
	
	public void bindReciver(TcpEvent reciver)
	{
		synchronized (mReciver) {
			mReciver.add(reciver);
		}
	}
	
	public void unbindReciver(TcpEvent reciver)
	{
		synchronized (mReciver) {
			mReciver.remove(reciver);
		}
	}
	
	public void onGetPack(TcpPack pack)
	{
		// Each listener is fetched under the lock but called outside it, so a listener may bind or
		// unbind from within its callback without blocking on the lock.
		for (int i = 0; i < mReciver.size(); i++)
		{
			TcpEvent event = null;
			synchronized (mReciver) {
				// A listener may have been unbound since the size was read.
				event = i < mReciver.size() ? mReciver.get(i) : null;
			}
			if (event != null) {
				// Only the jsonParam field of the pack reaches listeners; other fields such as
				// action are not forwarded.
				event.onTcpEvent(IMEVENT_DATA, pack.getJsonParam());				
			}
		}
	}
	
	public void onNetEvent(String eventType, String param)
	{
		for (int i = 0; i < mReciver.size(); i++)
		{
			TcpEvent event = null;
			synchronized (mReciver) {
				event = i < mReciver.size() ? mReciver.get(i) : null;
			}
			if (event != null) {
				event.onTcpEvent(eventType, param);					
			}
		}
	}
	
	public void sendPack(TcpPack pack)
	{
		// The add and notify happen under mWriteSignal, the same monitor the writer holds while it
		// checks the queue and waits.
		synchronized (mWriteSignal) {
			synchronized (mWriteQueue) {
				mWriteQueue.add(pack);
			}
			mWriteSignal.notify();
		}
	}

	public String getmServerIP() {
		return mServerIP;
	}

	public void setmServerIP(String mServerIP) {
		this.mServerIP = mServerIP;
	}

	public int getmServerPort() {
		return mServerPort;
	}

	public void setmServerPort(int mServerPort) {
		this.mServerPort = mServerPort;
	}
	
    
}
