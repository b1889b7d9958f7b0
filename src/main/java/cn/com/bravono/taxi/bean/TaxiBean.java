/*
 * Holds the driver's profile from one query row. @SerializedName ties each field to an upper-case
 * column key, and with getters only, every value comes from deserialization.
 */
package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The driver's record from the proxyAction query getTaxiInfo ("datas"[0]), upper-case column keys.
 */
public class TaxiBean {

	/**
	 * Boxed, so null when the row lacks _ID.
	 */
	@SerializedName("_ID")
	private Long id;
	@SerializedName("_PHONE")
	private String phone;
	@SerializedName("_TAXI_COMPANY")
	private String taxiCompany;
	@SerializedName("_DRIVER_NAME")
	private String driverName;
	@SerializedName("_TAXI_NUMBER")
	private String taxiNumber;
	@SerializedName("_DRIVING_PERMIT")
	private String drivingPermit;
	/**
	 * Kept as text, as the column gives it; numeric use needs parsing, as Welcome does with the
	 * saved city id.
	 */
	@SerializedName("_CITY_ID")
	private String cityId;
	@SerializedName("_CITY_NAME")
	private String cityName;
	@SerializedName("_AVATAR_URL")
	private String avatarUrl;

	public Long getId() {
		return id;
	}

	public String getPhone() {
		return phone;
	}

	public String getTaxiCompany() {
		return taxiCompany;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getTaxiNumber() {
		return taxiNumber;
	}

	public String getDrivingPermit() {
		return drivingPermit;
	}

	public String getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}
}
