/*
 * CheckBox whose button image follows its checked state through the setChecked override: checked
 * shows the unpressed image and unchecked shows the pressed image.
 */
package com.ralvevo.wg.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.ralvevo.wg.R;

/**
 * 类名:CheckSwitchButton
 * 说明:开关按钮，用开/关两张图显示状态：选中为关（设置页中选中即关闭摇一摇），未选中为开
 */
public class CheckSwitchButton extends CheckBox {

	public CheckSwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 父类构造时也会调用，初始图片由此设置
	 */
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Setting the drawable after super keeps the image in step with every state change,
		// including the one made during construction.
		setButtonDrawable(checked ? R.drawable.checkswitch_btn_unpressed
				: R.drawable.checkswitch_btn_pressed);
	}
}
