/*
 * A title bar view that inflates the head layout into itself and exposes its left button, right
 * button, progress bar and title text. Both constructors store the context and inflate the
 * children first. The XML constructor then applies optional attributes to those children. By
 * default both buttons finish the hosting Activity, and the listener setters replace that
 * behavior.
 */
package cn.com.bravono.taxi.custom;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garviria.driver.R;

public class HeadView extends RelativeLayout{
	Button leftBtn;
	ProgressBar progressBar;
	Button rightBtn;
	TextView title;
	
	/**
	 * Kept so that the default click handlers can check whether the host is an Activity.
	 */
	Context ctx;
	
    public HeadView(Context context) {
		super(context);
		this.ctx = context;
		initViews();
	}
    
	public HeadView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.ctx = context;
		initViews();
        // Attributes are read after initViews() because they are applied to the inflated children.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HeadView);
        setTitle(a.getText(R.styleable.HeadView_headTitle));
        
        Drawable bg = a.getDrawable(R.styleable.HeadView_headBackground);
        if (bg != null) {
        	// The bar background goes to the inner view title_full_parent, not to this
        	// RelativeLayout itself.
        	findViewById(R.id.title_full_parent).setBackgroundDrawable(bg);
		}
        
        bg = a.getDrawable(R.styleable.HeadView_leftBackground);
        if (bg != null) {
        	leftBtn.setBackgroundDrawable(bg);
		}
        
        CharSequence value = a.getText(R.styleable.HeadView_leftText);
        if (value != null) {
			leftBtn.setText(value);
		}
        
        // The TypedArray must be recycled once all values have been read.
        a.recycle();
	}
	
    /**
     * 初始化视图
     */
    public void initViews() {
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	// Inflating with this as the root attaches the children here, which is why the
    	// findViewById calls below find them.
    	inflater.inflate(R.layout.head, this);//动态加载布局
        leftBtn = (Button) findViewById(R.id.title_left);
        progressBar = (ProgressBar) findViewById(R.id.title_progress);
        rightBtn = (Button) findViewById(R.id.title_right);
        title = (TextView) findViewById(R.id.title_name);

        leftBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// With a non-Activity context, clicking does nothing.
            	if(ctx instanceof Activity){
            		((Activity)ctx).finish();
            	}
            }
        });

        rightBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if(ctx instanceof Activity){
            		((Activity)ctx).finish();
            	}
            }
        });
    }

    /**
     * Replaces the default finish-Activity listener; the right button keeps its own until
     * setRigthClickListener is called.
     */
    public void setLeftClickListener(View.OnClickListener listener){
    	leftBtn.setOnClickListener(listener);
    }
    
    public void setRigthClickListener(View.OnClickListener listener){
    	rightBtn.setOnClickListener(listener);
    }
    
    public void setRightIcon(int resId){
    	rightBtn.setBackgroundResource(resId);
    }

    public void setLeftIcon(int resId){
    	leftBtn.setBackgroundResource(resId);
    }

    public void setTitle(CharSequence value){
    	// A null value is ignored, so the layout's existing title text stays in place.
    	if (value != null) {
    		title.setText(value);
		}
    }
    
	public ProgressBar getProgressBar() {
		return progressBar;
	}

	/**
	 * Only swaps the field reference. The view hierarchy is untouched, and
	 * showProgress/hiddenProgress then act on the new bar.
	 */
	public void setProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}
    
    public void hiddenProgress(){
    	progressBar.setVisibility(View.GONE);
    }
    
    public void showProgress(){
    	progressBar.setVisibility(View.VISIBLE);
    }
    
    public void hiddenRightButton(){
    	// INVISIBLE keeps the button's space in the layout, whereas hiddenProgress uses GONE and
    	// frees it.
    	rightBtn.setVisibility(View.INVISIBLE);
    }

    public void showRightButton(){
    	rightBtn.setVisibility(View.VISIBLE);
    }
    
	public Button getLeftBut() {
		return leftBtn;
	}

	public Button getRightBut() {
		return rightBtn;
	}

	public TextView getTitle() {
		return title;
	}
}
