/*
 * Supplies the card-side pages of a digital ID to a RecyclerView: the front at position 0 and the
 * rear at position 1 when there is one. Each bind decodes that side's image bytes and sizes the
 * card view to the bitmap's aspect ratio. It also shows the status overlay unless the status type
 * is ACTIVE. When not full screen, tapping a side passes the ID and position to
 * DigitalIdFullscreenActivity through its companion fields and starts it, guarded by allowClick.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R
import com.mellarel.security.mobileaccess.DigitalId
import com.mellarel.security.mobileaccess.DigitalIdStatusType
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class DigitalIdSideAdapter(private val mContext: Context, private val mIsFullscreen: Boolean) : RecyclerView.Adapter<DigitalIdSideViewHolder>() {
    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(DigitalIdViewHolder::class.java)
    }

    /**
     * When this is null there are no items. Assigning it sends no notification, so the
     * RecyclerView must be refreshed separately.
     */
    var digitalId: DigitalId? = null
    private var mDisplayedSide = 0

    override fun getItemCount(): Int {
        val digitalId = this.digitalId ?: return 0
        // An ID with no rear side gives 1 page; one with a rear side gives 2.
        return if (digitalId.rearSide == null) 1 else 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DigitalIdSideViewHolder {
        return DigitalIdSideViewHolder(LayoutInflater.from(mContext)
            .inflate(R.layout.digital_id_card_side, parent, false))
    }

    override fun onBindViewHolder(holder: DigitalIdSideViewHolder, position: Int) {
        // getItemCount returns 0 for a null ID, so rows are only bound once an ID is set;
        // requireNotNull throws otherwise.
        val digitalId = requireNotNull(this.digitalId)

        val side = if (position == 0) digitalId.frontSide else requireNotNull(digitalId.rearSide)
        val digitalIdImage = BitmapFactory.decodeByteArray(side, 0, side.size)

        val constraintLayout = ConstraintSet()
        constraintLayout.clone(holder.constraintView);
        // The ratio string is width:height. For example, a 600x380 bitmap gives "600:380", so the
        // card keeps the image's proportions.
        constraintLayout.setDimensionRatio(R.id.digital_id_card_view, "${digitalIdImage.width}:${digitalIdImage.height}");
        constraintLayout.applyTo(holder.constraintView);

        holder.imageView.setImageBitmap(digitalIdImage)

        var overlayVisibility = View.VISIBLE
        if (digitalId.statusType == DigitalIdStatusType.ACTIVE)
            overlayVisibility = View.GONE
        holder.statusOverlay.visibility = overlayVisibility

        holder.statusOverlay.text = digitalId.statusValue

        mDisplayedSide = position

        if (!mIsFullscreen) {
            holder.itemView.setOnClickListener {
                if (!DigitalIdFullscreenActivity.allowClick) {
                    LOG.debug("Not opening a full screen digital ID as there is already one open")
                    return@setOnClickListener
                }
                // The flag is cleared before the launch, so a second tap before the activity opens
                // is ignored; the activity's onDestroy restores it.
                DigitalIdFullscreenActivity.allowClick = false

                // The ID captured here is the one bound to this row, and the position doubles as
                // the side index, 0 or 1.
                DigitalIdFullscreenActivity.digitalId = digitalId
                DigitalIdFullscreenActivity.digitalIdSide = position
                ContextCompat.startActivity(mContext, Intent(mContext, DigitalIdFullscreenActivity::class.java), null)
            }
        }
    }
}
