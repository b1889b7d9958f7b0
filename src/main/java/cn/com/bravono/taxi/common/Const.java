package cn.com.bravono.taxi.common;

/**
 * Message codes of the server channel: the first int of every TCP and UDP frame (see SocketUtil).
 */
public class Const {

	/** TCP: one JSON action request, one reply. */
	public static final int TCP_ACTION = 1;

	/** UDP client to server: first frame of a channel, so the server learns the client's address. */
	public static final int UDP_REGISTER = 100;
	/** UDP client to server: lng, lat, 255, state, cityId (the coordinates only for states 0 and 1). */
	public static final int UDP_LOCATION_UP = 101;
	/** UDP client to server: {"id"} acknowledging a BOOK_STATE_CHANGED notice. */
	public static final int UDP_NOTIFY_ECHO = 102;

	/** UDP server to client: a MsgBean, echoed back as the acknowledgement. */
	public static final int UDP_MESSAGE = 201;
	/** UDP server to client: a JSON object of settings, echoed back as the acknowledgement. */
	public static final int UDP_PARAM = 202;
	/** UDP server to client: {"id","bookId","bookState","bookFlags",...}. */
	public static final int UDP_BOOK_STATE_CHANGED = 203;
	public static final int UDP_IMMEDIATE_BOOK = 204;
	public static final int UDP_PASSENGER_CANCEL_BOOK = 205;
}
