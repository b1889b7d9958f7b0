package cn.com.bravono.taxi.datas;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.CacheBean;

/**
 * The on-disk store of a data class: one serialized bean a file, named by its id, in a folder
 * of the app's files dir named after the subclass.
 */
public class BaseData<T extends CacheBean> {

	private File dir() {
		File dir = new File(TaxiApp.self.getFilesDir(), "data/" + getClass().getSimpleName());
		dir.mkdirs();
		return dir;
	}

	/**
	 * @return the stored bean of that id, or null
	 */
	@SuppressWarnings("unchecked")
	public synchronized T load(Long id) {
		if (id == null) {
			return null;
		}
		File file = new File(dir(), String.valueOf(id));
		if (!file.exists()) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			try {
				return (T) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stores the bean under its id, replacing the one stored before.
	 */
	public synchronized void update(T bean) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir(), String.valueOf(bean.getId()))));
			try {
				out.writeObject(bean);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void deleteAll() {
		File[] files = dir().listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
