/*
 * Sets the title of the authorization screen to the string resource for the platform being
 * authorized: one for SinaWeibo.NAME, another for TencentWeibo.NAME, and empty text for any other
 * platform.
 */
package com.example.wondershare.activity;

import cn.sharesdk.framework.authorize.AuthorizeAdapter;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.example.wondershare.R;

/**
 * 将授权界面的标题设置为对应微博平台的名称
 *
 */
public class MyAdapter extends AuthorizeAdapter {
	@Override
	public void onCreate() {
		String str="";
		if(getPlatformName().equals(SinaWeibo.NAME)){
			str=getActivity().getApplicationContext().getResources().getString(R.string.sina_weibo);
		}else if(getPlatformName().equals(TencentWeibo.NAME)){
			str=getActivity().getApplicationContext().getResources().getString(R.string.tencent_weibo);
		}
		getTitleLayout().getTvTitle().setText(str);
		
	}
}
