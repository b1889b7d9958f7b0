package cn.com.bravono.taxi.service;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.com.bravono.taxi.bean.CacheBean;

/**
 * The in-memory cache: named buckets of live beans keyed by their id, in insertion order.
 * The beans are stored by reference, so changing a bean changes the cached one.
 */
public class CacheService {

	private final Map<String, LinkedHashMap<Long, CacheBean>> buckets = new HashMap<String, LinkedHashMap<Long, CacheBean>>();

	/**
	 * The buckets are ready as soon as the service is made; the period is not used.
	 */
	public void start(int period) {
	}

	public void stop() {
		clearAll();
	}

	public synchronized void clearAll() {
		buckets.clear();
	}

	public synchronized void clear(String bucket) {
		buckets.remove(bucket);
	}

	public synchronized void put(String bucket, CacheBean bean) {
		LinkedHashMap<Long, CacheBean> map = buckets.get(bucket);
		if (map == null) {
			map = new LinkedHashMap<Long, CacheBean>();
			buckets.put(bucket, map);
		}
		map.put(bean.getId(), bean);
	}

	public synchronized void puts(String bucket, List<? extends CacheBean> beans) {
		for (CacheBean bean : beans) {
			put(bucket, bean);
		}
	}

	public synchronized Object get(String bucket, Long id) {
		LinkedHashMap<Long, CacheBean> map = buckets.get(bucket);
		return map == null ? null : map.get(id);
	}

	public synchronized Object remove(String bucket, Long id) {
		LinkedHashMap<Long, CacheBean> map = buckets.get(bucket);
		return map == null ? null : map.remove(id);
	}

	/**
	 * @return a new list of at most size beans of the bucket, from index start
	 */
	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> gets(String bucket, int start, int size) {
		List<T> result = new ArrayList<T>();
		LinkedHashMap<Long, CacheBean> map = buckets.get(bucket);
		if (map != null) {
			int i = 0;
			for (Iterator<CacheBean> it = map.values().iterator(); it.hasNext() && result.size() < size; i++) {
				CacheBean bean = it.next();
				if (i >= start) {
					result.add((T) bean);
				}
			}
		}
		return result;
	}

	/**
	 * Writes every bucket to a text file, one bean a line.
	 */
	public synchronized void dump(String path) {
		Writer out = null;
		try {
			out = new FileWriter(path);
			for (Map.Entry<String, LinkedHashMap<Long, CacheBean>> bucket : buckets.entrySet()) {
				out.write("[" + bucket.getKey() + "]\n");
				for (Map.Entry<Long, CacheBean> item : bucket.getValue().entrySet()) {
					out.write(item.getKey() + "=" + item.getValue() + "\n");
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
