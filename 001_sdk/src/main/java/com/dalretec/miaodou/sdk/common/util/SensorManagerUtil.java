/*
 * Detects a shake from accelerometer readings and reports it to a caller-supplied Handler as a
 * SENSOR_SHAKE message. register attaches the listener at the fastest rate and unrigster detaches
 * it. The listener keeps the previous reading and its time in fields. After one shake is reported,
 * sensorEnabled turns false, and no further messages are sent until setSensor(true) re-arms it.
 * startVibrator is independent and runs only when the caller invokes it.
 */
package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;

/**
 * SensorManagerUtil 摇一摇工具类
 */
public class SensorManagerUtil {


    private SensorManager sensorManager;
    private Vibrator vibrator;
    private Handler handler;
    /**
     * Gate for sending messages; the listener clears it after each reported shake.
     */
    private boolean sensorEnabled = true;
    private float lastX;
    private float lastY;
    private float lastZ;
    private long lastTime;


    public SensorManagerUtil(Context context, Handler handler) {
        sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);
        vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);
        this.handler = handler;
    }


    public void register() {
        // 注册listener，第三个参数是检测频率
        if (sensorManager != null) {
            sensorManager.registerListener(sensorListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    public void unrigster() {
        // 取消监听SensorListener
        sensorManager.unregisterListener(sensorListener);
    }

    public void setSensor(boolean isSensor) {
        this.sensorEnabled = isSensor;
    }

    /**
     * 动作执行
     */
    public void startVibrator() {
        if (vibrator != null) {
            // Vibrates for 200 milliseconds; this does nothing when the vibrator service was
            // unavailable.
            vibrator.vibrate(200);
        }
    }

    private SensorEventListener sensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent e) {
            long currentTime = System.currentTimeMillis();
            long timeInterval = currentTime - lastTime;
            // Readings under 70 ms apart are dropped without updating the stored values, so the
            // interval is always measured from the last accepted reading.
            if (timeInterval < 70) {
                // 如果两次检测间隔过短，则退出
                return;
            }
            lastTime = currentTime;
            // 传感器信息改变时执行该方法
            float[] values = e.values;
            float x = values[0]; // x轴方向的重力加速度，向右为正
            float y = values[1]; // y轴方向的重力加速度，向前为正
            float z = values[2]; // z轴方向的重力加速度，向上为正

            // Euclidean distance between this acceleration vector and the previous one.
            double speed = Math
                    .sqrt((x - lastX) * (x - lastX) + (y - lastY) * (y - lastY) + (z - lastZ)
                            * (z - lastZ));

            // Scales the change per millisecond. For example, a change of 30 over 70 ms gives 30 /
            // 70 * 10000 ≈ 4286, which passes the 4000 threshold. On the first event lastTime is
            // 0, so the huge interval keeps the score near zero.
            double sub = speed / timeInterval * 10000;
            if (sub >= 4000 && sensorEnabled) {
                // 发送消息到主线程，摇晃手机了
                Message msg = new Message();
                msg.what = MiaodouKeyAgent.SENSOR_SHAKE;
                handler.sendMessage(msg);
                sensorEnabled = false;
            }
            // 记录值
            lastX = x;
            lastY = y;
            lastZ = z;
        }

    };

}
