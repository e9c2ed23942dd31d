/*
 * The fields are public and named after their view ids. The avatar and picture use GifImageView so
 * that they can play GIFs.
 */
package com.example.wondershare.model;

import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.droidsonroids.gif.GifImageView;

/**
 * The views of one content_item row, found once and kept in the row's tag.
 */
public class ViewHolderModel {
	public LinearLayout ll_content_item;
	public GifImageView giv_head;
	public TextView tv_nick;
	public TextView tv_details;
	public FrameLayout fl_pic;
	public GifImageView giv_pic;
	public ImageView iv_loading_circle;
	public ImageView iv_gif_icon;
	public LinearLayout ll_praise;
	public ImageView iv_praise_icon;
	/**
	 * Praise and step each have their own icon, +1 text and count.
	 */
	public TextView tv_praise_plus_one;
	public TextView tv_praise_count;
	public LinearLayout ll_step;
	public ImageView iv_step_icon;
	public TextView tv_step_plus_one;
	public TextView tv_step_count;
	public ImageButton ibtn_share;
}
