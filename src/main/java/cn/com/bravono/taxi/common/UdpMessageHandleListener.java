package cn.com.bravono.taxi.common;

/**
 * Handles the pushes of one code; UdpChannelService calls it on its receive thread.
 */
public abstract class UdpMessageHandleListener {

	public abstract void handle(ReceiveMsgBean msg);
}
