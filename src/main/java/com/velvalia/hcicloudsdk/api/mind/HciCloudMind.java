package com.velvalia.hcicloudsdk.api.mind;

import com.velvalia.hcicloudsdk.api.HciLibPath;
import com.velvalia.hcicloudsdk.common.Session;
import com.velvalia.hcicloudsdk.common.mind.MindRecogResult;
import com.velvalia.hcicloudsdk.common.mind.MindRecogResultItem;

/**
 * MIND接口
 */
public class HciCloudMind {

	/**
	 * 加载so库
	 */
	static {
		// Native libraries load once when the class is first used; explicit paths take precedence,
		// otherwise dependencies load before hci_mind_jni so its symbols resolve. Calls go Init,
		// SessionStart, Recog or ConfirmItem, SessionStop, Release. A failed load raises
		// UnsatisfiedLinkError, an Error this catch does not intercept.
		try {
			if ( HciLibPath.getMindLibPath() != null ) {
				String[] libPaths = HciLibPath.getMindLibPath();
				for ( int i = 0; i < libPaths.length; i++ ) {
					System.load(libPaths[i]);
				}
			} else {
				System.loadLibrary("curl");
				System.loadLibrary("hci_sys");
				System.loadLibrary("hci_mind");
				System.loadLibrary("hci_mind_jni"); // jni
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	
	/**
	 * 初始化mind引擎
	 * @param initParam 传入初始化参数
	 * @return 错误码
	 */
	public static final native int hciMindInit(String initParam);
	
	/**
	 * 启动一个mind识别会话
	 * @param config 包含的config参数
	 * @param session 传出参数，代表会话的Session对象将保存在这个参数中
	 * @return 错误码
	 */
	public static final native int hciMindSessionStart(String config, Session session);

	/**
	 * 推理
	 * @param session hciMindSessionStart 返回的Session对象
	 * @param inputText 传入的query
	 * @param param 设置参数
	 * @param mindResult 存放推理结果的参数MindRecogResult
	 * @return 错误码
	 */
	public static final native int hciMindRecog(Session session, String inputText, String param, MindRecogResult mindResult);

	/**
	 * 结果确认
	 * @param session hciMindSessionStart 返回的Session对象
	 * @param resultItem 待确认的结果
	 * @return 错误码
	 */
	public static final native int hciMindConfirmItem(Session session, MindRecogResultItem resultItem);
	
	/**
	 * 结束一个mind识别会话
	 * @param session hciMindSessionStart 返回的Session对象
	 * @return 错误码
	 */
	public static final native int hciMindSessionStop(Session session);
	
	/**
	 * 释放mind引擎
	 * @return 错误码
	 */
	public static final native int hciMindRelease();
	
}
