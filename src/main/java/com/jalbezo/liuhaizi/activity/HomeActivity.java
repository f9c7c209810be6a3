/*
 * Runs the home screen: a list whose header holds a banner carousel, a category grid and a
 * promotion web view, followed by recommended merchandise that loads in pages. onCreate first
 * shows home data cached in preferences, then requests fresh data. On success, requestHomeData
 * replaces the UI, caches the data and resets mGuessPageNo to 1. A header pull and the messageBox
 * retry both call requestHomeData, while a footer pull calls loadMoreGuess for page mGuessPageNo +
 * 1. City location runs at the same time and may offer, at most through a per-day flag, to switch
 * the current city. The top bar's background alpha follows how far the list header has scrolled.
 */
package com.jalbezo.liuhaizi.activity;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.adapter.HomeCategoryAdapter;
import com.jalbezo.liuhaizi.adapter.MerchandiseAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.GpsData;
import com.jalbezo.liuhaizi.model.GuessResult;
import com.jalbezo.liuhaizi.model.HomeData;
import com.jalbezo.liuhaizi.model.HomeResult;
import com.jalbezo.liuhaizi.model.Merchandise;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.DialogUtil;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.utils.ShareePrefUtil;
import com.jalbezo.liuhaizi.widget.AbSlidingPlayView;
import com.jalbezo.liuhaizi.widget.CustomWebview;
import com.jalbezo.liuhaizi.widget.MessageBox;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;

import java.util.Calendar;
import java.util.List;

/**
 * 首页
 * 
 */
public class HomeActivity extends BaseActivity implements PullToRefreshView.OnHeaderRefreshListener,
    PullToRefreshView.OnFooterRefreshListener, MessageBox.RefreshAble {
  protected static final String TAG = HomeActivity.class.getSimpleName();
  /** 头部 */
  private View mTopbar;
  /**
   * The top bar's background. initTopBar makes it fully transparent, and onScroll raises its alpha
   * as the header scrolls away.
   */
  private ColorDrawable topbarColorDrawable;
  /** 顶部layout距离listview顶部的距离 */
  int firstVisibleItemY;
  private PullToRefreshView mPullToRefreshView;
  /** 滑动广告条 */
  private AbSlidingPlayView mSlidingPlayView = null;
  /** 广告屏 */
  private List<HomeData.Banner> mBannerData;
  /** 导航条数据 */
  private List<HomeData.Menu> mMenuData;
  /** 分类的gridview */
  private GridView gvCatogries;
  /** 促销广告 */
  private CustomWebview wvPromote;
  /** 充电列表(猜你喜欢) */
  private ListView lvGuessULike;
  /** 猜你喜欢的数据 */
  private List<Merchandise> mMerchandiseData;
  /**
   * Replaced by each setUIGuessData call. addUIMoreSuggest feeds later pages into the latest
   * instance.
   */
  private MerchandiseAdapter mMerchandiseAdapter;

  private LocationManager locationManager;
  /** 是否将当前位置改为 定位城市dialog */
  private Dialog mDialog;
  /** 定位后的当前城市 */
  private TextView mTvCurrentCity;
  /** 搜索 */
  private View layoutSearch;
  /** 选择城市 */
  private View btnChooseCity;
  /**
   * Overlays lvGuessULike with loading or error states. It is given this activity as its
   * RefreshAble, so a retry calls refresh(), which reruns requestHomeData.
   */
  private MessageBox messageBox;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_home);
    // initView must run before the cache read, because updateUIHomeData writes into the views it
    // sets up.
    initView();
    /* 先从本地加载，再请求网络 */
    readHomeDataFromCache();
    requestHomeData();

    GpsUtils.locateCity(this, new GpsUtils.OnGetCityListener() {

      @Override
      public void onGetCity(GpsData data) {
        // The located city is stored as the real city before setCurrentPosition decides whether to
        // offer a switch.
        GpsUtils.saveCurrentRealCity(data.gps.city);//保存定位
        setCurrentPosition(data);
      }
    });

  }

  private void initView() {
    initTopBar();
    // Inflated without a parent and later added as a list header, so the banner, grid and
    // promotion scroll with the recommendation rows.
    View top = getLayoutInflater().inflate(R.layout.layout_home_top_part, null);
    mPullToRefreshView = (PullToRefreshView) findViewById(R.id.mPullRefreshView);
    mPullToRefreshView.setOnHeaderRefreshListener(this);
    mPullToRefreshView.setOnFooterRefreshListener(this);

    mSlidingPlayView = (AbSlidingPlayView) top.findViewById(R.id.mAbSlidingPlayView);
    mSlidingPlayView.setNavHorizontalGravity(Gravity.CENTER_HORIZONTAL);
    mSlidingPlayView.setOnItemClickListener(new AbSlidingPlayView.AbOnItemClickListener() {
      @Override
      public void onClick(int position) {
        // Ignores clicks before banner data exists or for a position beyond the current banner
        // list.
        if (mBannerData == null || position > mBannerData.size() - 1) {
          return;
        }
        HomeData.Banner banner = mBannerData.get(position);
        if (banner == null || banner.parameter == null) {
          return;
        }
        // "html" opens the in-app browser with the banner's url, and "item" opens the detail page
        // with its id; any other type does nothing.
        if (banner.type.equals("html")) {
          // 前往内置浏览器
          CommonUtils.launchActivity(HomeActivity.this, WebActivity.class, "intent_key_url", banner.parameter.url);
        } else if (banner.type.equals("item")) {
          // 详情页
          CommonUtils.launchActivity(HomeActivity.this, DetailActivity.class, "goods_id",
              banner.parameter.id);
        }
      }
    });

    gvCatogries = (GridView) top.findViewById(R.id.gvCategories);
    gvCatogries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mMenuData == null || position >= mMenuData.size()) {
          return;
        }
        HomeData.Menu menu = mMenuData.get(position);

        String type = menu.type;
        // A "channel" menu passes the grid's row id for the click, as a string, rather than any
        // field of the menu itself.
        if (type.equals("channel")) {
          // 跳转分类界面，展示对应展品
          CommonUtils.launchActivity(HomeActivity.this, SubCategoryActivity.class, "category_id", "" + id);
        } else if (type.equals("html") && !TextUtils.isEmpty(menu.url)) {
          // 如果品类为网页，则打开浏览器查看网页内容
          Intent webIntent = new Intent(HomeActivity.this, WebActivity.class);
          webIntent.putExtra("intent_key_url", menu.url);
          startActivity(webIntent);
        }
      }
    });
    gvCatogries.setSelector(R.drawable.selector_common);
    wvPromote = (CustomWebview) top.findViewById(R.id.wvPromote);

    lvGuessULike = (ListView) findViewById(R.id.lvGuessULike);
    // The header is added here, before setUIGuessData calls setAdapter; older Android versions
    // reject addHeaderView after an adapter is set.
    lvGuessULike.addHeaderView(top);
    lvGuessULike.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @TargetApi(11)
      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Returns early when the list has no child yet, for example before the first layout pass.
        // Child 0 is the first visible row, whatever its adapter position.
        if (lvGuessULike.getChildAt(0) == null) {
          return;
        }

        // The bar stops at 240 of 255, so it never becomes fully opaque.
        int topBarMaxAlpha = 240;
        // Only while the header row is the first visible row does its position drive the fade;
        // past it, the bar stays at the maximum.
        if (firstVisibleItem == 0) {
          View firstView = lvGuessULike.getChildAt(firstVisibleItem);
          // View.getY exists only from API 11; getTop gives the same offset on older versions.
          if (CommonUtils.getVersionCode() >= 11) {
            firstVisibleItemY = (int) firstView.getY();
          } else {
            firstVisibleItemY = firstView.getTop();
          }
          int topPartHeight = firstView.getHeight();
          // Example with a header height of 600: y = 0 gives 240 − 600·240/600 = 0; y = −300 gives
          // 240 − 120 = 120; y = −600 gives 240. The bar fades in as the header scrolls off.
          int alpha = topBarMaxAlpha - (firstVisibleItemY + topPartHeight) * topBarMaxAlpha / topPartHeight;
          // A positive y, for example 60 during a pull-down, gives 240 − 660·240/600 = −24, which
          // is skipped, so the alpha keeps its last value.
          if (alpha >= 0 && alpha <= 255) {
            topbarColorDrawable.setAlpha(alpha);
          }
        } else {
          topbarColorDrawable.setAlpha(topBarMaxAlpha);
        }

      }
    });
    messageBox = (MessageBox) findViewById(R.id.messageBox);
    messageBox.initView(new View[] { lvGuessULike }, this);
    messageBox.hideMessageBox();
  }

  /**
   * 初始化TopBar，实现背景渐变
   */
  @Override
  protected void initTopBar() {
    mTvCurrentCity = (TextView) findViewById(R.id.tvCity);
    mTopbar = findViewById(R.id.homeTopbar);
    // The cast assumes the layout gives the top bar a plain colour background.
    topbarColorDrawable = (ColorDrawable) mTopbar.getBackground();
    topbarColorDrawable.setAlpha(0);

    layoutSearch = findViewById(R.id.layout_search);
    layoutSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // 搜索
        CommonUtils.launchActivity(HomeActivity.this, SearchActivity.class);
      }
    });
    btnChooseCity = findViewById(R.id.layout_choose_city);
    btnChooseCity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The city list opens only when the app-wide LiuhaiziApp.mShowCityList flag is set.
        if (LiuhaiziApp.mShowCityList) {
          CommonUtils.launchActivity(HomeActivity.this, CityListActivity.class);
        } else {
          AbToastUtil.showToast(HomeActivity.this, "更多城市，敬请期待");
        }
      }
    });
  }

  /**
   * 获取首页展示的数据
   */
  private void requestHomeData() {
    // When offline, the header spinner is still completed. The network error box is shown only when
    // no home data has ever been cached.
    if (!NetworkUtils.isNetworkAvalible(this)) {
      AbToastUtil.showToast(this, getString(R.string.err_no_network));
      mPullToRefreshView.onHeaderRefreshComplete();

      if (!ShareePrefUtil.getPreferenceBoolean("has_home_cache", false)) {
        //没有缓存
        messageBox.showMessageBox(MessageBox.CMD_REFRESH_FOR_NETWORK_ERR);
      }
      return;
    }

    String cityCode = GpsUtils.getCurrentCityCode();
    // An empty token is sent when no user is logged in.
    String accessToken = "";
    if (LiuhaiziApp.isLogined) {
      accessToken = LiuhaiziApp.mUser.accessToken;
    }

    HttpUtils http = new HttpUtils();
    http.send(HttpRequest.HttpMethod.GET, UrlContainer.getHomeDataUrl(cityCode, accessToken, GpsUtils.getLocation()),
        new RequestCallBackForJson<HomeResult>() {

          @Override
          public void onStart() {
            super.onStart();
            // The loading box is shown at request start only when there is no cache to display
            // meanwhile.
            if (!ShareePrefUtil.getPreferenceBoolean("has_home_cache", false)) {
              messageBox.showMessageBox(MessageBox.CMD_LOADING);
            }
          }

          @Override
          public void onSuccess(HomeResult result) {
            // A reply whose meta.code is not 0 is handled like a failed request: an error toast,
            // and the error box only if nothing is cached.
            if (result == null || result.meta.code != 0) {
              if (!ShareePrefUtil.getPreferenceBoolean("has_home_cache", false)) {
                //没有缓存
                messageBox.showMessageBox(MessageBox.CMD_REFRESH_FOR_NETWORK_ERR);
              }
              AbToastUtil.showToast(HomeActivity.this, getString(R.string.err_refresh));
              mPullToRefreshView.onHeaderRefreshComplete();
              return;
            }
            messageBox.hideMessageBox();
            updateUIHomeData(result.data);
            // Caching happens after the UI update, so the screen shows the new data even if the
            // cache write has not finished.
            cacheHomeData(result.data);
            DebugUtils.msg(JSON.toJSONString(result.data));
            wvPromote.loadUrl(result.data.promote);
            mPullToRefreshView.onHeaderRefreshComplete();
            // The guess list has just been replaced by the first page from the home data, so
            // paging restarts from 1.
            mGuessPageNo = 1;
          }

          @Override
          public void onFailure(HttpException error, String msg) {
            AbToastUtil.showToast(HomeActivity.this, getString(R.string.err_refresh));
            mPullToRefreshView.onHeaderRefreshComplete();
            if (!ShareePrefUtil.getPreferenceBoolean("has_home_cache", false)) {
              //没有缓存
              messageBox.showMessageBox(MessageBox.CMD_REFRESH_FOR_NETWORK_ERR);
            }
          }
        });
  }

  private void cacheHomeData(final HomeData data) {

    // Serialises the data and writes to preferences on a background thread instead of the UI
    // thread. The JSON is written before has_home_cache is set to true.
    new Thread() {
      @Override
      public void run() {
        ShareePrefUtil.putPreferenceString("home_data_json", JSON.toJSONString(data));
        ShareePrefUtil.putPreferenceBoolean("has_home_cache", true);
      };
    }.start();

  }

  private void updateUIHomeData(HomeData data) {
    setUIBannerData(data.banners);
    setUICategoryData(data.menus);
    setUIGuessData(data.guesses);
  }

  /**
   * 从本地缓存读取首页数据，并设置到ui上
   */
  protected void readHomeDataFromCache() {
    String json = ShareePrefUtil.getPreferenceString("home_data_json");
    // No stored JSON means nothing has been cached yet. A parse failure is printed and the UI is
    // left as it is.
    if (TextUtils.isEmpty(json)) {
      return;
    }
    HomeData data = null;
    try {
      data = JSON.parseObject(json, HomeData.class);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (data != null) {
      updateUIHomeData(data);
    }
  }

  protected void setUIBannerData(List<HomeData.Banner> banners) {
    mBannerData = banners;
    // Each refresh rebuilds every page. The first loop adds placeholder pages; the second looks
    // each one up in mListViews by the same index and lets ImageLoader replace the placeholder
    // with the banner picture.
    mSlidingPlayView.removeAllViews();
    for (HomeData.Banner banner : banners) {
      View mPlayView = LayoutInflater.from(this).inflate(R.layout.play_view_item, null);
      ImageView image = (ImageView) mPlayView.findViewById(R.id.mPlayImage);
      image.setImageResource(R.drawable.loading_img_discovery);
      mSlidingPlayView.addView(mPlayView);
    }

    for (int i = 0; i < banners.size(); i++) {
      View v = mSlidingPlayView.mListViews.get(i);
      ImageView page = (ImageView) v.findViewById(R.id.mPlayImage);
      String pictureUrl = banners.get(i).pictureUrl;
      ImageLoader.getInstance().displayImage(pictureUrl, page);
    }
  }

  /**
   * 猜你喜欢的充电列表
   */
  private void setUIGuessData(List<Merchandise> guess) {
    // A new adapter on each home refresh discards any pages appended by loadMoreGuess.
    mMerchandiseAdapter = new MerchandiseAdapter(this, guess);
    lvGuessULike.setAdapter(mMerchandiseAdapter);
  }

  final String KEY_CATEGORY_IMAGE = "ivCategoryImage";
  final String KEY_CATEGORY_TITLE = "tvCategoryName";

  private void setUICategoryData(List<HomeData.Menu> menus) {
    // One column per menu, so all categories sit in a single row; for example, 5 menus give 5
    // columns. A null or empty list keeps the previous column count.
    if (menus != null && menus.size() > 0) {
      gvCatogries.setNumColumns(menus.size());
    }
    mMenuData = menus;
    HomeCategoryAdapter categoriesAdapter = new HomeCategoryAdapter(this, menus);
    gvCatogries.setAdapter(categoriesAdapter);
  }

  protected void setCurrentPosition(GpsData data) {
    // 提示是否改为定位城市
    final String gpsCity = data.currentCity;
    final String gpsCityCode = data.currentCityCode;
    final String currentCity = GpsUtils.getCurrentCity();

    // No prompt when the saved current city already equals the located city.
    if (TextUtils.equals(currentCity, gpsCity)) {
      return;
    }

    if (isShowChangCityDialog()) {
      mDialog =
          DialogUtil.createOkCancelDialog(HomeActivity.this, getString(R.string.city),
              getString(R.string.is_change_to_your_current_city), getString(R.string.ok), getString(R.string.no),
              new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  mDialog.dismiss();
                  // Accepting stores the located city and its code as current and shows the name
                  // in the top bar.
                  GpsUtils.saveCurrentCityAndCode(gpsCity, gpsCityCode);
                  mTvCurrentCity.setText(gpsCity);
                }
              }, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  mDialog.dismiss();
                  // Declining clears the flag and records today's day of year, so
                  // isShowChangCityDialog returns false for the rest of that day.
                  ShareePrefUtil.putPreferenceBoolean("is_show_chang_city_dialog", false);
                  savePreference_IsShowChangeCitySaveDate();
                }
              });
      mDialog.show();
    }
  }

  private void savePreference_IsShowChangeCitySaveDate() {
    // Stores only the day of the year as a string, for example "45".
    ShareePrefUtil.putPreferenceString("is_show_chang_city_dialog_date", ""
        + Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
  }

  /**
   * If the stored day matches today, the stored flag decides. Otherwise the flag is reset to true
   * and the prompt is allowed. In both cases the result is forced to false when the city list is
   * disabled.
   */
  private boolean isShowChangCityDialog() {
    boolean isShow = false;
    String date = ShareePrefUtil.getPreferenceString("is_show_chang_city_dialog_date");
    if (TextUtils.equals(date, "" + Calendar.getInstance().get(Calendar.DAY_OF_YEAR))) {
      isShow = ShareePrefUtil.getPreferenceBoolean("is_show_chang_city_dialog");
    } else {
      ShareePrefUtil.putPreferenceBoolean("is_show_chang_city_dialog", true);
      isShow = true;
    }

    return !LiuhaiziApp.mShowCityList ? false : isShow;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // The carousel auto-plays only while the activity is in the foreground; onPause and onDestroy
    // stop it.
    mSlidingPlayView.startPlay();
    setUICurrentCity();
  }

  /**
   * 设置当前城市
   */
  private void setUICurrentCity() {
    String currentCity = GpsUtils.getCurrentCity();
    mTvCurrentCity.setText(currentCity);
  }

  @Override
  protected void onPause() {
    super.onPause();
    mSlidingPlayView.stopPlay();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    mSlidingPlayView.stopPlay();
  }

  @Override
  public void onFooterRefresh(PullToRefreshView view) {
    loadMoreGuess();
  }

  /**
   * 猜你喜欢上拉加载更多
   */
  protected void loadMoreGuess() {
    if (!NetworkUtils.isNetworkAvalible(this)) {
      AbToastUtil.showToast(this, getString(R.string.err_no_network));
      mPullToRefreshView.onFooterRefreshComplete();
      return;
    }

    String cityCode = GpsUtils.getCurrentCityCode();
    String accessToken = "";
    if (LiuhaiziApp.isLogined) {
      accessToken = LiuhaiziApp.mUser.accessToken;
    }
    // Requests the page after the last loaded one. mGuessPageNo advances only on a non-empty
    // success, so a failed or empty request retries the same page.
    int pageNo = mGuessPageNo + 1;
    HttpUtils http = new HttpUtils();
    http.send(HttpRequest.HttpMethod.GET,
        UrlContainer.getGuessDataUrl(cityCode, accessToken, GpsUtils.getLocation(), pageNo),
        new RequestCallBackForJson<GuessResult>() {
          @Override
          public void onSuccess(GuessResult result) {
            // An empty page or a non-zero meta.code is reported as "no more data", not as an
            // error.
            if (result != null && result.meta.code == 0 && result.data.size() > 0) {
              addUIMoreSuggest(result.data);
              DebugUtils.msg(JSON.toJSONString(result.data));
              mGuessPageNo++;
            } else {
              AbToastUtil.showToast(HomeActivity.this, getString(R.string.no_more_data));
            }
            mPullToRefreshView.onFooterRefreshComplete();
          }

          @Override
          public void onFailure(HttpException error, String msg) {
            DebugUtils.d(HomeActivity.class, "error " + msg);
            mPullToRefreshView.onFooterRefreshComplete();
          }
        });
  }

  /**
   * Number of the last recommendation page shown. Page 1 is the guesses that come with the home
   * data.
   */
  private int mGuessPageNo = 1;

  private void addUIMoreSuggest(List<Merchandise> data) {
    // Hands the new page to the current adapter and notifies it, so the list redraws with the
    // added rows.
    mMerchandiseAdapter.setData(data);
    mMerchandiseAdapter.notifyDataSetChanged();
  }

  @Override
  public void onHeaderRefresh(PullToRefreshView view) {
    // Pull-down reloads all home data, which also resets recommendation paging.
    requestHomeData();
  }

  @Override
  public void refresh() {
    // Called by messageBox when its retry is used.
    requestHomeData();
  }
}
