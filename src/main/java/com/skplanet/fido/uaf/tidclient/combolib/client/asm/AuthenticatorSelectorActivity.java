/*
 * Shows a dialog that lets the user pick one group of authenticators and returns the choice to the
 * calling activity. The intent supplies a JSON list of authenticator groups and a matching list of
 * titles. Each title row is drawn as a vertical stack of the group's authenticators, each with
 * icon, title and description. The result extra selectedIndex holds the chosen group's position,
 * or -1 when the dialog is cancelled or the activity stops. The dialog is built in onCreate, shown
 * in onResume and hidden in onPause.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.asm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm.AuthenticatorInfo;
import com.skplanet.fido.uaf.tidclient.util.RpLog;

import util.IntentLogger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import sk.com.talsavia.R;

public class AuthenticatorSelectorActivity extends Activity {

    public static final String TAG = IntentLogger.getTag(AuthenticatorSelectorActivity.class);

    AlertDialog dialog;
    /**
     * Replaced in onCreate by the intent's authenticatorTitles list, which sets how many rows the
     * adapter shows.
     */
    private ArrayList<String> titles = new ArrayList<String>();

    /**
     * Kept so the dialog listeners, which run inside anonymous classes, can set the result on this
     * activity and finish it.
     */
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RpLog.logChunked(TAG, "onCreate()");

        setContentView(R.layout.fido_combo_activity_authenticator_selector);

        Intent intent = getIntent();
        final String passedMatchedAuthenticatorInfos = intent.getStringExtra("matchedAuthenticatorInfos");
        Type authenticatorInfosType =
                new TypeToken<ArrayList<ArrayList<AuthenticatorInfo>>>() {
                }.getType();
        Gson gson = new Gson();
        // The outer list's index must line up with the titles list, since getView reads the group
        // at the row's position.
        final List<ArrayList<AuthenticatorInfo>> matchedAuthenticatorInfos = gson.fromJson(passedMatchedAuthenticatorInfos, authenticatorInfosType);

        titles = intent.getStringArrayListExtra("authenticatorTitles");
        intent.getStringExtra("UAFIntentType");

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.fido_combo_authenticator_selector_list, titles) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Ignores convertView and inflates a fresh parent row on every call, then adds one
                // child view per authenticator in the group at this position.
                LayoutInflater inflater = getLayoutInflater();

                LinearLayout parentLayout = (LinearLayout) inflater.inflate(R.layout.fido_combo_authenticator_parent_selector_list, parent, false);

                // An empty group list leaves each row as an empty parent layout, rather than
                // reading past the end.
                if (matchedAuthenticatorInfos.size() > 0) {
                    ArrayList<AuthenticatorInfo> authenticatorInfos = matchedAuthenticatorInfos.get(position);
                    for (AuthenticatorInfo authenticatorInfo : authenticatorInfos) {
                        View view = inflater.inflate(R.layout.fido_combo_authenticator_selector_list, parentLayout, false);
                        ImageView iconView = (ImageView) view.findViewById(R.id.fido_combo_authenticator_icon);
                        if (authenticatorInfo.getIcon() != null) {
                            String icon = authenticatorInfo.getIcon();
                            try {
                                // Skip the data URI prefix in front of the Base64 payload
                                byte[] decodedString = Base64.decode(icon.substring(22).getBytes("UTF-8"), Base64.DEFAULT);
                                Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                                iconView.setImageBitmap(bmp);
                            } catch (Exception e) {
                                // A too-short icon string or bad Base64 lands here, and the row
                                // falls back to the stock info icon.
                                e.printStackTrace();
                                iconView.setImageResource(android.R.drawable.ic_menu_info_details);
                            }
                        } else {
                            iconView.setImageResource(android.R.drawable.ic_menu_info_details);
                        }

                        TextView titleView = (TextView) view.findViewById(R.id.fido_combo_authenticator_title);

                        titleView.setText(authenticatorInfo.getTitle());
                        TextView titleDescView = (TextView) view.findViewById(R.id.authenticator_desc);
                        titleDescView.setText(authenticatorInfo.getDescription());
                        parentLayout.addView(view);
                    }
                }

                return parentLayout;
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.fido_combo_authenticator_selector_dialog_title);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // For example, tapping the first title gives which 1, so selectedIndex 0 points at
                // the first group, reported with RESULT_OK.
                Intent intent = new Intent();
                // The list header takes position 0
                intent.putExtra("selectedIndex", which-1);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }
        });

        dialog = builder.create();
        // Taps outside the dialog do nothing; only the back key cancels it and reaches the
        // listener below.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                Intent intent = new Intent();
                // Cancelling still reports RESULT_OK, so the caller must read selectedIndex -1 to
                // tell a cancel from a choice.
                intent.putExtra("selectedIndex", -1);
                ((Activity) context).setResult(Activity.RESULT_OK, intent);
                ((Activity) context).finish();
            }
        });

        ListView listView = dialog.getListView();
        listView.setDividerHeight(4);
        LayoutInflater inflater = getLayoutInflater();
        // This header is what shifts every click position by one, which the click listener undoes.
        listView.addHeaderView(inflater.inflate(R.layout.fido_combo_authenticator_selector_header, listView, false));
        listView.setHeaderDividersEnabled(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        RpLog.logChunked(TAG, "onPause()");
        // Hides rather than dismisses, so onResume can show the same dialog again.
        if (dialog != null)
            dialog.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        RpLog.logChunked(TAG, "onResume()");
        // onCreate builds the dialog before the first resume.
        dialog.show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RpLog.logChunked(TAG, "onStop()");
        if (dialog != null) {
            dialog.dismiss();
        }

        // Any stop, such as leaving the app, ends the selector with RESULT_CANCELED and
        // selectedIndex -1 instead of keeping it open for later.
        Intent intent = new Intent();
        intent.putExtra("selectedIndex", -1);
        setResult(RESULT_CANCELED, intent);
        finish();
    }
}
