/*
 * Builds a recharge dialog in code: a vertical layout holding a prompt, a spinner of thirteen
 * amounts, a line showing the coin count, and a row with confirm and cancel buttons. Picking an
 * amount stores it in payMoneyNum and shows ten coins per unit. Confirming closes the dialog held
 * in GameHandler.dialog1 and posts a Message to the owning activity's gameHandler. That Message
 * carries the user fields and the amount. The constructor writes the user fields into static
 * members, so the confirm handler always sends the values from the most recently built dialog.
 */
package com.welvavex.lying.maingamesnsfun;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MlyDialog extends Dialog {

	private static final String paycode[] = {"30000271012101","30000271012102","30000271012103","30000271012104","30000271012105","30000271012106","","",""};
	private EditText numInput;
	private int rechargeNum = 1;
	private String payNum = paycode[0];
	public static String userName ;
	public static String serverId;
	public static String loginName;
	private int payMoneyNum = 0;
	/**
	 * Each index matches the spinner entry at the same position in list, so one position selects
	 * both label and amount; for example, position 2 shows "30元" and gives 30.
	 */
	private static final int payMoney[] = {5,10,30,50,100,200,500,1000,2000,5000,10000,20000,50000};
	private TextView textView1;
	private Spinner mySpinner;
	private ArrayAdapter<String> adapter;
	private TextView textView2;
	private Button button1;
	private TextView myTextView;
	private Animation myAnimation;
	private MlyDialog dialogSelf;
	private Wly_Uqee mycontext;
	
	@SuppressWarnings("static-access")
	public MlyDialog(Context context, String username, String serverid, String loginname) {
		super(context);
		
		// These are static fields written through the instance, so every new dialog overwrites the
		// values that all instances share.
		this.userName = username;
		this.serverId = serverid;
		this.loginName = loginname;
		// The context must be a Wly_Uqee, or this cast throws ClassCastException; mycontext is
		// only used to reach its gameHandler.
		this.mycontext = (Wly_Uqee)context;
		
		//线性布局，里面添加各个文本框等控件
		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		// Kept so the cancel listener can reach the dialog, because inside the anonymous listener
		// `this` is the listener itself.
		dialogSelf = this;
		
		//文本框1:提示选择充值金额
		textView1 = new TextView(context);
		textView1.setTextSize(18);
		textView1.setText("请选择需要充值的金额：");
		
		//下拉框,让用户选择充值的数额
		mySpinner = new Spinner(context);
        // 将可选内容与ArrayAdapter连接起来
        List<String> list = new ArrayList<String>();
        // The order of these labels must match payMoney, since onItemSelected uses the same
        // position to index both.
        list.add("5元");
        list.add("10元");
        list.add("30元");
        list.add("50元");
        list.add("100元");
        list.add("200元");
        list.add("500元");
        list.add("1000元");
        list.add("2000元");
        list.add("5000元");
        list.add("10000元");
        list.add("20000元");
        list.add("50000元");
        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, list);
        
        // 设置下拉列表的风格
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        mySpinner.setAdapter(adapter);     
        
      //文本框2:显示能兑换的金币数量
		textView2 = new TextView(context);
		textView2.setTextSize(18);
		textView2.setText("你能够兑换的金币的数量为：");
		
		LinearLayout ll1 = new LinearLayout(context);
		ll1.setOrientation(LinearLayout.HORIZONTAL);
		button1 = new Button(context);
		button1.setText("确认充值");
		button1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This closes the dialog referenced by GameHandler.dialog1, not dialogSelf.
				GameHandler.dialog1.cancel();
				
				// 开启支付界面
				Message msg = new Message();
				msg.arg1=5;
				
				Bundle data = new Bundle();
				data.putString("username", MlyDialog.userName);
				data.putString("serverId", MlyDialog.serverId);
				data.putString("loginname", MlyDialog.loginName);
				// Until onItemSelected has run, this is still its initial 0.
				data.putInt("payMoneyNum", payMoneyNum);
				
				msg.obj = data;
				// sendMessage only queues the message, so the handler processes the Bundle later
				// on its own looper thread.
				mycontext.gameHandler.sendMessage(msg);
				
			}
		});
		
		// 取消后，则将弹窗关闭
		Button cancelButton= new Button(context);
		cancelButton.setText("取消充值");
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogSelf.cancel();
			}
		});
		
		ll1.addView(button1);
		ll1.addView(cancelButton);	

		//线性布局添加各个小控件
		ll.addView(textView1);
		ll.addView(mySpinner);
		ll.addView(textView2);
		ll.addView(ll1);
		mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				textView1.setText("您选择的充值金额为：" +
				adapter.getItem(arg2));
				arg0.setVisibility(View.VISIBLE);
				// arg2 is the selected position, for example 4 gives "100元" and payMoneyNum 100.
				payMoneyNum = payMoney[arg2];
				// Coins are amount times ten, so choosing 50 shows 500.
				textView2.setText("你能够兑换的金币的数量为："+payMoney[arg2]*10);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Restores the initial prompt when the selection is cleared.
				textView1.setText("请选择需要充值的金额：");
				arg0.setVisibility(View.VISIBLE);			
			}
	
		});
		mySpinner.setOnTouchListener(new Spinner.OnTouchListener(){

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning false leaves the touch unconsumed, so the spinner still opens its
				// drop-down as usual.
				return false;
			}
			
		});
		mySpinner.setOnFocusChangeListener(new Spinner.OnFocusChangeListener(){

			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				arg0.setVisibility(View.VISIBLE);
				
			}});
		
	}

}
