/*
 * Adapts the authenticator choice list to rows built from one layout. Each row shows the choice's
 * title, its description and an icon decoded from a base64 data URI. The row at the selected index
 * gets a grey background. The selection index lives only in the adapter and is read by getView
 * whenever rows are drawn.
 */
package com.dorrotro.android.uaf.framework.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.mfac.uaf.R;

import java.util.List;

/**
 * List adapter for the authenticator choices: one row with icon, title and description per
 * choice, the selected row highlighted.
 */
public class ArrayAdapterItem extends ArrayAdapter<SelectAuthenticatorActivity.Choice> {
    private static final String TAG = ArrayAdapterItem.class.getSimpleName();
    private static final String DATA_URI_BASE64 = "base64,";

    private final int mLayoutResourceId;

    /**
     * -1 while no row is selected.
     */
    private int mSelectedIndex = -1;

    public ArrayAdapterItem(Context context, int layoutResourceId, List<SelectAuthenticatorActivity.Choice> choices) {
        super(context, layoutResourceId, choices);
        mLayoutResourceId = layoutResourceId;
    }

    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public void setSelectedIndex(int index) {
        // The new index shows only when getView draws the rows again; no refresh happens here.
        mSelectedIndex = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused. attachToRoot is false because the list adds the row itself.
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(mLayoutResourceId, parent, false);
        }

        SelectAuthenticatorActivity.Choice choice = getItem(position);
        ((TextView) row.findViewById(R.id.nnl_mfac_uaf_authenticator_title)).setText(choice.getTitle());
        ((TextView) row.findViewById(R.id.nnl_mfac_uaf_authenticator_description)).setText(choice.getDescription());

        ImageView iconView = (ImageView) row.findViewById(R.id.nnl_mfac_uaf_authenticator_icon);
        Bitmap icon = decodeIcon(choice.getIcon());
        // Both branches set visibility, so a recycled row never keeps the previous choice's icon
        // state. INVISIBLE keeps the icon's space in the layout.
        if (icon != null) {
            iconView.setImageBitmap(icon);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        // The background is set for every row, selected or not, for the same recycling reason.
        row.setBackgroundColor(position == mSelectedIndex ? Color.parseColor("#505050") : Color.TRANSPARENT);
        return row;
    }

    /**
     * The icon is a data URI with base64 image data, for example "data:image/png;base64,iVBO...".
     */
    private static Bitmap decodeIcon(String icon) {
        if (icon == null || !icon.contains(DATA_URI_BASE64)) {
            return null;
        }
        try {
            // Decodes everything after the first "base64,". BitmapFactory returns null for bytes
            // that are not an image, which hides the icon.
            byte[] image = Base64.decode(icon.substring(icon.indexOf(DATA_URI_BASE64) + DATA_URI_BASE64.length()), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(image, 0, image.length);
        } catch (IllegalArgumentException e) {
            Logger.w(TAG, "Invalid authenticator icon", e);
            return null;
        }
    }
}
