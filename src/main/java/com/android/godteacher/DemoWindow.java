package com.android.godteacher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.github.megatronking.stringfog.xor.StringFogImpl;

public class DemoWindow {

    private static DemoWindow instance;
    private static boolean isWindowOpen = false;

    public static void toggleDemoWindow(Context context, boolean open) {
        if (open) {
            if (instance == null) {
                instance = new DemoWindow(context);
            }
            if (!isWindowOpen) {
                instance.showDemoWindow();
                isWindowOpen = instance.mExpanded != null;
            }
        } else {
            if (instance != null && isWindowOpen) {
                instance.closeDemoWindow();
                instance = null;
                isWindowOpen = false;
            }
        }
    }

    private final Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private LinearLayout mExpanded;
    private LinearLayout modsList;
    private ScrollView scrollView;
    private RelativeLayout bottomBar;
    private TextView txtTotalMembers;

    private final int headerColor = Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
    private final int bgColor = Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
    private final int textColor = Color.WHITE;
    private final float cornerRadius = 8f;
    private final int MENU_WIDTH = 360;
    private final int MENU_HEIGHT = 250;

    private Runnable autoRefreshRunnable;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ignoreTextWatcher = false;

    DemoWindow(Context context) {
        this.context = context;
    }

    private Context getContext() { return context; }
    private int dp(int dp) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()); }

    private void showDemoWindow() {
        if (windowManager == null) {
            windowManager = (WindowManager) getContext().getSystemService(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        }
        if (mExpanded != null) return;

        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        LinearLayout.LayoutParams scrollLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(MENU_HEIGHT));
        params = new WindowManager.LayoutParams(
                dp(MENU_WIDTH),
                WindowManager.LayoutParams.WRAP_CONTENT,
                type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 100;
        params.y = 100;

        mExpanded = new LinearLayout(getContext());
        mExpanded.setOrientation(LinearLayout.VERTICAL);
        mExpanded.setLayoutParams(new LinearLayout.LayoutParams(dp(MENU_WIDTH), LinearLayout.LayoutParams.WRAP_CONTENT));
        GradientDrawable rootBg = new GradientDrawable();
        rootBg.setCornerRadius(dp(8));
        rootBg.setColor(bgColor);
        rootBg.setStroke(1, Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
        mExpanded.setBackground(rootBg);

        LinearLayout header = new LinearLayout(getContext());
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setPadding(dp(8), dp(3), dp(8), dp(3));
        header.setGravity(Gravity.CENTER_VERTICAL);
        GradientDrawable headerBg = new GradientDrawable();
        headerBg.setCornerRadii(new float[]{dp(8), dp(8), dp(8), dp(8), 0, 0, 0, 0});
        headerBg.setColor(headerColor);
        header.setBackground(headerBg);

        final TextView txtCollapse = new TextView(getContext());
        txtCollapse.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        txtCollapse.setTextColor(textColor);
        txtCollapse.setTextSize(12);
        txtCollapse.setOnClickListener(new CollapseClickListener(txtCollapse));

        TextView txtTitle = new TextView(getContext());
        txtTitle.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        txtTitle.setTextColor(textColor);
        txtTitle.setTextSize(11);
        txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        txtTitle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        header.addView(txtCollapse);
        header.addView(txtTitle);

        scrollView = new ScrollView(getContext());
        scrollView.setLayoutParams(scrollLp);
        modsList = new LinearLayout(getContext());
        modsList.setOrientation(LinearLayout.VERTICAL);
        modsList.setPadding(dp(6), dp(6), dp(6), dp(6));

        final EditText etSearch = new EditText(getContext());
        etSearch.setHint(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        etSearch.setHintTextColor(Color.GRAY);
        etSearch.setTextColor(textColor);
        etSearch.setTextSize(11);
        etSearch.addTextChangedListener(new SearchTextWatcher());

        Button btnReset = new Button(getContext());
        btnReset.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        btnReset.setTextSize(11);
        btnReset.setTextColor(Color.WHITE);
        btnReset.setBackgroundColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
        btnReset.setOnClickListener(new ClearSearchClickListener(etSearch));
        modsList.addView(btnReset);

        txtTotalMembers = new TextView(getContext());
        txtTotalMembers.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        txtTotalMembers.setTextColor(Color.GREEN);
        txtTotalMembers.setTextSize(11);
        txtTotalMembers.setPadding(10, 5, 10, 5);
        modsList.addView(txtTotalMembers);

        modsList.addView(etSearch);
        scrollView.addView(modsList);
        bottomBar = new RelativeLayout(getContext());
        bottomBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(20)));
        TextView resizeHandle = new TextView(getContext());
        resizeHandle.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        resizeHandle.setTextColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
        resizeHandle.setTextSize(16);
        RelativeLayout.LayoutParams handleLp = new RelativeLayout.LayoutParams(dp(20), dp(20));
        handleLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        handleLp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        resizeHandle.setLayoutParams(handleLp);
        bottomBar.addView(resizeHandle);

        mExpanded.addView(header);
        mExpanded.addView(scrollView);
        mExpanded.addView(bottomBar);
        header.setOnTouchListener(new DragTouchListener());
        resizeHandle.setOnTouchListener(new ResizeTouchListener(scrollLp));

        try {
            windowManager.addView(mExpanded, params);
            refreshList();
            autoRefreshRunnable = new AutoRefreshRunnable();
            mainHandler.postDelayed(autoRefreshRunnable, 2000);
        } catch (Exception e) {
            e.printStackTrace();
            mExpanded = null;
        }
    }

    public void refreshList() {
        if (modsList == null) return;
        // Keep the reset button, member count and search box; drop the old rows
        while (modsList.getChildCount() > 3) modsList.removeViewAt(3);
        LinearLayout columnHeader = new LinearLayout(getContext());
        columnHeader.setOrientation(LinearLayout.HORIZONTAL);
        columnHeader.setBackgroundColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
        columnHeader.setPadding(5, 8, 5, 8);

        TextView lblName = new TextView(getContext());
        lblName.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        lblName.setTextColor(Color.LTGRAY);
        lblName.setTextSize(9);
        lblName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
        TextView lblRank = new TextView(getContext());
        lblRank.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        lblRank.setTextColor(Color.LTGRAY);
        lblRank.setTextSize(9);
        lblRank.setGravity(Gravity.CENTER);
        lblRank.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
        TextView lblStatus = new TextView(getContext());
        lblStatus.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        lblStatus.setTextColor(Color.LTGRAY);
        lblStatus.setTextSize(9);
        lblStatus.setGravity(Gravity.CENTER);
        lblStatus.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView lblIpPort = new TextView(getContext());
        lblIpPort.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        lblIpPort.setTextColor(Color.LTGRAY);
        lblIpPort.setTextSize(9);
        lblIpPort.setGravity(Gravity.CENTER);
        lblIpPort.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
        TextView lblAction = new TextView(getContext());
        lblAction.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
        lblAction.setTextColor(Color.LTGRAY);
        lblAction.setTextSize(9);
        lblAction.setGravity(Gravity.CENTER);
        lblAction.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.4f));
        columnHeader.addView(lblName);
        columnHeader.addView(lblRank);
        columnHeader.addView(lblStatus);
        columnHeader.addView(lblIpPort);
        columnHeader.addView(lblAction);
        modsList.addView(columnHeader);

        String[] membersData = getCoopMembersNative();
        if (txtTotalMembers != null) {
            int count = (membersData != null) ? membersData.length : 0;
            txtTotalMembers.setText(StringFogImpl.decrypt(StringFogImpl.decrypt(""))+count);
        }

        if (membersData == null || membersData.length == 0) {
            TextView emptyTxt = new TextView(getContext());
            emptyTxt.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
            emptyTxt.setTextColor(Color.YELLOW);
            emptyTxt.setTextSize(10);
            emptyTxt.setPadding(10, 20, 10, 10);
            modsList.addView(emptyTxt);
            return;
        }

        for (int i = 0; i < membersData.length; i++) {
            String rawLine = membersData[i];
            if (rawLine == null || rawLine.isEmpty()) continue;

            String[] pts = rawLine.split(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
            if (pts.length < 6) continue;

            String name = pts[0];
            String pId = pts[1];
            String rank = pts[2];
            String status = pts[3];
            boolean isSender = pts[4].equals(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
            boolean isGood = pts[5].equals(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
            String ipPort = StringFogImpl.decrypt(StringFogImpl.decrypt(""));

            String displayName = !name.equals(StringFogImpl.decrypt(StringFogImpl.decrypt(""))) ? StringFogImpl.decrypt(StringFogImpl.decrypt("")) : name;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(5, dp(4), 5, dp(4));
            if (i % 2 == 0) row.setBackgroundColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
            else row.setBackgroundColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
            TextView txtName = new TextView(getContext());
            txtName.setText(displayName);
            txtName.setTextSize(9.5f);
            txtName.setSingleLine(true);
            txtName.setEllipsize(TextUtils.TruncateAt.END);
            txtName.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
            if (name.equals(StringFogImpl.decrypt(StringFogImpl.decrypt("")))) txtName.setTextColor(Color.GREEN);
            else if (isSender) {
                txtName.setTextColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
                txtName.setText(displayName+StringFogImpl.decrypt(StringFogImpl.decrypt("")));
            }
            else txtName.setTextColor(Color.WHITE);
            TextView txtRank = new TextView(getContext());
            if (rank.equals(StringFogImpl.decrypt(StringFogImpl.decrypt("")))) rank = StringFogImpl.decrypt(StringFogImpl.decrypt(""));
            txtRank.setText(rank);
            txtRank.setTextSize(9.5f);
            txtRank.setTextColor(Color.WHITE);
            txtRank.setGravity(Gravity.CENTER);
            txtRank.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f));
            TextView txtStatus = new TextView(getContext());
            txtStatus.setText(status);
            txtStatus.setTextSize(9.5f);
            txtStatus.setTextColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
            txtStatus.setGravity(Gravity.CENTER);
            txtStatus.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            TextView txtIpPort = new TextView(getContext());
            txtIpPort.setText(ipPort);
            txtIpPort.setTextSize(9);
            txtIpPort.setTextColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
            txtIpPort.setGravity(Gravity.CENTER);
            txtIpPort.setSingleLine(true);
            txtIpPort.setEllipsize(TextUtils.TruncateAt.END);
            txtIpPort.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
            Button btnAction = new Button(getContext());
            btnAction.setTextSize(8);
            btnAction.setPadding(2, 0, 2, 0);
            btnAction.setLayoutParams(new LinearLayout.LayoutParams(0, dp(26), 1.4f));
            if (isGood) {
                btnAction.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
                btnAction.setBackgroundColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
                btnAction.setTextColor(Color.WHITE);
            } else {
                btnAction.setText(StringFogImpl.decrypt(StringFogImpl.decrypt("")));
                btnAction.setBackgroundColor(Color.parseColor(StringFogImpl.decrypt(StringFogImpl.decrypt(""))));
                btnAction.setTextColor(Color.LTGRAY);
            }
            btnAction.setOnClickListener(new MemberActionListener(pId));
            row.addView(txtName);
            row.addView(txtRank);
            row.addView(txtStatus);
            row.addView(txtIpPort);
            row.addView(btnAction);
            modsList.addView(row);
        }
        if (mExpanded != null) {
            mExpanded.requestLayout();
            mExpanded.invalidate();
        }
        if (scrollView != null) scrollView.invalidate();
    }

    public void closeDemoWindow() {
        if (autoRefreshRunnable != null) {
            mainHandler.removeCallbacks(autoRefreshRunnable);
            autoRefreshRunnable = null;
        }
        if (mExpanded != null && windowManager != null) {
            try {
                windowManager.removeView(mExpanded);
                mExpanded = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static native String[] getCoopMembersNative();

    class AutoRefreshRunnable implements Runnable { public void run() { if (isWindowOpen && mExpanded != null) { refreshList(); mainHandler.postDelayed(this, 2000); } } }
    class DragTouchListener implements View.OnTouchListener { private int initialX, initialY; private float initialTouchX, initialTouchY; @Override public boolean onTouch(View v, MotionEvent e) { if (e.getAction() == MotionEvent.ACTION_DOWN) { initialX = params.x; initialY = params.y; initialTouchX = e.getRawX(); initialTouchY = e.getRawY(); return true; } else if (e.getAction() == MotionEvent.ACTION_MOVE) { params.x = initialX + (int) (e.getRawX() - initialTouchX); params.y = initialY + (int) (e.getRawY() - initialTouchY); windowManager.updateViewLayout(mExpanded, params); return true; } return false; } }
    class ResizeTouchListener implements View.OnTouchListener { private boolean isResizing = false; private float initialTouchX, initialTouchY; private int initialW, initialH; private final LinearLayout.LayoutParams scrollLp; ResizeTouchListener(LinearLayout.LayoutParams scrollLp) { this.scrollLp = scrollLp; } @Override public boolean onTouch(View v, MotionEvent e) { switch (e.getAction()) { case MotionEvent.ACTION_DOWN: isResizing = true; initialW = params.width; initialH = scrollLp.height; initialTouchX = e.getRawX(); initialTouchY = e.getRawY(); return true; case MotionEvent.ACTION_MOVE: if (!isResizing) return false; int width = initialW + (int) (e.getRawX() - initialTouchX); int height = initialH + (int) (e.getRawY() - initialTouchY); width = Math.max(dp(150), width); height = Math.max(dp(80), height); params.width = width; scrollLp.height = height; mExpanded.getLayoutParams().width = width; scrollView.setLayoutParams(scrollLp); windowManager.updateViewLayout(mExpanded, params); return true; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: isResizing = false; return true; } return false; } }

    class CollapseClickListener implements View.OnClickListener {
        boolean collapsed; private final TextView toggleLabel;

        @Override
        public void onClick(View v) {
            collapsed = !collapsed;
            scrollView.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            bottomBar.setVisibility(collapsed ? View.GONE : View.VISIBLE);
            toggleLabel.setText(StringFogImpl.decrypt(StringFogImpl.decrypt(collapsed ? "" : "")));
            mExpanded.requestLayout(); mExpanded.invalidate();
        }

        CollapseClickListener( TextView label ) { this.toggleLabel = label; this.collapsed = false;}
    }

    class ClearSearchClickListener implements View.OnClickListener {
        private final EditText searchBox;

        @Override
        public void onClick(View v) { Preferences.Changes(getContext(), 301, "", 0, false, ""); ignoreTextWatcher = true; searchBox.setText(""); mainHandler.postDelayed(new ClearRefreshRunnable(), 150); }
        class ClearRefreshRunnable implements Runnable { public void run() { refreshList(); } }
        ClearSearchClickListener( EditText box ) { this.searchBox = box;}
    }

    class ResetClickListener implements View.OnClickListener { @Override public void onClick(View v) { Preferences.Changes(getContext(), 301, "", 0, false, ""); mainHandler.postDelayed(new RefreshRunnable(), 100); } class RefreshRunnable implements Runnable { public void run() { refreshList(); } } }

    class SearchTextWatcher implements TextWatcher {
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { if (ignoreTextWatcher) { ignoreTextWatcher = false; return; } Preferences.Changes(getContext(), 302, s.toString(), 0, false, s.toString()); refreshList(); }
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void afterTextChanged(Editable s) {}

    }

    class MemberActionListener implements View.OnClickListener {
        private final String pId;

        @Override
        public void onClick(View v) { Preferences.Changes(getContext(), 303, pId, 0, false, pId); refreshList(); }

        MemberActionListener( String pId ) { this.pId = pId;}
    }
}
