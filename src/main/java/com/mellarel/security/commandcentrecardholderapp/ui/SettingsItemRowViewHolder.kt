/*
 * Binds one settings row: a name, an optional value, an optional switch, a clickable area whose
 * enabled state is also the row's clickability, and a spacer under the last row of a section. Each
 * setter overwrites its view's state, so a recycled holder keeps nothing from its previous binding
 * once the adapter has called them all.
 */
package com.mellarel.security.commandcentrecardholderapp.ui

import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellarel.security.commandcentrecardholderapp.R

class SettingsItemRowViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val mSettingNameTextView: TextView = itemView.findViewById(R.id.setting_label)
    private val mSettingValueTextView: TextView = itemView.findViewById(R.id.setting_value)
    private val mSwitch: Switch = itemView.findViewById(R.id.switch_row_switch)
    private val mClickableView: View = itemView.findViewById(R.id.clickable_view)
    private val mSpacer: View = itemView.findViewById(R.id.settings_spacer)

    init {
        // Stays hidden until setSwitchVisible(true), so rows without a toggle reserve no space for
        // it.
        mSwitch.visibility = View.GONE
    }

    fun isClickable(): Boolean{
        return mClickableView.isEnabled
    }

    fun setSwitchOn(on: Boolean) {
        mSwitch.isChecked = on
    }
    fun setSwitchVisible(visible: Boolean){
        mSwitch.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Null removes the listener. A listener still attached also fires on setSwitchOn, because
     * changing isChecked notifies it.
     */
    fun setSwitchChangeAction(listener: ((CompoundButton, Boolean) -> Unit)?) {
        mSwitch.setOnCheckedChangeListener(if (listener == null) null else object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                listener(buttonView, isChecked)
            }

        })
    }

    fun setSettingName(settingName: String){
        mSettingNameTextView.text = settingName
    }

    fun setSettingValue(value: String?){
        // Null becomes an empty string, so a recycled row drops its old value.
        mSettingValueTextView.text = value ?: ""
    }

    fun setLastInSection(isLast: Boolean){
        mSpacer.visibility = if (isLast) View.VISIBLE else View.GONE
    }

    fun setClickable(enabled: Boolean){
        mClickableView.isEnabled = enabled
    }

    fun setTextOpacity(opacity: Float){
        mSettingNameTextView.alpha = opacity
        mSettingValueTextView.alpha = opacity
    }
}
