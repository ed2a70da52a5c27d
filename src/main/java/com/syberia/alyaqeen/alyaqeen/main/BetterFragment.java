package com.syberia.alyaqeen.alyaqeen.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syberia.alyaqeen.R;

/**
 * Base of the screens. fromHome tells a screen that home opened it over itself, so it shows its
 * own toolbar instead of the activity's.
 */
public class BetterFragment extends Fragment {

    protected boolean fromHome = false;

    public void setFromHome(boolean fromHome) {
        this.fromHome = fromHome;
    }

    protected void fixStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Only direct TextView children, such as the title, turn white.
     */
    protected void changeTextColorToWhite(Toolbar toolbar) {
        if (toolbar != null) {
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                View v = toolbar.getChildAt(i);
                if (v instanceof TextView) {
                    ((TextView) v).setTextColor(Color.WHITE);
                }
            }
        }
    }

    /**
     * The spinner belongs to the activity, so this also works after the fragment's view is gone.
     */
    protected void showProgressSpinner(boolean show) {
        if (getActivity() == null) return;
        ProgressBar spinner = (ProgressBar) getActivity().findViewById(R.id.progress_spinner);
        if (spinner != null) {
            spinner.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showAlertDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }
}
