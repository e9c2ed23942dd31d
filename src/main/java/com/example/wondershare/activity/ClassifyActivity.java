/*
 * Shows a paged list of posts for the category id passed in the launching Intent. It reads each
 * page from the local post table first and asks the server only when the table has nothing for
 * that query. Every load builds the same query object (task number 5, post type, category id,
 * action, anchor pid, page size). onCreate, the refresh button and the pull listener each run that
 * query against PostInfoManager; on an empty result they send it through TaskCore, whose reply
 * comes back to onFinish_Task. Both the database path and the network path end in bindDatas, which
 * merges the page into listInfoModels according to the shared action field and clears
 * isRequestingData. myAdapter draws each post, loads its images asynchronously by matching view
 * tags, and handles praise, step and share taps, all of which need a bound account.
 */
package com.example.wondershare.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.wondershare.R;
import com.example.wondershare.application.MyApplication;
import com.example.wondershare.db.PostCollectFlagManager;
import com.example.wondershare.db.PostInfoManager;
import com.example.wondershare.fragment.MainFragment;
import com.example.wondershare.model.CollectFlagModel;
import com.example.wondershare.model.PostInfoModel;
import com.example.wondershare.model.ViewHolderModel;
import com.example.wondershare.operation.Analytic_Query;
import com.example.wondershare.operation.BasicAnalytic;
import com.example.wondershare.operation.TaskCore;
import com.example.wondershare.operation.TaskListener;
import com.example.wondershare.utils.Const;
import com.example.wondershare.utils.ImageDownloader;
import com.example.wondershare.utils.OnImageDownload;
import com.example.wondershare.utils.Util;
import com.example.wondershare.utils.Utils;
import com.example.wondershare.view.PullListView;
import com.example.wondershare.view.SharePopupWindow;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 本类主要功能是显示帖子的分页列表，分为四种状态( 无网络状态、正在加载状态、加载异常状态、显示帖子列表状态)
 * <p>
 * 触发加载状态：点击RefreshIcon，列表从上方执行“下拉刷新”
 */
public class ClassifyActivity extends FragmentActivity implements TaskListener {

    private ImageView ivReturn;
    private ImageView ivRefresh;
    private TextView tvTitle;
    private RelativeLayout rlNetStatus;
    private PullListView pullListView;
    private myAdapter adapter;
    /**
     * Progress image that is shown only while a request started from the refresh button is out;
     * onFinish_Task hides it again, and onCreate hides it on the no-network start.
     */
    private ImageView ivLoading;
    private ImageView remind;                         // 帧动画的图片容器
    private AnimationDrawable animation;              // 帧动画
    private Animation anim;                           // 点赞+1 和 踩+1 动画
    private RotateAnimation refreshAnimation;         // 刷新按钮的旋转动画
    /**
     * Created lazily by the first getView call and then shared by every row, so all avatar and
     * picture downloads go through one instance.
     */
    ImageDownloader mDownloader;                      // 图片下载器
    /**
     * Built once in initView; each share tap only swaps in the tapped post's model before the
     * window is shown.
     */
    private SharePopupWindow shareWindow;             // 分享弹窗

    // ---------------------------数据部分-----------------------------------

    private String ptid;                              // 从上一个界面获得的id
    /**
     * Read in onCreate from util.getSharedPreferences and handed unchanged to every
     * TaskCore.sendTasks call.
     */
    private SharedPreferences spOtherInfo;
    private Utils util;
    /**
     * The first-page query that getDataFromDB fills in. The no-network panel and the refresh
     * button reuse this object when the list is still empty; the other paths build their own local
     * query objects and leave this one as it is.
     */
    private JSONObject json;
    /**
     * Queries waiting to be sent. Each send wraps the whole array, so getDataFromNet replaces it
     * with a new empty array right after sending. The refresh and pull paths start each load with
     * a new array.
     */
    private JSONArray jsonArray;
    private List<PostInfoModel> modelList;            // 数据库中的数据的集合
    private TaskListener taskListener;                // 异步请求的监听器
    /**
     * After the first bindDatas call this is the same List object the adapter holds, so vote
     * counts written through the adapter's list also show up here.
     */
    private List<PostInfoModel> listInfoModels;       // 帖子数据信息的集合

    int countpage = 15;                               // 每一次请求的数据条数
    int action = 0;                                   // 标志位,判断是刷新还是加载,刷新是action=0，加载是action=1
    private int type = 2;                             // 帖子的类型
    int flag = 0;
    /**
     * Set true just before each sendTasks call. bindDatas and onFinish_Task clear it. While it is
     * true, the refresh button and the pull listener start no new load.
     */
    private boolean isRequestingData = false;         // true：正在请求数据

    /**
     * 帖子列表的Adapter，负责填充和绑定数据
     */
    class myAdapter extends BaseAdapter {

        /**
         * Starts as an empty list so getCount returns 0 before any data is bound. bindData stores
         * the reference it is given and does not copy it.
         */
        private List<PostInfoModel> list = new ArrayList<PostInfoModel>();
        private Context context;

        public myAdapter(Context context) {
            this.context = context;
        }

        public void bindData(List<PostInfoModel> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public PostInfoModel getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, so ids are not stable across refreshes that
            // insert posts at the top.
            return position;
        }

        /**
         * Binds one post into a recycled or newly inflated row. Every field is reset before it is
         * set, because a recycled view still carries the previous post's images, tags, visibility
         * and colours. The method also attaches new praise, step, share and picture listeners on
         * each bind. Those listeners capture this call's position and viewHolder, so they always
         * act on the post currently shown in the row.
         */
        public View getView(final int position, View view, ViewGroup parent) {
            final ViewHolderModel viewHolder;   //ViewHolder 的定义在同包的model 中

            // A row is inflated and its child views looked up only when there is no view to reuse.
            // The holder is then stored in the view's tag, so a recycled view skips every
            // findViewById call.
            if (view == null) {
                viewHolder = new ViewHolderModel();
                //-----------xml文件布局改动时注意下面代码的变化
                view = LayoutInflater.from(context).inflate(R.layout.content_item, parent, false);
                viewHolder.ll_content_item = (LinearLayout) view.findViewById(R.id.ll_content_item);
                viewHolder.giv_head = (GifImageView) view.findViewById(R.id.giv_head);
                viewHolder.tv_nick = (TextView) view.findViewById(R.id.tv_nick);
                viewHolder.tv_details = (TextView) view.findViewById(R.id.tv_details);
                viewHolder.fl_pic = (FrameLayout) view.findViewById(R.id.fl_pic);
                viewHolder.giv_pic = (GifImageView) view.findViewById(R.id.giv_pic);
                viewHolder.iv_loading_circle = (ImageView) view.findViewById(R.id.iv_loading_circle);
                viewHolder.iv_gif_icon = (ImageView) view.findViewById(R.id.iv_gif_icon);
                viewHolder.ll_praise = (LinearLayout) view.findViewById(R.id.ll_praise);
                viewHolder.iv_praise_icon = (ImageView) view.findViewById(R.id.iv_praise_icon);
                viewHolder.tv_praise_plus_one = (TextView) view.findViewById(R.id.tv_praise_plus_one);
                viewHolder.tv_praise_count = (TextView) view.findViewById(R.id.tv_praise_count);
                viewHolder.ll_step = (LinearLayout) view.findViewById(R.id.ll_step);
                viewHolder.iv_step_icon = (ImageView) view.findViewById(R.id.iv_step_icon);
                viewHolder.tv_step_plus_one = (TextView) view.findViewById(R.id.tv_step_plus_one);
                viewHolder.tv_step_count = (TextView) view.findViewById(R.id.tv_step_count);
                viewHolder.ibtn_share = (ImageButton) view.findViewById(R.id.ibtn_share);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolderModel) view.getTag();
            }

            // 第一项顶部留出边距
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) viewHolder.ll_content_item.getLayoutParams();
            if (position == 0) {
                layoutParams.topMargin = (int) context.getResources().getDimension(R.dimen.body_margin);
            } else {
                // The margin is reset to 0 for every other position, because a recycled view that
                // last showed position 0 would otherwise keep the extra top gap.
                layoutParams.topMargin = 0;
            }
            viewHolder.ll_content_item.setLayoutParams(layoutParams);
            //-----------------------------------------------------------------------------------------------------------

            //-------------------------------------异步加载图片部分的代码开始-------------------------------------------
            if (mDownloader == null) {
                mDownloader = new ImageDownloader();       //mDownloader 是一个imageDownloader类的实例,用于异步加载图片
            }
            // The default avatar is set first so that a recycled row never shows the previous
            // user's picture while the new one loads. The URL tag lets the download callback check
            // whether the row still shows this post.
            viewHolder.giv_head
                    .setImageResource(R.drawable.head_default);
            viewHolder.giv_head.setTag(list.get(position).getUpic());

            mDownloader
                    .imageDownload(
                            list.get(position).getUpic(),
                            viewHolder.giv_head,
                            viewHolder.iv_loading_circle,
                            "/WonderShare/userpic/",
                            ClassifyActivity.this,
                            new OnImageDownload() {
                                @Override
                                public void onDownloadSucc(Bitmap b, String path, String url, ImageView iv, byte[] buf) {
                                    // The view is found by its URL tag, not by the captured
                                    // holder. If the row was recycled to another post during the
                                    // download, its tag has changed, no view is found and the
                                    // stale bitmap is dropped. Clearing the tag afterwards stops a
                                    // later callback for the same URL from matching this view
                                    // again.
                                    GifImageView giv_bg = (GifImageView) pullListView.findViewWithTag(url);
                                    if (giv_bg == null) {
                                        return;
                                    }
                                    if (b == null) {
                                        return;
                                    }
                                    giv_bg.setImageBitmap(b);
                                    giv_bg.setTag("");
                                }

                                @Override
                                public void onLocalSucc(String url) {
                                    // In this callback only the tag is cleared; no image is set
                                    // here.
                                    viewHolder.giv_head.setTag("");
                                }
                            });
            viewHolder.tv_nick.setText(list.get(position).getUnickname());
            // Text is shown unless the post type is 1 or the details are empty. getPdetails must
            // not return null, or the equals call throws.
            if (list.get(position).getPtype() != 1 && !(list.get(position).getPdetails().equals(""))) {
                viewHolder.tv_details.setText(list.get(position).getPdetails());
                viewHolder.tv_details.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tv_details.setVisibility(View.GONE);
            }

            // -------------------------------ViewHolder中Pic部分的初始化------------------------------------------
            viewHolder.fl_pic.setVisibility(View.GONE);
            // All picture parts start hidden and untagged on every bind. Only a post with a
            // picture turns them back on below.
            viewHolder.giv_pic.setVisibility(View.GONE);
            viewHolder.giv_pic.setTag(""); // 将列表中的要显示的图片的控件的tag 改为 ""，表示还未加载
            viewHolder.iv_gif_icon.setVisibility(View.GONE);
            viewHolder.iv_loading_circle.setVisibility(View.GONE);

            // ------------------------------图片、动态图片GIF 的显示区别-----------------
            if (!getItem(position).getPic().equals("null")
                    && !getItem(position).getPic().equals("")) {

                // Reached only when the pic value is neither the literal text "null" nor empty.
                // The frame and the picture view are then shown with a grey placeholder until the
                // download callback replaces it.
                viewHolder.fl_pic.setVisibility(View.VISIBLE);
                viewHolder.giv_pic.setVisibility(View.VISIBLE);

                // The placeholder bitmap is decoded from resources again on every bind of a row
                // with a picture.
                Bitmap picBackground = BitmapFactory.decodeResource(
                        getResources(), R.drawable.bg_default_gray);
                viewHolder.giv_pic.setImageBitmap(picBackground);

                // Tagged with the picture URL so the callback below finds this view only if the
                // row still shows the same post. The tag is cleared again once an image is set or
                // once onLocalSucc runs.
                viewHolder.giv_pic.setTag(list.get(position).getPic());
                mDownloader.imageDownload(list.get(position).getPic(), viewHolder.giv_pic,
                                viewHolder.iv_loading_circle, "/WonderShare/postpic/", ClassifyActivity.this,
                                new OnImageDownload() {
                                    @Override
                                    public void onDownloadSucc(Bitmap b, String path, String url, ImageView iv, byte[] buf) {
                                        // An empty path leaves the returned image view visible and
                                        // disables the picture, so its click listener below does
                                        // not fire. Any other path goes on to show the image and
                                        // re-enables the picture at the end of this branch.
                                        if (path.equals("")) {
                                            iv.setVisibility(View.VISIBLE);
                                            viewHolder.giv_pic.setEnabled(false);
                                        } else {
                                            // The GIF branch needs both a pictype of "gif" and a
                                            // non-null pic. Every other picture goes to the bitmap
                                            // branch, which applies the same tag check as the
                                            // avatar.
                                            if (getItem(position).getPictype().equals("gif")
                                                    && list.get(position).getPic() != null) {
                                                GifImageView gif_iv = (GifImageView) pullListView.findViewWithTag(url);
                                                if (gif_iv != null) {
                                                    try {
                                                        // Decodes from the in-memory bytes when they are
                                                        // given and falls back to the file path
                                                        // otherwise. The GIF is then stopped on frame 1, so
                                                        // the list shows a still picture with the GIF badge
                                                        // until it is tapped.
                                                        if (buf != null)
                                                            gif_iv.setImageDrawable(new GifDrawable(buf));
                                                        else
                                                            gif_iv.setImageDrawable(new GifDrawable(path));
                                                        ((GifDrawable) gif_iv.getDrawable()).stop();
                                                        ((GifDrawable) gif_iv.getDrawable()).seekTo(1);
                                                        iv.setVisibility(View.GONE);
                                                        viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
                                                    } catch (IOException e) {
                                                        // A decode failure is only logged. The placeholder
                                                        // stays, and the GIF badge and the returned view
                                                        // keep their current visibility.
                                                        e.printStackTrace();
                                                    }
                                                }
                                            } else {
                                                GifImageView giv_bg = (GifImageView) pullListView.findViewWithTag(url);
                                                // The bitmap is set only when the tagged view still
                                                // exists and a bitmap arrived. Otherwise the
                                                // placeholder stays and the returned view is left as
                                                // it is.
                                                if (giv_bg != null && b != null) {
                                                    giv_bg.setImageBitmap(b);
                                                    giv_bg.setTag("");
                                                    iv.setVisibility(View.GONE);
                                                }
                                            }
                                            viewHolder.giv_pic.setEnabled(true);
                                        }
                                    }

                                    @Override
                                    public void onLocalSucc(String url) {
                                        viewHolder.giv_pic.setTag("");
                                        // On this path only the GIF badge is turned on for GIF
                                        // posts; the image itself is not touched here.
                                        if (getItem(position).getPictype().equals("gif")) {
                                            viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                        );
                // The post's stored picture width and height, plus the picture view, are passed to
                // setWidgetHeight before the download finishes.
                util.setWidgetHeight(list.get(position).getPicwidth(), list
                        .get(position).getPicheight(), viewHolder.giv_pic, context);

                // GIF 点击切换播放，普通图片点击查看大图
                viewHolder.giv_pic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // For a GIF, a tap toggles playback. If it is running, it is reset,
                        // stopped and parked on frame 1 with the badge shown again; if it is
                        // stopped, it starts and the badge is hidden. Nothing happens until the
                        // download has put a GifDrawable into the view.
                        if (getItem(position).getPictype().equals("gif")) {
                            GifImageView gif_iv = viewHolder.giv_pic;
                            if (gif_iv.getDrawable() instanceof GifDrawable) {
                                if (((GifDrawable) gif_iv.getDrawable()).isRunning()) {
                                    ((GifDrawable) gif_iv.getDrawable()).reset();
                                    ((GifDrawable) gif_iv.getDrawable()).stop();
                                    ((GifDrawable) gif_iv.getDrawable()).seekTo(1);
                                    viewHolder.iv_gif_icon.setVisibility(View.VISIBLE);
                                } else {
                                    ((GifDrawable) gif_iv.getDrawable()).start();
                                    viewHolder.iv_gif_icon.setVisibility(View.INVISIBLE);
                                }
                            }
                        } else {
                            // A tap on any other picture opens ImageActivity. The path, height and
                            // width travel in a Bundle that is stored under the "url" extra, not
                            // as separate extras.
                            Intent it = new Intent(context, ImageActivity.class);
                            Bundle bl = new Bundle();
                            bl.putString("path", list.get(position).getPic());
                            bl.putInt("high", list.get(position).getPicheight());
                            bl.putInt("wide",list.get(position).getPicwidth());
                            it.putExtra("url", bl);
                            startActivity(it);
                        }
                    }
                });
            }

            // -----------------------------点赞和点踩按钮的算法---------------------------------------
            viewHolder.tv_praise_count.setText(list.get(position).getPraisecount() + "");
            // Both counters and icons are reset to the normal grey state on every bind. Only the
            // stored vote flag below can then highlight one of them.
            viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_normal);
            viewHolder.tv_praise_count.setTextColor(Color.rgb(0xba, 0xba, 0xba));
            viewHolder.tv_step_count.setText(list.get(position).getStepcount() + "");
            viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_normal);
            viewHolder.tv_step_count.setTextColor(Color.rgb(0xba, 0xba, 0xba));
            // 显示是否点过踩和踩过顶
            int stateOper = PostCollectFlagManager.getInstance(ClassifyActivity.this).getPostCollectFlag(Util.uid, list.get(position).getPid());       // stateOper 所表示的数据库里的 flag字段
            // A flag of 2 highlights praise in orange and a flag of 3 highlights step. Any other
            // value leaves both grey.
            if (stateOper == 2) {
                viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
                viewHolder.tv_praise_count.setTextColor(Color.rgb(0xd0, 0x6b, 0x11));
            } else if (stateOper == 3) {
                viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
                viewHolder.tv_step_count.setTextColor(Color.rgb(0xd0, 0x6b, 0x11));
            }

            // 点赞按钮点击的响应
            viewHolder.ll_praise.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user with neither bind field set is sent to LoginActivity instead of
                    // voting.
                    if (Util.sinaBind.equals("") && (Util.tencentBind.equals(""))) {
                        Intent intent = new Intent(ClassifyActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        // The flag is read again at tap time rather than taken from bind time, so
                        // a vote just cast on this row blocks a second one. Any non-zero flag
                        // blocks the vote. The message defaults to the stepped text and switches
                        // to the praised text only for a flag of 2.
                        int stateOper = PostCollectFlagManager.getInstance(ClassifyActivity.this).getPostCollectFlag(Util.uid, list.get(position).getPid());
                        String msg = "您已经踩过！";
                        if (stateOper == 2) {
                            msg = "您已经顶过！";
                        }
                        if (stateOper != 0) {
                            Toast.makeText(ClassifyActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            // When offline, nothing is written locally either, so the local state
                            // and the server never disagree about a vote.
                            if (!util.isNetworkConnected(ClassifyActivity.this)) {
                                Toast.makeText(ClassifyActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
                            } else {
                                // 数据库更新帖子点赞和点踩状态
                                CollectFlagModel flagModel = new CollectFlagModel();
                                // The local database is written first (flag 2, then the count),
                                // then the row and the model, and only then is the server request
                                // sent. For example, a post with a praise count of 7 gets 8 in the
                                // table, the text "8" and a model count of 8.
                                flagModel.setFlag(2);
                                flagModel.setPcid(list.get(position).getPid());
                                flagModel.setUid(Util.uid);
                                PostCollectFlagManager.getInstance(
                                        ClassifyActivity.this).savePostCollectFlag(flagModel);

                                // 数据库更新帖子点赞和点踩数
                                PostInfoManager.getInstance(ClassifyActivity.this).updatePostInfo_PraiseStep(list.get(position).getPid(), 2, list.get(position).getPraisecount() + 1);
                                // 客户端显示 更新顶和踩的数量
                                viewHolder.iv_praise_icon.setImageResource(R.drawable.ic_digg_pressed);
                                int praiseCount = list.get(position).getPraisecount() + 1;
                                viewHolder.tv_praise_count.setText(praiseCount + "");
                                list.get(position).setPraisecount(praiseCount);
                                viewHolder.tv_praise_count.setTextColor(Color.rgb(0xd0, 0x6b, 0x11));
                                viewHolder.tv_praise_plus_one.setText("+1");
                                viewHolder.tv_praise_plus_one.startAnimation(anim);
                                // After one second the +1 label is blanked with a tab character;
                                // the same plus_one_anim object is shared by every row and by both
                                // buttons.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        viewHolder.tv_praise_plus_one.setText("\t");
                                    }
                                }, 1000);
                                try {
                                    // 网络请求将操作的数据同步到云端
                                    util.postCollectTask(list.get(position).getPid(), ClassifyActivity.this, 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The analytics event is sent only for votes that passed the
                                // login, flag and network checks.
                                MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_DING);
                            }
                        }
                    }
                }
            });

            //  踩按钮的响应的算法
            viewHolder.ll_step.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Util.sinaBind.equals("") && (Util.tencentBind.equals(""))) {
                        Intent intent = new Intent(ClassifyActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        // Step mirrors praise but stores flag 3 and raises the step count. For
                        // example, a step count of 4 becomes 5 in the table, the text and the
                        // model.
                        int stateOper = PostCollectFlagManager.getInstance(ClassifyActivity.this).getPostCollectFlag(Util.uid, list.get(position).getPid());
                        String msg = "您已经踩过！";
                        if (stateOper == 2) {
                            msg = "您已经顶过！";
                        }
                        if (stateOper != 0) {
                            Toast.makeText(ClassifyActivity.this, msg, Toast.LENGTH_SHORT).show();
                        } else {
                            if (!util.isNetworkConnected(ClassifyActivity.this)) {
                                Toast.makeText(ClassifyActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
                            } else {
                                // 数据库更新帖子点顶和点踩状态
                                CollectFlagModel flagModel = new CollectFlagModel();
                                flagModel.setFlag(3);
                                flagModel.setPcid(list.get(position).getPid());
                                flagModel.setUid(Util.uid);
                                PostCollectFlagManager.getInstance(ClassifyActivity.this).savePostCollectFlag(flagModel);

                                // 数据库更新帖子点赞和点踩数
                                PostInfoManager.getInstance(ClassifyActivity.this).updatePostInfo_PraiseStep(list.get(position).getPid(), 3, list.get(position).getStepcount() + 1);
                                // 客户端显示 更新顶和踩的数量
                                viewHolder.iv_step_icon.setImageResource(R.drawable.ic_bury_pressed);
                                int stepCount = list.get(position).getStepcount() + 1;
                                viewHolder.tv_step_count.setText(stepCount + "");
                                list.get(position).setStepcount(stepCount);
                                viewHolder.tv_step_count.setTextColor(Color.rgb(0xd0, 0x6b, 0x11));
                                viewHolder.tv_step_plus_one.setText("+1");
                                viewHolder.tv_step_plus_one.startAnimation(anim);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        viewHolder.tv_step_plus_one.setText("\t");
                                    }
                                }, 1000);
                                try {
                                    // Syncs the step to the server with type 3; as for praise, a
                                    // JSONException is only logged and the local change stays.
                                    util.postCollectTask(list.get(position).getPid(), ClassifyActivity.this, 3);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                MobclickAgent.onEvent(getApplicationContext(), Const.YMEVENT_CAI);
                            }
                        }
                    }
                }
            });

            // -----------------------------------------点击分享按钮的响应---------------------------------------
            viewHolder.ibtn_share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sharing needs a bound account and a network connection. This check uses
                    // Utils.getInstance() and the MainFragment.net_disabled text rather than the
                    // util field and the string resource.
                    if (Util.sinaBind.equals("") && (Util.tencentBind.equals(""))) {
                        Intent intent = new Intent(ClassifyActivity.this, LoginActivity.class);
                        startActivity(intent);
                    } else {
                        if (!Utils.getInstance().isNetworkConnected(ClassifyActivity.this)) {
                            Toast.makeText(ClassifyActivity.this, MainFragment.net_disabled, Toast.LENGTH_SHORT).show();
                        } else {
                            // The shared popup is pointed at this post and then shown against the
                            // list view.
                            shareWindow.setInfoModel(list.get(position));
                            Utils.getInstance().showPopupWindow(ClassifyActivity.this, shareWindow, findViewById(R.id.classify_listView));
                        }
                    }
                }
            });
            //----------------------------------------------帖子点赞、点踩、分享部分的显示的代码结束------------------------------------------------------
            return view;
        }
    }

    // 数据绑定时调用这个方法
    private void bindDatas(List<PostInfoModel> modelList) {
        // The page is merged into listInfoModels according to the current action field (0 for
        // refresh, 1 for load more). The adapter is then pointed at the result. Because both the
        // database path and onFinish_Task end here, this is where the loading image is hidden, the
        // pull refresh is closed and isRequestingData is cleared.
        listInfoModels = util.appendListData(listInfoModels, modelList, action);
        adapter.bindData(listInfoModels);

        adapter.notifyDataSetChanged();
        remind.setVisibility(View.GONE);
        pullListView.onRefreshComplete();
        isRequestingData = false;
    }

    // 页面初始化时本地取数据---------------------------------------------
    private void getDataFromDB() {
        try {
            // The query is written into the shared json field, so json must be created before this
            // runs. Task number 5 is the same number onFinish_Task checks. The empty pid together
            // with the current action asks for the first page of countpage posts.
            json.put("ino", 5);
            json.put("ptype", type);
            json.put("ptid", ptid);
            json.put("action", action);
            json.put("pid", "");
            json.put("getcount", countpage);

            // 从数据库读取帖子数据
            modelList = PostInfoManager.getInstance(this)
                    .getPostInfo(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 请求网络的task-----------------------------------------------------
    private void getDataFromNet() {
        // A request is sent only when online and when something has been queued. An empty array
        // makes this call do nothing, so callers put a query into jsonArray before calling it.
        if(util.isNetworkConnected(this) && jsonArray.length()>0){
            isRequestingData = true;
            String test = jsonArray.toString();
            // With one queued query, the body sent is json={"data":[{...the query...}]}. The reply
            // is delivered to onFinish_Task through taskListener.
            TaskCore.getInstance(this).sendTasks(taskListener, "json={\"data\":" + test + "}", spOtherInfo, "1", true);
            // Sent; a retry puts its query into an empty array again.
            jsonArray = new JSONArray();
            // The list is hidden and the frame animation starts here. onFinish_Task makes the list
            // visible again whatever the response code.
            pullListView.setVisibility(View.GONE);
            // 网络加载数据开始
            animation.start();
        }
    }

    // 各个控件的初始化
    private void initTitleView() {

        // 初始化中间标题
        tvTitle = (TextView) findViewById(R.id.tv_title_text);
        tvTitle.setPadding(0, 0, 0, 0);

        // 初始化按钮
        ivReturn = (ImageView) findViewById(R.id.iv_title_left);
        ivReturn.setImageResource(R.drawable.img_goback_normal);
        ivReturn.setVisibility(View.VISIBLE);
        ivRefresh = (ImageView) findViewById(R.id.iv_title_right);

        // 设置刷新按钮的旋转动画
        refreshAnimation = new RotateAnimation(0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        // One full linear turn about the icon's centre every 500 ms, repeating without end. The
        // icon keeps spinning until clearAnimation is called in the click handler or in
        // onFinish_Task.
        refreshAnimation.setInterpolator(new LinearInterpolator());
        refreshAnimation.setDuration(500);
        refreshAnimation.setRepeatMode(RotateAnimation.RESTART);
        refreshAnimation.setRepeatCount(RotateAnimation.INFINITE);
        refreshAnimation.setFillAfter(true);
    }

    private void setListener() {
        ivReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen and also removes it from the application's activity list, as
                // the back key does.
                finish();
                MyApplication.getInstance().removeActivity(ClassifyActivity.this);
            }
        });

        //无网络状态页面的响应
        rlNetStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 网络已恢复时重新请求数据
                if(util.isNetworkConnected(ClassifyActivity.this)&&rlNetStatus.getVisibility()==View.VISIBLE){
                    rlNetStatus.setVisibility(View.GONE);
                    pullListView.setVisibility(View.VISIBLE);
                    remind.setVisibility(View.VISIBLE);
                    // Re-queues the first-page query kept in the json field, so this retry asks
                    // for the same page as the first load.
                    jsonArray.put(json);
                    getDataFromNet();
                    setListener();
                    pullListView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });


        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 开始执行刷新图片的旋转动画
                ivRefresh.startAnimation(refreshAnimation);
                // 数据正在请求中时禁用刷新按钮
                if (isRequestingData) {
                    // While a request is in flight, the button is disabled but left spinning.
                    // onFinish_Task stops the spin and enables it again.
                    ivRefresh.setEnabled(false);
                } else {
                        String pid = "";
                        // With posts on screen, the refresh goes through the database first. With
                        // an empty list, it re-sends the first-page query over the network.
                        if(listInfoModels!=null&&listInfoModels.size()!=0){
                            rlNetStatus.setVisibility(View.GONE);
                            pullListView.setVisibility(View.GONE);
                            remind.setVisibility(View.VISIBLE);

                            action = 0;
                            // The list is known to be non-empty here, so the anchor is always the
                            // first post's pid, with action 0.
                            pid = (listInfoModels==null||listInfoModels.size()==0)? "":listInfoModels
                                    .get(0).getPid();
                            try {
                                jsonArray = new JSONArray();
                                // This local query shadows the json field, so the field keeps the
                                // first-page query for later retries.
                                JSONObject json = new JSONObject();
                                json.put("ino", 5);
                                json.put("ptype", type);
                                json.put("ptid",  ptid);
                                json.put("action", action);
                                json.put("pid", pid);
                                json.put("getcount", countpage);
                                List<PostInfoModel> modelList = PostInfoManager
                                        .getInstance(ClassifyActivity.this)
                                        .getPostInfo(json);
                                // Only when the database has nothing for this anchor is a network
                                // request sent, with ivLoading shown. Offline, only a toast
                                // appears and the list stays as it was.
                                if (modelList.size() == 0) {
                                    if (!util.isNetworkConnected(ClassifyActivity.this)) {
                                        Toast.makeText(ClassifyActivity.this, getResources().getString(R.string.net_disabled), Toast.LENGTH_SHORT).show();
                                    } else {
                                        jsonArray.put(json);
                                        isRequestingData = true;
                                        ivLoading.setVisibility(View.VISIBLE);
                                        String test = jsonArray.toString();
                                        TaskCore.getInstance(ClassifyActivity.this)
                                                .sendTasks(
                                                        taskListener,
                                                        "json={\"data\":" + test + "}",
                                                        spOtherInfo, "1", true);
                                    }
                                } else {
                                    bindDatas(modelList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // These run right after the request is sent, so the list stays visible
                            // during the network wait. The spin stops here only when no request is
                            // pending.
                            remind.setVisibility(View.GONE);
                            pullListView.setVisibility(View.VISIBLE);
                            if (!isRequestingData) {
                                ivRefresh.clearAnimation();
                                ivRefresh.setEnabled(true);
                            }
                    }else{
                            // An empty list while offline gives just a toast. The spin is stopped
                            // because no request will arrive to stop it.
                            if(!util.isNetworkConnected(ClassifyActivity.this)){
                                Toast.makeText(ClassifyActivity.this,getResources().getString(R.string.net_disabled),Toast.LENGTH_SHORT).show();
                                ivRefresh.clearAnimation();
                                ivRefresh.setEnabled(true);
                            }else{
                                rlNetStatus.setVisibility(View.GONE);
                                pullListView.setVisibility(View.VISIBLE);
                                remind.setVisibility(View.VISIBLE);
                                // Like the no-network panel, this uses the field query;
                                // getDataFromNet then hides the list until the reply arrives.
                                jsonArray.put(json);
                                getDataFromNet();
                            }
                        }
                }
            }
        });

        // 条目点击暂无处理
        pullListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        // 下列代码是设置PullListView的响应监听器
        pullListView.setOnRefreshListener(new PullListView.OnRefreshListener() {
            @Override
            public void onRefresh(boolean pullDownRefresh) {
                // 不在请求数据时：有数据或有网络则下拉刷新/上拉加载，否则结束刷新
                if (!isRequestingData) {
                    // The load goes ahead unless the list is empty and the device is offline at
                    // the same time. For example, an empty list with a connection still loads, and
                    // a full list without a connection still reads the database.
                    if (!(((listInfoModels==null||listInfoModels.size()==0))&&!util.isNetworkConnected(ClassifyActivity.this))) {
                        String pid = "";
                        if (pullDownRefresh) {
                            // Action is a field, not a local. Whatever is set here also decides
                            // how bindDatas merges a network reply that arrives later in
                            // onFinish_Task.
                            action = 0;
                            pid = (listInfoModels==null || listInfoModels.size() == 0) ? "" :listInfoModels.get(0).getPid();
                        }
                        else {
                            // Load more anchors on the last post shown. For example, with 15 posts
                            // on screen it sends action 1 and the 15th post's pid.
                            action = 1;
                            pid =(listInfoModels==null || listInfoModels.size() == 0) ? "":listInfoModels.get(listInfoModels.size() - 1).getPid();
                        }
                        try {
                            jsonArray = new JSONArray();
                            JSONObject json = new JSONObject();
                            json.put("ino", 5);
                            json.put("ptype", type);
                            json.put("ptid",  ptid);
                            json.put("action", action);
                            json.put("pid", pid);
                            json.put("getcount", countpage);
                            List<PostInfoModel> modelList = PostInfoManager
                                    .getInstance(ClassifyActivity.this)
                                    .getPostInfo(json);
                            if (modelList.size() == 0) {
                                if (util.isNetworkConnected(ClassifyActivity.this)) {
                                    jsonArray.put(json);
                                    isRequestingData = true;
                                    String test = jsonArray.toString();
                                    TaskCore.getInstance(ClassifyActivity.this).sendTasks(
                                                    taskListener, "json={\"data\":" + test + "}",
                                                    spOtherInfo, "1", true);
                                } else {
                                    // The pull header must be closed here, because no reply will
                                    // come to close it.
                                    pullListView.onRefreshComplete();
                                    Toast.makeText(
                                            ClassifyActivity.this,
                                            getResources()
                                                    .getString(
                                                            R.string.net_disabled),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                bindDatas(modelList);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        // Nothing can be loaded, so the pull header is just closed.
                        pullListView.onRefreshComplete();
                    }
                }
             }
        });
    }

    // 对各个控件、页面和变量的初始化部分
    public void initView() {
        // The activity is its own TaskListener, so every sendTasks reply comes back to
        // onFinish_Task.
        taskListener = this;
        // Resets the shared static downloadCount each time this screen is built.
        Util.downloadCount = 0;
        util = Utils.getInstance();
        adapter = new myAdapter(this);
        rlNetStatus = (RelativeLayout) findViewById(R.id.rl_net_status);
        pullListView = (PullListView) findViewById(R.id.classify_listView);
        ivLoading = (ImageView) findViewById(R.id.iv_loading);

        //注意："f_re" 是一个以加载动画为背景的ImageView ,而ivLoading则是一个以进度条动画的ImageView
        remind = (ImageView) findViewById(R.id.f_re);
        // The loading frames are set as this view's background. The AnimationDrawable is taken
        // from it but only started in getDataFromNet.
        remind.setBackgroundResource(R.anim.loading_page);
        animation = (AnimationDrawable) remind.getBackground();

        anim = AnimationUtils
                .loadAnimation(ClassifyActivity.this, R.anim.plus_one_anim);          // 点赞+1 和 踩+1 动画

        // The false argument is passed to the SharePopupWindow constructor; the window is reused
        // for every share tap.
        shareWindow = new SharePopupWindow(ClassifyActivity.this, false);
    }

    // 初始化函数
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.classify_intent);
        MyApplication.getInstance().addActivity(this);

        // The order matters. Both init methods must run before setListener, which uses their
        // views, and initView must set util before util.getSharedPreferences is called below.
        initTitleView();
        initView();

        //获取传递过来的数据
        Intent intent = getIntent();
        tvTitle.setText(intent.getStringExtra("ptname"));
        // If the extra is missing, ptid is null, and that null goes into every query.
        ptid = intent.getStringExtra("ptid");
        spOtherInfo = util.getSharedPreferences(this);

        // 调用set listener方法为一些View设置监听器
        setListener();

        // 获得一个JSONArray对象 和 一个JSONObject对象 和一个数据集合
        jsonArray = new JSONArray();
        // Both objects must exist before getDataFromDB writes into json and before any path puts
        // json into jsonArray.
        json = new JSONObject();
        getDataFromDB();
        // There are three start cases. Cached posts are bound at once. No cache and no network
        // show the no-network panel. No cache with a network sends the first-page query.
        if (modelList.size() == 0) {
            if (!util.isNetworkConnected(this)) {
                rlNetStatus.setVisibility(View.VISIBLE);
                pullListView.setVisibility(View.GONE);
                ivLoading.setVisibility(View.GONE);
                // The adapter is attached before returning, so a later load from the refresh
                // button shows in the list.
                pullListView.setAdapter(adapter);
                return;
            }
            jsonArray.put(json);
            getDataFromNet();
        } else {
            bindDatas(modelList);
        }
        // The adapter is attached in both remaining cases, so a network reply bound later in
        // onFinish_Task appears in the list.
        pullListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // 接受回调函数
    public void onFinish_Task(BasicAnalytic response) {
        // 如果返回代码为200
        if (response.getC() == 200) {
            // 任务号5：帖子查询
            if (response.getTaskNO() == 5) {
                Analytic_Query analyt = (Analytic_Query) response;
                List<PostInfoModel> modelList = analyt.getList();
                // An empty page in a success reply only shows a toast. listInfoModels is left
                // unchanged, and the code below decides whether the error panel appears.
                if (modelList.size() <= 0) {
                    Toast.makeText(this,
                            getResources().getString(R.string.no_more_data),
                            Toast.LENGTH_SHORT).show();
                } else {
                    // The page is saved to the local table before binding, so later refreshes and
                    // pulls can find these posts through the database path.
                    PostInfoManager.getInstance(this).savePostInfo(modelList);
                    bindDatas(modelList);
                }
            }
        }else if(response.getC() == 205) {
            // A 205 reply to task 5 is treated as having no more posts; nothing is bound.
            if (response.getTaskNO() == 5) {
                Toast.makeText(this, getResources().getString(R.string.no_more_data),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // Undoes the hiding done by getDataFromNet for every response code; the panel check below
        // may hide the list again.
        pullListView.setVisibility(View.VISIBLE);

        // 如果集合直接不存在或者数据为空
        if (listInfoModels == null || listInfoModels.size() == 0) {
            ((ImageView) rlNetStatus.getChildAt(0)
                    ).setImageResource(R.drawable.net_connect_error);
            // If no post has been shown after any reply, the no-network panel is reused. Its first
            // child is switched to the connection-error image, so a tap on the panel can retry.
            pullListView.setVisibility(View.GONE);
            rlNetStatus.setVisibility(View.VISIBLE);
        } else {
            // With posts already on screen, a code other than 200 or 205 only shows a toast and
            // keeps the current list.
            if (response.getC() != 200&&response.getC()!=205) {
                Toast.makeText(
                        this,
                        getResources().getString(R.string.net_connect_error),
                        Toast.LENGTH_SHORT).show();
            }
        }

        // This cleanup runs for every reply, so every loading indicator, the pull header, the
        // request flag and the refresh spin are reset even after an error.
        remind.setVisibility(View.GONE);
        ivLoading.setVisibility(View.GONE);
        pullListView.onRefreshComplete();
        isRequestingData = false;
        ivRefresh.clearAnimation();
        ivRefresh.setEnabled(true);
    }

    // 返回键关闭页面
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and removes it from the application's list. The key is still
        // passed to the superclass afterwards, and all other keys go straight to it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                MyApplication.getInstance().removeActivity(ClassifyActivity.this);
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    //友盟自动页面跟踪
    public void onPause() {
        super.onPause();
        // Pairs with MobclickAgent.onResume below; both must be called for every pause and resume.
        MobclickAgent.onPause(this);
    }

    //友盟自动页面跟踪
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
}
