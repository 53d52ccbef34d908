/*
 * Shows the account tab's menu rows and opens one screen per row. The logout button asks for
 * confirmation before ending the session. The session is ended by broadcasting
 * MainActivity.SIGN_OUT_RECEIVER_ACTION, both after a confirmed logout and when
 * InformationActivity reports a changed login. A single instance is kept in a static field and
 * handed out by getInstance.
 */
package com.belvolix.cloud.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.belvolix.cloud.R;
import com.belvolix.cloud.activity.AboutActivity;
import com.belvolix.cloud.activity.CustomDefendDateActivity;
import com.belvolix.cloud.activity.ElectricWarnActivity;
import com.belvolix.cloud.activity.InformationActivity;
import com.belvolix.cloud.activity.MainActivity;
import com.belvolix.cloud.activity.RelationActivity;
import com.belvolix.cloud.common.Constants;

/**
 * "我的" tab: entries to the account and app settings screens, and log out. Its toolbar only shows
 * a title, so it is not made the activity's action bar (the other tabs keep theirs).
 */
public class MeFragment extends Fragment implements View.OnClickListener {

    /**
     * The instance lives as long as the process, so every getInstance call returns the same
     * fragment.
     */
    private static MeFragment fragment;

    public static MeFragment getInstance() {
        if (fragment == null) {
            fragment = new MeFragment();
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it, because the fragment manager adds it to the
        // container.
        View view = inflater.inflate(R.layout.fragment_me, container, false);
        view.findViewById(R.id.layout_me_information).setOnClickListener(this);
        view.findViewById(R.id.layout_me_custom_defend_date).setOnClickListener(this);
        view.findViewById(R.id.layout_me_relation).setOnClickListener(this);
        view.findViewById(R.id.layout_me_preview_time).setOnClickListener(this);
        view.findViewById(R.id.layout_me_about).setOnClickListener(this);
        view.findViewById(R.id.button_me_logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_me_information) {
            // This is the only row started for a result, because only this screen can require
            // signing out afterwards.
            startActivityForResult(new Intent(getContext(), InformationActivity.class),
                    Constants.REQUEST_CODE_INFORMATION_ACTIVITY);
        } else if (id == R.id.layout_me_custom_defend_date) {
            startActivity(new Intent(getContext(), CustomDefendDateActivity.class));
        } else if (id == R.id.layout_me_relation) {
            startActivity(new Intent(getContext(), RelationActivity.class));
        } else if (id == R.id.layout_me_preview_time) {
            startActivity(new Intent(getContext(), ElectricWarnActivity.class));
        } else if (id == R.id.layout_me_about) {
            startActivity(new Intent(getContext(), AboutActivity.class));
        } else if (id == R.id.button_me_logout) {
            // requireContext works here because a click can only reach the fragment while it is
            // attached. The negative button has no listener, so it only dismisses the dialog.
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.tip)
                    .setMessage(R.string.me_logout_confirm)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Signs out only after the user confirms; cancelling leaves the
                            // session as it is.
                            signOut();
                        }
                    })
                    .setNegativeButton(android.R.string.no, null)
                    .show();
        }
    }

    /**
     * InformationActivity answers 102 after the password or the phone number (the login account)
     * was changed; the session is then ended so the user logs in again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQUEST_CODE_INFORMATION_ACTIVITY
                && resultCode == Constants.RESULT_CODE_INFORMATION_ACTIVITY) {
            // Any other request or result code leaves the session as it is.
            signOut();
        }
    }

    /**
     * MainActivity's receiver is registered at run time; the package keeps the broadcast inside
     * the app.
     */
    private void signOut() {
        // MainActivity receives this action and ends the session from there; this fragment changes
        // no state itself.
        Intent intent = new Intent(MainActivity.SIGN_OUT_RECEIVER_ACTION);
        intent.setPackage(requireContext().getPackageName());
        requireContext().sendBroadcast(intent);
    }
}
