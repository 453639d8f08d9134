/*
 * Plain stand-in of the hybrid-app engine's plug-in base class, not the engine itself: only the
 * members that the plug-ins use.
 */
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.sytavik.wbpalmstar.engine.EBrowserView;

public abstract class EUExBase {
	public Context mContext;
	public EBrowserView mBrwView;
	/** Delivers each message on the main looper to onHandleMessage of the plug-in in msg.obj. */
	public Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			((EUExBase) msg.obj).onHandleMessage(msg);
		}
	};

	public EUExBase(Context context, EBrowserView view) {
		mContext = context;
		mBrwView = view;
		EUExUtil.sContext = context;
	}

	public void onHandleMessage(Message message) {
	}

	/** Hands the page the script call name(opCode,dataType,'data'). */
	public void jsCallback(String name, int opCode, int dataType, String data) {
		mBrwView.loadUrl(name + "(" + opCode + "," + dataType + ",'" + data + "')");
	}

	protected abstract boolean clean();
}
