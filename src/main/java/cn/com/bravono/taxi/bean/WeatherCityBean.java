package cn.com.bravono.taxi.bean;

/**
 * A row of the citys table in citys.db: name and city_num.
 */
public class WeatherCityBean {

	private String name;
	private String number;

	public void setName(String name) {
		this.name = name;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
