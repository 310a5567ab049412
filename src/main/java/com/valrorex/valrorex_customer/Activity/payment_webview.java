/*
 * Runs a card payment inside a WebView and turns the gateway's JSON reply into either a booking or
 * a cancellation. onCreate reads the trip details passed in the Intent, builds the gateway URL
 * from CommonFunction constants and loads it. Each link followed in the page goes through
 * YourWebClient, which loads it and also POSTs the same URL on a worker thread. The worker parses
 * the reply into the str_* fields, sets show_handler and messages a Handler on the UI thread. That
 * handler reads those fields to show a toast, start OrderIDPayTask or close the booking. The back
 * key and the toolbar arrow both open a confirm-to-cancel dialog instead of leaving.
 */
package com.valrorex.valrorex_customer.Activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valrorex.valrorex_customer.R;
import com.valrorex.valrorex_customer.Supports.CommonFunction;
import com.valrorex.valrorex_customer.Supports.OrderIDPayTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class payment_webview extends AppCompatActivity {

	 WebView myWebView;
	YourWebClient wc;
	/**
	 * Translucent full-screen dialog reused by every back() call to ask whether to cancel the
	 * payment.
	 */
	Dialog add_dialog;
	CommonFunction cf;
	SharedPreferences sh_Pref;
	/**
	 * Start URL built once in onCreate; the url parameters of ReadHttpResponse and
	 * shouldOverrideUrlLoading shadow this field.
	 */
	String url ="";
	/**
	 * Gateway parameters are copied from CommonFunction constants; result and str_message are
	 * filled by the worker thread in YourWebClient from the JSON reply.
	 */
	String str_pspid ="",str_cardBrand ="",str_acceptUrl ="",str_exceptionUrl="",str_paramPlus ="",str_shaSign ="",str_aliasId="",str_storePermanently="",
			result="",str_message="";
	/**
	 * Tells the UI-thread handler what the worker found: 1 means str_status holds a result to act
	 * on, 2 means str_message should be toasted; the handler sets it back to 0 after use.
	 */
	int show_handler=0;
	private ProgressBar progress;
	TextView Tv_progrss;
	public static ActionBar actionBar;

	/**
	 * Filled from the last entry of the reply's product array; of these, only str_status is read
	 * afterwards, by the handler.
	 */
	String str_amount="",str_payid="",str_status="",str_ncerror="";
	boolean flag=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		  // Each of these extras must be present: getStringExtra returns null for a missing key,
		  // and toString() would then throw before the layout is set. They are kept to be handed
		  // to OrderIDPayTask after a successful payment.
		  str_distance=getIntent().getStringExtra("distance").toString();
		  str_fare=getIntent().getStringExtra("fare").toString();
		  str_date=getIntent().getStringExtra("date").toString();
		  str_time=getIntent().getStringExtra("time").toString();
		  str_cartype=getIntent().getStringExtra("cartype").toString();
		  
		  str_bookingType=getIntent().getStringExtra("bktype").toString();
		  str_cardtype=getIntent().getStringExtra("cardtype").toString();
		  str_paytype=getIntent().getStringExtra("paytype").toString();
		setContentView(R.layout.activity_payment_webview);
		
		cf=new CommonFunction(this);
		wc = new YourWebClient();
		add_dialog=new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		  setSupportActionBar(toolbar);
		    actionBar = getSupportActionBar();
		 
		actionBar.setDefaultDisplayHomeAsUpEnabled(true);
		
				actionBar.setDisplayHomeAsUpEnabled(true);		 
		 toolbar.setNavigationOnClickListener(new View.OnClickListener() {
		     @Override
		     public void onClick(View v) {
		      back();
		     }
		    });
		 System.out.println("constructor=="+str_distance+str_fare+str_date+str_time+str_cartype+str_bookingType+str_cardtype+str_paytype);
		 // Turns on StrictMode's default thread and VM policies, so disk or network access on the
		 // main thread gets reported.
		 StrictMode.enableDefaults();
		 	str_pspid=CommonFunction.Str_ACCOUNT_PSPID;
			System.out.println("sample0"+str_pspid);
			str_cardBrand= CommonFunction.Str_CARD_BRAND;
			str_acceptUrl= CommonFunction.Str_PARAMETERS_ACCEPTURL;
			str_exceptionUrl= CommonFunction.Str_PARAMETERS_EXCEPTIONURL;
			str_paramPlus= CommonFunction.Str_PARAMETERS_PARAMPLUS;
			str_shaSign= CommonFunction.Str_SHASIGNATURE_SHASIGN;
			str_aliasId= CommonFunction.Str_ALIAS_ALIASID;
			str_storePermanently=CommonFunction.Str_ALIAS_STORE_PERMANENTLY;
			// An alias id equal to "0" leaves ALIAS.ALIASID out of the query; any other value adds
			// it right after ACCOUNT.PSPID, and the rest of the query is the same in both forms.
			// Values are joined as they are.
			if(str_aliasId.equals("0")){
				System.out.println("empty ALIAS.ALIASID");
			url=CommonFunction.pay_api+"ACCOUNT.PSPID="+str_pspid+"&ALIAS.STOREPERMANENTLY="+str_storePermanently+
						"&CARD.BRAND="+str_cardBrand+"&PARAMETERS.ACCEPTURL="+str_acceptUrl+"&PARAMETERS.EXCEPTIONURL="+str_exceptionUrl+
						"&PARAMETERS.PARAMPLUS="+str_paramPlus+"&SHASIGNATURE.SHASIGN="+str_shaSign;
			System.out.println("ACCOUNT.PSPID="+str_pspid+"&ALIAS.STOREPERMANENTLY="+str_storePermanently+
					"&CARD.BRAND="+str_cardBrand+"&PARAMETERS.ACCEPTURL="+str_acceptUrl+"&PARAMETERS.EXCEPTIONURL="+str_exceptionUrl+
					"&PARAMETERS.PARAMPLUS="+str_paramPlus+"&SHASIGNATURE.SHASIGN="+str_shaSign);
			}else{
				System.out.println("ALIAS.ALIASID");
				url=CommonFunction.pay_api+"ACCOUNT.PSPID="+str_pspid+"&ALIAS.ALIASID="+str_aliasId+"&ALIAS.STOREPERMANENTLY="+str_storePermanently+
						"&CARD.BRAND="+str_cardBrand+"&PARAMETERS.ACCEPTURL="+str_acceptUrl+"&PARAMETERS.EXCEPTIONURL="+str_exceptionUrl+
						"&PARAMETERS.PARAMPLUS="+str_paramPlus+"&SHASIGNATURE.SHASIGN="+str_shaSign;
				System.out.println("ACCOUNT.PSPID="+str_pspid+"&ALIAS.ALIASID="+str_aliasId+"&ALIAS.STOREPERMANENTLY="+str_storePermanently+
						"&CARD.BRAND="+str_cardBrand+"&PARAMETERS.ACCEPTURL="+str_acceptUrl+"&PARAMETERS.EXCEPTIONURL="+str_exceptionUrl+
						"&PARAMETERS.PARAMPLUS="+str_paramPlus+"&SHASIGNATURE.SHASIGN="+str_shaSign);
			}
				myWebView = (WebView) findViewById(R.id.webView1);
				progress = (ProgressBar) findViewById(R.id.progressBar);
				Tv_progrss=(TextView)findViewById(R.id.pd_text);
				// Progress bar and its label stay hidden until onPageStarted shows them.
				progress.setVisibility(View.GONE);
				Tv_progrss.setVisibility(View.GONE);
				// The client is set before loadUrl so the first load already reaches onPageStarted
				// and onPageFinished; the chrome client feeds load progress to setValue.
				myWebView.setWebViewClient(wc);
				myWebView.setWebChromeClient(new MyWebChromeClient());
				myWebView.getSettings().setLoadsImagesAutomatically(true);
				myWebView.getSettings().setJavaScriptEnabled(true);
				myWebView.getSettings().setBuiltInZoomControls(true);
				myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
				myWebView.loadUrl(url);
			progress.setProgress(0);
	}
	
	/**
	 * The content view is set again on each call, so the buttons are looked up and their listeners
	 * attached afresh every time. setCancelable(false) means the dialog closes only through one of
	 * its two buttons.
	 */
	private void back()
	{
		add_dialog.setCancelable(false);
		add_dialog.getWindow().setContentView(R.layout.custom_dialog);
		 add_dialog.show();
		 TextView tv_head=(TextView) add_dialog.findViewById(R.id.textView1);
		 TextView tv_no=(TextView) add_dialog.findViewById(R.id.textView2);
		 TextView tv_msg=(TextView) add_dialog.findViewById(R.id.textView3);
		 tv_head.setText(getResources().getString(R.string.adh_ClosePayment));
		 tv_msg.setText(getResources().getString(R.string.ad_wantCancelPayment));
		 Button btn_cancel=(Button) add_dialog.findViewById(R.id.cancelbtn);
		 btn_cancel.setOnClickListener(new View.OnClickListener()
		 {

			@Override
			public void onClick(View v) {
				// This button abandons the booking through CommonFunction.close_booking.
				cf.close_booking(payment_webview.this);
				
			}
		 });
		 
		 Button btn_ok=(Button) add_dialog.findViewById(R.id.okbtn);
		 btn_ok.setOnClickListener(new View.OnClickListener()
		 {

			@Override
			public void onClick(View v) {
				// This button only closes the dialog and leaves the payment page open.
				add_dialog.dismiss();
				
			}
		 });
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is consumed so the activity is not left directly; the dialog decides.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.logo_menu, menu);
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		 // The menu item is shown but disabled, so tapping it does nothing.
		 MenuItem item = menu.findItem(R.id.menu_item);
	        item.setEnabled(false);
		return super.onPrepareOptionsMenu(menu);

	}			
	
	/**
	 * Blocking GET, so it must run off the main thread. On status 200 the body lines are joined
	 * with their line breaks dropped (lines "a" and "b" give "ab"). Any other status logs an error
	 * and returns an empty string, and a protocol or I/O error returns null.
	 */
	public  String ReadHttpResponse(String url) {
		 StringBuilder sb = new StringBuilder();
		    HttpClient httpclient = new DefaultHttpClient();
		    HttpGet httpget = new HttpGet(url);
		    HttpResponse response;
		    try
		    {
		        response = httpclient.execute(httpget);
		        StatusLine sl=response.getStatusLine();
		        int sc=sl.getStatusCode();
		        System.out.println("status code"+String.valueOf(sc));
		        if(sc == 200){
		        	 System.out.println("payment successfull");
		        	 HttpEntity ent = response.getEntity();
			            InputStream inpst = ent.getContent();
			            BufferedReader rd = new BufferedReader(new InputStreamReader(inpst), 65000);
			            String line;
			            while ((line = rd.readLine()) != null)
			            {
			                sb.append(line);
			                System.out.println("line in while=="+line);
			            }
			            rd.close();
		        }else{          
		        Log.e("log_tag", "I didn't  get the response!");
		        }
		       
		    }
		    catch (ClientProtocolException e) {  e.printStackTrace(); return null; }
		    catch (IOException e)  {e.printStackTrace(); return null; }
		  
		    return sb.toString();
		    
	}
	
	/**
	 * Forwards each load progress value, 0 to 100, to the progress bar through setValue.
	 */
	private class MyWebChromeClient extends WebChromeClient {

	    
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}
	}

	public void setValue(int progress) {

		this.progress.setProgress(progress);
	}// end setValue

	
	private class YourWebClient extends WebViewClient {
		HttpClient httpclient=null;
		HttpResponse response=null;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, final String url) {	
			if (CommonFunction.IsInternetOn())
			{
				try {
					 System.out.println("payment url=="+url);
				   view.loadUrl(url);
				   // Connectivity is checked a second time after the page load has been started.
				   if (CommonFunction.IsInternetOn()) {
						//Creating new thread to avoid Main UI class
						new Thread() {
							// A handler for handlemessage things
							private Handler handler = new Handler() {
								// This handler is created while the Thread subclass is being
								// built, which happens on the UI thread, so it is bound to the
								// main looper and handleMessage runs there. That is why it may
								// show toasts and start OrderIDPayTask.
								@Override
								public void handleMessage(Message msg) {
									//Chek the reponse
									if (show_handler == 1) {	
										System.out.println("payment STATUS==="+str_status);
									    // Status "5" shows the success toast and starts
									    // OrderIDPayTask with the trip details from the Intent;
									    // "222" shows the cancel toast and closes the booking; any
									    // other status only resets show_handler.
									    if(str_status.equals("5")){
										    		Toast.makeText(payment_webview.this, getResources().getString(R.string.tst_YourPaySuccess),Toast.LENGTH_LONG).show();
											    	OrderIDPayTask orderid=new OrderIDPayTask(payment_webview.this, cf.Str_userId, str_distance, str_fare, str_date, str_time, str_cartype, str_bookingType, str_cardtype, str_paytype);
											    	orderid.execute();
									    }
									    else if(str_status.equals("222")){							    
									    	Toast.makeText(payment_webview.this, getResources().getString(R.string.tst_yourPayCanceld),Toast.LENGTH_LONG).show();
									    	cf.close_booking(payment_webview.this);
										}
									    
									   
									   System.out.println("payment success handrle");
									
									show_handler = 0;
								
									}else if(show_handler == 2){
										show_handler = 0;
										Toast.makeText(payment_webview.this,str_message, Toast.LENGTH_SHORT).show();
									}
								}
							};

							public void run() {
								// Gives the worker thread a Looper of its own; the handler above
								// keeps the UI thread's looper, so sendEmptyMessage hands control
								// back to the main thread.
								Looper.prepare();
								try {
								
									HttpClient httpclient = new DefaultHttpClient();
			                    	HttpPost httppost = new HttpPost(url);
			                    	  ResponseHandler<String> responseHandler = new BasicResponseHandler();
			                          // BasicResponseHandler returns the body as a string only for
			                          // statuses below 300; higher statuses throw and land in the
			                          // catch below with the generic message.
			                          String response = httpclient.execute(httppost, responseHandler);
			                    	
			                          System.out.println("payment response"+response.toString());
			                          Log.d("payment response", response.toString());
			                          JSONObject json = new JSONObject(response);
			                          result=json.getString("success");
			                             // The "success" field must be numeric text. "0" toasts
			                             // the reply's message, while "1" and "2" read the product
			                             // array and go to the status branch. Any other number
			                             // sends no message, and non-numeric text throws into the
			                             // catch.
			                             if(Integer.parseInt(result)==0){
					                        	 System.out.println("payment failure");
					                          str_message=json.getString("message");				
					 						show_handler = 2;
					 						handler.sendEmptyMessage(0);
					                       
			                             }
			                             else if(Integer.parseInt(result)==1){
					                         	 System.out.println("payment success");
					                           JSONArray data = json.getJSONArray("product");							
										       System.out.println("payment res length="+data.length());
											   // Each pass overwrites the same fields, so with two
											   // entries only the values of the second remain.
											   for(int i=0;i<data.length();i++){				
													JSONObject c = data.getJSONObject(i);
											        System.out.println("payment FOR LOOP s="+1);
											        str_amount=c.getString("amount");
											        System.out.println("payment res amount=="+str_amount);
											        str_payid=c.getString("PAYID");
											        System.out.println("payment res payid=="+str_payid);
											        str_orderid=c.getString("orderID");
											        System.out.println("payment res orderid=="+str_orderid);
											        str_status=c.getString("STATUS");
											        System.out.println("payment res status"+str_status);
											        str_ncerror=c.getString("NCERROR");
											        System.out.println("payment res ncerror=="+str_ncerror);
											   }			                        	 
					 						show_handler = 1;
					 						handler.sendEmptyMessage(0);
			                          }
			                             else if(Integer.parseInt(result)==2){			
										       // Only STATUS and message are read here; amount and
										       // the ids keep whatever they held before.
										       JSONArray data = json.getJSONArray("product");						
										       System.out.println("length="+data.length());
											   for(int i=0;i<data.length();i++){
												   System.out.println("payment FOR LOOP s="+2);
													JSONObject c = data.getJSONObject(i);
											        str_status=c.getString("STATUS");
											        System.out.println("payment status=="+str_status);
											        str_message=c.getString("message");	
											        System.out.println("payment str_message=="+str_message);
											   }	
											   		// The status branch of the handler looks only at
											   		// str_status, so the message read here is not
											   		// toasted.
											   		show_handler = 1;
					 								handler.sendEmptyMessage(0);			
					                        }
									
								} catch (Exception e) {
									// Any failure in the request, in parsing or from a missing
									// JSON key ends here and shows one generic toast through
									// show_handler 2.
									str_message = "Something went wrong, Please try again later";
									show_handler = 2;
									handler.sendEmptyMessage(0);
								}
							};

						}.start();

				   }
				   else {
						Toast.makeText(payment_webview.this,"Please enable internet connection", Toast.LENGTH_SHORT).show();
						cf.close_booking(payment_webview.this);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
		}
			else
			{
				Toast.makeText(payment_webview.this,"Please enable internet connection", Toast.LENGTH_SHORT).show();
				cf.close_booking(payment_webview.this);
			}
		return true;
		
		}
		
		/**
		 * Called for each resource the page loads; losing connectivity at any point toasts and
		 * closes the booking.
		 */
		public void onLoadResource(WebView view, String url) {
			if (!CommonFunction.IsInternetOn()) {
				Toast.makeText(payment_webview.this,"If you would to make Payment, Please enable internet connection", Toast.LENGTH_SHORT).show();
				cf.close_booking(payment_webview.this);
			}
		}

		/**
		 * Undoes onPageStarted: clicks are allowed again, the bar and label are hidden and the bar
		 * is forced to 100. Errors here are printed and ignored.
		 */
		public void onPageFinished(WebView view, String url) {

			try {
				view.setClickable(true);
				progress.setVisibility(View.GONE);
				Tv_progrss.setVisibility(View.GONE);
				progress.setProgress(100);
			} catch (Exception e) {
				System.out.println("pagefinish"+e.getMessage());
				e.printStackTrace();
			}

		}

		/**
		 * Blocks clicks on the page while it loads and shows the bar from 0.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			
			view.setClickable(false);
				progress.setVisibility(View.VISIBLE);
				Tv_progrss.setVisibility(View.VISIBLE);
				progress.setProgress(0);

		}

		

		/**
		 * Reads the whole stream, appending a line break after every line including the last, so
		 * "a\nb" comes back as "a\nb\n". An I/O error stops reading and returns what was read so
		 * far.
		 */
		public String convertToString(InputStream inputStream) {
			String str = "";
			StringBuffer sb = new StringBuffer();
			BufferedReader r = new BufferedReader(new InputStreamReader(
					inputStream), 65728);

			String line = "";
			try {
				while ((line = r.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {

			}

			str = sb.toString();
			return str;
		}
	}
	/**
	 * Trip details copied from the Intent in onCreate; str_orderid is filled from the payment
	 * reply.
	 */
	String str_orderid="",str_distance="",str_fare="",str_date="",str_time="",str_cartype="",str_bookingType="",str_cardtype="",str_paytype="";
	
}
