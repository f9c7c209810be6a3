/*
 * A frame that shows one of four status screens (network error, login needed, empty data, loading)
 * in place of a set of partner views. initView must be called first with the partner views and a
 * refresh callback, because showMessageBox hides every partner and hideMessageBox shows them
 * again, both by looping over that array. In the error and empty states a tap on the box calls the
 * callback's refresh. The login state opens LoginActivity. The loading state runs a frame
 * animation that the next showMessageBox call stops.
 */
package com.jalbezo.liuhaizi.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalbezo.liuhaizi.R;
import com.jalbezo.liuhaizi.activity.LoginActivity;
import com.jalbezo.liuhaizi.utils.CommonUtils;

public class MessageBox extends FrameLayout {
    public static final int CMD_REFRESH_FOR_NETWORK_ERR=0;//:网络错误;,点击重现刷新
    public static final int CMD_GO_LOGIN=1;//需要用户身份信息，点击跳转到登录界面
    public static final int CMD_REFRESH_ROR_EMPTY=2;//:数据为空;,点击重现刷新
    public static final int CMD_LOADING=3;//loading,正在加载中


    private TextView messageText;
    private TextView hintText;
    private View messageView;
    private View messageBox;
    private View partners[];
    private AnimationDrawable loadingDrawable;
    private RefreshAble refreshAble;
    public MessageBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with attachToRoot false and added by hand below, so the inflated layout is the
        // only child of this frame.
        View v = LayoutInflater.from(context).inflate(R.layout.layout_message_box,this,false);
        messageBox = this;
        messageView = v.findViewById(R.id.messageView);
        messageText = (TextView) v.findViewById(R.id.messageText1);
        hintText = (TextView) v.findViewById(R.id.messageText2);

        this.addView(v);
    }
    public void showMessageBox(int cmd){
        // Any running loading animation is stopped first, so switching away from CMD_LOADING does
        // not leave it playing.
        if(loadingDrawable!=null){
            loadingDrawable.stop();
            loadingDrawable=null;
        }
        // A code outside the four constants matches no case, yet the box is still shown and the
        // partners hidden, with the texts from the previous call.
        switch (cmd){
            case CMD_REFRESH_FOR_NETWORK_ERR:
                messageView.setBackgroundResource(R.drawable.error);
                messageText.setText(R.string.err_no_network);
                hintText.setText(R.string.check_network);
                messageBox.setOnClickListener(refreshClickListener);
                break;
            case CMD_GO_LOGIN:
                messageView.setBackgroundResource(R.drawable.error);
                messageText.setText(R.string.no_login);
                hintText.setText("");
                messageBox.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        CommonUtils.launchActivity(getContext(),LoginActivity.class);
                    }
                });
                break;
            case CMD_REFRESH_ROR_EMPTY:
                messageView.setBackgroundResource(R.drawable.empty_drawable);
                messageText.setText(R.string.empty);
                hintText.setText("");
                messageBox.setOnClickListener(refreshClickListener);
                break;
            case CMD_LOADING:
                messageView.setBackgroundResource(R.anim.anim_loading);
                messageText.setText(getContext().getString(R.string.loading));
                hintText.setText("");
                // anim_loading was set as the background, so the background is an
                // AnimationDrawable and the cast relies on that; the reference is kept so the next
                // call can stop it.
                loadingDrawable = (AnimationDrawable)messageView.getBackground() ;
                loadingDrawable.start();
                break;
        }
        messageBox.setVisibility(VISIBLE);
        for(View v:partners){
            v.setVisibility(GONE);
        }
    }
    public void hideMessageBox(){
        messageBox.setVisibility(GONE);
        for(View v:partners){
            v.setVisibility(VISIBLE);
        }
    }

    public void initView(View partners[],RefreshAble refreshAble){
        this.partners = partners;
        this.refreshAble = refreshAble;
    }
    private OnClickListener refreshClickListener = new OnClickListener(){
        @Override
        public void onClick(View v) {
            refreshAble.refresh();
        }
    };
    public interface RefreshAble{
        void refresh();
    }
}
