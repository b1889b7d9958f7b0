/*
 * Copies a NewBookBean's fields into a BookBean one setter at a time, so the screens can use a row
 * fetched in the newer shape. Most fields keep their names; the source's user fields become the
 * passenger fields, and its orderType goes through setorder_type. Any BookBean field with no call
 * here keeps the value dest already had.
 */
package cn.com.bravono.taxi.util;

import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.bean.NewBookBean;

/**
 * Turns the proxy queries' NewBookBean rows into the BookBean the screens show.
 */
public class CompatibleUtils {

	/**
	 * Copies every field of src into dest; dest's own local flags are left alone.
	 */
	public static void copy(BookBean dest, NewBookBean src) throws Exception {
		// Neither bean is null-checked: a null dest or src throws NullPointerException at this
		// first call.
		dest.setId(src.getId());
		dest.setBookState(src.getBookState());
		dest.setState(src.getState());
		dest.setBookFlags(src.getBookFlags());
		dest.setBookType(src.getBookType());
		dest.setPriceMode(src.getPriceMode());
		dest.setPrice(src.getPrice());
		dest.setForecastPrice(src.getForecastPrice());
		dest.setForecastDistance(src.getForecastDistance());
		dest.setPoints(src.getPoints());
		dest.setFee(src.getFee());
		dest.setOnlinePayment(src.getOnlinePayment());
		dest.setStartAddress(src.getStartAddress());
		dest.setEndAddress(src.getEndAddress());
		dest.setStartLongitude(src.getStartLongitude());
		dest.setStartLatitude(src.getStartLatitude());
		dest.setEndLongitude(src.getEndLongitude());
		dest.setEndLatitude(src.getEndLatitude());
		dest.setUseTime(src.getUseTime());
		dest.setReplyTime(src.getReplyTime());
		// The source calls the passenger its user, so userId, userName and userPhone land in the
		// passenger setters.
		dest.setPassengerId(src.getUserId());
		dest.setPassengerName(src.getUserName());
		dest.setPassengerPhone(src.getUserPhone());
		dest.setReplyerId(src.getReplyerId());
		dest.setReplyerName(src.getReplyerName());
		dest.setReplyerPhone(src.getReplyerPhone());
		dest.setReplyerType(src.getReplyerType());
		dest.setAudioName(src.getAudioName());
		dest.setAudioIp(src.getAudioIp());
		dest.setAudioPort(src.getAudioPort());
		dest.setCarType(src.getCarType());
		// The source's orderType goes in through the destination's setorder_type setter.
		dest.setorder_type(src.getOrderType());
		dest.setStairsup(src.getStairsup());
		dest.setStairsdown(src.getStairsdown());
		dest.setSpecialGoods(src.getSpecialGoods());
		dest.setEvaluate(src.getEvaluate());
		dest.setEvaluateContent(src.getEvaluateContent());
		dest.setTaxiEvaluate(src.getTaxiEvaluate());
		dest.setTaxiEvaluateContent(src.getTaxiEvaluateContent());
	}
}
