package cn.com.bravono.taxi.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A passenger's comment on the driver from the proxyAction query getEvaluateList ("datas"); that
 * Gson reads only @Expose fields.
 */
public class UserComment {

	@Expose
	@SerializedName("_ID")
	private Long id;
	@Expose
	@SerializedName("_USER_ID")
	private Long userId;
	@Expose
	@SerializedName("_CONTENT")
	private String content;
	@Expose
	@SerializedName("_EVALUATE")
	private Integer value;

	public Long getId() {
		return id;
	}

	public Long getUserId() {
		return userId;
	}

	public String getContent() {
		return content;
	}

	public Integer getValue() {
		return value;
	}
}
