/*
 * Runs SOAP 1.1 calls off the main thread. The request and envelope are built on the caller's
 * thread, the HTTP call runs on a shared pool of three threads, and the result is posted back to
 * the main looper. The callback is called once per call, with null on any exception, including a
 * body that is not a SoapObject. RegisterPhoneActivity relies on that null to spot a failed check.
 */
package com.ralvevo.wg.util;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * 类名:WebServiceUtils
 * 说明:在后台线程调用SOAP服务，结果在主线程回调(失败时为null)
 */
public class WebServiceUtils {
	// 后台线程池，守护线程不阻止进程退出
	private static final ExecutorService executorService = Executors
			.newFixedThreadPool(3, r -> {
				Thread thread = new Thread(r);
				// Daemon threads do not keep the JVM alive while calls are pending.
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * 调用服务
	 * 
	 * @param url 服务地址
	 * @param namespace 命名空间
	 * @param methodName 方法名
	 * @param properties 参数，可为null
	 * @param webServiceCallBack 主线程回调
	 */
	public static void callWebService(String url, String namespace,
			String methodName, Map<String, String> properties,
			final WebServiceCallBack webServiceCallBack) {
		final HttpTransportSE transport = new HttpTransportSE(url);
		SoapObject soapObject = new SoapObject(namespace, methodName);
		if (properties != null) {
			// Properties go in map order; a HashMap does not keep insertion order, which matters
			// only if the service reads arguments by position.
			for (Map.Entry<String, String> entry : properties.entrySet()) {
				soapObject.addProperty(entry.getKey(), entry.getValue());
			}
		}
		final SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
				SoapEnvelope.VER11);
		envelope.setOutputSoapObject(soapObject);
		// The SOAPAction is the namespace with the method name joined directly, so a namespace
		// ending in "/" gives "…/queryPhone".
		final String soapAction = namespace + methodName;
		final Handler handler = new Handler(Looper.getMainLooper());
		executorService.submit(() -> {
			SoapObject result = null;
			try {
				transport.call(soapAction, envelope);
				// A SOAP fault, whether thrown or left in bodyIn, ends up here as null.
				result = (SoapObject) envelope.bodyIn;
			} catch (Exception e) {
				e.printStackTrace();
			}
			final SoapObject answer = result;
			// Posted even after a failure, so the caller always hears back.
			handler.post(() -> webServiceCallBack.callBack(answer));
		});
	}

	/**
	 * 服务回调
	 */
	public interface WebServiceCallBack {
		public void callBack(SoapObject result);
	}
}
