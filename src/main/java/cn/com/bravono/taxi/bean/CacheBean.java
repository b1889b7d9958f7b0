package cn.com.bravono.taxi.bean;

import java.io.Serializable;

/**
 * Base of the beans kept in CacheService, which files each one under getId().
 */
public abstract class CacheBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract Long getId();
}
