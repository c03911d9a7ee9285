/*
 * Lets the user write a titled message with optional pictures and submit it through SOAP calls to
 * the SERVER_MSG service. Each chosen picture is saved to external storage and uploaded as Base64
 * through "addFJ". It is then shown as a rotated, cropped thumbnail. The attachment id from each
 * upload's callback is kept in fjids. The submit button joins those ids into one string and sends
 * them with the message through "addRetroaction". On success it returns RESULT_OK and closes.
 */
package com.ralvevo.wg.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvevo.wg.R;
import com.ralvevo.wg.WebServicesURL;
import com.ralvevo.wg.util.CloseActivityClass;
import com.ralvevo.wg.util.CommonUtils;
import com.ralvevo.wg.util.ImageTools;
import com.ralvevo.wg.util.SPUtils;
import com.ralvevo.wg.util.WebServiceUtils;
import com.ralvevo.wg.view.TitleBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * 信件发送页面
 */
public class MsgAddActivity extends Activity {
	private TitleBarView title_bar; //标题栏
	private ImageButton msg_add_imagebutton; //添加图片按钮
	/**
	 * Filled only from upload callbacks. A submit made before an upload's reply arrives leaves
	 * that picture's id out.
	 */
	private List<String> fjids; //附件id集合
	private EditText msg_add_title; //标题
	private EditText msg_add_content; //内容
	/**
	 * Holds the most recently chosen picture. It is replaced by its rotated version before
	 * cropping.
	 */
	private Bitmap image;
	private LinearLayout msg_add_pics;
	/**
	 *  初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CloseActivityClass.addActivity(this);
		setContentView(R.layout.msgadd);
		//寻找控件
		findView();
		//调用初始化方法
		init();
		//初始化标题栏方法
		initTitleView();
	
	}
	/**
	 *  寻找控件
	 */
	private void findView(){
		title_bar = (TitleBarView) findViewById(R.id.title_bar); //找到标题栏
		msg_add_imagebutton = (ImageButton) findViewById(R.id.msg_add_imagebutton);
		msg_add_title = (EditText) findViewById(R.id.msg_add_title);
		msg_add_content = (EditText) findViewById(R.id.msg_add_content);
		msg_add_pics = (LinearLayout) findViewById(R.id.msg_add_pics);
	}
	/**
	 * 监听函数
	 */
	private void init(){
		// The list is created fresh in each new activity instance, so attachment ids never carry
		// over between screens.
		fjids = new ArrayList<>();
		msg_add_imagebutton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN){
                    v.setBackgroundResource(R.drawable.ic_media_add_normal);
                }else  if(event.getAction() == MotionEvent.ACTION_UP){
                    v.setBackgroundResource(R.drawable.ic_media_add_pressed);
                }
				// Returning false lets the click listener below still receive the tap after the
				// background swap.
				return false;
			}
		});
		msg_add_imagebutton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 is sent, but onActivityResult does not check it.
				startActivityForResult(new Intent(MsgAddActivity.this, SelectPicPopupActivity.class), 1);
			}
		});
	}

	/**
	 * 获得选取到的图片并进行处理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result code of 1 is handled; any other result code leaves the screen unchanged.
		switch (resultCode) {
			case 1:
				if(data != null) {
					Uri mImageCaptureUri = data.getData();
					//图片路径不为空  
					if(mImageCaptureUri != null){
						try {
							image = MediaStore.Images.Media.
									getBitmap(getContentResolver(), mImageCaptureUri);
							if(image != null){
								ImageView img = new ImageView(MsgAddActivity.this);
								// The thumbnail copies the add button's layout params, so every
								// thumbnail is the add button's size.
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(msg_add_imagebutton.getLayoutParams());
								img.setLayoutParams(params);
								long timeStamp = System.currentTimeMillis();
								String dirPath = Environment.getExternalStorageDirectory()
										.getAbsolutePath()+File.separatorChar+"wgapp";
								// The bitmap is written to <external storage>/wgapp under a
								// timestamp name. The file is read for upload and for its rotation
								// angle before being deleted. The upload therefore uses the
								// unrotated image.
								File file = ImageTools.savePhotoToSDCard(image, dirPath, timeStamp+"");
								String fileBase64 = ImageTools.readFileAsBase64(file);
								uploadFile(fileBase64, timeStamp+".png");
								int degree = ImageTools.readPictureDegree(
										file.getAbsolutePath());
								ImageTools.deletePhotoAtPathAndName(dirPath,timeStamp+".png");
								// Rotation and cropping affect only the thumbnail shown on screen.
								image = ImageTools.rotaingImageView(degree, image);
								Bitmap bitmap = ImageTools.ImageCrop(image);
								img.setImageBitmap(bitmap);
								msg_add_pics.addView(img);
							}
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(MsgAddActivity.this, "图片添加失败", Toast.LENGTH_SHORT).show();
						}
					}else{
						Bundle extras = data.getExtras();    
						if (extras != null) {   
							image = extras.getParcelable("data");
							if(image != null){
								ImageView img = new ImageView(MsgAddActivity.this);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(msg_add_imagebutton.getLayoutParams());
								img.setLayoutParams(params);    
								long timeStamp = System.currentTimeMillis();
								String dirPath = Environment.getExternalStorageDirectory()
										.getAbsolutePath()+File.separatorChar+"wgapp";
								File file = ImageTools.savePhotoToSDCard(image, dirPath, timeStamp+"");
								String fileBase64 = ImageTools.readFileAsBase64(file);
								uploadFile(fileBase64, timeStamp+".png");
								int degree = ImageTools.readPictureDegree(file.getAbsolutePath());
								ImageTools.deletePhotoAtPathAndName(dirPath,timeStamp+".png");
								image = ImageTools.rotaingImageView(degree, image);
								Bitmap bitmap = ImageTools.ImageCrop(image);
								img.setImageBitmap(bitmap);
								msg_add_pics.addView(img);
							}
						}
					}
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Sends the Base64 file content as arg0 and the file name as arg1. In the reply, code "0"
	 * shows the server's msg; any other code records the returned "id" in fjids. A reply without
	 * code, msg or id raises JSONException, which shows the upload-failure message.
	 */
	private void uploadFile(String base64, String fileName) {
		Map<String,String> parameters=new HashMap<String,String>();
		parameters.put("arg0", base64);
		parameters.put("arg1", fileName);
		String url = WebServicesURL.SERVER_MSG;
		String namespace ="http://yjfk.service.example/";
		String methodName = "addFJ";
		
		WebServiceUtils.callWebService(url, namespace, methodName,
				parameters, new WebServiceUtils.WebServiceCallBack() {
					
					@Override
					public void callBack(SoapObject result) {
						if(result != null){
							Object resultXml = result.getProperty("return");
							if(resultXml != null){
								try {
									JSONObject json = new JSONObject(resultXml.toString());
									String msg = json.getString("msg");
									String code = json.getString("code");
									String fjid = json.getString("id");
									if("0".equals(code)) {
										Toast.makeText(MsgAddActivity.this, msg, Toast.LENGTH_SHORT).show();
									} else {
										fjids.add(fjid);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									Toast.makeText(MsgAddActivity.this, "图片上传失败", Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				});
	}
	/**
	 * 标题栏、页面点击事件
	 */
	private  void initTitleView() {
		title_bar.setCommonTitle(View.VISIBLE, View.VISIBLE,
				View.GONE, View.VISIBLE);
		// The screen title comes from the launching intent's "title" extra.
		final String title = getIntent().getStringExtra("title");
		title_bar.setTitleText(title);
		title_bar.setBtnLeft(R.drawable.boss_unipay_icon_back, R.string.back);
		title_bar.setBtnLeftOnclickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MsgAddActivity.this.finish();
			}
		});
		// A -1 icon with the text resource gives the right button a text-only label.
		title_bar.setBtnRight(-1, R.string.msg_add_compl);
		title_bar.setBtnRightOnclickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//投诉按钮双击优化
				if(!CommonUtils.isFastDoubleClick()) {
					String titleString = msg_add_title.getText().toString();
					String contentString = msg_add_content.getText().toString();
					View focusview = null; //初始化焦点
					boolean  cancel = false;
					// The title must be 1 to 20 characters and the content non-empty. Only the
					// first failing field receives the error and focus.
					if(TextUtils.isEmpty(titleString) || titleString.length() > 20) {
						focusview = msg_add_title;
						cancel = true;
					} else if(TextUtils.isEmpty(contentString)) {
						focusview = msg_add_content;
						cancel = true;
					}
					if(!cancel) {
						String fjid = "";
						// Each id is wrapped in dashes and followed by a bar. For example, ids
						// ["7","9"] build "-7-|-9-|", and the trim below makes "-7-|-9-".
						for (int i = 0; i < fjids.size(); i++) {
							String temp = fjids.get(i);
							fjid = fjid+"-"+temp +"-"+"|";
						}
						// With no attachments the string stays empty and nothing is trimmed.
						if(!"".equals(fjid)) {
							fjid = fjid.substring(0, fjid.length()-1);
						}
						System.out.println(fjid);
						Intent intent = getIntent();
						String xxlbid = intent.getStringExtra("xxlbid");
						String xxlbmc = intent.getStringExtra("xxlbmc");
						// A missing "yhid" is sent as an empty string.
						String yhid = SPUtils.get(MsgAddActivity.this, "yhid", "").toString();
						Map<String,String> parameters=new HashMap<String,String>();
						Map<String,String> yjfk = new HashMap<String,String>();
						yjfk.put("yhid", yhid);
						// String.valueOf turns a missing intent extra into the text "null" rather
						// than leaving the field out.
						yjfk.put("xxlbid", String.valueOf(xxlbid));
						yjfk.put("xxlbmc", String.valueOf(xxlbmc));
						yjfk.put("bt", titleString);
						yjfk.put("nr", contentString);
						yjfk.put("fjids", fjid);
						Map<String,Object> body = new HashMap<String,Object>();
						body.put("yjfk", new JSONObject(yjfk));
						// The single SOAP argument is the JSON text {"yjfk":{...}} holding the
						// user id, category, title, content and joined attachment ids.
						parameters.put("arg0", new JSONObject(body).toString());
						String url = WebServicesURL.SERVER_MSG;
						String namespace ="http://yjfk.service.example/";
						String methodName = "addRetroaction";
						
						WebServiceUtils.callWebService(url, namespace, methodName, parameters,
								new WebServiceUtils.WebServiceCallBack() {

							@Override
							public void callBack(SoapObject result) {
								if(result != null){
									Object resultXml = result.getProperty("return");
									if(resultXml != null){
										try {
											JSONObject json = new JSONObject(resultXml.toString());
											String msg = json.getString("msg");
											String code = json.getString("code");
											// Code "0" only shows msg and keeps the screen open
											// for another try. Any other code shows msg, sets
											// RESULT_OK and finishes.
											if("0".equals(code)) {
												Toast.makeText(MsgAddActivity.this, msg, Toast.LENGTH_SHORT).show();
											} else {
												Toast.makeText(MsgAddActivity.this, msg, Toast.LENGTH_SHORT).show();
												//提交成功返回
												setResult(Activity.RESULT_OK);
												MsgAddActivity.this.finish();
											}
		
										} catch (JSONException e) {
											e.printStackTrace();
											Toast.makeText(MsgAddActivity.this, "数据异常，请重试", Toast.LENGTH_SHORT).show();
										}
									}
								}
							}
						});
					} else {

						CharSequence error = Html.fromHtml("<font color='#fa95b6'>"+getString(R.string.error_field_required)+"</font>");
						((TextView) focusview).setError(error);
						focusview.requestFocus();
					}
				}
			}
		});
	}
	
}
