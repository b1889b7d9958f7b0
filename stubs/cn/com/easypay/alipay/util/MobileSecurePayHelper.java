// Stand-in for Alipay's secure payment helper (cn.com.easypay.alipay.util.MobileSecurePayHelper): billing, so nothing is paid here.
package cn.com.easypay.alipay.util;

import android.content.Context;

/**
 * Alipay's secure payment service, which is not here: nothing is installed and nothing is paid.
 */
public class MobileSecurePayHelper {
	public MobileSecurePayHelper(Context context) {
	}
}
