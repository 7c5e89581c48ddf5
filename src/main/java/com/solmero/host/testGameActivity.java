/*
 * A test screen that lists ad placements as buttons in a grid and fires the matching call when one
 * is tapped. onCreate goes fullscreen and hides the system bars. initItems then builds the AdItem
 * list, attaches an AdAdapter to the grid, shows the SDK version text and requests a banner. The
 * adapter reads the activity's items list by position. Each button's click listener switches on
 * the item's type id to pick a MobAssist call, a splash activity launch or a browser intent.
 */
package com.solmero.host;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.kuaiyouxi.gamepad.sdk.shell.assist.SDKAssist;
import com.smaato.soma.R;

import java.util.ArrayList;
import java.util.List;

public class testGameActivity extends Activity {
    /**
     * These are the type ids matched by the click switch. Each must differ from every other case
     * label or the switch will not compile. Splash through OtherFullVideo run from 1 to 19 (0x13)
     * in steps of one.
     */
    public static final int Splash = 0x0001;
    public static final int TimingBanner = 0x0002;
    public static final int TimingInsert = 0x0003;
    public static final int SecondInsert = 0x0004;
    public static final int HomeInsert = 0x0005;
    public static final int ExitInsert = 0x0006;
    public static final int OtherInsert = 0x0007;
    public static final int DieInsert = 0x0008;
    public static final int LevelEndInsert = 0x009;
    public static final int LoadingInert = 0x000a;
    public static final int RewardVideo = 0x000b;
    public static final int OtherRewardVideo = 0x000c;
    public static final int DieRewardVideo = 0x000d;
    public static final int LevelEndRewardVideo = 0x000e;
    public static final int ChestRewardVideo = 0x000f;
    public static final int WheelRewardVideo = 0x0010;
    public static final int OfflineRewardVideo = 0x0011;
    public static final int FullVideo = 0x0012;
    public static final int OtherFullVideo = 0x0013;
    public static final int OwnReward = 0x0233;
    public static final int OwnWebView = 0x0123;
    /**
     * url1 and url2 are 0 and -1, below the positive ids above, so they cannot collide with them
     * as switch labels.
     */
    public static final int url1 = 0;
    public static final int url2 = -1;

    /**
     * Filled by initItems during onCreate. The adapter reads it by position, so it must exist
     * before the grid gets its adapter.
     */
    List<AdItem> items;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.test_main_activity);
        hideSystemUi();
        initItems();
    }

    private void initItems(){
        // List order is grid order, not id order. For example, Splash (id 1) is the first button,
        // but TimingBanner (id 2) is the eighteenth.
        items = new ArrayList<>();
        items.add(new AdItem(Splash, "开屏"));
        items.add(new AdItem(SecondInsert, "二号插屏"));
        items.add(new AdItem(HomeInsert, "Home插屏"));
        items.add(new AdItem(ExitInsert, "退出插屏"));
        items.add(new AdItem(OtherInsert, "其他插屏"));
        items.add(new AdItem(DieInsert, "死亡插屏"));
        items.add(new AdItem(LevelEndInsert, "通关插屏"));
        items.add(new AdItem(LoadingInert, "切换插屏"));
        items.add(new AdItem(RewardVideo, "普通激励视频"));
        items.add(new AdItem(OtherRewardVideo, "其他激励视频"));
        items.add(new AdItem(DieRewardVideo, "死亡激励视频"));
        items.add(new AdItem(LevelEndRewardVideo, "关卡结束激励视频"));
        items.add(new AdItem(ChestRewardVideo, "宝箱激励视频"));
        items.add(new AdItem(WheelRewardVideo, "转盘激励视频"));
        items.add(new AdItem(OfflineRewardVideo, "离线激勵視頻"));
        items.add(new AdItem(FullVideo, "普通全屏視頻"));
        items.add(new AdItem(OtherFullVideo, "其他全屏視頻"));
        items.add(new AdItem(TimingBanner, "定時橫幅"));
        items.add(new AdItem(TimingInsert, "定時插屏"));
        items.add(new AdItem(url1,"外链白"));
        items.add(new AdItem(url2,"外链黑"));

        // The adapter is attached only after items is filled, because getCount returns
        // items.size().
        GridView gridView = this.findViewById(R.id.base_list_gridview);
        gridView.setAdapter(new AdAdapter(this));

        TextView tv_sdkVersionInfo = this.findViewById(R.id.textView);
        // The same version string is logged at error level and shown in the text view.
        Log.e("Jies", "getSDKVersionInfo:" + MobAssist.getSDKVersionInfo());
        tv_sdkVersionInfo.setText(MobAssist.getSDKVersionInfo());

        // Runs on every creation, independent of the grid. The TimingBanner button goes through a
        // separate MobAssist method.
        SDKAssist.showBanner();
    }
    @SuppressLint("NewApi")
    protected void hideSystemUi() {
        // API 12–18 hide both bars, and API 19+ also get the immersive flag. API 11 and
        // lower are left unchanged.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int uiFlags =  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    /**
     * Pairs a type id, which drives the click switch, with the button text. As a non-static inner
     * class, each instance holds a reference to the activity.
     */
    public class AdItem{
        int type;
        String label;
        public AdItem(int type,String label){
            this.type = type;
            this.label = label;
        }
        public String getLabel(){
            return label;
        }
    }

    /**
     * Kept as the view's tag so a recycled button can be reached again without another cast from
     * the view.
     */
    public class ButtonHolder{
        Button button;
    }
    /**
     * Each list entry becomes one full-size Button, and getItemId simply returns the position.
     */
    public class AdAdapter extends BaseAdapter {
        Context context;
        public AdAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ButtonHolder buttonHolder = null;
            // A null convertView means there is no recycled view, so a new Button is created with
            // its holder stored as the tag. Otherwise the holder is read back from the tag.
            if (null == convertView) {
                convertView = new Button(context);
                convertView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                buttonHolder = new ButtonHolder();
                buttonHolder.button = (Button) convertView;
                convertView.setTag(buttonHolder);
            } else {
                buttonHolder = (ButtonHolder) convertView.getTag();
            }
            // initItems adds no null entries, so this check passes for the shown list. A null
            // entry would leave a recycled button's earlier text and listener in place.
            if (null != items.get(position)) {
                buttonHolder.button.setText(items.get(position).label);
                // A new listener is set on every bind, replacing the one from the button's
                // previous position. A recycled button therefore always acts on the position it
                // now shows.
                buttonHolder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("Jies","点击了:"+position+"\t"+items.get(position).getLabel());
                        // The item is looked up again at click time by the captured position, so
                        // the switch reads the list as it is then.
                        switch (items.get(position).type){
                            case Splash:
                                // Starts the splash activity by class name inside this package,
                                // then finishes this screen. If startActivity throws, finish is
                                // skipped, the trace is printed and the test screen stays open.
                                try {
                                    Intent intent = new Intent();
                                    intent.setComponent(new ComponentName(getPackageName(), "com.solmero.SplashActivity"));
                                    startActivity(intent);
                                    testGameActivity.this.finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            case HomeInsert:
                                MobAssist.showHomeInsert();
                                break;
                            case ExitInsert:
                                MobAssist.showExitInsert();
                                break;
                            case OtherInsert:
                                MobAssist.showOtherInsert();
                                break;
                            case LoadingInert:
                                MobAssist.showLoadingInert(null);
                                break;
                            case SecondInsert:
                                MobAssist.showSecondInsert();
                                break;
                            case RewardVideo:
                                // The cast picks the showRewardVideo overload that takes an Object
                                // parameter.
                                MobAssist.showRewardVideo((Object) null);
                                break;
                            case OtherRewardVideo:
                                MobAssist.showOtherRewardVideo(null);
                                break;
                            case DieRewardVideo:
                                MobAssist.showDieRewardVideo(null);
                                break;
                            case LevelEndRewardVideo:
                                MobAssist.showLevelEndRewardVideo(null);
                                break;
                            case ChestRewardVideo:
                                MobAssist.showChestRewardVideo(null);
                                break;
                            case WheelRewardVideo:
                                MobAssist.showWheelRewardVideo(null);
                                break;
                            case OfflineRewardVideo:
                                MobAssist.showOfflineRewardVideo(null);
                                break;
                            case FullVideo:
                                MobAssist.showFullVideo(null);
                                break;
                            case OtherFullVideo:
                                MobAssist.showOtherFullVideo();
                                break;
                            case DieInsert:
                                MobAssist.showDieInsert(null);
                                break;
                            case LevelEndInsert:
                                MobAssist.showLevelEndInsert();
                                break;
                            case TimingBanner:
                                MobAssist.showTimingBanner();
                                break;
                            case TimingInsert:
                                MobAssist.showTimingInsert();
                                break;
                            case url1:
                                MobAssist.CloseOtherInsert();
                                break;
                            case url2:
                                // Opens a fixed web address through whatever app handles
                                // ACTION_VIEW. With no handler startActivity throws, and unlike
                                // the Splash case nothing catches it here.
                                Uri uri = Uri.parse("https://www.google.com");
                                Intent linkIntent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(linkIntent);
                                break;
                        }
                    }
                });
            }
            // Returns the new or recycled button, now bound to this position's label and listener.
            return convertView;
        }
    }
}
