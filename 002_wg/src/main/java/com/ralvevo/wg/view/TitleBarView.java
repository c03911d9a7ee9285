/*
 * Title bar that inflates common_title_bar into itself and keeps the left button, centre title,
 * centre group and right button. Callers set visibility first with setCommonTitle, then icons,
 * texts and listeners; RegisterPhoneActivity shows the left button and title and hides the group
 * and right button.
 */
package com.ralvevo.wg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvevo.wg.R;

/**
 * 类名:TitleBarView
 * 说明:通用标题栏(common_title_bar)：左按钮、标题、右按钮
 */
public class TitleBarView extends RelativeLayout {
	private TextView btnLeft;
	private TextView btnRight;
	private TextView tvCenter;
	private View commonConstact;

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflating with this as root makes the layout's views children of this view, so the
		// findViewById calls below find them.
		LayoutInflater.from(context).inflate(R.layout.common_title_bar, this);
		btnLeft = (TextView) findViewById(R.id.title_btn_left);
		btnRight = (TextView) findViewById(R.id.title_btn_right);
		tvCenter = (TextView) findViewById(R.id.title_txt);
		commonConstact = findViewById(R.id.common_constact);
	}

	/**
	 * 设置左按钮、标题、中间分组、右按钮的可见性
	 */
	public void setCommonTitle(int leftVisibility, int centerVisibility,
			int center1Visibility, int rightVisibility) {
		btnLeft.setVisibility(leftVisibility);
		tvCenter.setVisibility(centerVisibility);
		// The third argument controls the common_constact group.
		commonConstact.setVisibility(center1Visibility);
		btnRight.setVisibility(rightVisibility);
	}

	/**
	 * 设置左按钮图标(-1为无图标)和文字
	 */
	public void setBtnLeft(int icon, int txtRes) {
		setButton(btnLeft, icon, txtRes);
	}

	/**
	 * 设置右按钮图标(-1为无图标)和文字
	 */
	public void setBtnRight(int icon, int txtRes) {
		setButton(btnRight, icon, txtRes);
	}

	private void setButton(TextView button, int icon, int txtRes) {
		// An icon of -1 becomes 0, which clears the left drawable; top, right and bottom drawables
		// are always cleared.
		button.setCompoundDrawablesWithIntrinsicBounds(icon == -1 ? 0 : icon, 0, 0, 0);
		// txtRes must be a string resource id.
		button.setText(txtRes);
	}

	public void setTitleText(int txtRes) {
		tvCenter.setText(txtRes);
	}

	public void setTitleText(String text) {
		tvCenter.setText(text);
	}

	public void setBtnLeftOnclickListener(OnClickListener listener) {
		btnLeft.setOnClickListener(listener);
	}

	public void setBtnRightOnclickListener(OnClickListener listener) {
		btnRight.setOnClickListener(listener);
	}
}
