/*
 * Shows one tab of the logged-in user's order list, choosing its adapter by tab position and
 * loading pages from UrlContainer.getOrderListUrl. onActivityCreated binds the views and adapter,
 * so it must run before any request is made. After that, onResume and header pulls reload page 1
 * through requestData, and footer pulls append the next page through requestMoreData, with mPageNo
 * tracking the last page loaded. A MessageBox over the list is switched between states by the CMD_
 * constants. Edit mode, deletion and selection are passed straight to the adapter.
 */
package com.jalbezo.liuhaizi.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.client.HttpRequest;
import com.jalbezo.liuhaizi.LiuhaiziApp;
import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.UrlContainer;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import com.jalbezo.liuhaizi.adapter.order.OrderAdapter;
import com.jalbezo.liuhaizi.adapter.order.OrderConsumedAdapter;
import com.jalbezo.liuhaizi.adapter.order.OrderNoConsumedAdapter;
import com.jalbezo.liuhaizi.adapter.order.OrderNoPayAdapter;
import com.jalbezo.liuhaizi.adapter.order.OrderRefundOrderAdapter;
import com.jalbezo.liuhaizi.http.RequestCallBackForJson;
import com.jalbezo.liuhaizi.model.Orders;
import com.jalbezo.liuhaizi.model.OrdersResult;
import com.jalbezo.liuhaizi.utils.AbToastUtil;
import com.jalbezo.liuhaizi.utils.CommonUtils;
import com.jalbezo.liuhaizi.utils.DebugUtils;
import com.jalbezo.liuhaizi.utils.GpsUtils;
import com.jalbezo.liuhaizi.utils.NetworkUtils;
import com.jalbezo.liuhaizi.widget.MessageBox;
import com.jalbezo.liuhaizi.widget.PullToRefreshView;
import com.jalbezo.liuhaizi.widget.PullToRefreshViewWindMill;

import java.util.List;

public class OrderFragment extends Fragment implements PullToRefreshView.OnHeaderRefreshListener,
        PullToRefreshView.OnFooterRefreshListener, MessageBox.RefreshAble {

    /**
     * These are commands for messageBox.showMessageBox, and requestData uses all four.
     * requestMoreData never touches the message box and reports through toasts instead.
     */
    private static final int CMD_REFRESH_FOR_NETWORK_ERR = 0;
    private static final int CMD_GO_LOGIN = 1;
    private static final int CMD_REFRESH_ROR_EMPTY = 2;
    private static final int CMD_LOADING = 3;

    private PullToRefreshViewWindMill mPullRefreshView;
    private OrderAdapter mAdapter;

    private MessageBox messageBox;
    /**
     * Holds the number of the last page in the list. A reload whose meta code is 0 resets it to 1,
     * whether or not the page is empty, and it rises only when a next page comes back non-empty.
     * Example: after a reload it is 1, a footer pull asks for page 2, and on success it becomes 2.
     */
    private int mPageNo;

    /**
     * Set by the one-argument constructor and again from the arguments in onActivityCreated. It
     * picks the adapter and is also sent to getOrderListUrl.
     */
    private int mTabPosition;
    private ListView mlvOrders;

    /**
     * Leaves mTabPosition at 0 until onActivityCreated reads the arguments.
     */
    public OrderFragment() {
    }

    /**
     * The position is also kept in the arguments, so a fragment the system recreates with the
     * no-argument constructor gets it back in onActivityCreated.
     */
    @SuppressLint("ValidFragment")
    public OrderFragment(int pos) {
        mTabPosition = pos;
        Bundle args = new Bundle();
        args.putInt("tab_position", pos);
        setArguments(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflating with a null parent means the layout root's layout_ attributes are not resolved
        // against the container.
        return inflater.inflate(R.layout.fragment_orders, null);
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must come before any request, because requestData and requestMoreData call
        // mPullRefreshView on every path. It can only be found through getView(), which exists
        // after onCreateView.
        initPullRefreshView();

        mlvOrders = (ListView) getView().findViewById(R.id.lvOrders);
        messageBox = (MessageBox) getView()
                .findViewById(R.id.messageBox);
        messageBox.initView(new View[] {mlvOrders}, this);
        
        if (getArguments() != null) {
            mTabPosition = getArguments().getInt("tab_position");
        }
        // Only positions 0 to 3 create an adapter. Each adapter starts with null data and is
        // filled by updateUIData once page 1 arrives.
        switch (mTabPosition) {
        case 0: /* 未付款 */
            mAdapter = new OrderNoPayAdapter(getActivity(), null);
            break;
        case 1: /* 未消费 */
            mAdapter = new OrderNoConsumedAdapter(getActivity(), null);
            break;
        case 2: /* 已消费 */
            mAdapter = new OrderConsumedAdapter(getActivity(), null);
            break;
        case 3: /* 已退款 */
            mAdapter = new OrderRefundOrderAdapter(getActivity(), null);
            break;
            
        default:
            break;
        }
        
        mlvOrders.setAdapter(mAdapter);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Page 1 is reloaded every time the fragment resumes. This includes the return from the
        // LoginActivity that requestMoreData opens.
        requestData();
    }

    private void initPullRefreshView() {
        mPullRefreshView = (PullToRefreshViewWindMill) getView()
                .findViewById(R.id.pullRefreshView);
        // This fragment serves both pull directions: header pulls reload page 1 and footer pulls
        // fetch mPageNo + 1.
        mPullRefreshView.setOnHeaderRefreshListener(this);
        mPullRefreshView.setOnFooterRefreshListener(this);
    }
    
    @Override
    public void onFooterRefresh(PullToRefreshView view) {
        requestMoreData();
    }
    
    @Override
    public void onHeaderRefresh(PullToRefreshView view) {
        requestData();
    }
    
    /**
     * Reloads the first page. Every path that ends the request calls onHeaderRefreshComplete so
     * the header never stays refreshing: no network, not logged in, success and failure.
     */
    private void requestData() {
        DebugUtils.msg("which " + this + "--" + mTabPosition + " listview " + mlvOrders);
        if (!NetworkUtils.isNetworkAvalible(getActivity())) {
            AbToastUtil.showToast(getActivity(),
                    getString(R.string.err_no_network));
            mPullRefreshView.onHeaderRefreshComplete();
            messageBox.showMessageBox(CMD_REFRESH_FOR_NETWORK_ERR);
            return;
        }
        
        // isLogined and mUser are app-wide state. The token from mUser goes into the URL together
        // with the tab position and page 1.
        if (LiuhaiziApp.isLogined) {
            String accessToken = LiuhaiziApp.mUser.accessToken;
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(200L);
            http.send(
                    HttpRequest.HttpMethod.GET,
                    UrlContainer.getOrderListUrl(accessToken, mTabPosition, 1),
                    new RequestCallBackForJson<OrdersResult>() {

                        @Override
                        public void onLoading(long total, long current,
                                boolean isUploading) {
                            // Shows the loading state while the transfer reports progress;
                            // onSuccess or onFailure then replaces it.
                            messageBox.showMessageBox(CMD_LOADING);
                        }

                        @Override
                        public void onSuccess(OrdersResult result) {
                            // result is null when RequestCallBackForJson could not parse the body.
                            // A parse failure, a non-zero meta code and an empty list all show the
                            // same empty state, and only a code-0 reply resets mPageNo.
                            if (result != null && result.meta.code == 0) {
                                // On an empty page the adapter keeps its current rows; only a
                                // non-empty page replaces them through setData.
                                if (result.data.size() == 0) {
                                    messageBox.showMessageBox(CMD_REFRESH_ROR_EMPTY);
                                } else {
                                    updateUIData(result.data);
                                    messageBox.hideMessageBox();

                                    DebugUtils.msg(JSON
                                            .toJSONString(result.data));
                                }
                                mPageNo = 1;
                            } else {
                                messageBox.showMessageBox(CMD_REFRESH_ROR_EMPTY);
                            }
                            mPullRefreshView.onHeaderRefreshComplete();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A transport failure stops the header and shows the network-error
                            // state, leaving the adapter and mPageNo as they were.
                            mPullRefreshView.onHeaderRefreshComplete();
                            messageBox.showMessageBox(CMD_REFRESH_FOR_NETWORK_ERR);
                        }
                    });

        } else {
            // Without a login no request is sent. Unlike requestMoreData, this only shows the
            // login state in the message box and does not open LoginActivity.
            mPullRefreshView.onHeaderRefreshComplete();

            messageBox.showMessageBox(CMD_GO_LOGIN);
        }
    }
    
    /**
     * Appends the page after mPageNo. Problems go to toasts only, and onFooterRefreshComplete runs
     * on every path so the footer stops loading.
     */
    private void requestMoreData() {
        if (!NetworkUtils.isNetworkAvalible(getActivity())) {
            AbToastUtil.showToast(getActivity(),
                    getString(R.string.err_no_network));
            mPullRefreshView.onFooterRefreshComplete();
            return;
        }
        
        GpsUtils.getCurrentCityCode();
        if (LiuhaiziApp.isLogined) {
            String accessToken = LiuhaiziApp.mUser.accessToken;
            // mPageNo itself is only advanced after a non-empty success.
            int pageNo = mPageNo + 1;
            HttpUtils http = new HttpUtils();
            http.configCurrentHttpCacheExpiry(200L);
            http.send(
                    HttpRequest.HttpMethod.GET,
                    UrlContainer.getOrderListUrl(accessToken, mTabPosition, pageNo),
                    new RequestCallBackForJson<OrdersResult>() {

                        @Override
                        public void onSuccess(OrdersResult result) {
                            // A null reply, an error code and an empty page are all reported as no
                            // more data, unless the fragment has left its activity meanwhile.
                            if (result != null && result.meta.code == 0 && result.data.size() > 0) {
                                addUIMoreData(result.data);

                                DebugUtils.msg(JSON
                                        .toJSONString(result.data));

                                mPageNo++;
                            } else if (isAdded()) {
                                 AbToastUtil.showToast(getActivity(),
                                 getString(R.string.no_more_data));
                            }
                            
                            mPullRefreshView.onFooterRefreshComplete();
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            mPullRefreshView.onFooterRefreshComplete();
                        }


                    });
        } else {
            // Releases the footer, opens LoginActivity and shows a toast. onResume reloads page 1
            // when this fragment comes back.
            mPullRefreshView.onFooterRefreshComplete();
            CommonUtils.launchActivity(getActivity(), LoginActivity.class);
            
            AbToastUtil.showToast(getActivity(),
                    getString(R.string.login_to_favor));
        }
    }

    /**
     * setData replaces the adapter's rows, while addUIMoreData below appends to them.
     */
    private void updateUIData(List<Orders> orders) {
        mAdapter.setData(orders);
    }
    
    private void addUIMoreData(List<Orders> orders) {
        mAdapter.addData(orders);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }
    
    /**
     * This needs onActivityCreated to have run, since it uses mPullRefreshView and mAdapter.
     * Pulling down is blocked while editing, and notifyDataSetChanged redraws the rows in the new
     * mode.
     */
    public void setEditMode(boolean enterEdit) {
        mPullRefreshView.canPullDown =!enterEdit;
        mAdapter.setEditMode(enterEdit);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Deletion and selection clearing are handled by the adapter alone; no request is sent from
     * here.
     */
    public void onDelete() {
        mAdapter.deleteSelection();
    }
    
    public void clearSelection() {
        mAdapter.clearSelection();
    }

    /**
     * messageBox received this fragment as its RefreshAble in onActivityCreated. Refreshing
     * through it reloads page 1, just like a header pull.
     */
    @Override
    public void refresh() {
        requestData();
    }
}
