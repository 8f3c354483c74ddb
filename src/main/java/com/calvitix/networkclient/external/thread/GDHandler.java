/*
 * A Handler subclass that adds one public, untyped userInfo slot.
 */
package com.calvitix.networkclient.external.thread;

import android.os.Handler;

public class GDHandler extends Handler {
	public Object userInfo;
}
