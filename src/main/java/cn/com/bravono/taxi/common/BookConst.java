package cn.com.bravono.taxi.common;

/**
 * Booking codes sent to the server.
 */
public class BookConst {

	/** cancelBookByTaxi reason: the passenger broke the booking (bookFlags bit 17). */
	public static final Integer CANCEL_REASON_PASSENDER_BREACH = 17;
}
