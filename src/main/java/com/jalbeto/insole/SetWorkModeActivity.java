/*
 * Screen for choosing the heating mode and toggling motion detection. Every tap goes straight to
 * the shared InsoleObject from InsoleManager.getInstance, which saves the setting and forwards it
 * to the device. The check icons are set by hand in each handler rather than refreshed from stored
 * state.
 */
package com.jalbeto.insole;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalbeto.insole.Model.InsoleManager;
import com.jalbeto.insole.Model.InsoleObject;

public class SetWorkModeActivity extends Activity {
    ImageView smartImg,persistImg, montionImg;
    LinearLayout montionLinear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
        setContentView(R.layout.activity_set_workmode);
        smartImg = (ImageView) this.findViewById(R.id.smartModeImg);
        persistImg = (ImageView) this.findViewById(R.id.persistModeImg);
        montionImg = (ImageView) this.findViewById(R.id.montionModeImg);
        montionLinear = (LinearLayout) this.findViewById(R.id.montionLinear);

        initUI();
    }

    /**
     * Both mode icons start unchecked and at most one is checked again. A stored constant mode
     * reads back as persistent, so the persistent icon is the one that ends up checked.
     */
    private void initUI() {
        smartImg.setImageResource(R.drawable.check_no_icon);
        persistImg.setImageResource(R.drawable.check_no_icon);

        // getMode is called up to twice, and each call rereads and may rewrite the preference.
        InsoleObject insole = InsoleManager.getInstance(this).getInsole();
        if (insole.getMode() == InsoleObject.kSmartMode) {
            smartImg.setImageResource(R.drawable.check_yes_icon);
        } else if (insole.getMode() == InsoleObject.kConstantMode) {
        }
        else {
            persistImg.setImageResource(R.drawable.check_yes_icon);
        }

        if (insole.isSensorEnable()) {
            montionImg.setImageResource(R.drawable.check_yes_icon);
        } else {
            montionImg.setImageResource(R.drawable.check_no_icon);
        }
        // The motion row applies only to version 3 firmware. INVISIBLE keeps its layout space, so
        // the other rows do not move.
        if (InsoleManager.getInstance(this).firmwareVersion() == InsoleManager.BT_INSOLE_VERSION_3) {
            montionLinear.setVisibility(View.VISIBLE);
        } else {
            montionLinear.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The click handlers take a View so they can serve as layout-bound onClick callbacks.
     */
    public void onBackBtClick(View view) {
        this.finish();
    }

    /**
     * Clears both icons before checking the chosen one, so exactly one mode icon shows as checked
     * afterwards.
     */
    public void smartClick(View view) {
        InsoleObject insole = InsoleManager.getInstance(this).getInsole();
        smartImg.setImageResource(R.drawable.check_no_icon);
        persistImg.setImageResource(R.drawable.check_no_icon);

        smartImg.setImageResource(R.drawable.check_yes_icon);
        insole.setMode(InsoleObject.kSmartMode);
    }

    /**
     * Leaves both icons unchecked and stores constant mode; the next getMode call rewrites that
     * value to persistent.
     */
    public void constantClick(View view) {
        InsoleObject insole = InsoleManager.getInstance(this).getInsole();
        smartImg.setImageResource(R.drawable.check_no_icon);
        persistImg.setImageResource(R.drawable.check_no_icon);
        insole.setMode(InsoleObject.kConstantMode);
    }

    public void persistClick(View view) {
        InsoleObject insole = InsoleManager.getInstance(this).getInsole();
        smartImg.setImageResource(R.drawable.check_no_icon);
        persistImg.setImageResource(R.drawable.check_no_icon);
        persistImg.setImageResource(R.drawable.check_yes_icon);
        insole.setMode(InsoleObject.kPersistentMode);
    }

    /**
     * Toggles from the stored flag rather than from the icon, so icon and preference end up in
     * step even if they differed before.
     */
    public void montionClick(View view) {
        InsoleObject insole = InsoleManager.getInstance(this).getInsole();
        if (insole.isSensorEnable()) {
            insole.setIsSensorEnable(false);
            montionImg.setImageResource(R.drawable.check_no_icon);
        } else {
            insole.setIsSensorEnable(true);
            montionImg.setImageResource(R.drawable.check_yes_icon);
        }
    }
}
