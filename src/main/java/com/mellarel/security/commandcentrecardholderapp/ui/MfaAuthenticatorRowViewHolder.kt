/*
 * Shows one authenticator row in a RecyclerView list. The holder looks up its four child views
 * once at construction, and the setters push values into them on each bind. The code text is
 * grouped for reading, and the circular indicator is animated from the elapsed share of the code's
 * validity period. The favourite icon is tinted and shown or hidden by the caller's flags. Because
 * holders are reused, each setter overwrites whatever an earlier row left in its view.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.google.android.material.progressindicator.CircularProgressIndicator

class MfaAuthenticatorRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val mFacilityName: TextView = itemView.findViewById(R.id.viewholder_authenticator_row_facility_name)
    private val mAuthenticatorCode: TextView = itemView.findViewById(R.id.viewholder_authenticator_row_code)
    private val mFavouriteButton: ImageView = itemView.findViewById(R.id.viewholder_authenticator_favourite)
    private val mProgressIndicator: CircularProgressIndicator = itemView
        .findViewById(R.id.viewholder_authenticator_row_progress_indicator)

    fun setFacilityName(facilityName: String) {
        mFacilityName.text = facilityName
    }

    fun setAuthenticatorCode(text: String) {
        var formattedText = text

        // if it is an MFA six-digit code, split it into two halves to improve readability
        if (text.length == 6) {
            val left = text.substring(0, 3)
            val right = text.substring(3, text.length)
            formattedText = "$left $right"
        }

        mAuthenticatorCode.text = formattedText
    }

    fun setTimeInfo(now: Long, timePeriodStart: Long, timePeriodEnd: Long) {
        val periodDuration = timePeriodEnd - timePeriodStart
        val durationTillNow = now - timePeriodStart

        // calculate the remaining time and the fraction of the period already elapsed
        val remainingTime = periodDuration - durationTillNow
        val proportionElapsed = durationTillNow.toDouble() / periodDuration.toDouble()

        // An animator duration cannot be negative, so a period that has already ended is not
        // animated.
        if (remainingTime > 0) {
            // with() makes the activity's companion object the receiver in scope for this
            // progressAnimation call on the indicator.
            with(MfaAuthenticatorActivity) { mProgressIndicator.progressAnimation(remainingTime, proportionElapsed) }
        }
    }

    fun setFavourite(favourite: Boolean) {
        // Favourites take the primary colour. SRC_IN replaces the icon's colour but keeps its
        // shape.
        val id = if (favourite) {
            R.color.color_primary
        } else {
            R.color.non_activated_favourite
        }
        mFavouriteButton.setColorFilter(ContextCompat.getColor(itemView.context, id), PorterDuff.Mode.SRC_IN)
    }

    fun setFavouriteButtonVisibility(isMultiple: Boolean) {

        // INVISIBLE rather than GONE keeps the icon's space, so rows line up whether or not the
        // button is shown.
        mFavouriteButton.visibility = if (isMultiple) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }
}
