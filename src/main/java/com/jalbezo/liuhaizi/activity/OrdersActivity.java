/*
 * Shows orders under four tabs, with a RadioGroup and a ViewPager kept in step, each page being an
 * OrderFragment built with its index. mCurrentFragment tracks the visible page. Turning pages
 * takes the old page out of edit mode, clears its selection, switches the current fragment and
 * checks the matching tab. The top-right button toggles edit mode, showing the activity's delete
 * bar and the fragment's holder together, and onDeleteClick asks the current fragment to delete,
 * then leaves edit mode.
 */
package com.jalbezo.liuhaizi.activity;

import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.adapter.order.OrderAdapter;
import com.jalbezo.liuhaizi.fragment.OrderFragment;
import com.jalbezo.liuhaizi.utils.DebugUtils;

public class OrdersActivity extends BaseActivity {

	/**
	 * The order must match the fragment indices and page positions, because getIndexOfId and
	 * onPageSelected translate between tab ids and positions through this array.
	 */
	int[] tabIds = new int[]{
		R.id.tabNotPayOrder,
		R.id.tabNotComsumedOrder,
		R.id.tabComsumedOrder,
		R.id.tabRefundOrder
	};
	
	OrderFragment[] orderFragments = null;
	
	private RadioGroup mTabHost;
	private FragmentStatePagerAdapter mFragmentPagerAdapter;
	private ViewPager mViewPager;
	protected boolean isInEditMode;
	private FrameLayout layoutDelete;
	private static final String SAVED_KEY = "saved_key";
	private static final int TAB_NOCONSUMED_INDEX = 1;
	private OrderAdapter adapter;
	private OrderFragment mCurrentFragment;
	private FrameLayout layoutDeleteHolder;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);
		// Index 0 to 3 follows the same order as tabIds.
		orderFragments = new OrderFragment[]{
			new OrderFragment(0),	
			new OrderFragment(1),	
			new OrderFragment(2),	
			new OrderFragment(3),	
		};
		
		initTopBar();
		initTabViewPager();
		layoutDelete = (FrameLayout) findViewById(R.id.layoutDelete);
		// Starts at the first fragment to match the pager's initial page 0.
		mCurrentFragment = orderFragments[0];
	}
	
	/**
	 * Both restore overrides are empty and skip super, so the framework's default restore of view
	 * state does not run for this activity.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState,
			PersistableBundle persistentState) {
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
		super.onSaveInstanceState(outState, outPersistentState);
	}

	@Override
	protected void initTopBar() {
        TextView mTitle = (TextView) findViewById(R.id.tvTitle);
        mTitle.setText("订单");
        
        tvRight = (TextView) findViewById(R.id.tvRight);
        tvRight.setText(getString(R.string.edit));
        tvRight.setVisibility(View.VISIBLE);
        
        layoutRight = findViewById(R.id.layout_right);
        layoutRight.setVisibility(View.VISIBLE);
        layoutRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button flips edit mode: editing turns off, otherwise it turns on.
				if(isInEditMode) {
					toggleEditMode(false);
				}else {
					toggleEditMode(true);
				}
			}
		});
	}

	private View layoutRight;
	private TextView tvRight;
	protected void toggleEditMode(boolean isEditMode) {
		// Looked up in the current fragment's view on every call, so the fragment's view must
		// already exist.
		layoutDeleteHolder = (FrameLayout) mCurrentFragment.getView().findViewById(R.id.layoutDeleteHolder);
		isInEditMode = isEditMode;
		if(isInEditMode) {
			tvRight.setText("取消");
			layoutDelete.setVisibility(View.VISIBLE);
			layoutDeleteHolder.setVisibility(View.VISIBLE);
		}else {
			tvRight.setText("编辑");
			layoutDelete.setVisibility(View.GONE);
			layoutDeleteHolder.setVisibility(View.GONE);
		}
		
		// The fragment gets the same flag, so the activity's bar and the fragment's own state
		// change together.
		mCurrentFragment.setEditMode(isInEditMode);
	}
	
	
	/**
	 * An id not in tabIds maps to position 0, the first tab.
	 */
	private int getIndexOfId(int id) {
		for(int i=0; i<tabIds.length; i++) {
			if(id == tabIds[i]){
				return i;
			}
		}
		
		return 0;
	}

	private void initTabViewPager() {
		// The tab listener is bound first so mTabHost is set before any page-change callback uses
		// it.
		bindTabListener();
		bindViewPagerAdapter();
		bindViewPagerListener();
	}

	private void bindViewPagerListener() {

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// These two calls act on the fragment being left, because mCurrentFragment is
				// reassigned only afterwards. Example: swiping from page 0 to 2 ends editing and
				// clears selection on fragment 0, then makes fragments[2] current and checks
				// tabIds[2].
				toggleEditMode(false);
				mCurrentFragment.clearSelection();
				mCurrentFragment = (OrderFragment) mFragmentPagerAdapter.getItem(mViewPager.getCurrentItem());
				DebugUtils.d(OrdersActivity.class, "the position of page selected = " + position);
				DebugUtils.d("lb", mCurrentFragment.toString());
				// Checking the tab fires the tab listener, which asks for the page that is already
				// showing.
				mTabHost.check(tabIds[position]);
				
				// The edit button is hidden on tab index 1; INVISIBLE keeps its space in the top
				// bar.
				if(position == TAB_NOCONSUMED_INDEX){
					layoutRight.setVisibility(View.INVISIBLE);
				}else {
					layoutRight.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		
	}

	private void bindViewPagerAdapter() {
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
		// With only four pages, a limit of 4 keeps every page's fragment alive, so a fragment's
		// view is not destroyed while offscreen.
		mViewPager.setOffscreenPageLimit(4);
		mFragmentPagerAdapter = new FragmentStatePagerAdapter(getSupportFragmentManager()) {
			
			@Override
			public int getCount() {
				// Must equal the length of orderFragments and tabIds.
				return 4;
			}
			
			@Override
			public Fragment getItem(int position) {
				// Returns the pre-built instance, so the getItem call in onPageSelected gets back
				// the same fragment the pager shows.
				return orderFragments[position];
			}
		};
		
		mViewPager.setAdapter(mFragmentPagerAdapter);
	}

	private void bindTabListener() {
		mTabHost = (RadioGroup) findViewById(R.id.tabHost);
		for(int i=0; i<mTabHost.getChildCount(); i++) {
			// Children that are not RadioButtons get no listener.
			if(mTabHost.getChildAt(i) instanceof RadioButton) {
				RadioButton radio = (RadioButton) mTabHost.getChildAt(i);
				radio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only the newly checked button moves the pager; the unchecked event is
						// ignored.
						if(isChecked) {
							mViewPager.setCurrentItem(getIndexOfId(buttonView.getId()), true);
						}
					}
				});
			}
		}		
		
	}

	public void onDeleteClick(View v) {
		// The delete runs first, and edit mode is turned off afterwards.
		mCurrentFragment.onDelete();
		toggleEditMode(false);
	}

	@Override
	protected void onDestroy() {
		// Clears the activity's references to the arrays, adapter, current fragment and pager
		// before super.onDestroy runs.
		tabIds = null;
		orderFragments = null;
		mFragmentPagerAdapter = null;
		mCurrentFragment = null;
		mViewPager = null;
		super.onDestroy();
	}

}
