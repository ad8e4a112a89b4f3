/*
 * Wraps one socket to the server. connect opens it with a 10 s connect timeout and sets a read
 * timeout; readPack blocks until a whole pack is buffered and decoded; writePack sends an encoded
 * pack. Read bytes accumulate in mBuffer, so a pack split across reads, or several packs arriving
 * in one read, are decoded one at a time. A read timeout queues a heart pack through TcpCenter and
 * returns null. disconnect sets a close flag that makes later reads return null and writes fail.
 */
package com.dorvotra.powerapp.net;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpClient
{
	private Socket mSock = null;
	private String mIp;
	private int mPort;
	private int mTimeout;
	/**
	 * Holds received bytes not yet decoded; only the reader thread touches it.
	 */
	private ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

	private InputStream mIs = null;
	private OutputStream mOs = null;
	private Logger log = LoggerFactory.getLogger(TcpClient.class);
	
	/**
	 * Once set by disconnect it is never cleared, so an instance is not reused after
	 * disconnecting.
	 */
	private boolean mNeedClose = false;

	public TcpClient(String ip, int port, int timeOutSec)
	{
		mIp = ip;
		mPort = port;
		mTimeout = timeOutSec;
	}

	public void connect()
	{
		if (mSock == null)
		{
			try
			{
				log.debug("try to connect to server...");
				mSock = new Socket();
				SocketAddress socAddress = new InetSocketAddress(mIp, mPort);
				mSock.connect(socAddress, 10000);
				// The value is in milliseconds; TcpCenter passes 15000.
				mSock.setSoTimeout(mTimeout);
				mIs = mSock.getInputStream();
				mOs = mSock.getOutputStream();
				log.debug("connected ok");
			}
			catch (Exception e)
			{
				log.debug("connected failed, " + e.getMessage());
				// Any failure, including a connect that takes longer than 10 s, reaches the caller
				// as a RuntimeException, which TcpCenter's reader treats as a reason to wait and
				// retry.
				throw new RuntimeException(e);
			}
		}
	}

	public void disconnect()
	{
		if (mSock != null)
		{
			mNeedClose = true;
			try
			{
				// Closing makes a read blocked in readPack throw, and readPack turns that into a
				// null return because the flag above is set first.
				mSock.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			mSock = null;
		}
	}

	/**
	 * read a complite pack
	 * @return the pack, or null on read timeout or when closing
	 */
	public TcpPack readPack()
	{
		TcpPack pack = null;
		
		//如果没有要求需要关闭，则阻塞读取，直到获取一个包数据
		while (!mNeedClose) {
			try
			{
				//先从缓存中解包，缓存中没有完整的包时再读取
				pack = decodePack(mBuffer.toByteArray(), mBuffer.size());
				if (pack != null)//解出包了
				{
					break;
				}
				byte[] buffer = new byte[2048];
				try
				{
					int nRead = mIs.read(buffer); 
					// At end of stream read returns -1, this write then throws, and the exception
					// surfaces below as a RuntimeException that drops the connection.
					mBuffer.write(buffer, 0, nRead);
				}
				catch (SocketTimeoutException e)
				{
					sendHeart(); // 时间超时，发送心跳包
					break;
				}
			}
			catch (Exception e)
			{
				// After disconnect the error is swallowed and the loop exits on the flag,
				// returning null.
				if (!mNeedClose) {
					throw new RuntimeException(e);					
				}
			}
		}
		
		return pack;
	}
	
	/**
	 * Returns null until the buffer holds a whole pack. A bad header or JSON body discards every
	 * buffered byte. Bytes past the pack's total length are kept for the next pack: with a 10-byte
	 * body and 40 bytes buffered, 24 + 10 are used and 6 remain.
	 */
	private TcpPack decodePack(byte[] buffer, int nSize) throws IOException
	{
		if (nSize < TcpPack.HEAD_LEN)// 包头未收全
		{
			return null;
		}
		String sHead = new String(buffer, 0, TcpPack.HEAD_LEN);
		TcpPack headPack = TcpPack.getPackByHeader(sHead.trim());
		if (headPack == null) // 包头格式不对
		{
			mBuffer.reset();
			return null;
		}
		if (nSize < headPack.getTotalLength())// 包内容未收全
		{
			return null;
		}
		String sData = new String(buffer, TcpPack.HEAD_LEN, headPack.getDataLength());
		Map<String, String> mapData;
		try
		{
			mapData = new Gson().fromJson(sData, Map.class);
		} catch (Exception e)
		{
			log.error("解包时异常，无法转换JSON: " + sData);
			mBuffer.reset();
			return null;
		}
		headPack.putAll(mapData);
		//剩下的数据留在缓存中
		mBuffer.reset();
		mBuffer.write(buffer, headPack.getTotalLength(), nSize - headPack.getTotalLength());
		return headPack;
	}

	private void sendHeart()
	{
		log.debug("读超时，向服务器发送心跳");
		TcpPack pack = new TcpPack();
		pack.setAction("heart");
		TcpCenter.getInstance().sendPack(pack);
	}

	public boolean writePack(TcpPack pack)
	{
		boolean ok = false;
		if (mOs == null)
			return false;
		if (mNeedClose) {//正要求关闭，停止写入新数据
			return false;
		}
		try
		{
			//将pack写入到输出流
			mOs.write(pack.encode());
			// Any exception during the write yields false; TcpCenter's writer then requeues the
			// pack.
			ok = true;
		} catch (Exception e)
		{
		}
		return ok;
	}
}
