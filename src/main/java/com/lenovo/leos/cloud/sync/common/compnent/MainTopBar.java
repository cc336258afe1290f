/*
 * Title bar layout holding a title, left and right buttons, a hidden left button and a sawtooth
 * background image. The constructor only records the context. initInflater must run before the
 * setters, because it inflates the layout and looks up the child views they use; until then those
 * fields are null. The other methods change visibility, text, listeners and backgrounds on those
 * children.
 */
package com.lenovo.leos.cloud.sync.common.compnent;

import android.content.Context;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class MainTopBar extends LinearLayout {
    private static final int BUTTON_LOCATION_LEFT = 0;
    private TextView _titleView;
    public Button _rightButton;
    private Button _leftButton;
    private Button _leftButtonHidden;
    
    private Context _context;
    private int _density;
     
    private ImageView bgSmooth;

    public MainTopBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        _context = context;
        // Density is truncated to an int, so a 1.5 screen stores 1.
        _density = (int) _context.getResources().getDisplayMetrics().density; 
    }
    public void initInflater(){
        initInflater(-1);
    }
    public void initInflater(int resLayout) {
        // -1 selects the default main_top_bar layout; any other value is used as a layout resource
        // id.
        if(resLayout == -1){
            resLayout = R.layout.main_top_bar;
        }
        View rootView = LayoutInflater.from(_context).inflate(resLayout,
                null);
        addView(rootView, new LinearLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        if (rootView != null) {
            // Lookups go through this view after addView, so they search the freshly inflated
            // tree.
            _titleView = (TextView) findViewById(R.id.titleView);
            _rightButton = (Button) findViewById(R.id.rightButton);
            _leftButton = (Button) findViewById(R.id.leftButton);
            _leftButtonHidden = (Button) findViewById(R.id.leftButtonHidden);
            bgSmooth = (ImageView)findViewById(R.id.main_content_bg_sawtooth_id);
            // Sets REPEAT tiling on the sawtooth image's background when that background is a
            // bitmap.
            fixBackgroundRepeat(bgSmooth);
        }
    }
    
    /**
     * Looks the image up on demand, so it can be returned even before initInflater has stored it.
     */
    public View getBgSmotth(){
        if(bgSmooth == null){
            bgSmooth = (ImageView)findViewById(R.id.main_content_bg_sawtooth_id);
        }
        return bgSmooth;
    }

    /**
     * Text is always set. visi true shows the button, but false never hides it, and a null
     * listener keeps the current one.
     */
    public void setOnClickRightListener(boolean visi, OnClickListener onClickListener, int resText){
        _rightButton.setText(resText);
        if(visi){
            visibilityRightButton();
        }
        if(onClickListener!=null){
            _rightButton.setOnClickListener(onClickListener);
        }
    }
    
    public void setOnClickLeftListener(boolean visi, OnClickListener onClickListener, int resText){
        _leftButton.setText(resText);
        if(visi){
            visibilityLeftButton();
        }
        if(onClickListener!=null){
            _leftButton.setOnClickListener(onClickListener);
        }
    }
    
    public void setOnClickLeftListener(boolean visi, OnClickListener onClickListener, int resText,int drawableId){
        // With drawableId -1 nothing changes at all. The text, visibility and listener are also
        // left untouched, since the delegating call sits inside this branch.
        if(drawableId != -1){
        	 Drawable drawable = _context.getResources().getDrawable(drawableId);
        	 _leftButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);//设置左边的图片
             setOnClickLeftListener(visi,onClickListener,resText);
         }
    }
    
    public void setLeftHideButtonVisibility(boolean visible) {
        if(visible){
            _leftButtonHidden.setVisibility(View.VISIBLE);
        }else{
            _leftButtonHidden.setVisibility(View.GONE);
        }
    }
    public void setLeftHideButtonClickListener(OnClickListener onClickListener) {
        _leftButtonHidden.setOnClickListener(onClickListener);
    }
    public void setOnClickRightListener(boolean visi, OnClickListener onClickListener){
        if(visi){
            visibilityRightButton();
        }
        if(onClickListener!=null){
            _rightButton.setOnClickListener(onClickListener);
        }
    }
    public void setTitle(int resTitle){
        _titleView.setText(resTitle);
    }
    public void setTitle(CharSequence title){
        _titleView.setText(title);
    }
    
    /**
     * Labels longer than 11 characters are cut to 11 plus "...", so "Backup contacts" (15) becomes
     * "Backup cont...".
     */
    public void setLeftButtonText(String text){
    	String s = text;
    	if(text.length() > 11)
    	{
        	s = text.substring(0,11) + "...";
    	}
        _leftButton.setText(s);
    }
    
    public void setRightButtonText(CharSequence text){
        _rightButton.setText(text);
    }
    

    public void visibilityRightButton() {
        _rightButton.setVisibility(VISIBLE);
    }
    
    public void visibilityLeftButton() {
        _leftButton.setVisibility(VISIBLE);
    }
    
    
    /**
     * INVISIBLE hides the button but keeps its space in the layout, unlike unvisibilityText, which
     * uses GONE.
     */
    public void unvisibilityRightButton() {
        _rightButton.setVisibility(INVISIBLE);
    }
    
    public void unvisibilityLeftButton() {
        _leftButton.setVisibility(INVISIBLE);
    }
    
    public int getLeftButtonVisibility(){
    	return _leftButton.getVisibility();
    }
    
    public void visibilityText() {
        _titleView.setVisibility(VISIBLE);
    }
    
    public void unvisibilityText() {
        _titleView.setVisibility(GONE);
    }
    
    /**
     * Requires initInflater, getBgSmotth or changeWaveShape to have set bgSmooth first; this
     * method does no lookup of its own.
     */
    public void unvisibilityBgSmooth() {
        bgSmooth.setVisibility(GONE);
    }
    
    public void visibileBgSmooth(){
        bgSmooth.setVisibility(VISIBLE);
    }
    
    public void showButtons(){
        visibilityLeftButton();
        visibilityRightButton();
    }
    
    public void hiddenButtons(){
        unvisibilityLeftButton();
        unvisibilityRightButton();
    }
    
    public void enableRightButton(boolean enable){
        _rightButton.setEnabled(enable);
    }
    
    public void performClickRightButton(){
        _rightButton.performClick();
    }
    
    public void performClickLeftButton(){
        _leftButton.performClick();
    }
    
    public void setRightButtonBackground(){
        _rightButton.setBackgroundResource(R.drawable.main_top_bar_button_selector);
    }
    
    public void setRightButtonBackground(int resource){
        _rightButton.setBackgroundResource(resource);
    }
    
    public void setLeftButtonBackground(int resource){
    	_leftButton.setBackgroundResource(resource);
    }
    
    public void setRightButtonText(int resId) {
        _rightButton.setText(resId);
    }
    
    public void setRightButtonText(String resId) {
        _rightButton.setText(resId);
    }

    /**
     * Recurses into view groups and applies fixBackgroundRepeat only to leaf views, so the groups'
     * own backgrounds keep their tile mode.
     */
    void fixBackgroundRepeatChild(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0, count = vg.getChildCount(); i < count; i++) {
                fixBackgroundRepeatChild(vg.getChildAt(i));
            }
        } else {
            fixBackgroundRepeat(view);
        }
    }
    
    /**
     * Only BitmapDrawable backgrounds are changed; null views, missing backgrounds and other
     * drawable types are left alone. Tiling in both directions makes the bitmap repeat to fill the
     * view instead of stretching.
     */
    public static void fixBackgroundRepeat(View view) {
        if(view == null){
            return;
        }
        Drawable bg = view.getBackground();
        if (bg != null) {
            if (bg instanceof BitmapDrawable) {
                BitmapDrawable bmp = (BitmapDrawable) bg;
                bmp.mutate(); // make sure that we aren't sharing state anymore
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }
    
    /**
     * true shows the plain blue background and false the sawtooth2 image. Either one replaces the
     * image's current background, including any tiling set by fixBackgroundRepeat.
     */
    public void changeWaveShape(boolean isShow){
        if(bgSmooth == null){
            bgSmooth = (ImageView)findViewById(R.id.main_content_bg_sawtooth_id);
        }
        if(isShow){
            bgSmooth.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.blue_bg));
        }else{
            bgSmooth.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.main_content_bg_sawtooth2));
        }
    }
}
