/*
 * A single callback through which a TCP event type and its parameter reach a listener.
 */
package com.dorvotra.powerapp.net;

/**
 * TcpCenter的事件接收者：eventType为"data"、"online"或"offline"
 */
public interface TcpEvent {
	void onTcpEvent(String eventType, String param);
}
