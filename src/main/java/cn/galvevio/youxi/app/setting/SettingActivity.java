/*
 * Builds a settings screen from groups of {icon resource, string resource} pairs and routes each
 * row click by a two-digit tag made of its group and row index. onCreate inflates all rows once,
 * and the first group depends on CommonUtils.isSDKMode. onResume, and a broadcast receiver
 * registered from onStart to onStop, both relabel the account row from the current Wyx login
 * state. Row clicks open GameUpdateActivity or CommonWebViewActivity, show CommonDialog or
 * FeedbackDialog, check for a new version, or log in and out; logging out clears cookies and the
 * "userInfo" preferences and then runs the same relabel.
 */
package cn.galvevio.youxi.app.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.galvevio.youxi.R;
import cn.galvevio.youxi.app.BaseActivity;
import cn.galvevio.youxi.app.gameupdate.GameUpdateActivity;
import cn.galvevio.youxi.pay.sdk.Wyx;
import cn.galvevio.youxi.pay.sdk.util.WyxAsyncRunner;
import cn.galvevio.youxi.ui.customdialog.CommonDialog;
import cn.galvevio.youxi.ui.customdialog.FeedbackDialog;
import cn.galvevio.youxi.util.CommonUtils;
import cn.galvevio.youxi.util.JSONUtils;
import cn.galvevio.youxi.util.NetWorkHelper;
import cn.galvevio.youxi.util.PhoneUtils;
import cn.galvevio.youxi.util.StringUtils;
import cn.galvevio.youxi.util.WyxUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "SettingActivity"; 
	private LayoutInflater mInflater; 		// 加载inflate对象
	private RelativeLayout gamehall_setting_item;// 列表每项对象
	private LinearLayout container; 		// 列表父容器

	/**
	 * mInstance is used where an Activity is needed (runOnUiThread, authorize, getPackageInfo),
	 * and mContext is the application context used for resources and toasts; both are set in
	 * onCreate before any click can arrive.
	 */
	private Activity mInstance = null;
	private Context mContext = null;
	private int groupCnt = 4; //列表总的分组数
	/**
	 * Set once in onCreate, this decides three things: which rows group 0 holds, what tag "00"
	 * does, and the child index of the account row in setAccountView.
	 */
	boolean isSDKMode = false;
	private WeiboReceiver weiboReceiver = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gamehall_setting);
		mInstance = this;
		mContext = getApplicationContext();
		FrameLayout headerview = (FrameLayout) findViewById(R.id.gamehall_setting_headerview);
		((TextView) findViewById(R.id.gamehall_pagename)).setText("设置");
		ImageButton leftBtn=(ImageButton)headerview.findViewById(R.id.gamehall_leftBtn);
		leftBtn.setOnClickListener(this);
		leftBtn.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_title_back_btn"));
		leftBtn.setVisibility(View.VISIBLE);
		
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		//定义存储Item的ArrayList数组容器，其成员是int[][],创建时初始化为分组的总数
		ArrayList<int[][]> groups = new ArrayList<int[][]>(groupCnt);
		
		// Read before building the groups because it decides whether group 0 has one row or two.
		isSDKMode = CommonUtils.isSDKMode(mContext);
		
		if(isSDKMode){
			//sdk模式下，组1（组下标为0）只有一个Item(游戏升级)
			int[][] category1 = {
					{CommonUtils.getResId(mContext, "gamehall_icon_download"),R.string.gamehall_icon_download}
			};
			groups.add(category1);
		}else{
			//非sdk模式下，组1（组下标为0）：Item1(检查更新)、Item2(游戏升级)
			int[][] category1 = {
					{CommonUtils.getResId(mContext, "gamehall_icon_update"),R.string.gamehall_icon_update},
					{CommonUtils.getResId(mContext, "gamehall_icon_download"),R.string.gamehall_icon_download}
			};
			groups.add(category1);
		}

		//组2（组下标为1）：2个Item
		int[][] category2 = { 
				{CommonUtils.getResId(mContext, "gamehall_icon_weibo"),R.string.gamehall_icon_weibo},
				{CommonUtils.getResId(mContext, "gamehall_icon_web"), R.string.gamehall_icon_web},
		}; 
		 
		//组3（组下标为2）：3个Item
		int[][] category3 = { 
				{CommonUtils.getResId(mContext, "gamehall_icon_opinion"),R.string.gamehall_icon_opinion},
				{CommonUtils.getResId(mContext, "gamehall_icon_cooperation"), R.string.gamehall_icon_cooperation},
				{CommonUtils.getResId(mContext, "gamehall_icon_about"), R.string.gamehall_icon_about}
		}; 
		//组4（组下标为3）：1个Item
		int[][] category4 = { 
				{CommonUtils.getResId(mContext, "gamehall_icon_account"),R.string.gamehall_icon_account}
		}; 
		//将成员添加到groups中
		groups.add(category2); 
		groups.add(category3); 
		groups.add(category4); 
		
		//得到放置条目的容器LinearLayout
		container = (LinearLayout) findViewById(R.id.gamehall_settingcontainer);
	    //循环创建列表条目 
		
		for(int i = 0;i < groups.size(); i++){ 
			// Each entry of temp is {icon resource id, text resource id}, read below as temp[j][0]
			// and temp[j][1].
			int[][] temp=groups.get(i); 
			for(int j = 0;j <temp.length; j++){
	    		//加载布局组件
				gamehall_setting_item = (RelativeLayout)mInflater.inflate(R.layout.gamehall_setting_item, null); 
				container.addView(gamehall_setting_item); 
	    		//取得每项布局中的图标和文本ID
				ImageView gamehall_settingimage = (ImageView) gamehall_setting_item.findViewById(R.id.gamehall_settingimage);
				TextView gamehall_settingtext = (TextView) gamehall_setting_item.findViewById(R.id.gamehall_settingtext);
	    		//用（组下标1位+成员下标1位）的标签标识条目，第一位组下标（0-9），第二位成员下标（0-9）
				//布局（0位）固定图标
				gamehall_settingimage.setBackgroundResource(temp[j][0]); 
	    		//布局（1位）固定文本
				gamehall_settingtext.setText(getString(temp[j][1]));
	    		//得到布局参数
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gamehall_setting_item.getLayoutParams(); 
	    		//根据不同的组加载不同的背景
				
				if(j == 0){ 
					params.topMargin = 20; 
					// This test assumes groupCnt equals the number of groups added.
					if(i==groupCnt-1){
						gamehall_setting_item.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_accountbg_selector"));
					}else if(i==0){
						if(isSDKMode){
							gamehall_setting_item.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_accountbg_selector"));
						}else{
							gamehall_setting_item.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_settingbg1_selector"));
						}
					}else{
						gamehall_setting_item.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_settingbg1_selector"));
					}
	    		}else if(j == (temp.length -1)){ 
	    			gamehall_setting_item.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_settingbg2_selector")); 
	    		}else{ 
	    			gamehall_setting_item.setBackgroundResource(CommonUtils.getResId(mContext, "gamehall_settingbg3_selector")); 
	    		} 
	    		// For example, group 2 row 1 gets tag "21", which onClick matches; one digit per
	    		// index only works while every group and row index stays below 10.
	    		gamehall_setting_item.setTag(i+""+j);
	    		gamehall_setting_item.setOnClickListener(this); 
	    		// These margins are set on the same params object the container already holds, so
	    		// they apply to every row at layout.
	    		params.leftMargin = 10; 
	    		params.rightMargin = 10; 
    		} 
    	} 
	}
	@Override
	protected void onStart() {
		super.onStart();
		// A new receiver is made on each start so that it pairs with the unregister in onStop; the
		// action string must match the one the broadcaster sends.
		weiboReceiver = new WeiboReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.GAMEHALL_WEIBO");
		registerReceiver(weiboReceiver, filter);
	}
	@Override
	protected void onStop() {
		super.onStop();
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// and that exception is swallowed here so stopping never fails.
		try {
			unregisterReceiver(weiboReceiver);
		} catch (IllegalArgumentException ex) {
		}
		getBaseApplication().cancelToast();
	}
	
    protected void onResume() {      
    	super.onResume();
    	// initLoginView runs before setAccountView so the screen reflects a login or logout made
    	// in another activity before it is shown again.
    	initLoginView();
    	setAccountView();
    }
    
    private void setAccountView(){
		View accountItem = null;
		if(isSDKMode){
			// The account row is the last child. SDK mode has 1+2+3+1 = 7 rows, so its index is 6;
			// otherwise there are 2+2+3+1 = 8 rows, so its index is 7. Changing any group's size
			// means changing these indexes.
			accountItem = container.getChildAt(6);
		}else{
			accountItem = container.getChildAt(7);
		}
		if(accountItem!=null){
			TextView gamehall_settingtext=(TextView)accountItem.findViewById(R.id.gamehall_settingtext);
			// The label says log out when logged in and bind an account otherwise, matching the
			// branch taken for tag "30".
			if(Wyx.getInstance().isLogin(mContext)){
				gamehall_settingtext.setText("注销微博登录");
			}else{
				gamehall_settingtext.setText("绑定微博帐号");
			}		
		}
    }
	public void onClick(View v) {
		if(v.getId() == R.id.gamehall_leftBtn){
			finish();
		}else{
			// The back button is matched by id first because only the rows are given tags here, so
			// getTag would have nothing to convert for it.
			String tag = v.getTag().toString();
			// In SDK mode group 0 holds only the game upgrade row, so "00" opens
			// GameUpdateActivity; otherwise "00" is the check-for-update row.
			if (tag.equals("00")) {  //点击检查更新/游戏升级
				if(isSDKMode){
					Log.e(TAG, "点击了游戏升级");
					Intent intent = new Intent();
					intent.setClass(this, GameUpdateActivity.class);
					startActivity(intent);
				}else{
					Log.e(TAG, "点击了检查更新");
					// The version check only runs with a network; without one the user just sees
					// the no-network toast.
					if(NetWorkHelper.isNetAvailable(mContext)){
						this.getNewVersions(mInstance);
					}else{
						Toast.makeText(mContext, R.string.gamehall_network_null, Toast.LENGTH_LONG).show();
					}
				}
			}
			// "01" exists only outside SDK mode, where game upgrade is the second row of group 0.
			if (tag.equals("01")) {  //点击游戏升级
				Log.e(TAG, "点击了游戏升级");
				Intent intent = new Intent();
				intent.setClass(this, GameUpdateActivity.class);
				startActivity(intent);
			}
			
			//以下跳转到官方微博、官方网站
			if (tag.equals("10")) {
				Log.e(TAG, "点击了官方微博");
				Intent intent = new Intent();
				intent.putExtra("title", "官方微博");
				intent.putExtra("url", "http://social.example/u/1000000000");
				intent.setClass(this, CommonWebViewActivity.class);
				startActivity(intent);
				
			}
			if (tag.equals("11")) {
				Log.e(TAG, "点击了官方网站");
				Intent intent = new Intent();
				intent.putExtra("title", "官方网站");
				intent.putExtra("url", "http://portal.example");
				intent.setClass(this, CommonWebViewActivity.class);
				startActivity(intent);
			}
			
			// Feedback is posted through mWyx.sendFeed only after isValidated below accepts the
			// text.
			if (tag.equals("20")) { //点击了意见反馈
				Log.e(TAG, "点击了意见反馈");
				FeedbackDialog feedbackDialog = new FeedbackDialog(SettingActivity.this, new FeedbackDialog.CallBack() {
					
					@Override
					public void onComplete(String content) {
						PackageInfo pi = PhoneUtils.getPackageInfo(mInstance);
						// All spaces are removed from the text the user typed.
						String c = content.replaceAll(" ", "");
						
						StringBuffer sb = new StringBuffer();
						sb.append("@示例账号");
						sb.append("#微游戏Android版意见反馈#");
						sb.append("版本："+pi.versionName);
						sb.append("，"+Build.MANUFACTURER);
						sb.append("、");
						sb.append(Build.MODEL);
						sb.append("，系统：");
						sb.append(Build.VERSION.RELEASE);
						sb.append("————");
						sb.append(c);
						// Removing spaces a second time also strips them from the version,
						// manufacturer, model and release strings, so a model name with a space in
						// it is sent with that space removed.
						String feedContent = sb.toString().replace(" ", "");
						mWyx.sendFeed(feedContent, 0, new WyxAsyncRunner.ResponseListener(){

							@Override
							public void onComplete(String response) {
								// A blank response counts as a failure. A JSON response with
								// "error_code" shows its "error" text, or the generic failure text
								// if that is blank. Any other response counts as success.
								if(!StringUtils.isBlank(response)){
									JSONObject obj = JSONUtils.parse2JSONObject(response);
									if(obj.has("error_code")){
										String err = JSONUtils.getString(obj, "error");
										if(StringUtils.isBlank(err)){
											showToast("提交意见反馈失败~");
										}else{
											showToast(err);
										}
									}else{
										showToast("您的意见反馈已提交，谢谢~");
									}
								}else{
									showToast("提交意见反馈失败~");
								}
							}

							@Override
							public void onFail(Exception e) {
								showToast("提交意见反馈失败~");
							}
							
							// Every result passes through runOnUiThread, so the toast is shown on
							// the main thread whichever thread calls back.
							private void showToast(final String text){
								mInstance.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
									}
								});
							}
						});
					}
					
					@Override
					public void onCancel() {
						
					}
					
					@Override
					public boolean isValidated(String content) {
						// Returns true only for text that is not blank, is at most 100 characters
						// and comes from a logged-in user. For example, 101 characters is rejected
						// with a toast and the dialog gets false.
						boolean value = false;
						if(StringUtils.isBlank(content)){
							Toast.makeText(mContext, "您好像什么都没有写~", Toast.LENGTH_SHORT).show();
						}else if(content.length()>100){
							Toast.makeText(mContext, "您填写的建议太多了哦~", Toast.LENGTH_SHORT).show();
						}else if(!mWyx.isLogin(mContext)){
							Toast.makeText(mContext, "您还没有登录哦~", Toast.LENGTH_SHORT).show();
							// When the user is not logged in, authorization also starts, so the
							// user can log in and then submit again.
							mWyx.authorize(mInstance, new AuthDialogListener());
						}else{
							value = true;
						}
						return value;
					}
				});
				feedbackDialog.show();
			}

			if (tag.equals("21")) { //点击了诚邀合作
				Log.e(TAG, "点击了诚邀合作");
				CommonDialog dialog = new CommonDialog(this, R.layout.gamehall_aboutme_dialog, getString(R.string.gamehall_connect_txt), null);
				dialog.show();
			}

			// "22" is the third row of group 2 and shows the about dialog with the version string
			// filled into the text.
			if (tag.equals("22")) {
				String version = getString(R.string.gamehall_version_text);
				CommonDialog dialog = new CommonDialog(this, R.layout.gamehall_aboutme_dialog, getString(R.string.gamehall_aboutme_txt,version), null);
				dialog.show();			}
			if (tag.equals("23")) {
				Log.e(TAG, "点击了关于");
				String version = getString(R.string.gamehall_version_text);
				CommonDialog dialog = new CommonDialog(this, R.layout.gamehall_aboutme_dialog, getString(R.string.gamehall_aboutme_txt,version), null);
				dialog.show();			
				}
			if (tag.equals("30")) { //点击了账号切换
				Log.e(TAG, "点击了账号切换");
				// A logged-in user is asked to confirm logout; otherwise tapping the row starts
				// authorization instead.
				if(Wyx.getInstance().isLogin(this.mContext)){
					CommonDialog dialog = new CommonDialog(this, R.layout.gamehall_confirm_dialog, "是否注销当前帐号？",new CommonDialog.CallBack() {
						
						@Override
						public void onComplete(String content) {
							WyxUtil.clearCookies(SettingActivity.this.mContext);
							// Every key in "userInfo" is removed. commit writes synchronously, so
							// the prefs are already empty when the two view refreshes below run.
							SharedPreferences sp=SettingActivity.this.mContext.getSharedPreferences("userInfo",Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sp.edit();
							editor.clear();
							editor.commit();
					    	initLoginView();
							setAccountView();
						}
						
						@Override
						public void onCancel() {
							
						}
					} );
					dialog.show();
				}else{
					mWyx.authorize(mInstance, new AuthDialogListener());
				}
				
			}
		}
	}
	/**
	 * Any broadcast with the registered action refreshes the login view and the account row label,
	 * so a login finished elsewhere shows here without a restart.
	 */
	class WeiboReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			initLoginView();
			setAccountView();
		}
	}   
}
