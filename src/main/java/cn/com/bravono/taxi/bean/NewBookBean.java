/*
 * Read-only mirror of one booking row: @SerializedName binds each field to its upper-case column
 * key, so Java names and JSON keys differ. With no setters, values are set by deserialization, and
 * through CacheBean the _ID column is its cache key.
 */
package cn.com.bravono.taxi.bean;

import java.util.Date;

import com.google.gson.annotations.SerializedName;

/**
 * A booking row of the proxyAction queries getHistoryBookListByTaxiId and getBookInfoByTaxi
 * ("datas"), keyed by the table's upper-case column names; CompatibleUtils.copy turns it into a
 * BookBean. _USER_* is the passenger.
 */
public class NewBookBean extends CacheBean {

	/**
	 * Fixed so stored copies keep loading after compatible changes.
	 */
	private static final long serialVersionUID = 1L;

	@SerializedName("_ID")
	private Long id;
	@SerializedName("_BOOK_STATE")
	private Integer bookState;
	/**
	 * A separate column from _BOOK_STATE; BookBean keeps its own state field as the payment state.
	 */
	@SerializedName("_STATE")
	private Integer state;
	/**
	 * Primitive long: a missing or null column leaves 0, unlike the Integer fields, which stay
	 * null.
	 */
	@SerializedName("_BOOK_FLAGS")
	private long bookFlags;
	@SerializedName("_BOOK_TYPE")
	private Integer bookType;
	/**
	 * Primitive like audioPort, stairsup, stairsdown and specialGoods, so a missing column reads
	 * as 0.
	 */
	@SerializedName("_PRICE_MODE")
	private int priceMode;
	@SerializedName("_PRICE")
	private Integer price;
	@SerializedName("_FORECAST_PRICE")
	private Integer forecastPrice;
	@SerializedName("_FORECAST_DISTANCE")
	private Integer forecastDistance;
	@SerializedName("_POINTS")
	private Integer points;
	/**
	 * Fee and online payment stay as text, just as the row gives them.
	 */
	@SerializedName("_FEE")
	private String fee;
	@SerializedName("_ONLINE_PAYMENT")
	private String onlinePayment;
	@SerializedName("_START_ADDRESS")
	private String startAddress;
	@SerializedName("_END_ADDRESS")
	private String endAddress;
	/**
	 * Integer coordinates are null when the row has no value, so unbox them only after a check.
	 */
	@SerializedName("_START_LONGITUDE")
	private Integer startLongitude;
	@SerializedName("_START_LATITUDE")
	private Integer startLatitude;
	@SerializedName("_END_LONGITUDE")
	private Integer endLongitude;
	@SerializedName("_END_LATITUDE")
	private Integer endLatitude;
	/**
	 * Dates parse only if the parser's configured date format matches the column text; a mismatch
	 * fails the parse.
	 */
	@SerializedName("_USE_TIME")
	private Date useTime;
	@SerializedName("_REPLY_TIME")
	private Date replyTime;
	/**
	 * The _USER_* columns hold the passenger, whom BookBean calls passengerId, passengerName and
	 * passengerPhone; copying by matching names would miss them.
	 */
	@SerializedName("_USER_ID")
	private Long userId;
	@SerializedName("_USER_NAME")
	private String userName;
	@SerializedName("_USER_PHONE")
	private String userPhone;
	@SerializedName("_REPLYER_ID")
	private Long replyerId;
	@SerializedName("_REPLYER_NAME")
	private String replyerName;
	@SerializedName("_REPLYER_PHONE")
	private String replyerPhone;
	@SerializedName("_REPLYER_TYPE")
	private Integer replyerType;
	@SerializedName("_AUDIO_NAME")
	private String audioName;
	@SerializedName("_AUDIO_IP")
	private String audioIp;
	@SerializedName("_AUDIO_PORT")
	private int audioPort;
	@SerializedName("_CAR_TYPE")
	private Integer carType;
	/**
	 * Named orderType here but order_type in BookBean, another pair that a copy has to map by
	 * hand.
	 */
	@SerializedName("_ORDER_TYPE")
	private String orderType;
	/**
	 * The key has an extra underscore, _STAIRS_UP, that the field name drops; the key decides the
	 * match, not the field name.
	 */
	@SerializedName("_STAIRS_UP")
	private int stairsup;
	@SerializedName("_STAIRS_DOWN")
	private int stairsdown;
	@SerializedName("_SPECIAL_GOODS")
	private int specialGoods;
	/**
	 * Null when the row carries no evaluation, so check before unboxing.
	 */
	@SerializedName("_EVALUATE")
	private Integer evaluate;
	@SerializedName("_EVALUATE_CONTENT")
	private String evaluateContent;
	@SerializedName("_TAXI_EVALUATE")
	private Integer taxiEvaluate;
	@SerializedName("_TAXI_EVALUATE_CONTENT")
	private String taxiEvaluateContent;

	@Override
	public Long getId() {
		return id;
	}

	public Integer getBookState() {
		return bookState;
	}

	public Integer getState() {
		return state;
	}

	public long getBookFlags() {
		return bookFlags;
	}

	public Integer getBookType() {
		return bookType;
	}

	public int getPriceMode() {
		return priceMode;
	}

	public Integer getPrice() {
		return price;
	}

	public Integer getForecastPrice() {
		return forecastPrice;
	}

	public Integer getForecastDistance() {
		return forecastDistance;
	}

	public Integer getPoints() {
		return points;
	}

	public String getFee() {
		return fee;
	}

	public String getOnlinePayment() {
		return onlinePayment;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public Integer getStartLongitude() {
		return startLongitude;
	}

	public Integer getStartLatitude() {
		return startLatitude;
	}

	public Integer getEndLongitude() {
		return endLongitude;
	}

	public Integer getEndLatitude() {
		return endLatitude;
	}

	public Date getUseTime() {
		return useTime;
	}

	public Date getReplyTime() {
		return replyTime;
	}

	public Long getUserId() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserPhone() {
		return userPhone;
	}

	public Long getReplyerId() {
		return replyerId;
	}

	public String getReplyerName() {
		return replyerName;
	}

	public String getReplyerPhone() {
		return replyerPhone;
	}

	public Integer getReplyerType() {
		return replyerType;
	}

	public String getAudioName() {
		return audioName;
	}

	public String getAudioIp() {
		return audioIp;
	}

	public int getAudioPort() {
		return audioPort;
	}

	public Integer getCarType() {
		return carType;
	}

	/**
	 * Standard camel-case accessor, where BookBean uses getorder_type.
	 */
	public String getOrderType() {
		return orderType;
	}

	public int getStairsup() {
		return stairsup;
	}

	public int getStairsdown() {
		return stairsdown;
	}

	public int getSpecialGoods() {
		return specialGoods;
	}

	public Integer getEvaluate() {
		return evaluate;
	}

	public String getEvaluateContent() {
		return evaluateContent;
	}

	public Integer getTaxiEvaluate() {
		return taxiEvaluate;
	}

	public String getTaxiEvaluateContent() {
		return taxiEvaluateContent;
	}
}
