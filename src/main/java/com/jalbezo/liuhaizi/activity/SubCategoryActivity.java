/*
 * Shows a two-level category browser above a list of merchandise. On creation it fetches the
 * category menu, picks the category whose id came in the launching intent (or the first one), and
 * loads page one of merchandise for that category's first subcategory. A title toggle opens a grid
 * of categories, and two more toggles open lists of subcategories and sort orders, each in a
 * PopupWindow. Choosing an item updates its label, the selection index and the current id, reloads
 * page one and dismisses the popup. Pull-down reloads page one, pull-up asks for the next page,
 * and both read the shared mCurrentSubCategoryId and mCurrentSortId.
 */
package com.jalbezo.liuhaizi.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.CategoriesAdapter;
import com.jalbezo.liuhaizi.adapter.MerchandiseAdapter;
import com.jalbezo.liuhaizi.adapter.SubCategoriesAdapter;
import com.jalbezo.liuhaizi.callback.NetworkErrorCallback;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.Category;
import com.jalbezo.liuhaizi.model.CategoryDataResult;
import com.jalbezo.liuhaizi.model.GuessResult;
import com.jalbezo.liuhaizi.model.Menus;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.jalbezo.liuhaizi.widget.MyGridView;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;
import com.jalbezo.liuhaizi.widget.TextViewRorateable;

import java.util.ArrayList;
import java.util.List;

public class SubCategoryActivity extends BaseActivity implements View.OnClickListener, NetworkErrorCallback, PullToRefreshView.OnHeaderRefreshListener, PullToRefreshView.OnFooterRefreshListener {
    protected static final String TAG = SubCategoryActivity.class.getSimpleName();
    private PullToRefreshViewWindMill pullRefreshView;
    private View layoutAnchor, layoutEmpty;
    private TextViewRorateable layoutSubcategory, layoutSort, layoutTitle;
    private ListView lvSubCategoris, lvSort, lvGuessULike;
    private GridView gvCategoris;
    private FrameLayout gvCategorisLayout;
    private SubCategoriesAdapter sortAdapter, subCategoryAdapter;
    private PopupWindow popupWindow;//popup的window
    private CategoriesAdapter categoryAdapter;
    /**
     * Positions of the current choice in the category grid, subcategory list and sort list; the
     * focus listeners read them to redraw the highlight.
     */
    private int mLastSelectedCategoryIndex, mLastSelectedSubCategoryIndex, mLastSelectedSortIndex;
    private List<Category.SubCategory> sortList;
    private List<Category> categoryList;
    private MerchandiseAdapter mMerchandiseAdapter;
    /**
     * mCurrentSortId starts at "1", the id createSortAdapter gives the first sort entry, so
     * requests before any sort click use the first sort order. mCurrentCategoryId is only set from
     * the intent.
     */
    private String mCurrentSubCategoryId, mCurrentCategoryId, mCurrentSortId = "1";
    /**
     * Last merchandise page loaded. It is set to 1 after a successful first-page load and
     * incremented after each non-empty extra page; loadMoreData asks for mPageNo + 1.
     */
    private int mPageNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subcategory);
        // When no category id equals this extra, getCategoryIndexFromId falls back to index 0, so
        // the first category is shown.
        mCurrentCategoryId = getIntent().getStringExtra("category_id");
        // Must run before requestCategoryData, because its callbacks use layoutTitle, gvCategoris,
        // subCategoryAdapter and sortList.
        initUI();
        requestCategoryData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity again on every resume, so a retry from the error view calls
        // onNetworkErrorRetry and fetches the menu again.
        setNetworkErrorRetryCallback(this);
    }

    /**
     * Fetches the category menu. Without a network it only hides the title and shows a toast, and
     * no request is sent. A reply with meta.code 0 goes to refreshCategoriesData, which selects
     * the defaults and starts the first merchandise request. The loading view is hidden on either
     * success branch; failure shows the network error view instead.
     */
    private void requestCategoryData() {
        if (!NetworkUtils.isNetworkAvalible(SubCategoryActivity.this)) {
            layoutTitle.setVisibility(View.INVISIBLE);
            AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.err_no_network));
        } else {
            HttpUtils http = new HttpUtils();
            http.send(HttpRequest.HttpMethod.GET,
                    UrlContainer.getCategoryMenus(),
                    new RequestCallBackForJson<Menus>() {
                        @Override
                        public void onSuccess(Menus result) {
                            if (result != null && result.meta.code == 0) {
                                Log.e(TAG, "the result =  " + result.data.toString());
                                refreshCategoriesData(result.data);
                            } else {
                                AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.err_refresh));
                            }
                            hideLoading();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.err_refresh));
                            showNetworkError();
                            layoutTitle.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            showLoading();
                        }
                    });
        }

    }

    /**
     * Loads page 1 of merchandise for the given subcategory id with the current sort id. Every
     * path that ends without a reply still calls onHeaderRefreshComplete, so a pull-down spinner
     * always stops.
     */
    private void requestData(String category) {
        if (!NetworkUtils.isNetworkAvalible(SubCategoryActivity.this)) {
            layoutTitle.setVisibility(View.INVISIBLE);
            AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.err_no_network));
            pullRefreshView.onHeaderRefreshComplete();
            return;
        }
        String cityCode = GpsUtils.getCurrentCityCode();
        // An empty token is sent when nobody is logged in.
        String accessToken = "";
        if (LiuhaiziApp.isLogined) {
            accessToken = LiuhaiziApp.mUser.accessToken;
        }
        HttpUtils http = new HttpUtils();
        // The page number is fixed at 1 here; paging past it goes through loadMoreData.
        http.send(HttpRequest.HttpMethod.GET,
                UrlContainer.getCategoryData(category, cityCode, accessToken, GpsUtils.getLocation(), 1, mCurrentSortId),
                new RequestCallBackForJson<CategoryDataResult>() {
                    @Override
                    public void onSuccess(CategoryDataResult result) {
                        if (result != null && result.meta.code == 0) {
                            Log.e(TAG, "the result =  " + result.data.toString());
                            // An empty list shows layoutEmpty and hides the pull view, which also
                            // removes the pull gestures until another request fills it.
                            if (result.data.size() > 0) {
                                layoutEmpty.setVisibility(View.GONE);
                                pullRefreshView.setVisibility(View.VISIBLE);
                                refreshData(result.data);
                            } else {
                                layoutEmpty.setVisibility(View.VISIBLE);
                                pullRefreshView.setVisibility(View.GONE);
                            }
                            pullRefreshView.onHeaderRefreshComplete();
                            // Paging restarts from page 1 only after a successful reply with code
                            // 0; a failed refresh leaves mPageNo where it was.
                            mPageNo = 1;
                        } else {
                            AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.err_refresh));
                            pullRefreshView.onHeaderRefreshComplete();
                        }
                        hideLoading();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.err_refresh));
                        showNetworkError();
                        layoutTitle.setVisibility(View.INVISIBLE);
                        pullRefreshView.onHeaderRefreshComplete();
                    }

                    @Override
                    public void onStart() {
                        super.onStart();
                        showLoading();
                    }
                });
    }

    private void refreshData(List<Merchandise> data) {
        // A new adapter replaces the old one, so pages appended by loadMoreData are dropped on
        // every refresh.
        mMerchandiseAdapter = new MerchandiseAdapter(this, data);
        lvGuessULike.setAdapter(mMerchandiseAdapter);
    }

    /**
     * Stores the menu, resizes the grid and binds it, then picks the default selection. Null data
     * is ignored, and the title stays hidden if an earlier failure hid it.
     */
    protected void refreshCategoriesData(List<Category> data) {
        if (data != null) {
            categoryList = data;
            // The grid was built in initUI before any menu, so its columns follow the menu here.
            gvCategoris.setNumColumns(data.size() > 0 && data.size() <= 3 ? data.size() : 3);
            // Earlier no-network and failure paths hide the title, so a good menu makes it visible
            // again.
            layoutTitle.setVisibility(View.VISIBLE);
            categoryAdapter = new CategoriesAdapter(SubCategoryActivity.this, R.layout.dropdown_item_category, R.id.tvCategoryName, data);
            gvCategoris.setAdapter(categoryAdapter);
            initDefaultSelection();
        }
    }


    @Override
    protected void initTopBar() {
        super.initTopBar();
        // Title clicks reach onClick's layout_title case, which opens the category grid.
        layoutTitle = (TextViewRorateable) findViewById(R.id.layout_title);
        layoutTitle.setClickCallBack(this);
    }

    /**
     * 初始化UI界面
     */
    private void initUI() {
        // The popup content views are built once here and reused each time a popup opens. The sort
        // list must exist before initDefaultSelection reads sortList.
        initTopBar();
        setLoading(findViewById(R.id.loading));
        layoutAnchor = findViewById(R.id.line_2);
        layoutSubcategory = (TextViewRorateable) findViewById(R.id.layout_subcategory);
        layoutSubcategory.setClickCallBack(this);
        layoutSort = (TextViewRorateable) findViewById(R.id.layout_sort);
        layoutSort.setClickCallBack(this);
        layoutEmpty = findViewById(R.id.layout_empty);
        initCategoryUI();
        initSubCategoryUI();
        initSortViewAndAdapter();
        initCategoryDataUI();
    }

    private void initCategoryDataUI() {
        pullRefreshView = (PullToRefreshViewWindMill) findViewById(R.id.pullRefreshView);
        lvGuessULike = (ListView) findViewById(R.id.lvMerchandise);
        // Pull-up goes to onFooterRefresh and pull-down to onHeaderRefresh, both in this activity.
        pullRefreshView.setOnFooterRefreshListener(this);
        pullRefreshView.setOnHeaderRefreshListener(this);
    }

    /*
    * 设置默认选中的分类、子分类和排序，并请求对应数据
    * */
    private void initDefaultSelection() {
        // Returns on an empty menu, so no merchandise request is made and the lists stay empty.
        if (categoryList == null || categoryList.size() <= 0) {
            return;
        }
        int categoryIndex = getCategoryIndexFromId(mCurrentCategoryId);
        mLastSelectedCategoryIndex = categoryIndex;//默认选中某个category
        DebugUtils.msg("mLastSelectedCategoryIndex = " + mLastSelectedCategoryIndex);
        // The subcategory and sort indices reset to 0, but mCurrentSortId keeps its value, so the
        // first request uses whatever sort id is current.
        mLastSelectedSubCategoryIndex = 0;//默认选中第一个子分类
        mLastSelectedSortIndex = 0;//默认选中第一个排序
        Category category = categoryList.get(mLastSelectedCategoryIndex);
        layoutTitle.setText(category.name);
        // Precondition: the chosen category has at least one child, since child 0 is read without
        // a size check.
        layoutSubcategory.setText(category.children.get(mLastSelectedSubCategoryIndex).name);
        layoutSort.setText(sortList.get(mLastSelectedSortIndex).name);
        subCategoryAdapter.setData(category.children);
        mCurrentSubCategoryId = category.children.get(mLastSelectedSubCategoryIndex).id;
        requestData(mCurrentSubCategoryId);
    }

    /**
     * Scans the categories in order and returns the first whose id equals the given one (two nulls
     * count as equal). If none matches, it returns 0.
     */
    private int getCategoryIndexFromId(String id) {
        for (int i = 0; i < categoryList.size(); i++) {
            if (TextUtils.equals(categoryList.get(i).id, id)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * 分类UI初始化
     */
    private void initCategoryUI() {
        gvCategoris = createCategoryView();
        gvCategorisLayout = createCategoryLayout(gvCategoris);
        bindCategoryListener();
    }

    /**
     * 创建局中的FrameLayout容器
     */
    private FrameLayout createCategoryLayout(GridView gvCategoris) {
        // The grid is centered in a full-width frame, so inside the fixed-height category popup it
        // sits in the middle.
        FrameLayout gvCategorisLayout = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        gvCategorisLayout.addView(gvCategoris, params);

        return gvCategorisLayout;
    }

    /**
     * 创建分类视图
     */
    private GridView createCategoryView() {
        // When this runs from initUI, categoryList is still null, so the grid starts with 3
        // columns. Padding and spacing come from dimension resources.
        MyGridView gvCategoris = new MyGridView(this);
        int paddding = getResources().getDimensionPixelSize(R.dimen.px45);
        gvCategoris.setPadding(paddding, 0, paddding, 0);
        gvCategoris.setSelector(R.drawable.transparent_bg);
        if (categoryList != null && categoryList.size() > 0 && categoryList.size() <= 3) {
            int gridViewChildCount = categoryList.size();
            gvCategoris.setNumColumns(gridViewChildCount);
        } else {
            gvCategoris.setNumColumns(3);
        }
        gvCategoris.setHorizontalSpacing((int) getResources().getDimension(R.dimen.px46));
        gvCategoris.setGravity(Gravity.CENTER);
        return gvCategoris;
    }

    /**
     * 绑定分类的监听器
     */
    private void bindCategoryListener() {
        // Picking a category resets the subcategory choice to its first child and reloads page 1.
        // The chosen sort order is kept.
        gvCategoris.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category category = (Category) gvCategoris.getItemAtPosition(position);
                layoutTitle.setText(category.name);
                // Highlighting happens before the index field is updated, but it uses the clicked
                // position, so the result is the same.
                highlightCategorySelection(parent, position);
                mLastSelectedCategoryIndex = position;
                subCategoryAdapter.setData(category.children);
                mLastSelectedSubCategoryIndex = 0;
                mCurrentSubCategoryId = category.children.get(mLastSelectedSubCategoryIndex).id;
                requestData(mCurrentSubCategoryId);
                layoutSubcategory.setText(category.children.get(0).name);
                hideWindow();
            }
        });
        // On any focus change, the highlight is redrawn from mLastSelectedCategoryIndex rather
        // than from the touched cell.
        gvCategoris.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                highlightCategorySelection(gvCategoris, mLastSelectedCategoryIndex);
            }
        });
    }

    /**
     * Redraws every cell: selected cells get the selected background with white text, others the
     * normal background with black text. It walks getCount() with getChildAt(i), so adapter
     * position i is treated as child i. This holds only while every cell has a child view starting
     * at position 0. With 3 categories and position 1, cell 1 is selected and cells 0 and 2 are
     * normal.
     */
    private void highlightCategorySelection(AdapterView parent, int position) {
        for (int i = 0; i < parent.getCount(); i++) {
            TextView categorName = (TextView) parent.getChildAt(i).findViewById(R.id.tvCategoryName);
            if (position == i)
                setItemApperence(categorName, R.drawable.shape_bg_category_selected, R.color.white);
            else
                setItemApperence(categorName, R.drawable.shape_bg_category_normal, R.color.black);
        }
    }

    /**
     * 设置指定分类项的外观
     *
     * @param categorName         分类项
     * @param itemBgResId         分类项的背景图片
     * @param fontColorResId      字体颜色
     */
    private void setItemApperence(TextView categorName, int itemBgResId, int fontColorResId) {
        if (categorName != null) {
            if (itemBgResId != 0) {
                categorName.setBackgroundResource(itemBgResId);
            }
            categorName.setTextColor(getResources().getColor(fontColorResId));
        }
    }

    /**
     * 初始化子类目UI
     */
    private void initSubCategoryUI() {
        lvSubCategoris = createSubCategoryView();
        // Starts with null data; rows appear once initDefaultSelection or a category click calls
        // setData with the category's children.
        subCategoryAdapter = new SubCategoriesAdapter(this, R.layout.dropdown_item_subcategory, R.id.tvSubCategoryName, null);
        lvSubCategoris.setAdapter(subCategoryAdapter);
        bindSubCategoryListener();
    }

    private ListView createSubCategoryView() {
        ListView lvSubCategoris = new ListView(this);
        lvSubCategoris.setDivider(new ColorDrawable(getResources().getColor(R.color.gray1)));
        lvSubCategoris.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.px1));
        lvSubCategoris.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        lvSubCategoris.setCacheColorHint(getResources().getColor(R.color.transparent));
        return lvSubCategoris;
    }

    private void bindSubCategoryListener() {
        // Picking a subcategory keeps the current sort id and reloads page 1 for that subcategory.
        lvSubCategoris.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category.SubCategory subCategory = subCategoryAdapter.getItem(position);
                layoutSubcategory.setText(subCategory.name);
                mLastSelectedSubCategoryIndex = position;
                mCurrentSubCategoryId = subCategory.id;
                requestData(mCurrentSubCategoryId);
                highlightSubCategorySelection(parent, position);
                hideWindow();
            }
        });
        lvSubCategoris.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The view passed in is the list itself, so the cast to AdapterView holds.
                highlightSubCategorySelection((AdapterView) v, mLastSelectedSubCategoryIndex);
            }
        });
    }

    /**
     * 子类目和排序的选择效果是一样的
     */
    private void highlightSubCategorySelection(AdapterView<?> parent, int position) {
        // Only rows on screen have child views; child i shows row getFirstVisiblePosition() + i.
        for (int i = 0; i < parent.getChildCount(); i++) {
            TextView categorName = (TextView) parent.getChildAt(i).findViewById(R.id.tvSubCategoryName);
            // Example: if the first visible row is 4, child 2 shows row 6 and is orange only when
            // position is 6.
            if (position == parent.getFirstVisiblePosition() + i)
                setItemApperence(categorName, 0, R.color.orange);
            else
                setItemApperence(categorName, 0, R.color.black);
        }
    }

    /**
     * 初始化排序视图和默认的adapter
     */
    private void initSortViewAndAdapter() {
        lvSort = createSortView();
        sortAdapter = createSortAdapter();
        lvSort.setAdapter(sortAdapter);
        bindSortListener();
    }

    private SubCategoriesAdapter createSortAdapter() {
        // Builds the five fixed sort entries. Each id is its index plus one, as a string: index 0
        // gives "1" and index 4 gives "5". These are the ids sent as the sort parameter.
        sortList = new ArrayList<>();
        String[] sortNames = new String[]{"默认排序", "离我最近", "人气最高", "最新发布", "销量最高"};
        for (int i = 0; i < sortNames.length; i++) {
            Category.SubCategory cate = new Category.SubCategory();
            cate.name = sortNames[i];
            cate.id = i + 1 + "";
            sortList.add(cate);
        }
        SubCategoriesAdapter adapter = new SubCategoriesAdapter(this, R.layout.dropdown_item_subcategory, R.id.tvSubCategoryName, sortList);
        // The same list is passed to both the constructor and setData.
        adapter.setData(sortList);
        return adapter;
    }

    private ListView createSortView() {
        ListView listView = new ListView(this);
        listView.setDivider(new ColorDrawable(getResources().getColor(R.color.gray1)));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.px1));
        listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listView.setCacheColorHint(getResources().getColor(R.color.transparent));
        return listView;
    }

    private void bindSortListener() {
        lvSort.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a sort order keeps the current subcategory and reloads page 1 with the
                // new sort id.
                String sortString = sortAdapter.getItem(position).name;
                layoutSort.setText(sortString);
                mLastSelectedSortIndex = position;
                mCurrentSortId = sortAdapter.getItem(position).id;
                highlightSubCategorySelection(parent, mLastSelectedSortIndex);
                requestData(mCurrentSubCategoryId);
                hideWindow();
            }
        });
        lvSort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                highlightSubCategorySelection(lvSort, mLastSelectedSortIndex);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The subcategory and sort popups fill the screen below layoutAnchor over a translucent
        // background. The category popup drops below the title at a fixed height with a white
        // background. Each dismiss calls rotate on the toggle that opened it.
        switch (v.getId()) {
            case R.id.layout_subcategory:
                showWindow(layoutAnchor, lvSubCategoris, true, true, new PopupWindow.OnDismissListener(){
                    @Override
                    public void onDismiss() {
                        layoutSubcategory.rotate();
                    }
                });
                break;
            case R.id.layout_sort:
                showWindow(layoutAnchor, lvSort, true, true, new PopupWindow.OnDismissListener(){
                    @Override
                    public void onDismiss() {
                        layoutSort.rotate();
                    }
                });
                break;
            case R.id.layout_title:
                showWindow(layoutTitle, gvCategorisLayout, false, false, new PopupWindow.OnDismissListener(){
                    @Override
                    public void onDismiss() {
                        layoutTitle.rotate();
                    }
                });
                break;
        }
    }


    /**
     * 以弹出窗口显示指定视图
     *
     * @param parent 锚点视图
     * @param view   弹出窗口的内容视图
     */
    public void showWindow(View parent,View view, boolean isFullScreen, boolean isBackgroundTranspant, PopupWindow.OnDismissListener dismissListener) {
        // Creates a new focusable PopupWindow on every call and keeps only the latest one in
        // popupWindow. A full-screen window fills the parent, and the other height comes from
        // R.dimen.px214.
        if(isFullScreen) {
            popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, true);
        } else {
            popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.px214), true);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // A background drawable is set in both branches; on older platform versions a PopupWindow
        // needs one for outside touches and back to dismiss it.
        if(isBackgroundTranspant) {
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.translucence)));
        } else {
            popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.white)));
        }
        popupWindow.setOnDismissListener(dismissListener);
        popupWindow.showAsDropDown(parent);
    }

    //取消弹出显示
    public void hideWindow() {
        // Before the first popup this does nothing. Otherwise it dismisses only the most recently
        // created window.
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    @Override
    public void onNetworkErrorRetry() {
        // A retry starts again from the menu fetch, which then re-selects the default category and
        // reloads merchandise.
        requestCategoryData();
    }

    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        loadMoreData(mCurrentSubCategoryId);
    }

    /**
     * Requests page mPageNo + 1 with the current sort, without a network check. mPageNo advances
     * only when a page comes back non-empty with code 0, so a failed or empty page is asked for
     * again on the next pull. Example: after the first load mPageNo is 1, this asks for page 2,
     * and on success mPageNo becomes 2.
     */
    protected void loadMoreData(String category) {
        String cityCode = GpsUtils.getCurrentCityCode();
        String accessToken = "";
        if (LiuhaiziApp.isLogined) {
            accessToken = LiuhaiziApp.mUser.accessToken;
        }
        int pageNo = mPageNo + 1;
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.GET,
                UrlContainer.getCategoryData(category, cityCode, accessToken, GpsUtils.getLocation(), pageNo, mCurrentSortId),
                new RequestCallBackForJson<GuessResult>() {
                    @Override
                    public void onSuccess(GuessResult result) {
                        // The footer spinner stops first, whatever the outcome.
                        pullRefreshView.onFooterRefreshComplete();
                        if (result != null && result.meta.code == 0 && result.data.size() > 0) {
                            addUIMoreData(result.data);
                            // The raw list of the newest page is saved as JSON under
                            // "home_data_json".
                            ShareePrefUtil.putPreferenceString("home_data_json", JSON.toJSONString(result.data));
                            mPageNo++;
                        } else {
                            AbToastUtil.showToast(SubCategoryActivity.this, getString(R.string.no_more_data));
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        pullRefreshView.onFooterRefreshComplete();
                    }
                });
    }

    private void addUIMoreData(List<Merchandise> data) {
        // Hands the page to the existing adapter and then redraws the list.
        mMerchandiseAdapter.setData(data);
        mMerchandiseAdapter.notifyDataSetChanged();
    }

    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        // Pull-down reloads page 1 for the current subcategory and sort.
        requestData(mCurrentSubCategoryId);
    }
}
