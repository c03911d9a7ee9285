/*
 * Callback contract for scanning, finding a key, completing an action and reporting error codes.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

public interface MDActionListener {
	public void scaningDevices();
	
	public void findAvaliableKey(MDVirtualKey key);
	
	public void onComplete(int action, MDVirtualKey key);
	
	public void onError(int action, int errorCode);
}
