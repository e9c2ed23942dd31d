/*
 * Robolectric tests for the share popup and the publish screen. shareTiles waits for the popup's
 * six platform tiles, and share reads the text on the AuthorizeActivity the share library starts,
 * then confirms it or backs out; progress and results of a share show as notifications, read by
 * lastNotice. FakeMediaStore is registered as the "media" provider so that camera and gallery
 * pictures resolve to files the tests write themselves. Leaving the publish screen with back and
 * choosing to save keeps a draft, which the next publish screen opened from the main screen
 * restores until it is posted.
 */
package com.example.wondershare;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.example.wondershare.activity.LoginActivity;
import com.example.wondershare.activity.MainActivity;
import com.example.wondershare.activity.PublishActivity;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.operation.Analytic_Query;

import pl.droidsonroids.gif.GifDrawable;

import cn.sharesdk.framework.authorize.AuthorizeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing a post through the share popup, and publishing a post with a picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareAndPublishTest extends AppTestSupport {

	static String lastNotice() {
		NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		// Only the first notification is read, and the empty string means none has been posted.
		return all.isEmpty() ? "" : String.valueOf(all.get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	static android.widget.PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The share popup's six platform tiles, once it shows. */
	static List<LinearLayout> shareTiles() throws Exception {
		// Waits until the popup exists and its grid has all six children, since getChildAt only
		// returns views that have been laid out.
		waitFor("the share popup", () -> latestPopup() != null
				&& ((GridView) latestPopup().getContentView()
						.findViewById(R.id.gridView_share)).getChildCount() == 6);
		GridView grid = (GridView) latestPopup().getContentView()
				.findViewById(R.id.gridView_share);
		List<LinearLayout> tiles = new ArrayList<LinearLayout>();
		for (int i = 0; i < 6; i++) {
			tiles.add((LinearLayout) grid.getChildAt(i));
		}
		return tiles;
	}

	/** Confirms the stand-in's share screen (or cancels it with back) and returns its text. */
	static String share(boolean confirm) {
		AuthorizeActivity screen = LoginTest.next(AuthorizeActivity.class);
		// On the share screen's page, child 1 holds the text to share and child 2 is the confirm
		// button.
		ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		String text = ((TextView) page.getChildAt(1)).getText().toString();
		if (confirm) {
			page.getChildAt(2).performClick();
		} else {
			// Back cancels the share instead of confirming it.
			screen.onBackPressed();
		}
		return text;
	}

	@Test
	public void aPostIsSharedWithItsTextLinkAndCachedPicture() throws Exception {
		loginAs("examiner");
		MainActivity main = MainScreenTest.openMain();
		ListView feed = (ListView) main.findViewById(R.id.hotpicture_listView);
		PostInfoModel post = (PostInfoModel) feed.getItemAtPosition(1);
		View row = PicturesAndVotesTest.row(main, feed, 0);
		// Waits for the picture to be cached so the shared text can include its local path.
		waitFor("the picture", () -> "".equals(row.findViewById(R.id.giv_pic).getTag()));
		row.findViewById(R.id.ibtn_share).performClick();
		List<LinearLayout> tiles = shareTiles();
		// The first six texts under the popup's root are the tile labels in order.
		assertEquals("[新浪微博, 腾讯微博, 微信, 朋友圈, 短信, 邮件]", texts(tiles.get(0).getRootView()).subList(0, 6).toString());
		assertEquals(R.drawable.share_sinaweibo_light, PicturesAndVotesTest.resourceOf((ImageView) tiles.get(0).getChildAt(0)));
		assertEquals(R.drawable.share_tencentweibo_dark, PicturesAndVotesTest.resourceOf((ImageView) tiles.get(1).getChildAt(0)));
		// Tile 1 has a dark icon and is disabled because the examiner has not bound that platform,
		// while tile 4, SMS, needs no binding.
		assertFalse(tiles.get(1).isEnabled());
		assertTrue(tiles.get(4).isEnabled());

		tiles.get(0).performClick();
		assertEquals("正在分享到新浪微博...", lastNotice());
		String text = share(true);
		// The text is the post's details, then the share link with the post id and uid 1.
		assertTrue(text, text.startsWith(post.getPdetails() + "http://share.example/Fenxiang/index.html?pid=" + post.getId() + "&uid=1"));
		String name = post.getPic().substring(post.getPic().lastIndexOf('/') + 1);
		// The text ends with the cached picture's path, named after the picture's file name
		// without its extension; a picture at ".../abc.jpg" gives "/WonderShare/postpic/abc]".
		assertTrue(text, text.endsWith("/WonderShare/postpic/" + name.substring(0, name.indexOf('.')) + "]"));
		idleFor(100);
		// After confirming, the result notice replaces the progress notice.
		assertEquals("新浪微博分享成功", lastNotice());

		// Sharing the same post to the first platform again ends in the failure notice.
		row.findViewById(R.id.ibtn_share).performClick();
		shareTiles().get(0).performClick();
		share(true);
		idleFor(100);
		assertEquals("SinaWeibo分享失败", lastNotice());
		row.findViewById(R.id.ibtn_share).performClick();
		shareTiles().get(5).performClick();
		// Backing out of the mail share posts the cancel notice.
		share(false);
		idleFor(100);
		assertEquals("取消邮件分享", lastNotice());
	}

	@Test
	public void aTileGreyedBeforeBindingItsPlatformSharesAfterwards() throws Exception {
		loginAs("examiner");
		MainActivity main = MainScreenTest.openMain();
		View row = PicturesAndVotesTest.row(main, (ListView) main.findViewById(R.id.hotpicture_listView), 0);
		row.findViewById(R.id.ibtn_share).performClick();
		assertFalse(shareTiles().get(1).isEnabled());
		latestPopup().dismiss();
		// The tile's platform is bound through the login screen's matching button, and
		// LoginTest.authorize completes the authorization.
		main.findViewById(R.id.ll_tencentBind).performClick();
		LoginActivity login = LoginTest.next(LoginActivity.class);
		login.findViewById(R.id.btnTencentLogin).performClick();
		LoginTest.authorize("examiner-qq");
		waitFor("the binding", () -> login.isFinishing());
		row.findViewById(R.id.ibtn_share).performClick();
		LinearLayout tencent = shareTiles().get(1);
		// After binding, the tile shows its light icon and is enabled.
		assertEquals(R.drawable.share_tencentweibo_light, PicturesAndVotesTest.resourceOf((ImageView) tencent.getChildAt(0)));
		assertTrue(tencent.isEnabled());
		tencent.performClick();
		assertEquals("正在分享到腾讯微博...", lastNotice());
	}

	@Test
	public void publishingNeedsALoginAndACategory() throws Exception {
		MainActivity main = MainScreenTest.openMain();
		// The publish button sits in the action bar's custom view, and without a login it opens
		// LoginActivity.
		View publish = main.getActionBar().getCustomView().findViewById(R.id.iv_title_left);
		publish.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		loginAs("author");
		publish.performClick();
		// Logged in, the same button shows the category popup, and the chosen category's name and
		// ptid go into PublishActivity's intent.
		waitFor("the categories", () -> latestPopup() != null
				&& latestPopup().isShowing());
		latestPopup().getContentView().findViewById(R.id.ll_meitu).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("美图", open.getStringExtra("ptname"));
		assertEquals("2f0ea64b-0882-40eb-828e-83761867f2b4", open.getStringExtra("ptid"));
	}

	private static PublishActivity openPublish(String ptname, String ptid) {
		Intent intent = new Intent(context(), PublishActivity.class).putExtra("ptname", ptname).putExtra("ptid", ptid);
		return org.robolectric.Robolectric.buildActivity(PublishActivity.class, intent).setup().get();
	}

	@Test
	public void aPostWithACameraPictureIsCheckedUploadedForReviewAndShared() throws Exception {
		loginAs("examiner");
		// The fake provider is registered under the "media" authority before the publish screen
		// asks it for a camera file.
		org.robolectric.Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		PublishActivity publish = openPublish("美图", "2f0ea64b-0882-40eb-828e-83761867f2b4");
		assertEquals("发表 - 美图", ((TextView) publish.findViewById(R.id.tv_publish_title)).getText().toString());
		View post = publish.findViewById(R.id.tv_publish_post);
		post.performClick();
		assertEquals("请填写发表内容", ShadowToast.getTextOfLatestToast());
		EditText content = (EditText) publish.findViewById(R.id.et_publish_content);
		// 501 characters show as 501 in the counter, and posting is refused above the 500 limit.
		content.setText(new String(new char[501]).replace('\0', '哈'));
		assertEquals("501", ((TextView) publish.findViewById(R.id.tv_content_length)).getText().toString());
		post.performClick();
		assertEquals("文字的长度已经超过上限500字，请修改发表内容", ShadowToast.getTextOfLatestToast());
		content.setText("今天的晚霞");
		post.performClick();
		assertEquals("请选择发表的图片", ShadowToast.getTextOfLatestToast());

		publish.findViewById(R.id.iv_takepic).performClick();
		// Item 0 of the picture dialog is the camera and item 1 the gallery.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		idleFor(0);
		Intent camera = shadowOf(publish).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The screen reserved a camera file through the provider before starting the camera, so
		// the test writes a 640 by 480 JPEG there and returns RESULT_OK with no data, and the
		// screen reads the file it reserved.
		assertTrue(FakeMediaStore.files.get(0).contains("/DCIM/Camera/IMG_"));
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		FileOutputStream out = new FileOutputStream(FakeMediaStore.files.get(0));
		photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);

		post.performClick();
		// A successful post is held for review and then opens the share screen, and the publish
		// screen finishes once sharing is done.
		waitFor("the post", () -> "发表成功，但需审核通过后才会显示你发表的内容".equals(ShadowToast.getTextOfLatestToast()));
		String shared = share(true);
		assertTrue(shared, shared.startsWith("今天的晚霞http://share.example/Fenxiang/index.html?pid="));
		waitFor("the share", () -> publish.isFinishing());
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		// Task 16 lists the user's posts waiting for review, and the stored width 640 matches the
		// photo.
		List<PostInfoModel> pending = ((Analytic_Query) send(task(16, "uid", com.example.wondershare.utils.Util.uid)).get(0)).getList();
		assertEquals("今天的晚霞", pending.get(0).getPdetails());
		assertEquals(640, pending.get(0).getPicwidth());
	}

	@Test
	public void aGalleryGifGoesIntoADraftThatTheNextOpenRestores() throws Exception {
		loginAs("author");
		org.robolectric.Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		File gif = new File(context().getExternalFilesDir(null), "funny.gif");
		// A GIF fixture is copied into external storage so the gallery result can point to it.
		java.nio.file.Files.copy(new File("stubs/contentserver/files/anim.gif").toPath(), gif.toPath());
		PublishActivity publish = openPublish("美图", "2f0ea64b-0882-40eb-828e-83761867f2b4");
		((EditText) publish.findViewById(R.id.et_publish_content)).setText("没写完的");
		publish.findViewById(R.id.iv_takepic).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idleFor(0);
		Intent gallery = shadowOf(publish).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The gallery result carries the URI FakeMediaStore assigned to the copied file, and the
		// GIF is shown animated.
		shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(FakeMediaStore.add(gif.getPath())));
		assertTrue(((ImageView) publish.findViewById(R.id.iv_takepic)).getDrawable() instanceof GifDrawable);

		// Back with unsaved content asks whether to save, and saying yes keeps the draft and
		// finishes the screen.
		publish.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		LoginTest.answer("美图尚未提交，是否保存？");
		assertTrue(publish.isFinishing());

		MainActivity main = MainScreenTest.openMain();
		// With a draft saved, the publish button opens PublishActivity directly in the draft's
		// category instead of the category popup.
		main.getActionBar().getCustomView().findViewById(R.id.iv_title_left).performClick();
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(PublishActivity.class.getName(), open.getComponent().getClassName());
		PublishActivity again = org.robolectric.Robolectric.buildActivity(PublishActivity.class, open).setup().get();
		assertEquals("发表 - 美图", ((TextView) again.findViewById(R.id.tv_publish_title)).getText().toString());
		assertEquals("没写完的", ((EditText) again.findViewById(R.id.et_publish_content)).getText().toString());
		assertTrue(((ImageView) again.findViewById(R.id.iv_takepic)).getDrawable() instanceof GifDrawable);

		// the joke node, which has no picture, leaves the draft's picture out
		PublishActivity joke = openPublish("段子", "7f209735-56de-4a46-a2df-c4d73b5486f9");
		((EditText) joke.findViewById(R.id.et_publish_content)).setText("");
		// The joke category is opened with empty text, so posting stops at the content check.
		joke.findViewById(R.id.tv_publish_post).performClick();
		assertEquals("请填写发表内容", ShadowToast.getTextOfLatestToast());

		// once posted, the draft is not offered again
		again.findViewById(R.id.tv_publish_post).performClick();
		waitFor("the post", () -> "发表成功，但需审核通过后才会显示你发表的内容".equals(ShadowToast.getTextOfLatestToast()));
		PublishActivity next = openPublish("美图", "2f0ea64b-0882-40eb-828e-83761867f2b4");
		// After the draft is posted, a new publish screen starts with empty text and no GIF.
		assertEquals("", ((EditText) next.findViewById(R.id.et_publish_content)).getText().toString());
		assertFalse(((ImageView) next.findViewById(R.id.iv_takepic)).getDrawable() instanceof GifDrawable);
	}

	@Test
	public void aLargeGalleryPngIsTakenThoughItsQualityCannotShrinkIt() throws Exception {
		loginAs("author");
		org.robolectric.Robolectric.setupContentProvider(FakeMediaStore.class, "media");
		// One million random pixels from a fixed seed give a reproducible PNG that barely
		// compresses, so lowering quality cannot shrink it.
		int[] noise = new int[1000 * 1000];
		java.util.Random random = new java.util.Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = 0xff000000 | random.nextInt(0x1000000);
		}
		File png = new File(context().getExternalFilesDir(null), "noise.png");
		FileOutputStream out = new FileOutputStream(png);
		Bitmap.createBitmap(noise, 1000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		PublishActivity publish = openPublish("美图", "2f0ea64b-0882-40eb-828e-83761867f2b4");
		publish.findViewById(R.id.iv_takepic).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		idleFor(0);
		Intent gallery = shadowOf(publish).getNextStartedActivity();
		shadowOf(publish).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(FakeMediaStore.add(png.getPath())));
		String saved = String.valueOf(publish.findViewById(R.id.iv_takepic).getTag());
		// The saved copy's path is kept in the view's tag, and the file must still be larger than
		// 300 × 1024 = 307200 bytes.
		assertTrue(saved, saved.contains("/WonderShare/postpic/") && new File(saved).length() > 300 * 1024);
	}
}
