/*
 * Binds a list of Merchandise into favorite rows for a list view, showing an image, name,
 * description and two prices formatted from the layout's own text. An edit-mode flag decides what
 * a row click does. With edit mode on, a click toggles the row's checkbox, stores the state on the
 * item and reports it through the CheckedChangedCallback. With it off, the checkbox is hidden, a
 * click opens DetailActivity with the item's id, and the buy button shows a toast. setEditMode
 * redraws all rows, while setData only changes the data.
 */
package com.jalbezo.liuhaizi.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.DetailActivity;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class CheckboxAdapter extends BaseAdapter {

    private Context          context;
    /**
     * Held by reference, so appends through setData change the list the caller passed in, and the
     * caller's own later changes show up here too.
     */
    private ArrayList<Merchandise> mMerchandises;
    private CheckedChangedCallback<Merchandise> callback;         // 注意使用的是泛型接口
	private LayoutInflater	mInflater	= null;
	/**
	 * Read on every getView call; false hides the checkboxes and makes a row click open the detail
	 * screen.
	 */
	private Boolean 		mEditMode 		= false;
    
    public CheckboxAdapter(Context context, ArrayList<Merchandise> obiects,

                           CheckedChangedCallback<Merchandise> callback) {
        this.context = context;
        this.mMerchandises = obiects;
        this.callback = callback;                                        // 赋值初始化
		this.mInflater = LayoutInflater.from(context);
    }
    
    /**
     * Appends when the current list has items; when it is null or empty, the given list replaces
     * it and is cast to ArrayList, so it must be one. No notifyDataSetChanged is called here, so
     * the caller must refresh the view.
     */
    public void setData(List<Merchandise> appendData){
    	if(mMerchandises != null && mMerchandises.size()>0){
    		mMerchandises.addAll(appendData);
    	}
    	else
    	{
    		mMerchandises = (ArrayList<Merchandise>) appendData;
    	}
    }
    
    public List<Merchandise> getData()
    {
    	return mMerchandises;
    }
    
	@Override
	public int getCount() {
		return mMerchandises == null ? 0 : mMerchandises.size();
	}

	@Override
	public Object getItem(int position) {
		// Throws IndexOutOfBoundsException for a position outside 0 to getCount()-1; the item id
		// below is simply the position.
		return mMerchandises.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setEditMode(boolean flag)
	{
		mEditMode = flag;
		// Redraws every visible row so checkbox visibility and click handling switch together.
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
        final Merchandise merchandise = mMerchandises.get(position);           // 获取数据
		final ViewHolder mHolder;

		if (convertView == null) {
			mHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_favorite, null);

			mHolder.ivImage = (ImageView)convertView.findViewById(R.id.ivImage);
			mHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cbFlag);
			mHolder.tvDesc = (TextView)convertView.findViewById(R.id.tvDesc);
			mHolder.tvName = (TextView)convertView.findViewById(R.id.tvName);
			mHolder.tvOriPrice = (TextView)convertView.findViewById(R.id.tvOriPrice);
			mHolder.tvDiscPrice = (TextView)convertView.findViewById(R.id.tvDiscPrice);
			// The layout's initial texts are saved as tags once per inflated view, because setText
			// below overwrites them and a recycled view would otherwise lose its format pattern.
			mHolder.tvOriPrice.setTag(mHolder.tvOriPrice.getText().toString());
			mHolder.tvDiscPrice.setTag(mHolder.tvDiscPrice.getText().toString());
			mHolder.layoutContainer = convertView.findViewById(R.id.layout_container);
			mHolder.btnBuy = (Button)convertView.findViewById(R.id.btnBuy);
			
			convertView.setTag(mHolder);
		} 
		else 
		{
			mHolder = (ViewHolder) convertView.getTag();
		}

        ImageLoader.getInstance().displayImage(merchandise.pic, mHolder.ivImage);
        // Set on every bind because the row view may be recycled from another item; the model's
        // isChecked decides the state.
        mHolder.checkBox.setChecked(merchandise.isChecked);
        
        if(mEditMode)
        {
        	mHolder.checkBox.setVisibility(View.VISIBLE);
        	// Listeners are set anew on each bind so a recycled row never acts on the item it
        	// showed before.
        	mHolder.layoutContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        mHolder.checkBox.toggle();                // 将CheckBox的选中状况记录下来
                        merchandise.isChecked = mHolder.checkBox.isChecked();
                        // 调整选定条目
                        callback.onCheckedChanged(position, merchandise, mHolder.checkBox.isChecked());// 通过回调接口来传递数据给调用者
					}
				});
        }
        else
        {
        	mHolder.checkBox.setVisibility(View.GONE);
        	mHolder.layoutContainer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CommonUtils.launchActivity(context, DetailActivity.class, "goods_id", merchandise.id);
					}
				});
        	mHolder.btnBuy.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AbToastUtil.showToast(context, "进入立即购买");
					}
				});
        }
        mHolder.tvDesc.setText(merchandise.description);
        mHolder.tvName.setText(merchandise.name);
        // The view's text from the layout, kept as its tag when the row is made, is the format
        // pattern. For example, "¥%s" with a discount price of 12.5 gives "¥12.5".
        mHolder.tvDiscPrice.setText(String.format(mHolder.tvDiscPrice.getTag().toString(), merchandise.discountPrice));
        Log.d("lb", "折扣价"+String.format(mHolder.tvDiscPrice.getText().toString(), merchandise.discountPrice));
        mHolder.tvOriPrice.setText(String.format(mHolder.tvOriPrice.getTag().toString(), merchandise.originalPrice));
        Log.d("lb", "原价"+String.format(mHolder.tvOriPrice.getText().toString(), merchandise.originalPrice));
        // Strikes through the original price by setting the flag on the view's Paint, repeated on
        // each bind.
        mHolder.tvOriPrice.getPaint().setStrikeThruText(true);
        
		return convertView;
	}
	
	public class ViewHolder{
		public ImageView ivImage;
		public TextView  tvName;
		public TextView  tvDesc;
		public TextView  tvOriPrice;
		public TextView  tvDiscPrice;
		public CheckBox checkBox;
		
		public View 	 layoutContainer;
		public Button	 btnBuy;
	}

}
