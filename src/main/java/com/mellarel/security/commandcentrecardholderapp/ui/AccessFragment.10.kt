package com.mellarel.security.commandcentrecardholderapp.ui

import com.mellarel.security.commandcentrecardholderapp.RecyclerViewTableAdapter
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.ReaderUpdateListener
import com.mellarel.security.mobileaccess.SaltoAccessListener
import com.mellarel.security.mobileaccess.SaltoUpdateListener
import com.mellarel.security.mobileaccess.SdkFeatureStateListener
import com.mellarel.security.mobileaccess.SdkStateListener

/**
 * Tab that implements the mobile access SDK's state, feature-state, reader, automatic-access and
 * Salto listener interfaces, plus the table adapter's interface.
 */
class AccessFragment : TabBarFragment(),
    RecyclerViewTableAdapter.RecyclerViewTableAdapterInterface,
    SdkStateListener,
    ReaderUpdateListener,
    AutomaticAccessListener,
    SaltoUpdateListener,
    SaltoAccessListener,
    SdkFeatureStateListener {
}
