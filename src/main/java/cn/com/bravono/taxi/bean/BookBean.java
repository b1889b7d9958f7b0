/*
 * Mutable holder for one booking, filled by deserializing a server reply or by copying a history
 * row field by field. Through CacheBean it is Serializable, and getId, the server's booking id, is
 * its cache key. The four transient flags are skipped by both Java serialization and Gson, so a
 * restored or freshly parsed booking starts with them false or 0.
 */
package cn.com.bravono.taxi.bean;

import java.util.Date;

/**
 * A booking as the scheduleAction replies give it (getActiveBookList and getBookListByReplyer
 * "books", getScheduleBook at top level); JSON keys are the field names. History and detail rows
 * come as NewBookBean and are copied in by CompatibleUtils. The transient flags are the app's own
 * and never come from the server.
 */
public class BookBean extends CacheBean {

	/**
	 * A fixed value lets earlier serialized copies still load after compatible changes; altering
	 * it makes them unreadable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Server id and cache key; stays null if a reply leaves it out.
	 */
	private Long id;
	/** Local row id of the stored copy. */
	private Long _id;
	/**
	 * Nullable, so a reply without bookState leaves null here; compare with equals, or unbox only
	 * after a null check.
	 */
	private Integer bookState;
	/** The payment state the pay calls return. */
	private Integer state;
	/**
	 * Bit set kept in a long; BookConst's passenger-breach cancel reason names bit 17, which is
	 * the mask 1L << 17 = 131072.
	 */
	private long bookFlags;
	private Integer bookType;
	/**
	 * A primitive, so a reply without it leaves 0, while the Integer fields beside it stay null.
	 */
	private int priceMode;
	/** Hundredths of a yuan; -1 means by the meter. */
	private Integer price;
	private Integer forecastPrice;
	/** Metres. */
	private Integer forecastDistance;
	private Integer points;
	/**
	 * Kept as text exactly as deserialized, not as a number; formatting or arithmetic has to parse
	 * it first.
	 */
	private String fee;
	private String onlinePayment;
	private String startAddress;
	private String endAddress;
	/** Degrees x 1E6. */
	private Integer startLongitude;
	/**
	 * Scaled like startLongitude, as are both end coordinates below.
	 */
	private Integer startLatitude;
	private Integer endLongitude;
	private Integer endLatitude;
	/**
	 * Filled by the JSON parser's date handling, so the reply's format must match how that parser
	 * is configured.
	 */
	private Date useTime;
	private Date replyTime;
	/**
	 * NewBookBean carries the passenger as userId, userName and userPhone, so a copy must map
	 * these by hand rather than by matching names.
	 */
	private Long passengerId;
	private String passengerName;
	private String passengerPhone;
	private Long replyerId;
	private String replyerName;
	private String replyerPhone;
	private Integer replyerType;
	/**
	 * audioName, audioIp and audioPort come as separate fields; audioPort is a primitive, so it
	 * reads 0 when the reply omits it.
	 */
	private String audioName;
	private String audioIp;
	private int audioPort;
	private Integer carType;
	/** "1" for a moving job. */
	private String order_type;
	/**
	 * Like stairsdown and specialGoods, a primitive int that stays 0 when a reply omits it.
	 */
	private int stairsup;
	private int stairsdown;
	private int specialGoods;
	/** The passenger's evaluation of the driver (10, 100, 150). */
	private Integer evaluate;
	private String evaluateContent;
	/** The driver's evaluation of the passenger. */
	private Integer taxiEvaluate;
	private String taxiEvaluateContent;
	/** Milliseconds left to answer a new order. */
	private long replyTimeout;
	private int count;

	private transient boolean read;
	private transient boolean newOrder;
	private transient int speakCount;
	private transient boolean highLight;

	/**
	 * CacheBean's key accessor; returns the server id, not the local _id.
	 */
	@Override
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public Integer getBookState() {
		return bookState;
	}

	public void setBookState(Integer bookState) {
		this.bookState = bookState;
	}

	public void setState(Integer state) {
		this.state = state;
	}

	public long getBookFlags() {
		return bookFlags;
	}

	public void setBookFlags(long bookFlags) {
		this.bookFlags = bookFlags;
	}

	public Integer getBookType() {
		return bookType;
	}

	public void setBookType(Integer bookType) {
		this.bookType = bookType;
	}

	public int getPriceMode() {
		return priceMode;
	}

	public void setPriceMode(int priceMode) {
		this.priceMode = priceMode;
	}

	public Integer getPrice() {
		return price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Integer getForecastPrice() {
		return forecastPrice;
	}

	public void setForecastPrice(Integer forecastPrice) {
		this.forecastPrice = forecastPrice;
	}

	public Integer getForecastDistance() {
		return forecastDistance;
	}

	public void setForecastDistance(Integer forecastDistance) {
		this.forecastDistance = forecastDistance;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public String getFee() {
		return fee;
	}

	public void setFee(String fee) {
		this.fee = fee;
	}

	public String getOnlinePayment() {
		return onlinePayment;
	}

	public void setOnlinePayment(String onlinePayment) {
		this.onlinePayment = onlinePayment;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public void setStartAddress(String startAddress) {
		this.startAddress = startAddress;
	}

	public String getEndAddress() {
		return endAddress;
	}

	public void setEndAddress(String endAddress) {
		this.endAddress = endAddress;
	}

	public Integer getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(Integer startLongitude) {
		this.startLongitude = startLongitude;
	}

	public Integer getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(Integer startLatitude) {
		this.startLatitude = startLatitude;
	}

	public Integer getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(Integer endLongitude) {
		this.endLongitude = endLongitude;
	}

	public Integer getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(Integer endLatitude) {
		this.endLatitude = endLatitude;
	}

	public Date getUseTime() {
		return useTime;
	}

	public void setUseTime(Date useTime) {
		this.useTime = useTime;
	}

	public Date getReplyTime() {
		return replyTime;
	}

	public void setReplyTime(Date replyTime) {
		this.replyTime = replyTime;
	}

	public Long getPassengerId() {
		return passengerId;
	}

	public void setPassengerId(Long passengerId) {
		this.passengerId = passengerId;
	}

	public String getPassengerName() {
		return passengerName;
	}

	public void setPassengerName(String passengerName) {
		this.passengerName = passengerName;
	}

	public String getPassengerPhone() {
		return passengerPhone;
	}

	public void setPassengerPhone(String passengerPhone) {
		this.passengerPhone = passengerPhone;
	}

	public Long getReplyerId() {
		return replyerId;
	}

	public void setReplyerId(Long replyerId) {
		this.replyerId = replyerId;
	}

	public String getReplyerName() {
		return replyerName;
	}

	public void setReplyerName(String replyerName) {
		this.replyerName = replyerName;
	}

	public void setReplyerPhone(String replyerPhone) {
		this.replyerPhone = replyerPhone;
	}

	public void setReplyerType(Integer replyerType) {
		this.replyerType = replyerType;
	}

	public String getAudioName() {
		return audioName;
	}

	public void setAudioName(String audioName) {
		this.audioName = audioName;
	}

	public String getAudioIp() {
		return audioIp;
	}

	public void setAudioIp(String audioIp) {
		this.audioIp = audioIp;
	}

	public int getAudioPort() {
		return audioPort;
	}

	public void setAudioPort(int audioPort) {
		this.audioPort = audioPort;
	}

	public Integer getCarType() {
		return carType;
	}

	public void setCarType(Integer carType) {
		this.carType = carType;
	}

	/**
	 * Accessor names keep the field's underscore form rather than the getOrderType spelling that
	 * NewBookBean uses.
	 */
	public String getorder_type() {
		return order_type;
	}

	public void setorder_type(String order_type) {
		this.order_type = order_type;
	}

	public int getStairsup() {
		return stairsup;
	}

	public void setStairsup(int stairsup) {
		this.stairsup = stairsup;
	}

	public int getStairsdown() {
		return stairsdown;
	}

	public void setStairsdown(int stairsdown) {
		this.stairsdown = stairsdown;
	}

	public int getSpecialGoods() {
		return specialGoods;
	}

	public void setSpecialGoods(int specialGoods) {
		this.specialGoods = specialGoods;
	}

	public Integer getEvaluate() {
		return evaluate;
	}

	public void setEvaluate(Integer evaluate) {
		this.evaluate = evaluate;
	}

	public String getEvaluateContent() {
		return evaluateContent;
	}

	public void setEvaluateContent(String evaluateContent) {
		this.evaluateContent = evaluateContent;
	}

	public Integer getTaxiEvaluate() {
		return taxiEvaluate;
	}

	public void setTaxiEvaluate(Integer taxiEvaluate) {
		this.taxiEvaluate = taxiEvaluate;
	}

	public String getTaxiEvaluateContent() {
		return taxiEvaluateContent;
	}

	public void setTaxiEvaluateContent(String taxiEvaluateContent) {
		this.taxiEvaluateContent = taxiEvaluateContent;
	}

	public long getReplyTimeout() {
		return replyTimeout;
	}

	public void setReplyTimeout(long replyTimeout) {
		this.replyTimeout = replyTimeout;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isNewOrder() {
		return newOrder;
	}

	public void setNewOrder(boolean newOrder) {
		this.newOrder = newOrder;
	}

	public int getSpeakCount() {
		return speakCount;
	}

	public void setSpeakCount(int speakCount) {
		this.speakCount = speakCount;
	}

	public boolean isHighLight() {
		return highLight;
	}

	public void setHighLight(boolean highLight) {
		this.highLight = highLight;
	}
}
