/*
 * Turns custom push messages delivered by the JPush SDK into the app's own notifications.
 * onReceive passes only the message-received action on to sendCustomNotification, which reads
 * type, pid and content from the JSON extras. Type 99 clears stored posts through PostInfoManager
 * and shows nothing. Any other type builds a notification with a custom RemoteViews layout, and
 * tapping it opens DetailActivity with the type and pid.
 */
package com.example.wondershare.activity;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.example.wondershare.R;
import com.example.wondershare.db.PostInfoManager;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** 自定义接收器
* MyJPushReceiver.java
*/
	
public class MyJPushReceiver extends BroadcastReceiver {

	@SuppressLint({ "NewApi", "SimpleDateFormat" })
	private void sendCustomNotification(final Context context, Bundle bundle) {
		// These defaults stand if parsing fails. type stays -1 only when the failure comes before
		// it is read, and tips is always reset to empty in the catch.
		int type = -1;
		String pid = "";
		String tips = "";
		
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		try {
			JSONObject jsonObject = new JSONObject(extras);
			type = jsonObject.getInt("type");
			pid = jsonObject.getString("pid");
			tips = jsonObject.getString("content");
		} catch (JSONException e) {
			e.printStackTrace();
			tips = "";
		}
		
		// Type 99 is a control message: it empties the stored post data and posts no notification.
		if (type == 99) {
			PostInfoManager.getInstance(context).clearPostInfo();
		} else {
			// This is the fallback ticker for any type outside 0 to 5, including -1 after a parse
			// failure.
			String ticker = "无品段子向您发了一条消息。";
			switch (type) {
			case 0: ticker = "无品段子向您推荐了一" + "条段子。"; break;
			case 1: ticker = "无品段子向您推荐了一" + "张趣图。"; break;
			case 2: ticker = "无品段子向您推荐了一" + "个应用。"; break;
			case 3: ticker = "无品段子向您推荐了一" + "条广告。"; break;
			case 4: ticker = "无品段子向您推荐了一" + "条系统消息。"; break;
			case 5: ticker = "无品段子向您推荐了一" + "个应用。"; break;
			}
			
			NotificationManager notificationManager = (NotificationManager) 
										context.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			
			Notification.Builder builder = new Notification.Builder(context);
			// Vibration is the only system default requested, so sound and lights are not turned
			// on here.
			builder.setDefaults(Notification.DEFAULT_VIBRATE);
			builder.setTicker(ticker);
			builder.setSmallIcon(R.drawable.icon_36);
			builder.setAutoCancel(true);

			// The notification body comes from a custom layout, so its text and time must be set
			// on contentView before setContent.
			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.jpush_notitfication);
			
			// The message id, cut to an int (push ids pass the int range), is both the
			// PendingIntent request code and the notification id, so each message keeps its own
			// notification and its own extras under FLAG_UPDATE_CURRENT.
			int msgId = (int) Long.parseLong(bundle.getString(JPushInterface.EXTRA_MSG_ID));
			
			Intent mIntent = new Intent(context, DetailActivity.class);
			mIntent.putExtra("type", type);
			mIntent.putExtra("pid", pid);
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, msgId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(pendingIntent);

			contentView.setTextViewText(R.id.notification_text, tips);
			// The time shown is when the message arrived, in 24-hour form, e.g. 14:05.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			String time = sdf.format(new Date());
			contentView.setTextViewText(R.id.notification_time, time);

			builder.setContent(contentView);

			Notification notification = builder.build();
			notificationManager.notify(msgId, notification);
		}
	}
	
	/**
	 * Every broadcast whose action is not message-received is ignored, and the extras bundle is
	 * passed on unchecked.
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			sendCustomNotification(context, bundle);
		}
	}

}
