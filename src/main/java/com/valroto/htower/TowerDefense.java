/*
 * Hosts the Cocos2d-x game screen and connects native game code to the Java billing and game-hall
 * libraries. Native code calls the static methods, and setSMSType hands a purchase type to the
 * handler thread. There sendSMS records the type in orderId and starts billing. The billing
 * callback reports success or failure back to native code with that same orderId, and on success
 * also posts the purchase through Tool. The static tSMS reference, set in onCreate, is what lets
 * the static entry points reach this instance.
 */
package com.valroto.htower;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.emagsoftware.gamebilling.api.GameInterface;
import cn.galvevio.youxi.pay.sdk.GameHall;

import com.cm.tools.Tool;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class TowerDefense extends Cocos2dxActivity{
	/**
	 * Set in onCreate; the static methods that use it expect onCreate to have run first.
	 */
	private static TowerDefense tSMS;
	private Cocos2dxGLSurfaceView mGLView;
	/*
	 * 道具计费adapter
	 * member
	 */
	private GameHall mGameHall = null;
	
	/**
	 * Created on the thread that constructs the activity, so billing starts on that thread's
	 * looper rather than on whichever thread called setSMSType.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			sendSMS(msg.what); // 发送短信
		}
	};
	
	
	/*
	 * id of the item currently being billed
	 */
	private int orderId = 0;

	/*
	 * 道具计费callback回调监听
	 * member
	 */
	GameInterface.BillingCallback billingCallback = new GameInterface.BillingCallback() {
		@Override
		public void onUserOperCancel(String s) {
			nativePayFail(orderId);
		}

		@Override
		public void onBillingSuccess(String s) {
			// Reads the orderId field when the callback fires, so it reports the type from the
			// most recent sendSMS call.
			nativePaySuccess(orderId);
			postBillingData(orderId);
		}

		@Override
		public void onBillingFail(String s) {
			nativePayFail(orderId);
		}
	};
	
	static {
		// Loads the native library that supplies exitGame, nativePaySuccess and nativePayFail; it
		// must be loaded before any of those methods is called.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        final String packageName = getApplication().getPackageName();
        super.setPackageName(packageName);
		setContentView(R.layout.game_demo);
		mGLView = (Cocos2dxGLSurfaceView) findViewById(R.id.game_gl_surfaceview);
		mGLView.setTextField((Cocos2dxEditText) findViewById(R.id.textField));
		
		GameInterface.initializeApp(this);
		// Publishes this instance so the static entry points can reach it.
		tSMS = this;
        Tool.openGame(this, "1007", "130501");
        // GameHall object init
        mGameHall = GameHall.getInstance(this);
        mGameHall.onCreate(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mGLView.onPause();
		mGameHall.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		mGameHall.onResume();

	}

	public static void moreGame() {
		System.out.println("moreGame");
		GameInterface.viewMoreGames(tSMS);
	}

	public static int isOpenMusic() {
		System.out.println("GameInterface.isMusicEnabled():"
				+ GameInterface.isMusicEnabled());
		return GameInterface.isMusicEnabled() ? 1 : 0;
	}

	public static void SMSExit() {
		GameInterface.exit(tSMS, new GameInterface.GameExitCallback() {
			@Override
			public void onConfirmExit() {
				exitGame();
			}
			@Override
			public void onCancelExit() {
			}
		});
	}

	public static long getCurrTime() {
		return System.currentTimeMillis();
	}

	public static native void exitGame();
	public static native void nativePaySuccess(int orderId);
	public static native void nativePayFail(int orderId);

	/**
	 * Posts a message instead of calling sendSMS directly, so billing runs on the handler's
	 * thread; message.what carries the type, so 3 reaches sendSMS as type 3.
	 */
	public static void setSMSType(int type) {

		Message message = new Message();
		message.what = type;
		tSMS.mHandler.sendMessage(message);
	}

	private void sendSMS(int type) {
		orderId = type;
		String pay = "";
		// Maps types 0 to 5 to billing codes; for example, type 3 selects "001".
		switch (type) {
		case 0:
			pay = "000";
			break;
		case 1:
			pay = "005";
			break;
		case 2:
			pay = "004";
			break;
		case 3:
			pay = "001";
			break;
		case 4:
			pay = "002";
			break;
		case 5:
			pay = "003";
			break;
		default:
			break;
		}
		GameInterface.doBilling(tSMS, true, true, pay, billingCallback);
	}
	
	/**
	 * Uses the same type-to-code mapping as sendSMS, plus a second argument that is "4" for types
	 * 0 and 1 and "2" for types 2 to 5.
	 */
	private void postBillingData(int orderId){
		switch (orderId) {
		case 0:
			Tool.startGamePay(this, "000", "4");
			break;
		case 1:
			Tool.startGamePay(this, "005", "4");
			break;
		case 2:
			Tool.startGamePay(this, "004", "2");
			break;
		case 3:
			Tool.startGamePay(this, "001", "2");
			break;
		case 4:
			Tool.startGamePay(this, "002", "2");
			break;
		case 5:
			Tool.startGamePay(this, "003", "2");
			break;
		default:
			break;
		}
		
	}
}
